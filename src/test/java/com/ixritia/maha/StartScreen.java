/*
 * Reads the screen, steps and shots system properties, opens the named screen, then runs each
 * semicolon-separated step against the activity field and calls Host.settle() after every one. All
 * steps act on that one field, so "follow" moves every later step, id lookup and screenshot to the
 * screen just opened. show() prints the window's visible text, any showing dialog and a pending
 * started intent, then draws the decor view into a PNG numbered by the shots counter. A run that
 * names steps but does not end with show gets one more show at the end.
 */
package com.ixritia.maha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): opens a launcher screen in the host, runs the given steps as a
 * user would, prints what each screen shows and saves screenshots. Not a test: surefire runs it
 * only when named with -Dtest=StartScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    private Activity activity;
    private int shots;

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Radio120874");
        activity = Host.open(Class.forName("com.ixritia.maha." + screen).asSubclass(Activity.class));
        String steps = System.getProperty("steps", "");
        // No steps means a single show; otherwise "tap 0;wait 500;show" gives three steps, and an
        // empty segment such as the middle of "tap 0;;show" falls through to the unknown-step
        // message.
        for (String step : (steps.isEmpty() ? "show" : steps).split(";")) {
            String[] w = step.trim().split("\\s+");
            System.out.println("> " + step.trim());
            switch (w[0]) {
                case "tap": // tap ROW
                    ListView list = activity.findViewById(android.R.id.list);
                    list.performItemClick(list.getAdapter().getView(Integer.parseInt(w[1]), null, list),
                            Integer.parseInt(w[1]), list.getAdapter().getItemId(Integer.parseInt(w[1])));
                    break;
                case "long": // long ROW TITLE: long-press a row and pick that context menu item
                    RoboMenu menu = Host.contextMenu(activity, Integer.parseInt(w[1]));
                    for (int i = 0; i < menu.size(); i++)
                        System.out.println("  [" + menu.getItem(i).getTitle() + "]");
                    // Splitting again with a limit of 3 keeps the menu title's spaces: for "long 0
                    // Track info" w is [long, 0, Track, info] but the title is "Track info". The
                    // items are printed first so a wrong title can be read off the output.
                    Host.pick(activity, Integer.parseInt(w[1]), step.trim().split("\\s+", 3)[2]);
                    break;
                case "menu": // menu ITEM_ID
                    shadowOf(activity).clickMenuItem(id(w[1]));
                    break;
                case "click": // click VIEW_ID
                    activity.findViewById(id(w[1])).performClick();
                    break;
                case "seek": // seek VIEW_ID VALUE: drag a seek bar as a finger does
                    SeekBar bar = activity.findViewById(id(w[1]));
                    bar.setProgress(Integer.parseInt(w[2]));
                    // The listener is called by hand in start, change, stop order with fromUser
                    // true, as a finger drag would; a bar with no listener throws here.
                    shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
                    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(w[2]), true);
                    shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                    break;
                case "pref": // pref KEY VALUE: pick an entry of a list preference
                    ListPreference p = (ListPreference) ((PreferenceActivity) activity).findPreference(w[1]);
                    // setValue does not call the change listener, so the step asks it first and,
                    // as a user pick would, keeps the old value when it returns false.
                    if (p.getOnPreferenceChangeListener() == null
                            || p.getOnPreferenceChangeListener().onPreferenceChange(p, w[2]))
                        p.setValue(w[2]);
                    break;
                case "follow": // follow: the screen the last one opened comes to the front
                    // getNextStartedActivity removes the intent from the queue, while show() only
                    // peeks, so a show before follow leaves it in place.
                    Intent next = shadowOf(activity).getNextStartedActivity();
                    activity = Host.open(next);
                    break;
                case "ok": // presses the showing dialog's OK (positive) button
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    break;
                case "back":
                    activity.onBackPressed();
                    break;
                case "wait": // wait MS
                    Host.idleFor(Long.parseLong(w[1]));
                    break;
                case "show":
                    show();
                    break;
                default:
                    System.out.println("unknown step: " + step);
            }
            Host.settle();
        }
        if (!steps.isEmpty() && !steps.trim().endsWith("show"))
            show();
    }

    /**
     * Looks the name up in the app's package first, 0 meaning not found, then among the platform's
     * ids; if neither has it the result is 0 and the view lookups that use it get null.
     */
    private int id(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
    }

    private void show() throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " | title: "
                + activity.getTitle());
        print(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null)
            System.out.println("-- started: " + started + " " + started.getExtras());
        // The decor view must already have a size: createBitmap throws IllegalArgumentException
        // for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("shots", "target/screens"),
                activity.getClass().getSimpleName() + "-" + (++shots) + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("-- screenshot: " + out.getAbsolutePath());
    }

    /**
     * Prints one line per visible TextView with text (buttons included, as they extend TextView)
     * and per seek bar, e.g. "[seek 30/100]", then recurses with the same indent, so the output is
     * flat; the indent only sets a dialog's lines apart. A view that is not VISIBLE is skipped
     * with its whole subtree.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + ((TextView) v).getText());
        else if (v instanceof SeekBar)
            System.out.println(indent + "[seek " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax() + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent);
    }
}
