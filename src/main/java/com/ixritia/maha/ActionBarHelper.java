/*
 * Static helpers every screen calls while building its action bar and menu. getThemeId finds the
 * screen's theme through the package manager, applyTheme and applyActionBarTheme copy that theme's
 * action bar background onto the bar, setupActionBar sets home/up and the title together, and
 * addMenuItems with handleMenuItem cover the shared menu item and the home click. Nothing is kept
 * between calls; each method works only on its arguments.
 */
package com.ixritia.maha;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' action bar: theme, title, home/up, and the menu items every screen shares.
 */
final class ActionBarHelper {

    /**
     * No instances; every member is static.
     */
    private ActionBarHelper() {
    }

    /**
     * The theme the activity runs with: its own from the manifest, else the application's.
     */
    static int getThemeId(Activity activity) {
        try {
            // Flags 0 ask for no extra metadata. getThemeResource gives the activity's own theme
            // when the manifest sets one, otherwise the application's.
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            return info.getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only when the package manager does not know the component; the application's
            // theme may itself be 0.
            return activity.getApplicationInfo().theme;
        }
    }

    /**
     * Gives the action bar the background of the theme's action bar style.
     */
    static void applyTheme(Context context, ActionBar actionBar, int themeId) {
        // 0 names no theme resource, so there is nothing to resolve and the bar keeps its current
        // background.
        if (themeId == 0) {
            return;
        }
        // Two lookups: first the theme's actionBarStyle reference, then that style's background.
        // Each TypedArray is recycled as soon as its one value is read, before the next lookup
        // starts.
        TypedArray theme = context.obtainStyledAttributes(themeId, new int[] { android.R.attr.actionBarStyle });
        int styleId = theme.getResourceId(0, 0);
        theme.recycle();
        // A theme without an action bar style gives 0 here, and a style without a background gives
        // a null drawable; either way the background is left untouched.
        if (styleId != 0) {
            TypedArray style = context.obtainStyledAttributes(styleId, new int[] { android.R.attr.background });
            Drawable background = style.getDrawable(0);
            style.recycle();
            if (background != null) {
                actionBar.setBackgroundDrawable(background);
            }
        }
    }

    static void applyActionBarTheme(ActionBar actionBar, int themeId) {
        // Resolves the attributes against the bar's own themed context rather than the activity's.
        applyTheme(actionBar.getThemedContext(), actionBar, themeId);
    }

    /**
     * @param showHomeAsUp shows the up indicator beside the icon.
     * @param homeEnabled makes the home/up icon clickable (handleMenuItem handles the click).
     */
    static void configureHome(ActionBar actionBar, boolean showHomeAsUp, boolean homeEnabled) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        actionBar.setHomeButtonEnabled(homeEnabled);
    }

    static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /**
     * Home/up is shown and clickable when homeAsUp is set (screens below a list); the title is
     * the screen's own.
     */
    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, String title) {
        // One flag drives both settings, so a screen that shows the up arrow also makes it
        // clickable and then receives android.R.id.home in handleMenuItem.
        configureHome(actionBar, homeAsUp, homeAsUp);
        actionBar.setDisplayShowTitleEnabled(true);
        setTitle(actionBar, title);
    }

    /**
     * The name the screens use for themselves in texts such as "listening to ...": the activity's
     * title. The theme does not change it.
     */
    static String getAppName(Activity activity, int themeId) {
        // A null or empty title falls back to R.string.app_name.
        CharSequence title = activity.getTitle();
        if (title == null || title.length() == 0) {
            return activity.getString(R.string.app_name);
        }
        return title.toString();
    }

    /**
     * The title of the screen at classIndex in R.array.activity_000_classes (class names relative
     * to the package): that activity's label, or the app's name when the index names no activity.
     */
    static String getActivityTitle(Activity activity, int classIndex) {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array skips the lookup and gives the app's name; for example index
        // 3 in a three-entry array, or -1.
        if (classIndex >= 0 && classIndex < classes.length) {
            PackageManager packageManager = activity.getPackageManager();
            // The entry is joined to the package name with a dot: package com.ixritia.maha and
            // entry "Podcast14496" give the class com.ixritia.maha.Podcast14496.
            ComponentName component = new ComponentName(activity.getPackageName(),
                    activity.getPackageName() + "." + classes[classIndex]);
            try {
                // loadLabel gives the activity's label, or the application's label when the
                // activity sets none.
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity of this app: fall through to the app's name.
            }
        }
        return activity.getString(R.string.app_name);
    }

    /**
     * Adds the items every screen shares: the preferences item when withPreferences is set (the
     * podcast screens).
     */
    static void addMenuItems(MenuInflater inflater, Menu menu, boolean withPreferences) {
        // Without withPreferences nothing is added, and the menu stays as the caller built it.
        if (withPreferences) {
            // CATEGORY_SECONDARY orders the item after the screen's primary items. handleMenuItem
            // does not handle R.id.preferences, so the caller must.
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.menu_preferences)
                    .setIcon(android.R.drawable.ic_menu_preferences);
        }
    }

    /**
     * Home/up closes the screen, going back to the list below it.
     *
     * @return true when the item was home/up.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        // finish closes only this activity, so the screen below it in the back stack shows again.
        // Any other item id returns false and is left to the caller.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
