/*
 * Copies the panel answer's nav object into the default shared preferences as one boolean per key,
 * each stored as nav_ plus the key, so {"live":false} becomes nav_live=false.
 */
package com.kb.cinemahq;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Iterator;

import org.json.JSONObject;

/** Stores which of CinemaHQ's navigation sections the panel shows. */
public final class KBNavPolicy {
    private KBNavPolicy() {}

    public static void apply(Context context, JSONObject response) {
        JSONObject nav = response.optJSONObject("nav");
        // A response with no nav object returns early, which leaves any nav_ flags from an earlier
        // sign-in in place.
        if (nav == null) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (Iterator<String> sections = nav.keys(); sections.hasNext(); ) {
            String section = sections.next();
            // optBoolean gives false for a value that is neither a boolean nor a string spelling
            // true.
            editor.putBoolean("nav_" + section, nav.optBoolean(section));
        }
        editor.apply();
    }
}
