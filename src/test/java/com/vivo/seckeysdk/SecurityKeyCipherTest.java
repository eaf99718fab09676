/*
 * Tests the security key cipher with the key server and keystore from the test hosts, covering
 * encryption, signing, secured request building, key updates and error codes. setUp fetches the
 * shared instance and puts it in TEE mode with automatic key updates on, so each test starts from
 * that state and switches modes itself. Outputs are parsed back with ProtocolPackage to check
 * token, key version, package type and payload. The code helper turns an expected
 * SecurityKeyException into its error code and fails when the call returns normally.
 */
package com.vivo.seckeysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import com.vivo.seckeysdk.platform.PlatformSecurityKeyCipher;
import com.vivo.seckeysdk.utils.HexUtils;
import com.vivo.seckeysdk.utils.ProtocolPackage;
import com.vivo.seckeysdk.utils.ProtocolPackageV3;
import com.vivo.seckeysdk.utils.SecurityKeyException;
import com.vivo.seckeysdk.utils.UrlUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.Hosts;
import stubs.KeyServer;
import stubs.SecurityKeystore;
import stubs.ShadowSDKCipherNative;

@RunWith(RobolectricTestRunner.class)
public class SecurityKeyCipherTest {
    /**
     * URL-safe Base64 with no padding and no line breaks, the form level strings are encoded in.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    /**
     * 18 bytes of sample plaintext shared by all round trips.
     */
    private static final byte[] DATA = "level=7&score=1200".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private SecurityKeyCipher cipher;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
        // getInstance returns the same instance for the application, so its mode and auto-update
        // flag are reset here before every test.
        cipher = SecurityKeyCipher.getInstance(app);
        cipher.setCipherMode(SecurityKeyCipher.SK_MODE_TEE);
        cipher.setAutoUpdateKey(true);
    }

    private static String level(String json) {
        // Encodes a JSON config such as {"cipherMode":2} into the level string that getInstance
        // and the Builder accept. A string that is not such an encoding gets null from
        // getInstance.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), B64);
    }

    /**
     * Any exception other than SecurityKeyException propagates. The return after fail is never
     * reached.
     */
    private static int code(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (SecurityKeyException e) {
            return e.getErrorCode();
        }
        fail("no SecurityKeyException");
        return 0;
    }

    private static ProtocolPackage pkg(byte[] bytes) throws SecurityKeyException {
        return ProtocolPackage.buildProtocolPackage(bytes);
    }

    @Test
    public void getInstanceAndBuilderTakeTheLevelsMode() throws Exception {
        assertSame(cipher, SecurityKeyCipher.getInstance(app));
        // Each pair is the requested mode and the expected mode: level 1 comes out as mode 2, the
        // others unchanged. Every resulting instance must round-trip AES.
        int[][] levels = {{1, 2}, {2, 2}, {3, 3}, {4, 4}};
        for (int[] mode : levels) {
            SecurityKeyCipher withLevel = SecurityKeyCipher.getInstance(app, level("{\"cipherMode\":" + mode[0] + "}"));
            assertEquals(mode[1], withLevel.getCurCipherMode());
            assertArrayEquals(DATA, withLevel.aesDecrypt(withLevel.aesEncrypt(DATA)));
        }
        SecurityKeyCipher built = new SecurityKeyCipher.Builder(app, level("{\"cipherMode\":2}"))
                .setAutoUpdateKey(false).build();
        assertFalse(built.isAutoUpdateKey());
        assertNull(SecurityKeyCipher.getInstance(app, "not a level"));
    }

    @Test
    public void withoutTeeATeeLevelFallsBackToSoft() throws Exception {
        // With TEE reported unsupported, a mode 2 level with securityMode SDK falls back to soft
        // mode, whose packages carry the jnisgmain_v2@ token plus the package name. The static
        // flag is restored in finally for later tests.
        SecurityKeystore.teeSupported = false;
        try {
            SecurityKeyCipher soft = SecurityKeyCipher.getInstance(app, level("{\"cipherMode\":2,\"securityMode\":\"SDK\"}"));
            assertEquals(SecurityKeyCipher.SK_MODE_SOFT, soft.getCurCipherMode());
            byte[] encrypted = soft.aesEncrypt(DATA);
            assertEquals("jnisgmain_v2@" + app.getPackageName(), pkg(encrypted).getToken());
            assertArrayEquals(DATA, soft.aesDecrypt(encrypted));
        } finally {
            SecurityKeystore.teeSupported = true;
        }
    }

    @Test
    public void aesRoundTripsInEveryMode() throws Exception {
        // In modes 2 to 4, AES output is a type 5 package whose data differs from the plaintext;
        // the string forms round-trip too.
        for (int mode : new int[]{2, 3, 4}) {
            cipher.setCipherMode(mode);
            byte[] encrypted = cipher.aesEncrypt(DATA);
            assertEquals(5, pkg(encrypted).getType());
            assertFalse(Arrays.equals(DATA, pkg(encrypted).getData()));
            assertArrayEquals(DATA, cipher.aesDecrypt(encrypted));
            assertArrayEquals(DATA, cipher.aesDecryptString(cipher.aesEncryptToString(DATA)));
        }
    }

    @Test
    public void fixedKeyAesUsesAFreshSaltEachTime() throws Exception {
        // Fixed-key output is a V3 package of type 16 with a 16-byte extend1 field and a fixedKey@
        // token. Two encryptions of the same data differ, yet both decrypt.
        byte[] first = cipher.aesEncryptByFixed(DATA);
        ProtocolPackageV3 v3 = ProtocolPackageV3.buildProtocolPackage(first);
        assertEquals(16, v3.getType());
        assertEquals(16, v3.getExtend1().length);
        assertTrue(v3.getToken().startsWith("fixedKey@"));
        assertFalse(Arrays.equals(first, cipher.aesEncryptByFixed(DATA)));
        assertArrayEquals(DATA, cipher.aesDecryptByFixed(first));
        assertArrayEquals(DATA, cipher.aesDecryptData(cipher.aesEncryptData(DATA)));
    }

    @Test
    public void rsaRoundTripsOnThePlatformAndTheSdk() throws Exception {
        for (int mode : new int[]{2, 4}) {
            cipher.setCipherMode(mode);
            byte[] encrypted = cipher.rsaEncrypt(DATA);
            // The RSA payload is 256 bytes, the ciphertext size of a 2048-bit key.
            assertEquals(256, pkg(encrypted).getData().length);
            assertArrayEquals(DATA, cipher.rsaDecrypt(encrypted));
            assertArrayEquals(DATA, cipher.rsaDecryptString(cipher.rsaEncryptToString(DATA)));
        }
    }

    @Test
    public void signaturesVerifyOnlyTheSignedData() throws Exception {
        for (int mode : new int[]{2, 4}) {
            cipher.setCipherMode(mode);
            byte[] signature = cipher.sign(DATA);
            // Signatures are type 9 packages.
            assertEquals(9, pkg(signature).getType());
            assertTrue(cipher.signatureVerify(DATA, signature));
            assertTrue(cipher.signatureVerifyString(DATA, cipher.signToString(DATA)));
        }
        byte[] other = "level=7&score=9999".getBytes(StandardCharsets.UTF_8);
        // After the loop the mode is 4, where a mismatch returns false. In TEE mode the same
        // mismatch throws with code -3 instead.
        assertFalse(cipher.signatureVerify(other, cipher.sign(DATA)));
        cipher.setCipherMode(SecurityKeyCipher.SK_MODE_TEE);
        assertEquals(-3, code(() -> cipher.signatureVerify(other, cipher.sign(DATA))));
    }

    @Test
    public void securedRequestsCarryTheirParametersEncryptedOrSigned() throws Exception {
        // HTTP_AES_ENCRYPT replaces the query with a single jvq_param. Decrypted, it reads
        // x=1&q=a+b: the original order is kept and the space from %20 comes back as a plus.
        String url = cipher.toSecurityUrlV2("https://example.com/api?x=1&q=a%20b", SecurityKeyCipher.HTTP_AES_ENCRYPT);
        assertTrue(url.startsWith("https://example.com/api?jvq_param="));
        Map<String, String> sent = UrlUtils.parseParams(url);
        assertEquals("x=1&q=a+b", new String(cipher.aesDecryptString(sent.get("jvq_param")), StandardCharsets.UTF_8));

        // HTTP_RSA_SIGN keeps the parameters in clear and adds jvq_sign over them sorted by name,
        // q before x.
        Map<String, String> signed = UrlUtils.parseParams(cipher.toSecurityUrl("https://example.com/api?x=1&q=a", SecurityKeyCipher.HTTP_RSA_SIGN));
        assertEquals("1", signed.get("x"));
        assertTrue(cipher.signatureVerifyString("q=a&x=1".getBytes(StandardCharsets.UTF_8), signed.get("jvq_sign")));

        Map<String, String> params = new HashMap<>();
        params.put("x", "1");
        params.put("q", "a");
        Map<String, String> both = cipher.toSecurityMapV2(params, SecurityKeyCipher.HTTP_SIGN_ENCRYPT);
        assertEquals("q=a&x=1", new String(cipher.aesDecryptString(both.get("jvq_param")), StandardCharsets.UTF_8));
        assertTrue(cipher.signatureVerifyString("q=a&x=1".getBytes(StandardCharsets.UTF_8), both.get("jvq_sign")));
        assertTrue(new String(cipher.toSecurityBytesV2(params, SecurityKeyCipher.HTTP_AES_ENCRYPT), StandardCharsets.UTF_8).startsWith("jvq_param="));
        // Signing a two-entry map gives three entries: both params plus jvq_sign.
        assertEquals(3, cipher.toSecurityMap(params, SecurityKeyCipher.HTTP_RSA_SIGN).size());

        // For JSON, the signature covers the object with its keys sorted (q first) in compact
        // form.
        Map<String, String> json = cipher.toSecurityJson("{\"x\":\"1\",\"q\":\"a\"}", SecurityKeyCipher.HTTP_RSA_SIGN);
        assertTrue(cipher.signatureVerifyString("{\"q\":\"a\",\"x\":\"1\"}".getBytes(StandardCharsets.UTF_8), json.get("jvq_sign")));
        // An unknown mode such as 9 yields null rather than an exception.
        assertNull(cipher.toSecurityUrlV2("https://example.com/api?x=1", 9));
    }

    @Test
    public void decryptResponseReadsTheServersBase64() throws Exception {
        // The response is Base64 of an AES package; decryptResponse undoes both layers and returns
        // the text.
        String response = HexUtils.encodeBase64(cipher.aesEncrypt("{\"ok\":true}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("{\"ok\":true}", cipher.decryptResponse(response));
    }

    @Test
    public void headersAndBodiesOfPackages() throws Exception {
        // A header is a package with the package name as token, the current EK key version and
        // empty data.
        ProtocolPackage header = pkg(cipher.getProtocolHeader(SecurityKeyCipher.PKGTYPE_AES_ENCRYPT));
        assertEquals(app.getPackageName(), header.getToken());
        assertEquals(cipher.getKeyVersion(SecurityKeyCipher.KEY_TYPE_EK), header.getKeyVersion());
        assertEquals(0, header.getData().length);
        byte[] encrypted = cipher.aesEncrypt(DATA);
        assertArrayEquals(pkg(encrypted).getData(), cipher.getDataOfPackage(encrypted));
        cipher.setCipherMode(SecurityKeyCipher.SK_MODE_SDK);
        // In SDK mode the fixed-key header is a V3 package whose 16-byte extend1 is already
        // filled.
        byte[] fixedHeader = cipher.getProtocolHeader(SecurityKeyCipher.PKGTYPE_FIXED_AES_ENCRYPT);
        assertEquals(16, ProtocolPackageV3.buildProtocolPackage(fixedHeader).getExtend1().length);
    }

    @Test
    public void keysComeFromTheKeyServer() throws Exception {
        String packageName = app.getPackageName();
        // After a rotation on the key server, updateKey fetches the new EK version, and then no
        // update is needed.
        KeyServer.rotate(packageName);
        assertTrue(cipher.updateKey());
        assertEquals(KeyServer.version(packageName), cipher.getTEEKeyVersion(SecurityKeyCipher.KEY_TYPE_EK));
        assertFalse(cipher.needUpdateKey());
        // Encrypted under a key that the next rotation replaces, so it can be rejected later.
        byte[] old = cipher.aesEncrypt(DATA);

        // The update parameters start with ukparam=. After another rotation, updating from the
        // given business URL sends a request naming the package in kt and moves the SK version to
        // the server's.
        String params = cipher.getUpdateKeyParamsString();
        assertTrue(params.startsWith("ukparam="));
        KeyServer.requests.clear();
        KeyServer.rotate(packageName);
        assertTrue(cipher.updateKeyFromBusinessServer(KeyServer.url()));
        assertTrue(KeyServer.requests.get(0).contains("kt=" + packageName));
        assertEquals(KeyServer.version(packageName), cipher.getKeyVersion(SecurityKeyCipher.KEY_TYPE_SK));

        // With auto-update off, data under the replaced key fails with 153. needUpdateKey treats
        // 153 as calling for an update, and the invalid-params code 102 as not.
        cipher.setAutoUpdateKey(false);
        assertEquals(153, code(() -> cipher.aesDecrypt(old)));
        assertTrue(cipher.needUpdateKey(new SecurityKeyException("security key not match", 153)));
        assertFalse(cipher.needUpdateKey(new SecurityKeyException("invalid input params!", 102)));

        // Fetches keys straight from the key server with the same query fields and stores the
        // returned keys string. An empty server URL fails with 602.
        JSONObject answer = new JSONObject(new String(java.net.URI.create(KeyServer.url() + "?uid=d&kt=" + packageName
                + "&ktp=1&pkh=h").toURL().openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(cipher.storeKey(answer.getString("keys")));
        assertEquals(602, code(() -> cipher.updateKeyFromBusinessServer("")));
    }

    @Test
    public void exportKeyOnlyInTee() throws Exception {
        // In TEE mode the EK key exports as 32 bytes and the SK key as null; in SDK mode export
        // throws 152.
        assertEquals(32, cipher.exportKey(SecurityKeyCipher.KEY_TYPE_EK).length);
        assertNull(cipher.exportKey(SecurityKeyCipher.KEY_TYPE_SK));
        cipher.setCipherMode(SecurityKeyCipher.SK_MODE_SDK);
        assertEquals(152, code(() -> cipher.exportKey(SecurityKeyCipher.KEY_TYPE_EK)));
    }

    @Test
    public void identityAndStateOfEachCipher() throws Exception {
        // In TEE mode the id comes from the keystore and the token is the package name. In SDK
        // mode the id is a different 64-character string, the VK version comes from the native
        // cipher, and the token gains the jnisgmain_v2@ prefix.
        assertEquals(SecurityKeystore.uniqueId(), cipher.getUniqueId());
        assertEquals(app.getPackageName(), cipher.getToken());
        assertTrue(cipher.isSupportTEE());
        assertEquals(SecurityKeyCipher.SDK_VERSION, cipher.getSdkVersion());
        cipher.setCipherMode(SecurityKeyCipher.SK_MODE_SDK);
        assertEquals(SecurityKeyCipher.SK_MODE_SDK, cipher.getCurCipherMode());
        assertEquals(64, cipher.getUniqueId().length());
        assertNotEquals(SecurityKeystore.uniqueId(), cipher.getUniqueId());
        assertEquals(ShadowSDKCipherNative.KEY_VERSION, cipher.getKeyVersion(SecurityKeyCipher.KEY_TYPE_VK));
        assertTrue(cipher.getToken().startsWith("jnisgmain_v2@"));
    }

    @Test
    public void aPlatformCipherWhoseFirstSyncFailedIsInitializedByItsFirstUse() throws Exception {
        PlatformSecurityKeyCipher platform = PlatformSecurityKeyCipher.getInstance(app);
        // Clears the private initialized flag through reflection, as after a failed first sync.
        // The next encrypt, decrypt and id lookup must still work, so the platform cipher
        // initializes itself on use.
        Field initialized = PlatformSecurityKeyCipher.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(platform, false);
        assertArrayEquals(DATA, cipher.aesDecrypt(cipher.aesEncrypt(DATA)));
        assertEquals(SecurityKeystore.uniqueId(), cipher.getUniqueId());
    }

    @Test
    public void base64AndSha256Helpers() throws Exception {
        // The Base64 helpers round-trip, and a single character fails with -10. sha256 returns
        // uppercase hex, unlike the lowercase MD5 digests.
        assertArrayEquals(DATA, cipher.vivoBase64Decode(cipher.vivoBase64Encode(DATA)));
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                SecurityKeyCipher.sha256("abc".getBytes(StandardCharsets.UTF_8)));
        assertEquals(-10, code(() -> cipher.vivoBase64Decode("A")));
    }

    @Test
    public void lengthLimitsAndWrongPackages() throws Exception {
        // One byte over 200 KiB fails AES with 120 and signing with 140. 246 bytes is over RSA's
        // plaintext limit and fails with 130.
        assertEquals(120, code(() -> cipher.aesEncrypt(new byte[204801])));
        assertEquals(130, code(() -> cipher.rsaEncrypt(new byte[246])));
        assertEquals(140, code(() -> cipher.sign(new byte[204801])));
        // A type 9 package with a 255-byte body is refused as a signature with 142.
        byte[] shortSignature = new ProtocolPackage(app.getPackageName(), 1, 9, new byte[255]).getbytes();
        assertEquals(142, code(() -> cipher.signatureVerify(DATA, shortSignature)));
        // Decrypting a signature package, which has the wrong type, fails with 154.
        assertEquals(154, code(() -> cipher.aesDecrypt(cipher.sign(DATA))));
        byte[] corrupt = cipher.aesEncrypt(DATA);
        // Corrupting one byte inside an encrypted package makes decryption fail with 150.
        corrupt[14]++;
        assertEquals(150, code(() -> cipher.aesDecrypt(corrupt)));

        cipher.setCipherMode(SecurityKeyCipher.SK_MODE_SDK);
        ProtocolPackage sdk = pkg(cipher.aesEncrypt(DATA));
        // In SDK mode, a package claiming a key version one above its own fails with 183.
        byte[] newer = new ProtocolPackage(sdk.getToken(), sdk.getKeyVersion() + 1, 5, sdk.getData()).getbytes();
        assertEquals(183, code(() -> cipher.aesDecrypt(newer)));
        assertEquals(154, code(() -> cipher.aesDecrypt(cipher.sign(DATA))));
    }

    @Test
    public void emptyInputIsRefused() throws Exception {
        // An empty URL gives 102. A URL without a query, an empty map, empty JSON, an empty
        // response or an empty package gives 103. A 5-byte array is too short to parse and gives
        // 150.
        assertEquals(102, code(() -> cipher.toSecurityUrl("", SecurityKeyCipher.HTTP_AES_ENCRYPT)));
        assertEquals(103, code(() -> cipher.toSecurityUrlV2("https://example.com/api", SecurityKeyCipher.HTTP_AES_ENCRYPT)));
        assertEquals(103, code(() -> cipher.toSecurityMapV2(new HashMap<>(), SecurityKeyCipher.HTTP_AES_ENCRYPT)));
        assertEquals(103, code(() -> cipher.toSecurityJson("", SecurityKeyCipher.HTTP_AES_ENCRYPT)));
        assertEquals(103, code(() -> cipher.decryptResponse("")));
        assertEquals(103, code(() -> cipher.getDataOfPackage(new byte[0])));
        assertEquals(150, code(() -> cipher.aesDecrypt(new byte[5])));
    }
}
