/*
 * Sends AES-encrypted, HMAC-signed POST requests and decrypts their responses, and uses this to
 * fetch the roles bound to a user. getRoleList builds a JSON body from the user's session key and
 * the FunRole config, which must be initialized first, and passes it to buildAesRequestBuilder.
 * That builder encrypts the body text with AES-CBC and signs the plain text with HMAC-SHA256 in
 * the AUTH header. It also attaches an interceptor that Base64-decodes and decrypts the response
 * body when it is first read. The parsed roles, or an error code and message, reach the caller
 * through OnRoleListCallback.
 */
package com.obterex.sdk.role_management.api;

import android.util.Base64;

import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunRequestBody;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.http.interfaces.IFunResponseBody;
import com.milavia.sdk.base.http.interfaces.IFunResponseInterceptor;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunDevice;
import com.milavia.sdk.base.utils.FunEncrypt;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.milavia.sdk.base.utils.FunJson;
import com.obterex.sdk.role_management.FunRole;
import com.obterex.sdk.role_management.bean.FPUser;
import com.obterex.sdk.role_management.bean.RoleData;
import com.obterex.sdk.role_management.interfaces.OnRoleListCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoleManagementApi {

    /**
     * Appended to the app id to form the Sec-Tag header; for example, app id "abc" gives "abc-v1".
     */
    public static final String API_VERSION = "v1";


    public static void getRoleList(FPUser user, OnRoleListCallback callback) {
        String url = FunRole.getInstance().getConfig().getServerUrl() + "/rolesapi/get_dw_bind_list";
        JSONObject json = new JSONObject();
        FunJson.put(json, "session_key", user.getSessionKey());
        FunJson.put(json, "app_id", FunRole.getInstance().getConfig().getAppId());
        FunJson.put(json, "device_id", FunDevice.getDeviceId());
        FunJson.put(json, "lang", FunRole.getInstance().getConfig().getLang());
        // Responses are delivered on the UI thread, and the request gives up after 8000 ms.
        FunRequest request = buildAesRequestBuilder(url, json)
                .toUIThread()
                .timeout(8000)
                .build();
        FunHttpHelper.send(request, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                // bodyJson reads the body through the decrypting interceptor that
                // buildAesRequestBuilder attached.
                JSONObject body = response.bodyJson();
                FunLog.d("[FunRole|getRoleList] onResponse:" + body);
                JSONObject data = body.optJSONObject("data");
                int code = body.optInt("code");
                // Success needs both code 0 and a "data" object; in any other case the server's
                // code and "msg" are passed on with a null list.
                if (code == 0 && data != null) {
                    // No "roles" (absent or null) is an account without roles: an empty list.
                    JSONArray array = data.isNull("roles") ? new JSONArray() : data.optJSONArray("roles");
                    if (array != null) {
                        List<RoleData> roles = new ArrayList<>();
                        // An entry that fails to parse is logged and left out, so the list can be
                        // shorter than the array, and the call still reports success.
                        for (int i = 0; i < array.length(); i++) {
                            RoleData roleData = new RoleData();
                            try {
                                roleData.parseJson(array.getJSONObject(i));
                                roles.add(roleData);
                            } catch (JSONException e) {
                                FunLog.e("[RoleManagementApi|getRoleList] 数据解析异常", e);
                            }
                        }
                        if (callback != null) callback.onResult(0, "success", roles);
                    }
                } else {
                    if (callback != null) callback.onResult(code, body.optString("msg"), null);
                }
            }

            @Override
            public void onFailure(FunHttpException e) {
                FunLog.e("[FunUserVerify|initApi] onFailure:", e);
                // On a transport failure the caller gets the exception's HTTP code and message
                // with a null list.
                if (callback != null) callback.onResult(e.httpCode(), e.getMessage(), null);
            }
        });
    }

    /**
     * Reads the key, IV, secret and app id from the FunRole config on every call, so init must
     * have run before any request.
     */
    private static FunRequest.Builder buildAesRequestBuilder(String url, JSONObject bodyParams) {
        return buildAesRequestBuilder(url, bodyParams, FunRole.getInstance().getConfig().getApiKey(),
                FunRole.getInstance().getConfig().getApiIvBytes(), FunRole.getInstance().getConfig().getAppSecret(),
                FunRole.getInstance().getConfig().getAppId() + "-" + API_VERSION);
    }

    /** The same with another app's keys and Sec-Tag (the FP user center's requests). */
    public static FunRequest.Builder buildAesRequestBuilder(String url, JSONObject bodyParams, String apiKey, byte[] apiIv,
                                                            String appSecret, String secTag) {
        // The AUTH HMAC is computed over this plain text, not over the encrypted body that is
        // actually sent.
        String bodyParamsText = bodyParams.toString();
        // The params carry the session key, so only their size is logged
        FunLog.d("[RoleManagementApi|buildAesRequestBuilder] paramsText length:[{0}]",
                String.valueOf(bodyParamsText.length()));
        FunRequestBody requestBody = FunRequestBody.createTextBody(FunEncrypt.aesCBCEncrypt(
                apiKey,
                apiIv,
                bodyParamsText));
        // Every request built here is a POST, and its response passes through the decrypting
        // interceptor below.
        return new FunRequest.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("AUTH", FunEncrypt.hmacSHA256Encrypt(
                        appSecret, bodyParamsText))
                .addHeader("Sec-Tag", secTag)
                .setResponseInterceptor(obtainAesDecryptResponseInterceptor(apiKey, apiIv));
    }

    /**
     * The interceptor wraps each response in a new one with the same request, HTTP code and
     * message, and replaces only the body.
     */
    private static IFunResponseInterceptor obtainAesDecryptResponseInterceptor(final String apiKey, final byte[] apiIv) {
        return new IFunResponseInterceptor() {
            @Override
            public FunResponse handleResponse(FunResponse old) {
                final FunResponse.Builder builder = new FunResponse.Builder()
                        .request(old.request())
                        .httpCode(old.httpCode())
                        .msg(old.msg());
                // A response with HTTP code -1 is returned without a body; any other code gets the
                // decrypting body.
                if (old.httpCode() == -1) {
                    return builder.build();
                }
                return builder.body(new IFunResponseBody() {

                    // Caches the decrypted bytes after the first read, so string, bytes and
                    // byteStream decrypt at most once between them.
                    private byte[] bytes;

                    @Override
                    public long contentLength() {
                        // The length and type are those of the encrypted body from the server, not
                        // of the decrypted bytes.
                        return old.bodyContentLength();
                    }

                    @Override
                    public String contentType() {
                        return old.bodyContentType();
                    }

                    @Override
                    public String string() {
                        return new String(bytes(), FunIOUtil.UTF8_CHARSET);
                    }

                    @Override
                    public byte[] bytes() {
                        if (bytes == null) {
                            try {
                                byte[] src = old.bodyBytes();
                                FunLog.d("[FPRequestHelper] src: {0}", new String(src));
                                // The server body is Base64 text without line wrapping over the
                                // AES-CBC ciphertext. It is decoded here, then decrypted with the
                                // same key and IV used for the request.
                                byte[] decodeSrc = Base64.decode(src, Base64.NO_WRAP);
                                FunLog.d("[FPRequestHelper] decodeSrc: {0}", new String(decodeSrc));
                                bytes = FunEncrypt.aesCBCDecryptToBytes(
                                        apiKey,
                                        apiIv,
                                        decodeSrc);
                            } catch (Exception e) {
                                FunLog.w("[FPRequestHelper|bytes] get bytes failed", e);
                                // Any failure in decoding or decrypting yields an empty array,
                                // which is cached too, so later reads do not retry.
                                bytes = new byte[0];
                            }
                        }
                        return bytes;
                    }

                    @Override
                    public InputStream byteStream() {
                        return new ByteArrayInputStream(bytes());
                    }

                    @Override
                    public void close() {

                    }
                }).build();
            }
        };
    }
}
