/* Stand-in for the Facebook SDK's FacebookCallback: how the stand-in LoginManager answers a login. */
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
