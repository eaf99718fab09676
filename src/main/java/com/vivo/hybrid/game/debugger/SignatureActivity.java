/*
 * Shows the MD5 that Utils.getMD5FromSignatures computes from a typed package's signing
 * certificates, or a not-found message.
 */
package com.vivo.hybrid.game.debugger;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.vivo.hybrid.sdk.Utils;

/**
 * Shows the MD5 of a typed package's signing certificate.
 */
public class SignatureActivity extends PackageInputActivity {

    @Override
    protected int getConfirmText() {
        return R.string.menu_get_signature;
    }

    @Override
    protected void onPackage(String pkg) {
        try {
            // GET_SIGNATURES is needed, or the signatures array is not filled in.
            Signature[] signatures = getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            mResult.setText(pkg + "\nMD5: " + Utils.getMD5FromSignatures(signatures));
        } catch (PackageManager.NameNotFoundException e) {
            // Only a missing package is caught; other failures of the lookup are not.
            mResult.setText(getString(R.string.text_package_not_found, pkg));
        }
    }
}
