package stubs;

import java.io.File;

/**
 * The device's app data folders, which the stand-in pm and am commands (stubs/bin) act on:
 * $DEVICE_DATA/<package>.
 */
public final class Device {
    private Device() {
    }

    public static File dataDir(String pkg) {
        String root = System.getenv("DEVICE_DATA");
        // On Android an app's data lies under /data/data/<package> for the primary user; here the
        // folder is <package> under the DEVICE_DATA folder, or under target/device/data relative
        // to the working directory when that variable is unset.
        return new File(root == null ? "target/device/data" : root, pkg);
    }

    /** Empties the package's data folder (a fresh install). */
    static void reset(String pkg) {
        delete(dataDir(pkg));
        dataDir(pkg).mkdirs();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
