/*
 * Per-instance cache of layout settings keyed by name, filled on first request from the activity
 * passed in.
 */
package com.ixritia.maha;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a screen's layout settings by key. The screens ask it for "list", the title their action
 * bar shows over the list; the first request reads it from the screen (its label in the manifest,
 * or the app's name when it has none) and later requests return the same value.
 */
final class ListLayoutHelper {
    private final Map<String, String> settings = new HashMap<String, String>();

    String getSetting(Activity activity, String key) {
        String value = settings.get(key);
        // A miss reads the activity's title, or the app_name string when the title is null, and
        // stores it. A title changed later is therefore not seen under that key.
        if (value == null) {
            CharSequence title = activity.getTitle();
            value = title != null ? title.toString() : activity.getString(R.string.app_name);
            settings.put(key, value);
        }
        return value;
    }
}
