/*
 * Called with a screen after its layout is in place, it finds the standard android.R.id.list view
 * and makes both its background and its scroll cache colour transparent. A screen without that
 * view, or whose view is not a ListView, is left unchanged.
 */
package com.ixritia.maha;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

/**
 * Lets the screen's background image show through its list: the list draws no background of its
 * own, also while it scrolls.
 */
final class ActivityThemer {

    private ActivityThemer() {
    }

    static void apply(Activity activity) {
        View list = activity.findViewById(android.R.id.list);
        if (list instanceof ListView) {
            ListView listView = (ListView) list;
            // A transparent cache colour hint keeps the list from painting a solid colour behind
            // its rows while it scrolls.
            listView.setCacheColorHint(Color.TRANSPARENT);
            listView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
