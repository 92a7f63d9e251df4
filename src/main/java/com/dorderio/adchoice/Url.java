package com.dorderio.adchoice;

import android.content.Context;

/**
 * The ad server's endpoints, built from the server address that the host app gives
 * (Settings.setServerUrl). Without one, each caller's default stands.
 */
final class Url {
    enum UrlKey {
        rmi, smartwall, ol, appwall, abs, video
    }

    private static Url instance;

    static Url getInstance(Context context) {
        if (instance == null) {
            instance = new Url();
        }
        return instance;
    }

    /**
     * Each constant's name is the path, so renaming one changes the endpoint it asks for.
     */
    static String getValue(UrlKey key, String defaultValue) {
        return endpoint(key.name(), defaultValue);
    }

    /**
     * A null or empty address returns defaultValue, which may itself be null. Address "S" with
     * path "video" gives "S/video".
     */
    private static String endpoint(String path, String defaultValue) {
        String server = Settings.getServerUrl();
        if (server == null || server.isEmpty()) {
            return defaultValue;
        }
        return server + "/" + path;
    }

    final String getMobileUtilityUrl() {
        return endpoint("utility", null);
    }
}
