/*
 * Checks that VivoSecurityCipher.aesEncryptBinary output is reversed by
 * SecurityKeyCipher.aesDecrypt and that both report the same SDK version. In TEE mode, an input of
 * 204801 bytes is refused with error code 120.
 */
package com.vivo.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.vivo.seckeysdk.SecurityKeyCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class VivoSecurityCipherTest {
    @Test
    public void aesEncryptBinaryIsTheSdksAes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
        byte[] report = "{\"events\":[1,2,3]}".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = new VivoSecurityCipher(app).aesEncryptBinary(report);
        // The ciphertext must be longer than the input, as it carries bytes beyond the plain data.
        assertTrue(encrypted.length > report.length);
        SecurityKeyCipher cipher = SecurityKeyCipher.getInstance(app);
        assertArrayEquals(report, cipher.aesDecrypt(encrypted));
        assertEquals(SecurityKeyCipher.SDK_VERSION, VivoSecurityCipher.getVersion());

        // TEE mode is set through the SecurityKeyCipher instance, and the VivoSecurityCipher
        // created below is expected to run the size check in that mode.
        cipher.setCipherMode(SecurityKeyCipher.SK_MODE_TEE);
        try {
            // 204801 is one byte over 204800. fail() throws AssertionError, which this catch does
            // not take, so an encryption that succeeds fails the test.
            new VivoSecurityCipher(app).aesEncryptBinary(new byte[204801]);
            fail();
        } catch (JVQException e) {
            assertEquals(120, e.getErrorCode());
        }
    }
}
