/*
 * Supplies key material: an IV, a private key, a public key and a secret key, each getter allowed
 * to throw any exception.
 */
package com.zallelix.xcahost.module.keystore;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public interface XCKeyStoreHandler {
    IvParameterSpec getIV() throws Exception;
    PrivateKey getPrivateKey() throws Exception;
    PublicKey getPublicKey() throws Exception;
    SecretKey getSecretKey() throws Exception;
}
