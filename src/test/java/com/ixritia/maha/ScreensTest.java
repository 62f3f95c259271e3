/*
 * Robolectric tests open each screen through Host.open and check its title, its list rows or its
 * preference value against fixed values and resources.
 */
package com.ixritia.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens open as the launcher opens them, with their layouts, titles and rows. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Asks the adapter for a new row view, passing null so there is no old view to reuse, and
     * reads its R.id.title text; a row layout without that TextView ends in a
     * NullPointerException.
     */
    private static String rowTitle(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void radioListShowsTheStationsAndItsControls() {
        Radio120874 radio = Host.open(Radio120874.class);
        assertEquals("Radio", radio.getTitle().toString());
        ListView list = radio.getListView();
        String[] titles = radio.getResources().getStringArray(R.array.Radio120874_track_titles);
        // The row count must equal the resource array's length and row 0 must carry its first
        // title, so the list and the array have to change together.
        assertEquals(titles.length, list.getAdapter().getCount());
        assertEquals(titles[0], rowTitle(list, 0));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertNotNull(radio.findViewById(R.id.stop));
        assertNotNull(radio.findViewById(R.id.track_title));
    }

    @Test
    public void podcastListShowsTheFeedsEpisodes() {
        Podcast14496 podcast = Host.open(Podcast14496.class);
        assertEquals("Podcast", podcast.getTitle().toString());
        ListView list = podcast.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Episode 3: Back Again", rowTitle(list, 0));
    }

    @Test
    public void preferencesShowTheDefaultPlayMode() {
        PodcastPreferences prefs = Host.open(PodcastPreferences.class);
        ListPreference mode = (ListPreference) prefs.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("STREAM", mode.getValue());
        assertTrue(mode.getSummary().length() > 0);
        // The summary must be the selected entry's display text, not the stored value "STREAM"
        // that getValue returns.
        assertEquals(mode.getEntry(), mode.getSummary());
    }
}
