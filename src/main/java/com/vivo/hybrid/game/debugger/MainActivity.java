/*
 * Main debugger screen. It hosts debug fragments in a container through a DebugFragmentManager and
 * forwards resume events, the launching intent and later intents to that manager. It also reports
 * a launch event on creation. The options menu either opens the settings, launch-test and
 * signature screens or launches the stored debug package through GameActivity. On destroy it
 * closes the shared AppDebugManager.
 */
package com.vivo.hybrid.game.debugger;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.vivo.game.os.ui.GameActivity;
import com.vivo.hybrid.game.debugger.debug.AppDebugManager;
import com.vivo.hybrid.game.debugger.fragment.DebugFragmentManager;
import com.vivo.hybrid.game.debugger.utils.GameDebugReportHelper;
import com.vivo.hybrid.game.debugger.utils.PreferenceUtils;

/**
 * debug module main entry
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "MainActivity";
    /**
     * Created in onCreate. Every later lifecycle callback and spinner selection goes through it.
     */
    private DebugFragmentManager mDebugFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_game);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is the app name from resources followed by a fixed parenthesized suffix.
        toolbar.setTitle(getString(R.string.game_name) + "(12010103)");
        setSupportActionBar(toolbar);
        mDebugFragmentManager = new DebugFragmentManager(this, R.id.container);
        // Order matters here: the default fragment is shown first, then the launch event is
        // reported. Then the intent that started the activity is passed on, the same way later
        // intents are in onNewIntent.
        mDebugFragmentManager.showDebugFragment();
        GameDebugReportHelper.reportSingleImmediateEvent(GameDebugReportHelper.EVENT_DEBUGGER_LAUNCH, null);
        if (mDebugFragmentManager != null) {
            mDebugFragmentManager.onNewIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDebugFragmentManager != null) {
            mDebugFragmentManager.onResume();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mDebugFragmentManager != null) {
            mDebugFragmentManager.onNewIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including when the activity is recreated after a configuration
        // change.
        AppDebugManager.getInstance(this).close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.game_menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each recognized item returns true to mark the click as handled. Any other id falls
        // through to the superclass.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_launch_app_test) {
            Intent intent = new Intent(this, AppLaunchTestActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_get_signature) {
            startActivity(new Intent(this, SignatureActivity.class));
            return true;
        } else if (id == R.id.action_os_launch) {
            startOsPkgLaunch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startOsPkgLaunch() {
        // The package comes from preferences. A null or empty value shows a toast and returns
        // without launching anything.
        String testPkg = PreferenceUtils.getDebugPackage(this);
        if (TextUtils.isEmpty(testPkg)) {
            Toast.makeText(this, R.string.toast_no_debuggable_package, Toast.LENGTH_SHORT).show();
            return;
        }
        // Passes the package, a fixed second argument, a channel string built from it and a true
        // flag. For the package "com.example.game" the channel string is
        // "channelInfo:com.example.game".
        GameActivity.launcher(this, testPkg, "offscreendemo", "channelInfo:" + testPkg,
                true);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is passed straight through as the fragment index, so the first
        // entry selects index 0.
        mDebugFragmentManager.showDebugFragment(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
