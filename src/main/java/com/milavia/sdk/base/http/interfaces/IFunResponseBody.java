/*
 * Read access to a response body as text, bytes or a stream, plus its length and content type.
 */
package com.milavia.sdk.base.http.interfaces;

import java.io.InputStream;

public interface IFunResponseBody {
    long contentLength();

    String contentType();

    String string();

    byte[] bytes();

    InputStream byteStream();

    void close();
}
