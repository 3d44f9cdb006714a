package com.selrarel.android.sdk.core;

import android.content.Context;

import com.selrarel.android.sdk.modules.R;
import com.selrarel.android.sdk.tools.SWGson;
import com.selrarel.android.sdk.tools.SWLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Settings of the SDK, read from res/raw/sw_config.json: web-service endpoints (String.format
 * patterns relative to the base URL) and the cover size, qualities, download path and offline id.
 */
public class SWConfigManager {
    private static SWConfigManager _instance;
    private Map<String, ?> mSettings = Collections.emptyMap();
    private Map<String, String> mEndpoints = Collections.emptyMap();

    public static SWConfigManager getInstance() {
        if (_instance == null) {
            _instance = new SWConfigManager();
        }
        return _instance;
    }

    @SuppressWarnings("unchecked")
    public void readConfigFile(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.sw_config)) {
            SWGson.getInstance();
            mSettings = SWGson.gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), SWGson.typeMap);
            mEndpoints = (Map<String, String>) mSettings.get("endpoints");
        } catch (IOException e) {
            SWLog.e("readConfigFile : " + e);
        }
    }

    /**
     * @return the path pattern of the endpoint, or null if the settings have none for this key
     */
    public String getEndpoint(String key) {
        return mEndpoints.get(key);
    }

    public String getCoverSize() {
        return (String) mSettings.get("coverSize");
    }

    public String getPlayQuality() {
        return (String) mSettings.get("playQuality");
    }

    public String getQuality() {
        return (String) mSettings.get("quality");
    }

    public String getDownloadPath() {
        return (String) mSettings.get("downloadPath");
    }

    public String getOfflineId() {
        return (String) mSettings.get("offlineId");
    }
}
