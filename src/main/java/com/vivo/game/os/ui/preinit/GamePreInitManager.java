/*
 * Provides the public entry points for pre-launching a mini game; both overloads hand off to
 * PreInitHelper.preInit. The JSON overload reads appId, sourceType and channelInfo from a JSON
 * string. It then forwards each Callback event to a host object by reflection, looking up a method
 * of the same name on a fixed host class name that is loaded through the listener's own class
 * loader. Reflection failures are logged and never reach the caller.
 */
package com.vivo.game.os.ui.preinit;

import android.app.Activity;
import android.text.TextUtils;

import com.vivo.game.os.utils.LogUtils;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 小游戏预加载管理类，提供外部接口
 */
public class GamePreInitManager {

    private static final String TAG = "GamePreInitManager";

    /**
     * initFailed receives 0 for a missing appId or unreadable input; otherwise it receives a code
     * from the package load or render step.
     */
    public interface Callback {
        void initProgress(int progress);

        void initFailed(int code);

        void initNotSupport();

        void initSuccess();
    }

    /**
     * Methods are looked up on this named class, not on the listener's runtime class, so the
     * listener must be an instance of it or invoke throws, which is logged.
     */
    private static final String HOST_LISTENER_CLASS_NAME = "com.vivo.game.plugin.GamePreLaunchCallback";
    private static final String HOST_LISTENER_METHOD_PROGRESS = "initProgress";
    private static final String HOST_LISTENER_METHOD_FAILED = "initFailed";
    private static final String HOST_LISTENER_METHOD_NOTSUPPORT = "initNotSupport";
    private static final String HOST_LISTENER_METHOD_SUCCESS = "initSuccess";

    public static void preLaunch(Activity activity, String appId, String sourceType, String channelInfo, Callback callback) {
        PreInitHelper.preInit(activity, appId, sourceType, channelInfo, callback);
    }

    /**
     * JSON入参的调用方式，宿主回调对象通过反射调用
     */
    public static void preLaunch(Activity activity, String json, Object listener) {

        try {
            JSONObject jsonObject = new JSONObject(json);
            // optString returns "" for a missing key, so a JSON without appId reaches preInit
            // empty and gets initFailed(0).
            String appId = jsonObject.optString("appId");
            String sourceType = jsonObject.optString("sourceType");
            String channelInfo = jsonObject.optString("channelInfo");

            //使用回调对象的ClassLoader加载宿主回调类
            final ClassLoader classLoader = listener.getClass().getClassLoader();

            // An exception thrown while parsing the JSON is printed and reported to the listener
            // as initFailed(0), as for a missing appId.
            preLaunch(activity, appId, sourceType, channelInfo, new Callback() {
                @Override
                public void initProgress(int progress) {
                    reflectHostListener(classLoader, listener, HOST_LISTENER_METHOD_PROGRESS, progress);
                }

                @Override
                public void initFailed(int errCode) {
                    reflectHostListener(classLoader, listener, HOST_LISTENER_METHOD_FAILED, errCode);
                }

                @Override
                public void initNotSupport() {
                    reflectHostListener(classLoader, listener, HOST_LISTENER_METHOD_NOTSUPPORT);
                }

                @Override
                public void initSuccess() {
                    reflectHostListener(classLoader, listener, HOST_LISTENER_METHOD_SUCCESS);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                reflectHostListener(listener.getClass().getClassLoader(), listener, HOST_LISTENER_METHOD_FAILED, 0);
            }
        }
    }


    /**
     * Resolves callbackName(int) on the host class on every call; Class.forName with initialize
     * false loads the class without running its static initialisers.
     */
    private static void reflectHostListener(ClassLoader classloader, Object listener, String callbackName, int param) {
        if (TextUtils.isEmpty(callbackName) || null == listener) {
            LogUtils.e(TAG, "reflectHostListener param is empty error");
            return;
        }
        try {
            Class callbackClass = Class.forName(HOST_LISTENER_CLASS_NAME, false, classloader);
            Method method = callbackClass.getDeclaredMethod(callbackName, new Class[]{int.class});
            method.invoke(listener, new Object[]{param});
        } catch (Exception e) {
            LogUtils.e(TAG, "reflectHostListener error : " + callbackName, e);
        }
    }

    /**
     * Handles the no-argument callbacks in the same way, with a method lookup that takes no
     * parameters.
     */
    private static void reflectHostListener(ClassLoader classloader, Object listener, String callbackName) {
        if (TextUtils.isEmpty(callbackName) || null == listener) {
            LogUtils.e(TAG, "reflectHostListener param is empty error");
            return;
        }
        try {
            Class.forName(HOST_LISTENER_CLASS_NAME, false, classloader)
                    .getDeclaredMethod(callbackName)
                    .invoke(listener);
        } catch (Exception e) {
            LogUtils.e(TAG, "reflectHostListener error : " + callbackName, e);
        }
    }
}
