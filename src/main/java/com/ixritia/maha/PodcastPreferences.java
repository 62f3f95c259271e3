/*
 * Shows the app's preference screen from an XML resource and keeps list-preference summaries set
 * to the chosen entry: the play-mode list is refreshed on each resume, and a shared-preference
 * listener registered in onResume refreshes any list preference whose value changes.
 * getDefaultPlayMode lets other code read the chosen playback source without opening this screen.
 */
package com.ixritia.maha;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

/*****************************************************************************************************/
public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModeList;

    /*****************************************************************************************************/
    public static PlaybackSource getDefaultPlayMode(Context ctx) {
        // STREAM is returned when no preferences or no stored value exist; otherwise valueOf needs
        // the stored string to match a PlaybackSource constant name exactly, so the list's entry
        // values must be those names.
        PlaybackSource defaultPlaybackSource=PlaybackSource.STREAM;
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(ctx);
        if (prefs!=null) {
            defaultPlaybackSource=PlaybackSource.valueOf(prefs
                    .getString("DEFAULT_PLAY_MODE", PlaybackSource.STREAM.name()));
        }
        return defaultPlaybackSource;
    }
    
    /*****************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.podcast_prefs);

        ActionBar actionBar=getSupportActionBar();
        if (actionBar!=null) {
        	ActionBarHelper.configureHome(actionBar, true, true);
        	ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
        }
        
        PreferenceScreen prefScreen=getPreferenceScreen();
        // Uses the same key that getDefaultPlayMode reads; onResume depends on this field being
        // set here.
        playModeList=(ListPreference)prefScreen.findPreference("DEFAULT_PLAY_MODE");
    }
    
    /*****************************************************************************************************/
    @Override
    protected void onResume() {
        super.onResume();
       
        // Refreshed on every resume so the summary shows the current choice on return to this
        // screen.
        playModeList.setSummary(playModeList.getEntry().toString());
        
        SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences!=null) sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
    
    /*****************************************************************************************************/
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // A key that has no preference on this screen gives null, which fails the instanceof test,
        // so only list preferences shown here get a new summary.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    /*****************************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the screen that opened the preferences.
        return ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /*****************************************************************************************************/
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    /*****************************************************************************************************/
    @Override
    protected void onStop() {
        super.onStop();
        LifecycleHelper.activityStopped(this);
    }

}
/*****************************************************************************************************/
