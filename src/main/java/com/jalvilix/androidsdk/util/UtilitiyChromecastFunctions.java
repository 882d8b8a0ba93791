/*
 * Builds the JSON messages sent to a cast receiver. The four-argument getChromecastCustomPayload
 * serializes the three-argument payload and encrypts it with AES-CBC, so both forms carry the same
 * keys. getChromecastVerificationPayload signs the access key plus the current second with
 * HMAC-SHA256. Failures are logged through AnvtLog rather than thrown.
 */
package com.jalvilix.androidsdk.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages and load payloads for the cast receiver.
 */
public class UtilitiyChromecastFunctions {

    private static final String TAG = UtilitiyChromecastFunctions.class.getSimpleName();

    /**
     * {anvack, upload_id, playhead}; the playhead is in ms.
     */
    public static JSONObject getChromecastCustomPayload(String anvack, String uploadId, int playhead) {
        JSONObject payload = new JSONObject();
        try {
            // A null anvack or uploadId removes that key instead of writing JSON null, as
            // Android's JSONObject.put does with null values.
            payload.put("anvack", anvack);
            payload.put("upload_id", uploadId);
            payload.put("playhead", playhead);
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Payload cannot be built: " + e);
        }
        return payload;
    }

    /**
     * The same payload, AES-encrypted with a key made from the session token: Base64 of the IV
     * followed by the cipher text. Null when encryption fails.
     */
    public static String getChromecastCustomPayload(String anvack, String token, String uploadId, int playhead) {
        String plain = getChromecastCustomPayload(anvack, uploadId, playhead).toString();
        try {
            // The 16-byte MD5 digest of the token serves as an AES-128 key; a null token throws
            // NullPointerException, which is not caught here.
            byte[] key = MessageDigest.getInstance("MD5").digest(token.getBytes("UTF-8"));
            byte[] iv = new byte[16];
            // A fresh random IV is made on each call, so the same payload encrypts differently
            // each time; a reader takes the first 16 decoded bytes as the IV.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            // Example: a 40-byte JSON text pads to 48 cipher bytes, and the 16-byte IV in front
            // makes 64, which Base64 without line breaks turns into 88 characters.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            AnvtLog.e(TAG, "Payload cannot be encrypted: " + e);
            return null;
        }
    }

    /**
     * The message that opens a receiver session: the access key, a timestamp and their
     * HMAC-SHA256 signature with the secret key (hex).
     */
    public static String getChromecastVerificationPayload(String anvack, String secKey) {
        JSONObject payload = new JSONObject();
        try {
            long timestamp = System.currentTimeMillis() / 1000;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secKey.getBytes("UTF-8"), "HmacSHA256"));
            // The signed text is anvack followed directly by the decimal seconds, e.g. "abc" and
            // 1000 give "abc1000"; the 32-byte result becomes 64 hex characters.
            byte[] signature = mac.doFinal((anvack + timestamp).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : signature) {
                hex.append(String.format("%02x", b & 0xff));
            }
            payload.put("type", "verify");
            payload.put("anvack", anvack);
            payload.put("ts", timestamp);
            payload.put("signature", hex.toString());
        } catch (JSONException | GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            AnvtLog.e(TAG, "Verification payload cannot be built: " + e);
        }
        // The puts come after signing, so a crypto failure returns "{}".
        return payload.toString();
    }
}
