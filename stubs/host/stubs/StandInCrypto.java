package stubs;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The ciphers that the stand-in key library, keystore and key server share: AES-256/CBC with
 * PKCS#5 padding (at most one block longer than the data), RSA-2048 with PKCS#1 v1.5 (245 bytes
 * in, 256 out) and SHA256withRSA signatures of 256 bytes.
 */
final class StandInCrypto {
    private StandInCrypto() {
    }

    static SecretKey newAesKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey();
    }

    static KeyPair newRsaKeys() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * AES with the given 16-byte IV, or, when iv is null, one derived from the key (the packages
     * carry no IV).
     */
    static byte[] aes(int mode, SecretKey key, byte[] iv, byte[] data) throws GeneralSecurityException {
        if (iv == null) {
            iv = Arrays.copyOf(sha256(key.getEncoded()), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    static byte[] rsa(int mode, Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /**
     * data is the signed bytes followed by the 256-byte signature.
     */
    static boolean verify(PublicKey key, byte[] data) throws GeneralSecurityException {
        if (data == null || data.length < 256) {
            return false;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(data, 0, data.length - 256);
        return signature.verify(data, data.length - 256, 256);
    }

    static byte[] sha256(byte[]... parts) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }
}
