/*
 * Subscription model that copies type, level and expiry date from a JSON string as plain strings
 * and keeps the raw text.
 */
package com.selrarel.android.sdk.data;

import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model representing a subscription
 */

public class SWSubscription implements Serializable {
    private static final long serialVersionUID = -5772284118186704462L;

    public String type; //Type of the subscription
    public String level; //Level of the subscription
    public String expiry_date; //Subscription expiry date
    public String json; //JSON representation of this object

    public SWSubscription(String stringJSON) {
        try {
            if (!SWUtils.isStringEmpty(stringJSON)) {
                json = stringJSON;
            }
            JSONObject object = new JSONObject(stringJSON);

            level = object.optString("level");
            type = object.optString("type");
            // The JSON key is camelCase expiryDate. A missing key gives an empty string, while
            // unparseable input leaves all three fields null.
            expiry_date = object.optString("expiryDate");
        } catch (JSONException ignored) { }
    }

    public String toString() {
        return "[" + this.getClass().getSimpleName() + " description" + " => type:" + type + ", level:" + level + ", expiry_date :"+ expiry_date +"]";
    }
}
