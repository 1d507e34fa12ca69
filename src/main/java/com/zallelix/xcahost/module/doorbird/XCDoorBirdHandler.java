/*
 * Decrypts an encrypted UDP event packet for the JavaScript side. callHostFunc dispatches by name
 * through reflection to decryptUdpMessage. That method parses a JSON request, derives a key from
 * the password with Argon2i through libsodium and decrypts with ChaCha20-Poly1305. It answers
 * through the weakly held callback with either an error object or the intercom id, event and
 * timestamp. init must run before getInstance, and each init call replaces the previous static
 * instance.
 */
package com.zallelix.xcahost.module.doorbird;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.libsodium.jni.NaCl;
import org.libsodium.jni.Sodium;

public class XCDoorBirdHandler implements Module {
    private static XCDoorBirdHandler instance;
    /**
     * Held weakly, so the handler does not keep the callback alive; get() is called again for each
     * reply.
     */
    private WeakReference<ModuleCallback> callback;

    private XCDoorBirdHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    /**
     * Throws until init has been called at least once.
     */
    public static XCDoorBirdHandler getInstance() throws IllegalAccessException {
        if (instance != null) {
            return instance;
        }
        throw new IllegalAccessException("XCDoorBirdHandler has not been initialized.");
    }

    public static XCDoorBirdHandler init(ModuleCallback callback) {
        instance = new XCDoorBirdHandler(callback);
        return instance;
    }

    @Override
    public void callHostFunc(Activity webView, String func, String params, int callbackId) throws Exception {
        // Looks up a method declared on this class with the name func and parameters (String,
        // int); an unknown name raises NoSuchMethodException, and an exception from the target
        // arrives wrapped in InvocationTargetException.
        Method method = getClass().getDeclaredMethod(func, String.class, int.class);
        method.invoke(this, params, callbackId);
    }

    public void decryptUdpMessage(String params, int callbackId) throws Exception {
        // Load the native sodium library
        NaCl.sodium();
        Log.d("XCAHost", "XCDoorBirdHandler.decryptUdpMessage()");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonParams = new JSONObject(jsonTokener);

        String data = null;
        String password = null;
        if (jsonParams.has("data")) {
            data = jsonParams.getString("data");
        }
        if (jsonParams.has("password")) {
            password = jsonParams.getString("password");
        }
        // The packet is a hex string that needs at least 72 characters for the fields read below:
        // opslimit at 8–16, memlimit at 16–24, a 16-byte salt at 24–56 and an 8-byte nonce at
        // 56–72. Everything after that is the ciphertext.
        if (data == null || data.length() < 72 ||
                password == null || password.length() == 0) {
            JSONObject ret = new JSONObject();
            ret.put("error", "invalid params");
            callback.get().callJsFunc(callbackId, ret.toString());
            return;
        }

        // Each limit is eight hex digits parsed in base 16, so "00000004" gives 4; values above
        // 7fffffff make Integer.valueOf throw NumberFormatException.
        int opslimit = Integer.valueOf(data.substring(8, 16), 16);
        int memlimit = Integer.valueOf(data.substring(16, 24), 16);
        byte[] salt = hexStringToByteArray(data.substring(24, 56));
        // The key length is libsodium's crypto_box seed size, and the same buffer is used as the
        // ChaCha20-Poly1305 key below.
        int keyBits = Sodium.crypto_box_seedbytes();
        byte[] key = new byte[keyBits];

        // Derive the key from the password with argon2i
        int ret = Sodium.crypto_pwhash(key, keyBits, password.getBytes(), password.getBytes().length, salt, opslimit, memlimit, Sodium.crypto_pwhash_alg_argon2i13());
        if (ret != 0) {
            JSONObject jsonError = new JSONObject();
            jsonError.put("error", "argon2i failed");
            callback.get().callJsFunc(callbackId, jsonError.toString());
            return;
        }
        Log.d("XCAHost", "key derived");

        byte[] nonce = hexStringToByteArray(data.substring(56, 72));
        byte[] cipher = hexStringToByteArray(data.substring(72));
        // The plaintext is fixed at 18 bytes: 6 for the intercom id, 8 for the event name and 4
        // for the timestamp.
        byte[] decrypted = new byte[18];
        // The empty array fills libsodium's nsec argument and the null, 0 pair means no additional
        // data; a wrong password or altered ciphertext fails the Poly1305 check and returns
        // non-zero.
        ret = Sodium.crypto_aead_chacha20poly1305_decrypt(decrypted, new int[] {decrypted.length}, new byte[] { }, cipher, cipher.length, null, 0, nonce, key);
        if (ret != 0) {
            JSONObject jsonError = new JSONObject();
            jsonError.put("error", "chacha20 failed");
            callback.get().callJsFunc(callbackId, jsonError.toString());
            return;
        }
        String intercomId = new String(decrypted, 0, 6);
        String event = new String(decrypted, 6, 8);
        long ts = 0;
        // Bytes 14 to 17 form a big-endian unsigned timestamp; the & 0xff stops sign extension, so
        // bytes 00 00 01 02 give 258.
        for (int i = 14; i < decrypted.length; i++) {
            ts = (ts << 8) | decrypted[i] & 0xff;
        }

        JSONObject jsonResult = new JSONObject();
        jsonResult.put("intercom_id", intercomId);
        // trim drops leading and trailing whitespace and control characters from the fixed 8-byte
        // field.
        jsonResult.put("event", event.trim());
        jsonResult.put("timestamp", ts);
        callback.get().callJsFunc(callbackId, jsonResult.toString());
    }

    /**
     * Takes two hex characters per byte, so "0aff" gives {10, -1}; an odd trailing character is
     * ignored and a non-hex pair throws NumberFormatException.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2*i, 2*i+2), 16);
        }
        return data;
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
