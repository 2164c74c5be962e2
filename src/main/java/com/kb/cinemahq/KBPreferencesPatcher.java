/*
 * Turns a panel login answer into entries of the default shared preferences, the file the host app
 * reads. valuesFromLogin flattens the preferences object and, when asked, the playlist object into
 * one ordered map, and apply then writes that map with one typed put per value.
 * updateManagedProviders works on its own and stores the providers array as its JSON text.
 */
package com.kb.cinemahq;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Writes the panel's answer into CinemaHQ's own preferences. */
public final class KBPreferencesPatcher {
    private static final String MANAGED_PROVIDERS = "managed_providers";

    private KBPreferencesPatcher() {}

    public static void updateManagedProviders(Context context, JSONObject response) {
        JSONArray providers = response.optJSONArray("providers");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A missing providers array removes the stored list rather than keeping the old one, so a
        // service with no providers clears what an earlier one left.
        if (providers == null) {
            editor.remove(MANAGED_PROVIDERS);
        } else {
            editor.putString(MANAGED_PROVIDERS, providers.toString());
        }
        editor.apply();
    }

    public static Map<String, Object> valuesFromLogin(JSONObject response) {
        return valuesFromLogin(response, true);
    }

    /**
     * Playlist keys are copied after preferences, so a key present in both takes the playlist
     * value; LinkedHashMap keeps the order in which keys are first inserted.
     */
    public static Map<String, Object> valuesFromLogin(JSONObject response, boolean withPlaylist) {
        Map<String, Object> values = new LinkedHashMap<>();
        copy(response.optJSONObject("preferences"), values);
        if (withPlaylist) {
            copy(response.optJSONObject("playlist"), values);
        }
        return values;
    }

    public static void apply(Context context, Map<String, Object> values) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                // Whole numbers that org.json keeps as Long, such as 4294967296, which is past int
                // range, skip this branch and go to putLong.
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Number) {
                editor.putFloat(entry.getKey(), ((Number) value).floatValue());
            } else {
                // Everything else is stored as text: nested objects or arrays become their JSON
                // text, and JSONObject.NULL becomes "null".
                editor.putString(entry.getKey(), String.valueOf(value));
            }
        }
        editor.apply();
    }

    private static void copy(JSONObject source, Map<String, Object> values) {
        if (source == null) {
            return;
        }
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, source.opt(key));
        }
    }
}
