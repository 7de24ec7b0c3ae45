package com.google.firebase.remoteconfig.internal;

import org.json.JSONObject;

/**
 * Stand-in for Firebase Remote Config's ConfigContainer (not served): b = copyOf(JSONObject),
 * c = getConfigs; toString gives the stored JSON.
 */
public class a_2 {
    public final JSONObject json;

    a_2(JSONObject json) {
        this.json = json;
    }

    public static a_2 b(JSONObject json) {
        return new a_2(json);
    }

    public JSONObject c() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
