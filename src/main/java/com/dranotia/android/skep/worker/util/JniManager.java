package com.dranotia.android.skep.worker.util;

/**
 * Stands for the native table of names that is not in the project. Each name stands for itself
 * (getData("USER_NO") is "USER_NO"), but LIVE_URL, the server's address, which is read from the
 * setting LIVE_URL (a system property) and defaults to the stand-in server on this machine.
 */
public class JniManager {
    private static final String DEFAULT_LIVE_URL = "http://127.0.0.1:18080/";

    private static JniManager mInstance;

    public static JniManager getInstance() {
        if (mInstance == null) {
            synchronized (JniManager.class) {
                if (mInstance == null) {
                    mInstance = new JniManager();
                }
            }
        }
        return mInstance;
    }

    public String getData(String name) {
        if ("LIVE_URL".equals(name)) return System.getProperty("LIVE_URL", DEFAULT_LIVE_URL);
        return name;
    }
}
