package com.rennovia.knockautcarbon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zallelix.xcahost.module.keystore.XCKeyStoreHandler;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's keys for the key store service: an AES key and IV and an RSA key pair, each made at
 * random on first use and kept Base64-encoded in the app's private preferences, so that values
 * stored encrypted read back after a restart.
 */
public class KeyStoreHandler implements XCKeyStoreHandler {

    private final SharedPreferences prefs;

    public KeyStoreHandler(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + ".keystore", Context.MODE_PRIVATE);
    }

    @Override
    public IvParameterSpec getIV() throws Exception {
        return new IvParameterSpec(load("iv"));
    }

    @Override
    public PrivateKey getPrivateKey() throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(load("rsa.private")));
    }

    @Override
    public PublicKey getPublicKey() throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(load("rsa.public")));
    }

    @Override
    public SecretKey getSecretKey() throws Exception {
        return new SecretKeySpec(load("aes"), "AES");
    }

    private synchronized byte[] load(String name) throws Exception {
        if (!prefs.contains(name)) {
            SharedPreferences.Editor editor = prefs.edit();
            if (name.equals("iv")) {
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                editor.putString(name, Base64.encodeToString(iv, Base64.NO_WRAP));
            } else if (name.equals("aes")) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                editor.putString(name, Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP));
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                editor.putString("rsa.private", Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP));
                editor.putString("rsa.public", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
            }
            editor.commit();
        }
        return Base64.decode(prefs.getString(name, null), Base64.NO_WRAP);
    }
}
