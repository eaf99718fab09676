package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the scanner app: it answers the activity's last scan request (action
 * com.google.zxing.client.android.SCAN) with the text of the code it read, in SCAN_RESULT.
 */
public final class Scanner {
    private Scanner() {
    }

    public static void read(Activity activity, String code) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !"com.google.zxing.client.android.SCAN".equals(request.intent.getAction())) {
            throw new IllegalStateException("no scan was asked");
        }
        // Only SCAN_RESULT is returned; the real scanner app also sends SCAN_RESULT_FORMAT.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }
}
