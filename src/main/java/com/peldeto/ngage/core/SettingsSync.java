/*
 * Applies the settings object the server sends. It stores the whole JSON under "appSettings" and
 * copies each top-level boolean, int or string into the same preferences under its own key. It
 * then commits and makes AppSettings reload, and finally updates the static privacy URL and
 * tracking settings. LKApp.instance must already be set.
 */
package com.peldeto.ngage.core;

import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The app settings that the server sends (APP_SETTINGS).
 */
public class SettingsSync {
    public static String privacyPolicyUrl = "";

    /** The "tracking" settings: user actions are sent while its "enabled" is true. */
    public static JSONObject trackingConfig;

    /**
     * Stores the settings, and applies those that AppSettings holds (a key of the same name).
     */
    public void applySettings(JSONObject settings) {
        AppSettings appSettings = LKApp.instance.settings;
        SharedPreferences.Editor editor = appSettings.prefs().edit().putString("appSettings", settings.toString());
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = settings.opt(key);
            // Only Boolean, Integer and String values are copied. For {"a":true,"b":3,"c":1.5}, a
            // and b are stored, while c (a Double) is kept only inside the "appSettings" JSON.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            }
        }
        // commit writes synchronously, so reloadSettings on the next line sees the new values.
        editor.commit();
        appSettings.reloadSettings();
        // A missing key keeps the previous URL. trackingConfig becomes null when "tracking" is
        // absent or not an object.
        privacyPolicyUrl = settings.optString("privacyPolicyUrl", privacyPolicyUrl);
        trackingConfig = settings.optJSONObject("tracking");
    }
}
