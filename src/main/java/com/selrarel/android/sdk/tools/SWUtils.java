package com.selrarel.android.sdk.tools;

/**
 * Small string helpers shared by the SDK.
 */
public class SWUtils {

    public static boolean isStringEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Makes a URL given by the server usable for a request: trims it, escapes spaces and adds
     * https when it has no scheme. Host, path and query are kept. Null or empty stays as it is.
     */
    public static String formatURL(String url) {
        if (isStringEmpty(url)) return url;
        url = url.trim().replace(" ", "%20");
        if (url.startsWith("//")) return "https:" + url;
        return url.contains("://") ? url : "https://" + url;
    }
}
