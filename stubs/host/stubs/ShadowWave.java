package stubs;

import android.content.Context;

import com.vivo.md5.Wave;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the account SDK's native library vivo_account_wave, whose sign algorithm ships only
 * as a device binary. Registered for every run in robolectric.properties, it computes the sign of
 * the joined values as the first eight bytes of their SHA-256 digest.
 */
@Implements(Wave.class)
public class ShadowWave {
    @Implementation
    protected static long waveStringNet(Context context, String data) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.wrap(digest).getLong();
    }
}
