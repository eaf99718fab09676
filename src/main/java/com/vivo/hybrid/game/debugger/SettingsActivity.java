/*
 * Settings screen for the debugger: three switches that store their flag as soon as they change,
 * and two server addresses that are stored only when saved. Each switch is set from the stored
 * value before its listener is attached, so that the initial state does not write back. The debug
 * server is kept by HttpUtils, while the update server and the flags are kept by PreferenceUtils.
 */
package com.vivo.hybrid.game.debugger;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.vivo.hybrid.game.debugger.utils.HttpUtils;
import com.vivo.hybrid.game.debugger.utils.PreferenceUtils;

/**
 * The launch settings that only this screen sets (reload, update mode, cloud test for the next
 * launch) and the addresses of the debug server and the update server.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SwitchCompat reload = findViewById(R.id.reload_switch);
        // Attaching the listener after setChecked means only the user's toggles are stored.
        reload.setChecked(PreferenceUtils.shouldReloadPackage(this));
        reload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setReloadPackage(SettingsActivity.this, isChecked);
            }
        });
        SwitchCompat updateMode = findViewById(R.id.update_mode_switch);
        updateMode.setChecked(PreferenceUtils.isUpdateMode(this));
        updateMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setUpdateMode(SettingsActivity.this, isChecked);
            }
        });
        SwitchCompat cloudTest = findViewById(R.id.cloud_test_switch);
        cloudTest.setChecked(PreferenceUtils.isCloudTest(this));
        cloudTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setCloudTest(SettingsActivity.this, isChecked);
            }
        });

        // The address fields are filled with the stored values, so saving unchanged text keeps
        // them as they were.
        final EditText debugServer = findViewById(R.id.input_debug_server);
        debugServer.setText(HttpUtils.getDebugServer(this));
        final EditText updateServer = findViewById(R.id.input_update_server);
        updateServer.setText(PreferenceUtils.getUpdateServer(this));
        findViewById(R.id.btn_save_servers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String server = debugServer.getText().toString().trim();
                // With an empty debug server, nothing is saved and the screen stays open.
                if (TextUtils.isEmpty(server)) {
                    Toast.makeText(SettingsActivity.this, R.string.toast_no_server, Toast.LENGTH_SHORT).show();
                    return;
                }
                HttpUtils.setDebugServer(SettingsActivity.this, server);
                // The update server has no emptiness check, so an empty address is saved as it is.
                PreferenceUtils.setUpdateServer(SettingsActivity.this, updateServer.getText().toString().trim());
                // The screen closes only after both addresses are stored.
                finish();
            }
        });
    }
}
