package stubs;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the platform's LAUNCH activity (action com.vivo.hybrid.action.LAUNCH): it runs an
 * installed game, shows what it runs and, when debugging, the debug parameters that the path's
 * __DEBUG_PARAMS__ carries.
 */
public class PlatformLaunchActivity extends Activity {
    public static final String ACTION = "com.vivo.hybrid.action.LAUNCH";

    /** What the activity shows. */
    public String shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String game = getIntent().getStringExtra("EXTRA_APP");
        if (PlatformDebugService.game(game) == null) {
            shown = "not installed: " + game;
        } else if (getIntent().getBooleanExtra("ENABLE_DEBUG", false) && getIntent().hasExtra("EXTRA_PATH")) {
            String path = getIntent().getStringExtra("EXTRA_PATH");
            shown = "debugging " + game + " " + Uri.parse(path).getQueryParameter("__DEBUG_PARAMS__");
        } else {
            shown = "running " + game;
        }
        TextView text = new TextView(this);
        text.setText(shown);
        setContentView(text);
    }
}
