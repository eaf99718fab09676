/*
 * Drives the debugger's main screen for a game engine package: it wires buttons and switches to
 * stored preferences, shows the engine's platform version and device identifiers, and starts games
 * through launch intents sent to the engine. Installs reported by AppDebugManager flow into
 * onInstallSuccess, which either opens the game directly through launchPackage or goes through the
 * inherited debugging preparation, which ends in startDebugging and debugPackage. Most switch
 * state lives in PreferenceUtils, so the launch methods read those preferences at call time rather
 * than the switch views. Several flags are one-shot: wait-for-devtools and cloud test are cleared
 * right after a launch, so each applies only to the next start.
 */
package com.vivo.hybrid.game.debugger.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.bbk.account.base.BBKAccountManager;
import com.vivo.hybrid.game.debugger.R;
import com.vivo.hybrid.game.debugger.debug.AppDebugManager;
import com.vivo.hybrid.game.debugger.utils.AppUtils;
import com.vivo.hybrid.game.debugger.utils.DeviceUtils;
import com.vivo.hybrid.game.debugger.utils.GameDebugReportHelper;
import com.vivo.hybrid.game.debugger.utils.HttpUtils;
import com.vivo.hybrid.game.debugger.utils.PreferenceUtils;
import com.vivo.hybrid.game.debugger.utils.Shell;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment containing the typical UI for main view.
 */
public class GameFragment extends DebugFragment implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "GameFragment";

    /**
     * Intent action every launch in this class uses; the target engine must handle it for
     * startActivity to resolve.
     */
    private static final String LAUNCH_ACTION_EXTENSION = "com.vivo.hybrid.action.LAUNCH";
    public static final int MODE_CLEAR_TASK = 0x00000004;
    public static final String PACKAGE_MINIGAME = "com.vivo.hybrid";

    public static final String EXTRA_APP = "EXTRA_APP";
    public static final String EXTRA_PATH = "EXTRA_PATH";
    public static final String EXTRA_MODE = "EXTRA_MODE";
    public static final String EXTRA_ENABLE_DEBUG = "ENABLE_DEBUG";
    public static final String EXTRA_GAME_DEBUG_OPEN = "GAME_DEBUG_OPEN";

    /**
     * Key under which debugPackage nests all debug query parameters as one encoded value in the
     * launch path.
     */
    private static final String DEBUG_PARAMS = "__DEBUG_PARAMS__";
    private static final String DEBUG_PARAM_PLATFORM_VERSION_CODE = "DEBUG_PLATFORM_VERSION_CODE";
    private static final String DEBUG_PARAM_WAIT_DEVTOOLS = "DEBUG_WAIT_DEVTOOLS";
    public static final String PARAM_KEY_DEBUG_PACKAGE = "DEBUG_PACKAGE";
    public static final String PARAM_KEY_DEBUG_SERIAL_NUMBER = "DEBUG_SERIAL_NUMBER";
    public static final String PARAM_KEY_DEBUG_SERVER = "DEBUG_SERVER";
    public static final String PARAM_KEY_DEBUG_USE_ADB = "DEBUG_USE_ADB";
    public static final String EXTRA_SHOULD_RELOAD = "SHOULD_RELOAD";
    public static final String PARAM_KEY_AUDIT_TEST_ENABLE = "GAME_AUDIT_TEST_ENABLE";
    public static final String PARAM_KEY_UPDATE_ENABLE = "GAME_UPDATE_ENABLE";
    public static final String PARAM_KEY_DEBUG_CLOUD_TEST = "DEBUG_CLOUD_TEST";

    private TextView mPlatformVersionTv;
    private TextView mPlatformVersionNameTv;
    private TextView mDeviceInfoTv;
    private ImageView mDeviceClick;
    private TextView mTextTip;
    private TextView mTxtDebuggablePackage;
    private Button mScanInstallBtn;
    private Button mLocalInstallBtn;
    private Button mUpdateOnlineBtn;
    private Button mStartDebugBtn;
    private Button mClearDataBtn;
    private Button mUninstallBtn;
    private Button mDownloadBtn;
    private Button mWaitDebuggerBtn;
    private Button mPlatformManualBtn;
    private Button mFeedbackBtn;
    private SwitchCompat mUsbDebugSwitch;
    private SwitchCompat mDebugModeSwitch;
    private SwitchCompat mAuditTestSwitch;
    private SwitchCompat mAdTestSwitch;
    private SwitchCompat mAllGameDebugSwitch;
    private LinearLayout mAllGameDebugLayout;
    /**
     * Counts taps on the platform version text; after more than ten, the all-games debug row is
     * revealed.
     */
    private int mAllDebugCount = 0;
    private List<String> mDisplayedPlatforms = new ArrayList<>();

    /**
     * Package name sent in an install message whenever the all-games debug switch flips, so the
     * receiver learns of the toggle without a real package.
     */
    public static final String DEBUG_ALL_OPEN_PKG = "com.vivominigame.sdkdemo.debugall";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Views are bound before the debug listener and server are set up, because install
        // callbacks and IDE requests update those views.
        View view = setupViews(inflater, container);
        setupDebug();
        setupServer();

        // The activity's launch intent is passed on so a request from an IDE is handled on first
        // creation.
        handleIDERequest(getActivity().getIntent());
        return view;
    }

    private View setupViews(LayoutInflater inflater, @Nullable ViewGroup container) {
        View contentView = inflater.inflate(R.layout.game_content_main, container, false);

        // One shared listener dispatches by view id for all buttons and the version text.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btnScanInstall) {
                    startScanner();
                } else if (id == R.id.btnLocalInstall) {
                    pickPackage();
                } else if (id == R.id.btnUpdateOnline) {
                    updateOnline();
                } else if (id == R.id.btnStartDebugging) {
                    prepareDebugging();
                } else if (id == R.id.btnClearData) {
                    clearData(getActivity(), PACKAGE_MINIGAME);
                } else if (id == R.id.btnUninstall) {
                    //卸载 com.vivo.hybrid
                    uninstall(getActivity(), PACKAGE_MINIGAME);
                } else if (id == R.id.btnDownload) {
                    //下载
                    String downloadUrl = "https://docs.example/documents/#/download/engine";
                    deeplinkJump(downloadUrl);
                } else if (id == R.id.btnWaitDebuger) {
                    waitForDebugger();
                } else if (id == R.id.btnManual) {
                    //工具文档
                    String manual = "https://docs.example/documents/#/api/service/tools";
                    deeplinkJump(manual);
                } else if(id == R.id.btnFeedback) {
                    String feedback = "https://github.com/example-org/issues";
                    deeplinkJump(feedback);
                } else if (id == R.id.platform_version_text) {
                    // The counter is never reset, so the 11th tap shows the hidden row and later
                    // taps change nothing.
                    mAllDebugCount++;
                    if(mAllDebugCount > 10){
                        if(mAllGameDebugLayout.getVisibility() != View.VISIBLE){
                            //设置debug调试全部游戏显示
                            mAllGameDebugLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };

        mTxtDebuggablePackage = contentView.findViewById(R.id.txtDebuggablePackage);
        mPlatformVersionTv = contentView.findViewById(R.id.platform_version_text);
        mPlatformVersionNameTv = contentView.findViewById(R.id.platform_version_name_text);
        mDeviceInfoTv = contentView.findViewById(R.id.device_info);
        mTextTip = contentView.findViewById(R.id.text_tip_message);
        mDeviceClick = contentView.findViewById(R.id.device_info_click);
        // The device info icon toggles the identifier text between VISIBLE and GONE; any state
        // other than VISIBLE counts as hidden and becomes VISIBLE.
        if (mDeviceClick != null) {
            mDeviceClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDeviceInfoTv != null) {
                        int visibility = mDeviceInfoTv.getVisibility();
                        if (visibility == View.VISIBLE) {
                            mDeviceInfoTv.setVisibility(View.GONE);
                        } else {
                            mDeviceInfoTv.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        mScanInstallBtn = contentView.findViewById(R.id.btnScanInstall);
        mLocalInstallBtn = contentView.findViewById(R.id.btnLocalInstall);
        mUpdateOnlineBtn = contentView.findViewById(R.id.btnUpdateOnline);
        mStartDebugBtn = contentView.findViewById(R.id.btnStartDebugging);
        mClearDataBtn = contentView.findViewById(R.id.btnClearData);
        mUninstallBtn = contentView.findViewById(R.id.btnUninstall);
        mDownloadBtn = contentView.findViewById(R.id.btnDownload);
        mWaitDebuggerBtn = contentView.findViewById(R.id.btnWaitDebuger);
        mPlatformManualBtn = contentView.findViewById(R.id.btnManual);
        mFeedbackBtn = contentView.findViewById(R.id.btnFeedback);
        mAllGameDebugLayout = contentView.findViewById(R.id.game_all_debugger);
        mAllGameDebugSwitch = contentView.findViewById(R.id.all_game_debug_switch);

        // The all-games flag is reset on every view creation, before its listener is attached, so
        // this reset sends no install message.
        PreferenceUtils.setDebugAllGame(getActivity(), false);
        mAllGameDebugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceUtils.setDebugAllGame(getActivity(), isChecked);
                //debug调试全部游戏开关，切换时发送一条空的安装消息
                AppDebugManager.getInstance(getActivity()).sendInstallPackageMessage(DEBUG_ALL_OPEN_PKG, Uri.EMPTY, true);
            }
        });

        mPlatformVersionTv.setOnClickListener(onClickListener);
        mClearDataBtn.setOnClickListener(onClickListener);
        mUninstallBtn.setOnClickListener(onClickListener);
        mDownloadBtn.setOnClickListener(onClickListener);
        mWaitDebuggerBtn.setOnClickListener(onClickListener);
        mPlatformManualBtn.setOnClickListener(onClickListener);
        mFeedbackBtn.setOnClickListener(onClickListener);

        mScanInstallBtn.setOnClickListener(onClickListener);
        mLocalInstallBtn.setOnClickListener(onClickListener);
        mUpdateOnlineBtn.setOnClickListener(onClickListener);
        mStartDebugBtn.setOnClickListener(onClickListener);

        mUsbDebugSwitch = contentView.findViewById(R.id.usb_debug_switch);
        // In ADB mode the QR scan install is hidden; the permission request runs only when the
        // switch turns on.
        mUsbDebugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mScanInstallBtn.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                PreferenceUtils.setUseADB(getActivity(), isChecked);
                if (isChecked) {
                    requestReadPhoneStatePermissionIfNeeded();
                }
            }
        });
        // setChecked fires the listener only if the stored value differs from the current
        // unchecked state, so a stored true also hides the scan button and requests the permission
        // here.
        mUsbDebugSwitch.setChecked(PreferenceUtils.isUseADB(getActivity()));

        mDebugModeSwitch = contentView.findViewById(R.id.debug_mode_switch);
        mDebugModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setDebugMode(getActivity(), isChecked);
            }
        });
        mDebugModeSwitch.setChecked(PreferenceUtils.isDebugMode(getActivity()));

        mAuditTestSwitch = contentView.findViewById(R.id.vConsole_debug);
        mAuditTestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setAuditTest(getActivity(), isChecked);
            }
        });
        mAuditTestSwitch.setChecked(PreferenceUtils.isAuditTest(getActivity()));

        mAdTestSwitch = contentView.findViewById(R.id.ad_test_debug);
        mAdTestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning ad test on forces audit test and debug mode on; turning it off clears
                // audit test but still forces debug mode on. Those switches' own listeners persist
                // the new values.
                PreferenceUtils.setAdTest(getActivity(), isChecked);

                if (isChecked) {
                    mAuditTestSwitch.setChecked(true);
                    mDebugModeSwitch.setChecked(true);
                } else {
                    mAuditTestSwitch.setChecked(false);
                    mDebugModeSwitch.setChecked(true);
                }
            }
        });
        // If ad test is stored as true, this call fires the listener above and overrides the audit
        // and debug values just restored from preferences; if false, nothing fires and those
        // values stand.
        mAdTestSwitch.setChecked(PreferenceUtils.isAdTest(getActivity()));
        // Reads back the flag reset at the start of this method, after the listener is attached,
        // so a changed state would send the install message.
        mAllGameDebugSwitch.setChecked(PreferenceUtils.isDebugAllGame(getActivity()));

        // A stored server message is appended under a heading; literal backslash-n sequences in it
        // are turned into real line breaks.
        if (!TextUtils.isEmpty(PreferenceUtils.getDebuggerMessage(getActivity()))) {
            mTextTip.append("\n");
            mTextTip.append("【通知消息】\n");
            String message = PreferenceUtils.getDebuggerMessage(getActivity());
            mTextTip.append(message.replace("\\n", "\n"));
        }

        return contentView;
    }

    private void setupDebug() {
        // Registers the callback that runs after each successful install; the package is stored
        // first so later launches and onResume can find it.
        AppDebugManager.getInstance(getActivity()).setDebugListener(new AppDebugListener() {
            @Override protected void onInstallSuccess(final String pkg) {
                PreferenceUtils.setDebugPackage(getActivity(), pkg);
                final String miniPlatform = PreferenceUtils.getDebugPkgMiniPlatform(getActivity());
                // View updates are posted to the UI thread because the install callback may arrive
                // on another thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(pkg)) {
                            mTxtDebuggablePackage.setText("最低版本号:" + miniPlatform + "\n" + pkg);
                        }
                    }
                });

                // Without an IDE request and with debug mode off, the game opens directly;
                // otherwise it goes through the debugging preparation. The IDE flag is cleared
                // after either path so only one install is treated as IDE-driven.
                if (!mIsIdeDebug && !PreferenceUtils.isDebugMode(getActivity())) {
                    launchPackage(pkg);
                } else {
                    prepareDebugging();
                }
                mIsIdeDebug = false;
            }
        });

        AppDebugManager.getInstance(getActivity()).checkUpdate();
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the engine package is not among the platform packages, the four install and debug
        // buttons are disabled; otherwise it is stored as the platform and its info is shown.
        List<String> platforms = AppDebugManager.getInstance(getActivity()).getPlatformPackages();
        if (platforms.size() == 0 || !platforms.contains(PACKAGE_MINIGAME)) {
            enableButtons(false);
        } else {
            PreferenceUtils.setPlatformPackage(getActivity(),PACKAGE_MINIGAME);
            setupPlatformInfo(PACKAGE_MINIGAME);
            enableButtons(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Platform info is reloaded on each resume, and the last debug package with its minimum
        // platform version is shown again when one is stored.
        setupPlatformInfo(PACKAGE_MINIGAME);

        String lastPackage = PreferenceUtils.getDebugPackage(getActivity());
        PreferenceUtils.setDebugPackage(getActivity(),lastPackage);
        String pkgPlatformVersion = PreferenceUtils.getDebugPkgMiniPlatform(getActivity());
        if (!TextUtils.isEmpty(lastPackage)) {
            mTxtDebuggablePackage.setText("最低版本号:" + pkgPlatformVersion + "\n" + lastPackage);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppDebugManager.getInstance(getActivity()).unbindDebugService();
    }

    /**
     * Reads the installed engine's version name and its integer "platformVersion" meta-data,
     * formats them into the version views, fills the device identifier text, and publishes the
     * version to AppDebugManager. If the package is not installed, the NameNotFoundException is
     * logged and the views keep their previous content.
     */
    private void setupPlatformInfo(String pkg) {
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            ApplicationInfo appInfo = getActivity().getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);

            int platformVersion = appInfo.metaData.getInt("platformVersion");
            String versionName = packageInfo.versionName;
            String codeToShow = String.format(getActivity().getResources().getString(R.string.game_text_platform_version_code), String.valueOf(platformVersion));
            String nameToShow = String.format(getActivity().getResources().getString(R.string.game_text_platform_version_name), String.valueOf(versionName));

            String imei = DeviceUtils.getAppImei(getActivity());
            String oaid = DeviceUtils.getOAID(getActivity());
            String openid = BBKAccountManager.getInstance(getActivity()).getOpenid();
            String vivoToken = BBKAccountManager.getInstance(getActivity()).getvivoToken();

            // Versions below 1000 are shown as beta with the code line hidden; for example 999
            // hides it, while 1070 shows the formatted code.
            if (platformVersion < 1000) {
                nameToShow = String.format(getActivity().getResources().getString(R.string.game_text_platform_version_name),
                        getActivity().getResources().getString(R.string.text_platform_version_beta));
                mPlatformVersionTv.setVisibility(View.GONE);
            } else {
                mPlatformVersionTv.setVisibility(View.VISIBLE);
                mPlatformVersionTv.setText(codeToShow);
            }

            mPlatformVersionNameTv.setVisibility(View.VISIBLE);
            mPlatformVersionNameTv.setText(nameToShow);

            String ids = "imei: " + imei
                    + " \noaid: " + oaid
                    + " \nopenid: " + openid
                    + " \nvivoToken: " + vivoToken;
            mDeviceInfoTv.setText(ids);

            // Stored statically so code outside this fragment can read the current engine version.
            AppDebugManager.setCurrentPlatformVersion(platformVersion);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Platform not found: ", e);
        }
    }

    /**
     * Opens a game without debugger wiring: sends the launch intent and reports an open event with
     * isDebug false. An empty package is logged and ignored.
     */
    public void launchPackage(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            Log.e(TAG, "Invalid package: " + pkg);
            return;
        }

        boolean reload = PreferenceUtils.shouldReloadPackage(getActivity());
        Intent launch = new Intent(LAUNCH_ACTION_EXTENSION);
        launch.putExtra(EXTRA_APP, pkg);
        launch.putExtra(EXTRA_MODE, MODE_CLEAR_TASK);
        launch.putExtra(EXTRA_SHOULD_RELOAD, reload);
        launch.putExtra(EXTRA_GAME_DEBUG_OPEN, true);
        launch.putExtra("ad_test", PreferenceUtils.isAdTest(getActivity()));
        // With ad test on, the audit flag follows its stored preference; with it off, debug is
        // enabled and audit is forced off.
        if (PreferenceUtils.isAdTest(getActivity())) {
            launch.putExtra(PARAM_KEY_AUDIT_TEST_ENABLE, PreferenceUtils.isAuditTest(getActivity()));
        } else {
            launch.putExtra(EXTRA_ENABLE_DEBUG, true);
            launch.putExtra(PARAM_KEY_AUDIT_TEST_ENABLE, false);
        }
        // NEW_TASK lets the engine's activity start in its own task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.putExtra(PARAM_KEY_UPDATE_ENABLE, PreferenceUtils.isUpdateMode(getActivity()));
        launch.putExtra(PARAM_KEY_DEBUG_CLOUD_TEST, PreferenceUtils.isCloudTest(getActivity()));
        startActivity(launch);
        // Cloud test is one-shot: it is sent with this launch and then cleared.
        PreferenceUtils.setCloudTest(getActivity(), false);

        GameDebugReportHelper.reportSingleImmediateEvent(GameDebugReportHelper.EVENT_DEBUGGER_OPEN_GAME, obtainPkgMap(pkg, false,
                PreferenceUtils.isAuditTest(getActivity())));
    }

    /**
     * Clears the package's data through a shell task, then force-stops the engine process in the
     * finish callback, and shows a toast whatever the outcome.
     */
    private void clearData(final Context context, String pkg) {

        Shell.clearData(new Shell.ShellTaskFinishListener() {
            @Override
            public void onShellTaskFinished(boolean success) {
                try {
                    ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    // forceStopPackage is reached by reflection; any failure, such as a missing
                    // method or a refused call, is only logged, and the toast below still shows.
                    Method forceStopPackage = Class.forName("android.app.ActivityManager").getMethod("forceStopPackage", String.class);
                    //调用该方法结束应用程序进程
                    forceStopPackage.invoke(am, PACKAGE_MINIGAME);
                } catch (Exception e) {
                    Log.e(TAG, "forceStop com.vivo.hybrid error！");
                }

                int tip = success ? R.string.clear_data_success : R.string.clear_data_fail;
                Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
            }
        }, pkg);
    }

    private void uninstall(final Context context, String pkg) {
        // ACTION_DELETE with a package: URI opens the system uninstall prompt for the engine; the
        // result returns to the hosting activity with request code 30001.
        Uri packageUri = Uri.parse("package:" + PACKAGE_MINIGAME);
        Intent uninstallRequest = new Intent(Intent.ACTION_DELETE, packageUri);
        getActivity().startActivityForResult(uninstallRequest, 30001);
    }

    /**
     * Opens a URL in whatever app handles ACTION_VIEW; an empty URL shows a toast instead.
     */
    private void deeplinkJump(String url) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(getContext(), R.string.toast_wrong_downloadurl, Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Sets the one-shot wait flag that debugPackage sends as DEBUG_WAIT_DEVTOOLS and then clears
     * after launch.
     */
    private void waitForDebugger() {
        PreferenceUtils.setWaitDevTools(getActivity(), true);
        prepareDebugging();
    }

    /**
     * Only the four install and debug buttons follow the platform state; the clear, uninstall,
     * download and document buttons stay enabled.
     */
    private void enableButtons(boolean enabled) {
        mScanInstallBtn.setEnabled(enabled);
        mLocalInstallBtn.setEnabled(enabled);
        mUpdateOnlineBtn.setEnabled(enabled);
        mStartDebugBtn.setEnabled(enabled);
    }

    /**
     * Reads the stored debug package and server, showing a toast when either is empty, then either
     * asks for the serial number or launches straight away.
     */
    @Override protected void startDebugging() {
        String debugPackage = PreferenceUtils.getDebugPackage(getActivity());

        if (TextUtils.isEmpty(debugPackage)) {
            Toast.makeText(getActivity(), R.string.toast_no_debuggable_package, Toast.LENGTH_SHORT)
                    .show();
        }

        String server = HttpUtils.getDebugServer(getActivity());
        if (TextUtils.isEmpty(server)) {
            Toast.makeText(getActivity(), R.string.toast_no_server, Toast.LENGTH_SHORT).show();
        }
        String serialNumber = AppUtils.getSerialNumber();
        // In ADB mode with no local serial number, the launch is deferred to AppDebugManager's
        // serial number search instead of calling debugPackage now.
        if (PreferenceUtils.isUseADB(getActivity()) && TextUtils.isEmpty(serialNumber)) {
            Log.i(TAG, "startDebugging: no serial number found, ask to npm server");
            // ADB mode without a local serial number: ask the server for it first
            AppDebugManager.getInstance(getActivity()).searchSerialNumber();
        } else {
            debugPackage(debugPackage, server, true);
        }
    }

    /**
     * Builds the debug launch intent: the same extras as launchPackage plus package, serial,
     * server, ADB and devtools values, both as extras and nested in EXTRA_PATH. It returns false
     * only for an empty package and true after starting the activity.
     */
    private boolean debugPackage(String pkg, String server, boolean bool) {
        if (TextUtils.isEmpty(pkg)) {
            Log.e(TAG, "Invalid package: " + pkg);
            return false;
        }

        boolean useADB = PreferenceUtils.isUseADB(getActivity());
        boolean waitDevTools = PreferenceUtils.isWaitDevTools(getActivity());
        Intent launch = new Intent(LAUNCH_ACTION_EXTENSION);
        launch.putExtra(EXTRA_APP, pkg);
        launch.putExtra(EXTRA_MODE, MODE_CLEAR_TASK);
        launch.putExtra(EXTRA_ENABLE_DEBUG, true);
        launch.putExtra(PARAM_KEY_DEBUG_PACKAGE, pkg);
        // The serial number is sent only in ADB mode; otherwise an empty string is sent, both here
        // and in the path.
        launch.putExtra(PARAM_KEY_DEBUG_SERIAL_NUMBER, useADB ? AppUtils.getSerialNumber() : "");
        launch.putExtra(PARAM_KEY_DEBUG_SERVER, server);
        launch.putExtra(PARAM_KEY_DEBUG_USE_ADB, useADB);
        launch.putExtra("ad_test", PreferenceUtils.isAdTest(getActivity()));

        if (PreferenceUtils.isAdTest(getActivity())) {
            launch.putExtra(PARAM_KEY_AUDIT_TEST_ENABLE, PreferenceUtils.isAuditTest(getActivity()));
        } else {
            launch.putExtra(EXTRA_ENABLE_DEBUG, true);
            launch.putExtra(PARAM_KEY_AUDIT_TEST_ENABLE, false);
        }
        launch.putExtra(DEBUG_PARAM_WAIT_DEVTOOLS, waitDevTools);
        launch.putExtra(DEBUG_PARAM_PLATFORM_VERSION_CODE, mUsedPlatformVersionCode);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.putExtra(EXTRA_GAME_DEBUG_OPEN, true);
        launch.putExtra(PARAM_KEY_UPDATE_ENABLE, PreferenceUtils.isUpdateMode(getActivity()));
        launch.putExtra(PARAM_KEY_DEBUG_CLOUD_TEST, PreferenceUtils.isCloudTest(getActivity()));
        String url = appendDebugParams("/", server, pkg, useADB ? AppUtils.getSerialNumber() : "",
                useADB, mUsedPlatformVersionCode, waitDevTools);
        launch.putExtra(EXTRA_PATH, url);
        startActivity(launch);
        // Wait-devtools and cloud test are cleared after the launch so they apply to this start
        // only.
        PreferenceUtils.setWaitDevTools(getActivity(), false);
        PreferenceUtils.setCloudTest(getActivity(), false);
        GameDebugReportHelper.reportSingleImmediateEvent(GameDebugReportHelper.EVENT_DEBUGGER_OPEN_GAME, obtainPkgMap(pkg, true,
                PreferenceUtils.isAuditTest(getActivity())));
        return true;
    }

    /**
     * Builds the report payload with the package plus is-debug and is-check flags mapped to the
     * helper's true and false strings.
     */
    public Map<String, String> obtainPkgMap(String pkg, boolean isDebug, boolean isAuditTest) {
        Map<String, String> extra = new HashMap<>();
        extra.put(GameDebugReportHelper.KEY_PACKAGE, pkg);
        extra.put(GameDebugReportHelper.KEY_IS_DEBUG, isDebug ? GameDebugReportHelper.KEY_TRUE : GameDebugReportHelper.KEY_FALSE);
        extra.put(GameDebugReportHelper.KEY_IS_CHECK, isAuditTest ? GameDebugReportHelper.KEY_TRUE : GameDebugReportHelper.KEY_FALSE);
        return extra;
    }

    /**
     * Nests all debug parameters as one query value. The inner builder has only a query, so it
     * yields "?DEBUG_PACKAGE=...&DEBUG_SERIAL_NUMBER=...&...". Appended to "/" under DEBUG_PARAMS,
     * that whole string is percent-encoded as a single value, so "?" becomes "%3F", "=" becomes
     * "%3D" and "&" becomes "%26".
     */
    public String appendDebugParams(String path, String server, String pkg, String serial, boolean usedADB, int versionCode, boolean waitDevTools) {
        String params = new Uri.Builder()
                .appendQueryParameter(PARAM_KEY_DEBUG_PACKAGE, pkg)
                .appendQueryParameter(PARAM_KEY_DEBUG_SERIAL_NUMBER, serial)
                .appendQueryParameter(PARAM_KEY_DEBUG_SERVER, server)
                .appendQueryParameter(PARAM_KEY_DEBUG_USE_ADB, String.valueOf(usedADB))
                .appendQueryParameter(DEBUG_PARAM_WAIT_DEVTOOLS, String.valueOf(waitDevTools))
                .appendQueryParameter(DEBUG_PARAM_PLATFORM_VERSION_CODE, String.valueOf(versionCode))
                .toString();
        Uri uri = Uri.parse(path);
        return uri.buildUpon()
                .appendQueryParameter(DEBUG_PARAMS, params)
                .toString();
    }

    /**
     * Asks for a server address and launches the debug session with whatever text was entered,
     * including empty text.
     */
    private void showServerEditDialog(final String pkg) {
        final EditText edt = new EditText(getActivity());
        new AlertDialog.Builder(getActivity()).setTitle(("请输入服务器地址！"))
                .setView(edt)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        String server = edt.getText().toString();
                        debugPackage(pkg, server, false);
                    }
                })
                .show();
    }

    /**
     * Unchecking fires the switch listener only on a change, so the preference is also set
     * directly to cover an already unchecked switch.
     */
    @Override protected void onUsbDebugDisable() {
        mUsbDebugSwitch.setChecked(false);
        PreferenceUtils.setUseADB(getActivity(), false);
    }

    /**
     * Position 0 is ignored; any other position selects the fixed engine package, refreshes its
     * info, enables the buttons and unbinds the debug service.
     */
    @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (position < 1) {
            return;
        }

        String newPackage = PACKAGE_MINIGAME;
        PreferenceUtils.setPlatformPackage(getActivity(),newPackage);
        setupPlatformInfo(newPackage);

        enableButtons(true);

        AppDebugManager.getInstance(getActivity()).unbindDebugService();
    }

    /**
     * Clearing the selection leaves the platform, buttons and service binding unchanged.
     */
    @Override public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
