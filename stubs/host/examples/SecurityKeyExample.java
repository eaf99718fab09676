package examples;

import android.app.Application;
import android.util.Base64;

import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.seckeysdk.utils.SecurityKeyException;
import com.vivo.security.VivoSecurityCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import stubs.Hosts;
import stubs.KeyServer;

/**
 * Example of the security key SDK: mvn -B test -Dtest=SecurityKeyExample
 * It prints what the stand-in keystore, key library and key server computed.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityKeyExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
        byte[] data = "level=7&score=1200".getBytes(StandardCharsets.UTF_8);

        SecurityKeyCipher cipher = SecurityKeyCipher.getInstance(app);
        System.out.println("mode " + SecurityKeyCipher.modeToString(cipher.getCurCipherMode()) + ", unique id "
                + cipher.getUniqueId() + ", token " + cipher.getToken() + ", key version "
                + cipher.getKeyVersion(SecurityKeyCipher.KEY_TYPE_EK) + ", TEE " + cipher.isSupportTEE());

        String aes = cipher.aesEncryptToString(data);
        System.out.println("aesEncryptToString -> " + aes);
        System.out.println("aesDecryptString -> " + text(cipher.aesDecryptString(aes)));
        System.out.println("aesEncryptData (fixed key) -> " + text(cipher.aesDecryptData(cipher.aesEncryptData(data))));
        System.out.println("rsa round trip -> " + text(cipher.rsaDecryptString(cipher.rsaEncryptToString(data))));
        System.out.println("signatureVerify -> " + cipher.signatureVerifyString(data, cipher.signToString(data)));
        System.out.println("toSecurityUrlV2 (sign + encrypt) -> "
                + cipher.toSecurityUrlV2("https://example.com/api?score=1200&level=7", SecurityKeyCipher.HTTP_SIGN_ENCRYPT));
        Map<String, String> params = new TreeMap<>();
        params.put("level", "7");
        System.out.println("toSecurityMapV2 (sign) -> " + cipher.toSecurityMapV2(params, SecurityKeyCipher.HTTP_RSA_SIGN));

        KeyServer.rotate(app.getPackageName());
        System.out.println("updateKeyFromBusinessServer -> " + cipher.updateKeyFromBusinessServer(KeyServer.url())
                + ", TEE key version now " + cipher.getTEEKeyVersion(SecurityKeyCipher.KEY_TYPE_EK));

        String sdkLevel = Base64.encodeToString("{\"cipherMode\":4}".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        SecurityKeyCipher sdk = SecurityKeyCipher.getInstance(app, sdkLevel);
        System.out.println("SDK mode token " + sdk.getToken() + ", aes round trip -> " + text(sdk.aesDecrypt(sdk.aesEncrypt(data))));

        System.out.println("VivoSecurityCipher " + VivoSecurityCipher.getVersion() + " aesEncryptBinary -> "
                + new VivoSecurityCipher(app).aesEncryptBinary(data).length + " bytes");
        try {
            cipher.setCipherMode(SecurityKeyCipher.SK_MODE_TEE);
            cipher.rsaEncrypt(new byte[300]);
        } catch (SecurityKeyException e) {
            System.out.println("rsaEncrypt of 300 bytes in TEE mode -> error " + e.getErrorCode() + " " + e.getMessage());
        }
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
