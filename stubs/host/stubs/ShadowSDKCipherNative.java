package stubs;

import android.content.Context;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.vivo.seckeysdk.utils.NativeRequest;
import com.vivo.seckeysdk.utils.NativeResponse;
import com.vivo.seckeysdk.utils.SDKCipherNative;
import com.vivo.seckeysdk.utils.SDKCipherNative.EncryptType;
import com.vivo.seckeysdk.utils.SDKCipherNative.OperateType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Stand-in for the native library vivoseckey behind SDKCipherNative, whose keys ship only inside
 * the device binary. Registered for every run in robolectric.properties. It keeps its own keys,
 * made at the first init of the process: an AES key and an RSA-2048 pair, all of key version
 * KEY_VERSION, and the fixed AES key of the fixed-key packages (key version 1, whose 16-byte salt
 * is the IV). At init it calls back, as such a library checks the app it runs in, collectCert
 * (the app's certificates, which its unique id is hashed from), getSubstrateEntry (a hook
 * framework's entry in the app's archive) and cData (0 when there is none, 1 when there is).
 * Error codes: -1 bad input, -2 unknown operation, -3 the crypto failed (a wrong key or
 * signature), -29 a key version that it does not hold.
 */
@Implements(SDKCipherNative.class)
public class ShadowSDKCipherNative {
    public static final int KEY_VERSION = 2;

    private static SecretKey aesKey;
    private static SecretKey fixedKey;
    private static KeyPair rsaKeys;
    private static byte[] uniqueId;

    /**
     * What the last init got back from collectCert and getSubstrateEntry.
     */
    public static Signature[] certificates;
    public static String substrateEntry;

    @Implementation
    protected static synchronized boolean init(Context context) throws GeneralSecurityException {
        if (context == null) {
            return false;
        }
        if (aesKey == null) {
            aesKey = StandInCrypto.newAesKey();
            fixedKey = StandInCrypto.newAesKey();
            rsaKeys = StandInCrypto.newRsaKeys();
        }
        certificates = SDKCipherNative.collectCert(TextUtils.join("\n", Thread.currentThread().getStackTrace()));
        substrateEntry = SDKCipherNative.getSubstrateEntry(context, context.getApplicationInfo().sourceDir);
        byte[] id = context.getPackageName().getBytes(StandardCharsets.UTF_8);
        for (int i = 0; certificates != null && i < certificates.length; i++) {
            id = StandInCrypto.sha256(id, certificates[i].toByteArray());
        }
        uniqueId = StandInCrypto.sha256(id);
        SDKCipherNative.cData(context, TextUtils.isEmpty(substrateEntry) ? 0 : 1);
        return true;
    }

    @Implementation
    protected static synchronized NativeResponse execute(NativeRequest request) {
        NativeResponse response = new NativeResponse();
        try {
            response.setErr(run(request, response));
        } catch (GeneralSecurityException e) {
            response.setErr(-3);
        }
        return response;
    }

    private static int run(NativeRequest request, NativeResponse response) throws GeneralSecurityException {
        OperateType operation = OperateType.values()[request.getOperateType()];
        EncryptType type = EncryptType.values()[request.getEncryptType()];
        byte[] data = request.getData();
        boolean decrypt = operation == OperateType.DECRYPT;
        if (operation == OperateType.GET_UNIQUE_ID) {
            response.setKeyVersion(KEY_VERSION | KEY_VERSION << 8 | KEY_VERSION << 16);
            response.setPubicKeyHash(uniqueId);
            return 0;
        }
        if (aesKey == null || data == null || data.length == 0) {
            return -1;
        }
        if ((decrypt || operation == OperateType.VERIFY)
                && request.getKeyVersion() != (type == EncryptType.AES_FIXED ? 1 : KEY_VERSION)) {
            return -29;
        }
        int mode = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
        if ((operation == OperateType.ENCRYPT || decrypt) && type == EncryptType.AES_FIXED) {
            if (data.length <= 16) {
                return -1;
            }
            response.setOutput(StandInCrypto.aes(mode, fixedKey, Arrays.copyOf(data, 16),
                    Arrays.copyOfRange(data, 16, data.length)));
        } else if ((operation == OperateType.ENCRYPT || decrypt) && type == EncryptType.AES) {
            response.setOutput(StandInCrypto.aes(mode, aesKey, null, data));
        } else if ((operation == OperateType.ENCRYPT || decrypt) && type == EncryptType.RSA) {
            response.setOutput(StandInCrypto.rsa(mode, decrypt ? rsaKeys.getPrivate() : rsaKeys.getPublic(), data));
        } else if (operation == OperateType.SIGN) {
            response.setOutput(StandInCrypto.sign(rsaKeys.getPrivate(), data));
        } else if (operation == OperateType.VERIFY) {
            return StandInCrypto.verify(rsaKeys.getPublic(), data) ? 0 : -3;
        } else {
            return -2;
        }
        response.setKeyVersion(type == EncryptType.AES_FIXED ? 1 : KEY_VERSION);
        return 0;
    }

    /**
     * The key server's side of the fixed key: the plain text of a fixed-key package's body.
     */
    static synchronized byte[] decryptFixed(byte[] salt, byte[] body) throws GeneralSecurityException {
        return StandInCrypto.aes(Cipher.DECRYPT_MODE, fixedKey, Arrays.copyOf(salt, 16), body);
    }
}
