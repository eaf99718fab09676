/*
 * Bridges page script in a platform android.webkit.WebView to the native report commands. It
 * registers itself as the reportCommand script object, routes invokeLocal to CommandFactory and
 * processEvent to JsEventProcessor, and receives error callbacks from the commands it builds.
 * setWebview must run before the bridge methods, which take their context from the stored view.
 */
package com.vivo.analytics.web;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;

import vivo.util.VLog;

public class WebJSManager implements BaseReportCommand.OnCommandExcuteCallback, JSInterface {

    private static final String COMMAND = "reportCommand";
    private static final String TAG = "WebJSManager";

    private WebView mWebview;
    private com.vivo.v5.webkit.WebView v5WebView;

    public void setWebview(WebView webview) {
        mWebview = webview;
        if (mWebview != null) {
            mWebview.getSettings().setJavaScriptEnabled(true);
            // Only methods marked @JavascriptInterface are visible to script through this object.
            mWebview.addJavascriptInterface(this, COMMAND);
        }
    }

    @JavascriptInterface
    @Override
    public void invokeLocal(String funcName, String parameters) {
        LogUtil.i(TAG, "invokeLocal() enter,---funName: " + funcName);
        CommandFactory factory = new CommandFactory();
        // A fresh factory serves each call. The command schedules its own execution on the main
        // thread, so the result is dropped.
        factory.createCommand(mWebview.getContext(), funcName, parameters, this);
    }

    @JavascriptInterface
    @Override
    public String processEvent(String data, int eventType, boolean compress, boolean encrypt, String extras) {
        // Bridge calls run on a WebView background thread. Processing happens synchronously there,
        // and the string goes straight back to the script, with "" meaning failure.
        return JsEventProcessor.processEvent(mWebview.getContext(), data, eventType, compress, encrypt, extras);
    }
    @Override
    public void catchErrorByLocal() {
        VLog.d(TAG, "catchErrorByLocal()");
        if (ReportConfig.LOG_CTRL_ENABLED) {
            Toast.makeText(mWebview.getContext(), "catch error by local !!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void catchErrorByWeb(final String function) {
        VLog.d(TAG, "catchErrorByWeb");
        if (!TextUtils.isEmpty(function) && mWebview != null) {
            // Invokes the page function by name with no arguments, for example
            // javascript:onFail().
            mWebview.loadUrl("javascript:" + function + "()");
        }
    }

    @Override
    public void showWebErrorMsg(final String msg) {
        VLog.d(TAG, "showWebErrorMsg");
        if (ReportConfig.LOG_CTRL_ENABLED) {
            Toast.makeText(mWebview.getContext(), "catch error by web!!" + msg, Toast.LENGTH_SHORT).show();
        }
    }
}
