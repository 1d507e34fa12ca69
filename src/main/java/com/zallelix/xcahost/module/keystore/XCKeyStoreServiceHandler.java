/*
 * Encrypts and decrypts strings with AES in CBC mode under a secret key and IV taken lazily from a
 * pluggable XCKeyStoreHandler. A handler must be set before the first encrypt or decrypt call,
 * which loads and caches both key and IV, so setting another handler later does not change them.
 * Encryption writes a prefix plus Base64 of a random IV followed by the ciphertext. Decryption
 * reads that layout or, without the prefix, plain Base64 ciphertext under the handler's fixed IV.
 */
package com.zallelix.xcahost.module.keystore;

import android.app.Activity;
import android.util.Base64;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class XCKeyStoreServiceHandler implements Module {

    // marks values whose per-value IV is stored in front of the ciphertext
    private static final String IV_PREFIX = "v2:";

    private static XCKeyStoreServiceHandler instance;
    private WeakReference<ModuleCallback> callback;
    private XCKeyStoreHandler handler;

    private SecretKey secretKey;
    private IvParameterSpec ivParams;

    private XCKeyStoreServiceHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    public static XCKeyStoreServiceHandler getInstance() {
        if (instance == null) {
            throw new NullPointerException("XCKeyStoreServiceHandler did not initialized yet");
        }
        return instance;
    }

    /**
     * Replaces any earlier instance, and the new one has no handler, so setXCKeyStoreHandler must
     * be called again.
     */
    public static XCKeyStoreServiceHandler init(ModuleCallback callback) {
        instance = new XCKeyStoreServiceHandler(callback);
        return instance;
    }

    public void setXCKeyStoreHandler(XCKeyStoreHandler handler) {
        this.handler = handler;
    }

    @Override
    public void callHostFunc(Activity activity, String name, String arg, int callbackId) throws Exception {
        // Dispatches by name to a declared method with parameters (Activity, String, int); an
        // unknown name makes getDeclaredMethod throw NoSuchMethodException.
        Method method = this.getClass().getDeclaredMethod(name, Activity.class, String.class, int.class);
        method.invoke(this, activity, arg, callbackId);
    }

    public String encryptText(String text) throws Exception{
        if (secretKey == null) loadSecretKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is one AES block, 16 bytes, and is drawn fresh on each call, so equal texts give
        // different results.
        byte[] iv = new byte[cipher.getBlockSize()];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        // The layout is IV then ciphertext; for example, a 5-byte text pads to 16 bytes, giving 32
        // bytes before Base64.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return IV_PREFIX + Base64.encodeToString(out, Base64.DEFAULT);
    }

    public String decryptText(String text) throws Exception{
        if (secretKey == null) loadSecretKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] plainTextBytes;
        // The prefix decides the layout: with it, the first block of the decoded bytes is the IV
        // and the rest is ciphertext.
        if (text.startsWith(IV_PREFIX)) {
            byte[] data = Base64.decode(text.substring(IV_PREFIX.length()), Base64.DEFAULT);
            int ivLength = cipher.getBlockSize();
            if (data.length < ivLength) throw new IllegalArgumentException("encrypted text is too short");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data, 0, ivLength));
            plainTextBytes = cipher.doFinal(data, ivLength, data.length - ivLength);
        } else {
            // Values without the prefix are decrypted with the single IV that was loaded from the
            // handler.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
            plainTextBytes = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
        }
        return new String(plainTextBytes, "UTF-8");
    }

    /**
     * Key and IV are fetched together; a null handler throws before either field is set, so the
     * next call tries again.
     */
    private void loadSecretKey() throws Exception{
        if (handler == null) throw new NullPointerException("XCKeyStoreHandler is null");
        secretKey = handler.getSecretKey();
        ivParams = handler.getIV();
    }

}
