/*
 * Asks the platform, through reflection, whether the hole-screen hardware feature is present.
 */
package com.vivo.game.os.utils;

import java.lang.reflect.Method;

public class FeatureUtil {

    public static boolean isHoleScreen() {
        return isFeatureSupported("vivo.hardware.holescreen");
    }

    private static boolean isFeatureSupported(String feature){
        boolean result = false;
        // Any failure, such as the class or method being absent on the device, is printed and
        // leaves the result false.
        try {
            Class<?> clz = Class.forName("android.util.FtFeature");
            Method method = clz.getDeclaredMethod("isFeatureSupport", String.class);
            method.setAccessible(true);
            result = (boolean) method.invoke(clz,feature);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
