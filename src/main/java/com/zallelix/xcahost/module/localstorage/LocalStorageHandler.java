/*
 * Stores string values in the app's private SharedPreferences file, optionally encrypting them
 * through XCKeyStoreServiceHandler. Encrypted values live under the key plus an "___[enc]" suffix
 * and plain ones under the key itself. A value whose encryption fails is stored plain instead.
 * Reads prefer the encrypted entry and fall back to the plain one when it is missing or cannot be
 * decrypted. The encryption flag starts off on each new instance, so it must be set again after
 * every init.
 */
package com.zallelix.xcahost.module.localstorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallelix.xcahost.module.keystore.XCKeyStoreServiceHandler;

public class LocalStorageHandler {

    private static LocalStorageHandler instance;

    private SharedPreferences sharedPref;
    private boolean enableEncryption = false;

    private LocalStorageHandler(Context context) {
        sharedPref = context.getSharedPreferences(context.getPackageName() + ".localstorage", Context.MODE_PRIVATE);
    }

    public static LocalStorageHandler init(Context context) {
        instance = new LocalStorageHandler(context);
        return instance;
    }

    public static LocalStorageHandler getInstance() {
        if (instance == null) throw new NullPointerException("LocalStorageHandler did not initialized");
        return instance;
    }

    public void setEnableEncryption(boolean enable) {
        enableEncryption = enable;
    }

    public String readKey(String key) {

        String encrypted = sharedPref.getString(key + "___[enc]", null);
        String text = sharedPref.getString(key, null);

        // With encryption off, only the plain entry is read, even if an encrypted one exists.
        if (!enableEncryption) return text;

        if (encrypted == null && text == null) {
            return null;
        } else if (encrypted == null) {
            return text;
        }

        try {
            // Any failure, including a keystore service that was never initialised, returns the
            // plain entry, which may be null.
            return XCKeyStoreServiceHandler.getInstance().decryptText(encrypted);
        } catch (Exception e) {
            return text;
        }
    }

    public boolean setKey(String key, String value) {

        SharedPreferences.Editor editor = sharedPref.edit();
        String encrypted;
        if (!enableEncryption) {
            editor.putString(key, value);
        } else {
            // Empty or null values are stored as they are under the encrypted key, since there is
            // nothing to encrypt; an older plain entry goes, so readKey does not return it instead.
            if(value == null || value.length() == 0) {
                editor.putString(key + "___[enc]", value);
                editor.remove(key);
            } else {
                try {
                    // A successful encryption leaves any older plain entry in place; readKey still
                    // prefers the encrypted one.
                    encrypted = XCKeyStoreServiceHandler.getInstance().encryptText(value);
                    editor.putString(key + "___[enc]", encrypted);
                } catch (Exception e) {
                    // The plain value stored here is returned by readKey only while no encrypted
                    // entry exists or that entry fails to decrypt.
                    editor.putString(key, value);
                }
            }
        }

        // commit writes synchronously and reports whether the write succeeded.
        return editor.commit();
    }
}
