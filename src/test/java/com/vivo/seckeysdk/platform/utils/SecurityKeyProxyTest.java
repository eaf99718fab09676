package com.vivo.seckeysdk.platform.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vivo.seckeysdk.platform.ISecurityKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class SecurityKeyProxyTest {
    @Test
    public void secureStorageKeepsDataByIdUpTo2k() {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
        ISecurityKey key = new SecurityKeyConfig().getSecurityKey();
        assertTrue(key.vivoSecurityKeyInit(app, null));
        byte[] data = "saved game token".getBytes(StandardCharsets.UTF_8);
        // Result code 0 is the success value the test expects for a write.
        assertEquals(0, key.vivoSecurityKeyWriteData(7, data).resultCode);
        assertArrayEquals(data, key.vivoSecurityKeyReadData(7).operateData);
        // Id 7 was written and id 8 never was, so -16 is the code expected for an id with nothing
        // stored under it.
        assertEquals(-16, key.vivoSecurityKeyReadData(8).resultCode);
        // 2049 bytes is one past the 2048 limit in the test's name, so this write is expected to
        // fail with -1.
        assertEquals(-1, key.vivoSecurityKeyWriteData(7, new byte[2049]).resultCode);
    }
}
