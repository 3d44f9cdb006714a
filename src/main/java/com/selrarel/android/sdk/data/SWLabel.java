/*
 * Label model parsed from JSON: id and name at the top level, company id and name from
 * company_group, and the group id and name from company_group.group when present. Equality and
 * hashing rely on label_id alone.
 */
package com.selrarel.android.sdk.data;

import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A label model
 *
 * This class contains properties like name, company, ...
 */

public class SWLabel implements Serializable {
    private static final long serialVersionUID = 2425040612288206866L;
    public String name; //Name of the label
    public long label_id; //ID of the label
    public int company_id; //ID of the company
    public String company_name; //Name of the company
    public int company_group_id; //ID of the company group
    public String company_group_name; //Name of the company group
    public String json; //JSON representation of this object

    public SWLabel(String stringJSON) {

        try {
            if (!SWUtils.isStringEmpty(stringJSON)) {
                json = stringJSON;
            }
            JSONObject object = new JSONObject(stringJSON);
            label_id = object.optLong("id");
            name = object.optString("name");
            // Company fields are read only when company_group is present and not JSON null.
            // Otherwise company_id stays 0 and company_name stays null.
            if (object.has("company_group") && !object.isNull("company_group")) {
                company_id = object.optJSONObject("company_group").optInt("id");
                company_name = object.optJSONObject("company_group").optString("name");
                // Example: {"company_group":{"id":7,"name":"N","group":{"id":3,"name":"G"}}} gives
                // company_id 7 and company_group_id 3. Without group, the last two fields keep 0
                // and null.
                if (object.optJSONObject("company_group").has("group") && !object.optJSONObject("company_group").isNull("group")) {
                    company_group_id = object.optJSONObject("company_group").optJSONObject("group").optInt("id");
                    company_group_name = object.optJSONObject("company_group").optJSONObject("group").optString("name");
                }
            }
        } catch (JSONException ignored) {}
    }

    public String toString() {
        return "[" + this.getClass().getSimpleName() + " description" + " => label_id:" + label_id + ", name:" + name + ", company_id:" + company_id +"]";
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SWLabel other = (SWLabel) obj;
        // Company data plays no part in equality; only the label id is compared.
        return other.label_id == label_id;
    }

    @Override
    public int hashCode() {
        return (int) (label_id ^ (label_id >>> 32));
    }
}
