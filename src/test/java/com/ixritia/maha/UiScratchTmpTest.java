package com.ixritia.maha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ImageView;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UiScratchTmpTest {
    public static class TA extends SherlockActivity {}

    @Test
    public void prefs() {
        ActivityController<PodcastPreferences> c = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences p = c.get();
        ListPreference lp = (ListPreference) p.getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
        System.out.println("summary " + lp.getSummary() + " mode " + PodcastPreferences.getDefaultPlayMode(p));
        lp.setValue("DOWNLOAD");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("summary " + lp.getSummary() + " mode " + PodcastPreferences.getDefaultPlayMode(p));
        System.out.println("title " + p.getSupportActionBar().getTitle() + " opts " + p.getSupportActionBar().getDisplayOptions());
    }

    @Test
    public void actionBar() {
        TA a = Robolectric.buildActivity(TA.class).setup().get();
        ActionBar ab = a.getSupportActionBar();
        int theme = ActionBarHelper.getThemeId(a);
        System.out.println("theme " + theme + " sherlock " + com.actionbarsherlock.R.style.Theme_Sherlock);
        ActionBarHelper.setupActionBar(ab, true, new ListLayoutHelper().getSetting(a, "list"));
        ActionBarHelper.applyTheme(a, ab, theme);
        ActionBarHelper.applyActionBarTheme(ab, theme);
        System.out.println("title " + ab.getTitle() + " t1 " + ActionBarHelper.getActivityTitle(a, 1) + " t0 " + ActionBarHelper.getActivityTitle(a, 0) + " t-1 " + ActionBarHelper.getActivityTitle(a, -1) + " app " + ActionBarHelper.getAppName(a, theme));
        Dialog d = DialogFactory.create(a);
        d.show();
        System.out.println("dialog showing " + d.isShowing());
        ImageView iv = new ImageView(a);
        ImageLoader.setImage(iv, a.getResources(), R.drawable.podcast14496_background_image);
        System.out.println("image " + iv.getDrawable());
        ImageLoader.setImage(iv, a.getResources(), R.drawable.indicator_box);
        System.out.println("image " + iv.getDrawable());
        SlidingPanel sp = new SlidingPanel(a, Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        System.out.println("panel " + sp);
        ActivityThemer.apply(a);
        System.out.println("color " + ColorParser.parseColor("#bebebe"));
    }

    @Test
    public void ringtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> got = new ArrayList<>();
        IntentFilter f = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        f.addAction(SetRingtoneService.ERROR);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { got.add(i); }
        }, f);
        AudioItem item = new AudioItem("missing.mp3", "t", null, null, null, null, null, 0, AudioType.ASSET);
        Intent in = new Intent(app, SetRingtoneService.class);
        in.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        in.putExtra(SetRingtoneService.AUDIO_FOLDER, "x");
        in.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        SetRingtoneService s = Robolectric.buildService(SetRingtoneService.class, in).create().get();
        java.lang.reflect.Method m = SetRingtoneService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(s, in);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i : got) System.out.println("broadcast " + i.getAction() + " " + i.getExtras());
    }
}
