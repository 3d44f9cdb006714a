/*
 * Gives a lazily created shared instance whose constructor fills the static Gson and the Map type
 * token used to parse JSON. Callers read the static fields, which stay null until getInstance or
 * the constructor has run; each new instance replaces them.
 */
package com.selrarel.android.sdk.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * This class contains a Gson instance to parse JSON file.
 */
public class SWGson
{
    private static SWGson _instance;
    public static GsonBuilder gsonBuilder;
    public static Gson gson;
    public static Type typeMap;

    public static SWGson getInstance()
    {
        if (null == _instance) {
            _instance = new SWGson();
        }

        return _instance;
    }

    public SWGson()
    {
        gson = new Gson();
        // The anonymous TypeToken subclass captures the generic type, so Gson can parse a JSON
        // object into Map<String, ?>.
        typeMap = new TypeToken<Map<String, ?>>(){}.getType();
    }
}
