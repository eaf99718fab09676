package com.vivo.seckeysdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.Hosts;
import stubs.ShadowSDKCipherNative;

@RunWith(RobolectricTestRunner.class)
public class SDKCipherNativeTest {
    @Test
    public void theLibraryChecksTheAppThroughItsCallbacksAtInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
        assertTrue(SDKCipherNative.init(app));
        assertArrayEquals(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SIGNATURES).signatures, ShadowSDKCipherNative.certificates);
        // no substrate entry in the app
        assertTrue(TextUtils.isEmpty(ShadowSDKCipherNative.substrateEntry));
        assertTrue(ShadowLog.getLogsForTag(Constants.TAG).stream()
                .anyMatch(log -> log.msg.contains("report native data") && log.msg.endsWith("code 0")));
    }
}
