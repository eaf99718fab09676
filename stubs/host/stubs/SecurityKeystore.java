package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.util.Base64;

import com.vivo.services.cipher.utils.VivoSecurityKeyResult;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the vivo ROM's key service, the TEE and soft keystore that the security key SDK
 * reaches by reflection (com.vivo.services.cipher.utils.SecurityKeyProxy hands its calls here).
 * Each package has its own keys in each mode: the soft store (mode 3) makes them at first use, of
 * key version SOFT_KEY_VERSION; the TEE (mode 2) holds only the keys that a key update stored,
 * as blobs of the key server (KeyServer). The AES key (EK, flag 1) and the RSA-2048 pair (SK 2
 * private, VK 4 public) do the operations; the app's secure storage holds up to 2048 bytes an id.
 * Result codes: 0 success, -1 bad input, -2 unknown operation, -3 the crypto failed, -5 a key
 * blob that does not parse, -10 no TEE on this device, -16 no such key or data, -26 a key that
 * may not leave the TEE, -29 a key version that it does not hold.
 */
public final class SecurityKeystore {
    public static final int SOFT_KEY_VERSION = 2;

    /**
     * Whether the device has a TEE (a test's own call may take it away).
     */
    public static volatile boolean teeSupported = true;

    private static final String DEVICE_ID = String.format(Locale.ROOT, "%016x", new SecureRandom().nextLong());
    private static final Map<String, Keys> KEYS = new HashMap<String, Keys>();
    private static final Map<String, byte[]> STORAGE = new HashMap<String, byte[]>();

    /**
     * A self-signed EC certificate, the app's signing certificate as a device's package manager
     * holds it.
     */
    private static final String APP_CERTIFICATE = "MIIBRzCB76ADAgECAghnIjSInzLv+DAKBggqhkjOPQQDAjAYMRYwFAYDVQQDEw1H"
            + "YW1lIERlYnVnZ2VyMCAXDTI2MTIxNjA1MTMzNVoYDzIwNTQwNTAzMDUxMzM1WjAYMRYwFAYDVQQDEw1HYW1lIERlYnVnZ2Vy"
            + "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAECCXzP//1lsKTs3ZnXA5sRdaJUo7EeZsyGqlQ19NLAdGlafPzjnyDl1nyPjiq"
            + "C/HNRuSjReGYF96eJQSAjul8u6MhMB8wHQYDVR0OBBYEFGIChDQ/E3Ly8U6diT98dAHs2dtkMAoGCCqGSM49BAMCA0cAMEQC"
            + "IHGW/dbbG4CnoWcqGqljJfwO49er71DVlr/qwIqXlsYYAiAj5Zdt10F1IhbTww7G9S+GUshsusTXxB/2d7umPK3nWA==";

    private SecurityKeystore() {
    }

    /**
     * Puts the key service in place for the app: its signing certificate (the service binds keys
     * to its public key, the key library hashes its unique id from it) and the key server that the
     * TEE's keys come from.
     */
    public static void install(Application app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(Base64.decode(APP_CERTIFICATE, Base64.DEFAULT))};
        KeyServer.install();
    }

    private static final class Keys {
        final int[] versions = new int[5];
        SecretKey aes;
        PrivateKey privateKey;
        PublicKey publicKey;

        int packed() {
            return versions[1] | versions[2] << 8 | versions[4] << 16;
        }
    }

    public static String uniqueId() {
        return DEVICE_ID;
    }

    public static synchronized VivoSecurityKeyResult operate(int index, int operation, int encryptType, int keyFlag,
            String packageName, int padding, String publicKey, byte[] input) {
        VivoSecurityKeyResult result = new VivoSecurityKeyResult();
        try {
            result.resultCode = run(result, index, operation, encryptType, keyFlag, packageName, padding, publicKey, input);
        } catch (GeneralSecurityException | RuntimeException e) {
            result.resultCode = -3;
        }
        return result;
    }

    private static int run(VivoSecurityKeyResult result, int index, int operation, int encryptType, int keyFlag,
            String packageName, int padding, String publicKey, byte[] input) throws GeneralSecurityException {
        if (packageName == null) {
            return -1;
        }
        if (operation == 8 || operation == 9) {
            String id = packageName + "#" + index;
            if (operation == 8) {
                STORAGE.put(id, input.clone());
                return 0;
            }
            result.operateData = STORAGE.get(id);
            return result.operateData == null ? -16 : 0;
        }
        if (index == 2 && !teeSupported) {
            return -10;
        }
        Keys keys = keys(index, packageName);
        switch (operation) {
            case 7:
                result.uniqueId = index == 2 ? DEVICE_ID : "0000";
                result.keyVersion = keys.packed();
                result.publicKeyHash = StandInCrypto.sha256((publicKey == null ? "" : publicKey).getBytes(StandardCharsets.UTF_8));
                return 0;
            case 5:
                return store(keys, input);
            case 10:
                if (keyFlag < 1 || keyFlag > 4 || keys.versions[keyFlag] == 0) {
                    return -16;
                }
                result.operateData = keyFlag == 1 ? keys.aes.getEncoded() : keyFlag == 4 ? keys.publicKey.getEncoded() : null;
                return result.operateData == null ? -26 : 0;
            default:
                break;
        }
        if (input == null || keyFlag < 1 || keyFlag > 4 || keys.versions[keyFlag] == 0) {
            return input == null ? -1 : -16;
        }
        if ((operation == 2 || operation == 4) && padding != keys.versions[keyFlag]) {
            return -29;
        }
        result.keyVersion = keys.versions[keyFlag];
        int mode = operation == 2 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
        if ((operation == 1 || operation == 2) && encryptType == 1 && keyFlag == 1) {
            result.operateData = StandInCrypto.aes(mode, keys.aes, null, input);
        } else if ((operation == 1 && keyFlag == 4 || operation == 2 && keyFlag == 2) && encryptType == 2) {
            result.operateData = StandInCrypto.rsa(mode, operation == 1 ? keys.publicKey : keys.privateKey, input);
        } else if (operation == 3 && keyFlag == 2) {
            result.operateData = StandInCrypto.sign(keys.privateKey, input);
        } else if (operation == 4 && keyFlag == 4) {
            return StandInCrypto.verify(keys.publicKey, input) ? 0 : -3;
        } else {
            return -2;
        }
        return 0;
    }

    private static Keys keys(int mode, String packageName) throws GeneralSecurityException {
        String name = mode + ":" + packageName;
        Keys keys = KEYS.get(name);
        if (keys == null) {
            keys = new Keys();
            if (mode == 3) {
                keys.aes = StandInCrypto.newAesKey();
                KeyPair pair = StandInCrypto.newRsaKeys();
                keys.privateKey = pair.getPrivate();
                keys.publicKey = pair.getPublic();
                keys.versions[1] = keys.versions[2] = keys.versions[4] = SOFT_KEY_VERSION;
            }
            KEYS.put(name, keys);
        }
        return keys;
    }

    /**
     * A blob is a list of keys, each [type 1][version 1][length 2][key]: type 1 the AES key, 2 the
     * PKCS#8 private key, 4 the X.509 public key.
     */
    private static int store(Keys keys, byte[] blob) throws GeneralSecurityException {
        try {
            ByteBuffer in = ByteBuffer.wrap(blob);
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            while (in.hasRemaining()) {
                int type = in.get();
                int version = in.get() & 0xFF;
                byte[] key = new byte[in.getShort() & 0xFFFF];
                in.get(key);
                if (type == 1) {
                    keys.aes = new SecretKeySpec(key, "AES");
                } else if (type == 2) {
                    keys.privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(key));
                } else if (type == 4) {
                    keys.publicKey = rsa.generatePublic(new X509EncodedKeySpec(key));
                } else {
                    return -5;
                }
                keys.versions[type] = version;
            }
            return blob.length == 0 ? -5 : 0;
        } catch (RuntimeException | GeneralSecurityException e) {
            return -5;
        }
    }
}
