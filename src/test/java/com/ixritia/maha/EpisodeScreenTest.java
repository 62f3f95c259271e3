package com.ixritia.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The episode screen, the preferences screen, the action bar and the screens' helpers. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row of the podcast list and opens the screen the tap starts. */
    private static Podcast14496_Episode tapEpisode(Podcast14496 podcast, int row) {
        ListView list = podcast.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        Intent started = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast14496_Episode.class.getName(), started.getComponent().getClassName());
        return Host.open(started);
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        Podcast14496 podcast = Host.open(Podcast14496.class);
        Playlist playlist = Podcast14496_PlaylistManager.getCurrentPlaylist();
        Podcast14496_Episode episode = tapEpisode(podcast, 1);

        AudioItem item = playlist.getItem(1);
        assertEquals(item.getTitle(), text(episode, R.id.title_text));
        assertEquals("2 of " + playlist.size(), text(episode, R.id.track_text));
        assertEquals(item.getDescription(), text(episode, R.id.description_text));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertEquals(TimeFormatter.formatDuration(item.getDuration()), text(episode, R.id.time_total));
        assertEquals(item.getDuration() * 1000, episode.getSeekBar().getMax());

        // Opened without a track (as from elsewhere): nothing is shown, and the menus still open.
        Podcast14496_Episode none = Host.open(new Intent(podcast, Podcast14496_Episode.class));
        assertEquals("", text(none, R.id.track_text));
        assertTrue(none.findViewById(R.id.play).performLongClick());
        assertEquals("", none.getCurrentUri());
    }

    @Test
    public void actionBarShowsTitlesAndUpClosesEpisodeAndPreferences() {
        Podcast14496 podcast = Host.open(Podcast14496.class);
        assertEquals("Podcast", podcast.getSupportActionBar().getTitle().toString());
        Podcast14496_Episode episode = tapEpisode(podcast, 0);
        assertEquals("Podcast", episode.getSupportActionBar().getTitle().toString());

        shadowOf(episode).clickMenuItem(R.id.preferences);
        PodcastPreferences prefs = Host.open(shadowOf(episode).getNextStartedActivity());
        assertEquals(prefs.getString(R.string.app_name), prefs.getSupportActionBar().getTitle().toString());

        shadowOf(prefs).clickMenuItem(android.R.id.home);
        assertTrue(prefs.isFinishing());
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() {
        Podcast14496 podcast = Host.open(Podcast14496.class);
        Host.pick(podcast, 0, "Stream");
        Podcast14496_Episode episode = tapEpisode(podcast, 2);
        assertEquals("3 of 3", text(episode, R.id.track_text));

        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        Host.settle();
        Playlist playlist = Podcast14496_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.getItem(0).getTitle(), text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void choosingDownloadMakesPlayDownloadFirst() {
        Podcast14496 podcast = Host.open(Podcast14496.class);
        Podcast14496_Episode episode = tapEpisode(podcast, 1);
        shadowOf(episode).clickMenuItem(R.id.preferences);
        PodcastPreferences prefs = Host.open(shadowOf(episode).getNextStartedActivity());
        ListPreference mode = (ListPreference) prefs.findPreference("DEFAULT_PLAY_MODE");
        mode.setValue("DOWNLOAD");
        assertEquals("Downloading first", mode.getSummary().toString());
        assertEquals(PlaybackSource.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));

        episode = tapEpisode(podcast, 1);
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) {
            // drop what opening the screens started; settle has delivered it
        }
        episode.findViewById(R.id.play).performClick();
        Intent first = shadowOf(app).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), first.getComponent().getClassName());
        Host.settle();

        String uri = Podcast14496_PlaylistManager.getCurrentPlaylist().getItem(1).getUri();
        assertTrue(Host.service(AudioCacheService.class).isCached(uri));
        assertTrue(Host.service(AudioService.class).isPlayingFromCache());
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    @Test
    public void episodeWithoutDescriptionSaysSo() {
        Host.startStubs();
        Playlist playlist = new PlaylistBuilder("Podcast14496/plain", "Plain")
                .addTracks(new String[] {"http://localhost:8765/episodes/episode-01.wav"},
                        new String[] {"Untold"}, new String[0], new String[] {"REMOTE_FILE"})
                .build();
        Podcast14496_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast14496_Episode.class);
        intent.putExtra("TRACK_INDEX", 0);
        Podcast14496_Episode episode = Host.open(intent);
        assertEquals("Untold", text(episode, R.id.title_text));
        assertEquals("No description", text(episode, R.id.description_text));
        assertEquals("1 of 1", text(episode, R.id.track_text));
    }

    @Test
    public void slidingPanelInflatesWithItsAttribute() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "750").build());
        Field duration = SlidingPanel.class.getDeclaredField("mAnimationDuration");
        duration.setAccessible(true);
        assertEquals(750, duration.getInt(panel));
        SlidingPanel plain = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        assertEquals(300, duration.getInt(plain));
    }

    @Test
    public void dateParserReadsFeedDatesAndRefusesOthers() {
        long utc = 1055217600000L; // 2003-06-10 04:00:00 UTC
        assertEquals(utc, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        assertEquals(utc, DateParser.parse("Tue, 10 Jun 2003 06:00:00 +0200").getTime());
        assertEquals(utc, DateParser.parse("10 Jun 2003 04:00 GMT").getTime());
        assertEquals(utc, DateParser.parse("2003-06-10T04:00:00Z").getTime());
        assertEquals(utc, DateParser.parse("2003-06-10T06:00:00+02:00").getTime());
        assertEquals(utc + 500, DateParser.parse("2003-06-10T04:00:00.500Z").getTime());
        assertEquals(utc - 4 * 3600000L, DateParser.parse("2003-06-10").getTime());
        assertNull(DateParser.parse("next Tuesday"));
        assertNull(DateParser.parse("2003-13-45"));
        assertNull(DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT and more"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void timeFormatterShowsHoursPastAnHour() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
        assertEquals("10:00:09", TimeFormatter.formatDuration(36009));
        assertEquals("25%", TimeFormatter.formatPercent(30, 120));
    }

    @Test
    public void setRingtoneReportsAnErrorForAMissingFile() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("file:///nowhere/tone.wav", "Tone",
                null, null, null, null, null, 2, AudioType.LOCAL_FILE));
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        Host.deliver(intent);
        Host.settle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent result = sent.get(0);
        assertEquals(SetRingtoneService.ERROR, result.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, result.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        assertNotNull(result.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
