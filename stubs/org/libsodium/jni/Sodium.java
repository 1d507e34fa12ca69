/* Stand-in for libsodium-jni's Sodium: Argon2i (v1.3) password hashing and the original
 * ChaCha20-Poly1305 AEAD (8-byte nonce), done with Bouncy Castle; returns 0 / -1 like libsodium. */
package org.libsodium.jni;

import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class Sodium {
    private static final int ALG_ARGON2I13 = 1;
    private static final int ABYTES = 16;

    public static int crypto_box_seedbytes() {
        return 32;
    }

    public static int crypto_pwhash_alg_argon2i13() {
        return ALG_ARGON2I13;
    }

    public static int crypto_pwhash(byte[] out, long outlen, byte[] passwd, long passwdlen, byte[] salt,
                                    long opslimit, long memlimit, int alg) {
        if (alg != ALG_ARGON2I13) {
            return -1;
        }
        // Nothing is bounds-checked. For Argon2i, libsodium returns -1 when opslimit is below 3 or
        // outlen is below 16. Here any values go to Bouncy Castle, and memlimit is cut down to
        // whole KiB.
        Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_i)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withIterations((int) opslimit)
                .withMemoryAsKB((int) (memlimit / 1024))
                .withParallelism(1)
                .withSalt(salt)
                .build();
        Argon2BytesGenerator gen = new Argon2BytesGenerator();
        gen.init(params);
        gen.generateBytes(Arrays.copyOf(passwd, (int) passwdlen), out, 0, (int) outlen);
        return 0;
    }

    public static int crypto_aead_chacha20poly1305_decrypt(byte[] m, int[] mlen_p, byte[] nsec, byte[] c, int clen,
                                                           byte[] ad, int adlen, byte[] npub, byte[] k) {
        int mlen = clen - ABYTES;
        if (mlen < 0) {
            return -1;
        }
        ChaChaEngine chacha = new ChaChaEngine(20);
        chacha.init(false, new ParametersWithIV(new KeyParameter(k, 0, 32), npub, 0, 8));
        // Block 0 of the keystream: its first 32 bytes are the one-time Poly1305 key.
        byte[] block0 = new byte[64];
        chacha.processBytes(block0, 0, 64, block0, 0);
        Poly1305 mac = new Poly1305();
        mac.init(new KeyParameter(block0, 0, 32));
        if (adlen > 0) mac.update(ad, 0, adlen);
        mac.update(le64(adlen), 0, 8);
        mac.update(c, 0, mlen);
        mac.update(le64(mlen), 0, 8);
        byte[] tag = new byte[ABYTES];
        mac.doFinal(tag, 0);
        if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(c, mlen, clen))) {
            return -1;
        }
        // The engine now stands at block 1, where the message keystream starts.
        chacha.processBytes(c, 0, mlen, m, 0);
        // This throws if mlen_p is null, whereas libsodium accepts a null length pointer.
        mlen_p[0] = mlen;
        return 0;
    }

    private static byte[] le64(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) b[i] = (byte) (v >>> (8 * i));
        return b;
    }
}
