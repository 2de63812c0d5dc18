package com.milavia.sdk.base.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The milavia APIs' message protection: AES-CBC (PKCS5 padding) with the app's key (its UTF-8
 * bytes, 16/24/32 long) and IV, and HMAC-SHA256 signatures in lower-case hex.
 */
public final class FunEncrypt {
    private FunEncrypt() {}

    /** Base64 (no wrap) of the encrypted UTF-8 text; null when it cannot be encrypted. */
    public static String aesCBCEncrypt(String key, byte[] iv, String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(FunIOUtil.UTF8_CHARSET), "AES"), new IvParameterSpec(iv));
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(FunIOUtil.UTF8_CHARSET)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] aesCBCDecryptToBytes(String key, byte[] iv, byte[] encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(FunIOUtil.UTF8_CHARSET), "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(encrypted);
    }

    public static String hmacSHA256Encrypt(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(FunIOUtil.UTF8_CHARSET), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(FunIOUtil.UTF8_CHARSET))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
