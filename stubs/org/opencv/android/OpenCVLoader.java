// Stand-in for OpenCV's Android loader: the Android native libraries can't load off a device, so
// initDebug loads the desktop natives that the org.openpnp:opencv package ships.
package org.opencv.android;

public class OpenCVLoader {
    private static Boolean loaded;

    public static synchronized boolean initDebug() {
        if (loaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                loaded = false;
            }
        }
        return loaded;
    }
}
