/*
 * Exercises the cipher SDK's native side under Robolectric, with ShadowSDKCipherNative recording
 * what the library was given. The first test checks the init inputs and the logged report. The
 * second clears the SDKCipher singleton by reflection to show that a failed creation is not cached
 * and that a later one works. The third checks which token prefixes select mode 3.
 */
package com.vivo.seckeysdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import stubs.Hosts;
import stubs.ShadowSDKCipherNative;

@RunWith(RobolectricTestRunner.class)
public class SDKCipherNativeTest {
    @Test
    public void theLibraryChecksTheAppThroughItsCallbacksAtInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
        assertTrue(SDKCipherNative.init(app));
        // assertArrayEquals compares element by element, so the shadow must have received the same
        // signing certificates, in the same order, that the package manager returns for
        // GET_SIGNATURES.
        assertArrayEquals(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SIGNATURES).signatures, ShadowSDKCipherNative.certificates);
        // no substrate entry in the app
        assertTrue(TextUtils.isEmpty(ShadowSDKCipherNative.substrateEntry));
        // Passes only if some log line under Constants.TAG both mentions the native data report
        // and ends in code 0.
        assertTrue(ShadowLog.getLogsForTag(Constants.TAG).stream()
                .anyMatch(log -> log.msg.contains("report native data") && log.msg.endsWith("code 0")));
    }

    @Test
    public void aFailedInitIsNotKeptAndTheModeSetIsTaken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
        // The static singleton is saved, cleared and restored in finally, so getInstance below has
        // to build a new instance and later tests still see the one they had.
        Field field = SDKCipher.class.getDeclaredField("sdkCipher");
        field.setAccessible(true);
        Object kept = field.get(null);
        field.set(null, null);
        try {
            // the native init gets no application context
            assertNull(SDKCipher.getInstance(new ContextWrapper(app) {
                @Override
                public Context getApplicationContext() {
                    return null;
                }
            }));
            SDKCipher sdk = SDKCipher.getInstance(app);
            assertNotNull(sdk.getToken());
            assertEquals(ShadowSDKCipherNative.KEY_VERSION, sdk.getKeyVersion(1));
            // Picks whichever of modes 3 and 4 is not current, so the set is a real change: if the
            // current mode is 3, other is 4, otherwise 3.
            int other = sdk.getCurCipherMode() == 3 ? 4 : 3;
            assertTrue(sdk.setCipherMode(other));
            assertEquals(other, sdk.getCurCipherMode());
        } finally {
            field.set(null, kept);
        }
    }

    @Test
    public void bothNativeTokenPrefixesGiveTheNativeMode() {
        // Both the jnisgmain@ and jnisgmain_v2@ prefixes give mode 3, while a plain package name
        // such as com.example gives mode 2.
        assertEquals(3, new ProtocolPackageV3("jnisgmain@x", 1, 5, new byte[1]).getCipherMode());
        assertEquals(3, new ProtocolPackageV3("jnisgmain_v2@x", 2, 5, new byte[1]).getCipherMode());
        assertEquals(2, new ProtocolPackageV3("com.example", 1, 5, new byte[1]).getCipherMode());
    }
}
