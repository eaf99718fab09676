/*
 * Base screen for the debugger's package tools: it reads and trims the typed package name, rejects
 * an empty one with a toast, and passes the rest to the subclass's onPackage. Subclasses write
 * their outcome into mResult, which onCreate has set before any click can happen.
 */
package com.vivo.hybrid.game.debugger;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen that takes a typed package name and shows what it found for it.
 */
public abstract class PackageInputActivity extends AppCompatActivity {
    protected TextView mResult;

    /**
     * A string resource id, because it is passed to Button.setText(int).
     */
    protected abstract int getConfirmText();

    protected abstract void onPackage(String pkg);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_input);
        final EditText input = findViewById(R.id.input_package);
        mResult = findViewById(R.id.text_result);
        Button confirm = findViewById(R.id.btn_confirm);
        confirm.setText(getConfirmText());
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so " com.example " and "com.example" are looked up the same way.
                String pkg = input.getText().toString().trim();
                // Blank input never reaches onPackage, so subclasses can count on a non-empty
                // name.
                if (TextUtils.isEmpty(pkg)) {
                    Toast.makeText(PackageInputActivity.this, R.string.toast_no_package_input, Toast.LENGTH_SHORT).show();
                    return;
                }
                onPackage(pkg);
            }
        });
    }
}
