/*
 * Robolectric tests open the radio or podcast screen, often swap its playlist field for one built
 * by item() and playlist(), pick "Track info" or "Share" from a row's long-press menu through
 * Host.pick, and read the result. field() reads the latest dialog, share() takes the started send
 * intent, and errors are read from the latest toast. The tags a file reports are registered per
 * URI in ShadowMediaMetadataRetriever before the pick.
 */
package com.ixritia.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Track info (a station's live stats, a file's tags) and share, from the lists' long-press menus. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** The text of a field of the showing track info dialog, or null when the field is hidden. */
    private static String field(int id) {
        // Asserts the latest dialog is still showing, so a call after its OK button was pressed
        // fails; any visibility other than VISIBLE counts as hidden and gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int listeners(String stats) {
        // Matching is case-sensitive, so "Listeners: " skips "Maximum listeners: 100" and finds
        // the live count, e.g. 4 in "Listeners: 4"; the failure message is the whole stats text.
        Matcher m = Pattern.compile("Listeners: (\\d+)").matcher(stats);
        assertTrue(stats, m.find());
        return Integer.parseInt(m.group(1));
    }

    private static AudioItem item(String uri, String title, String album, String artist, String date,
            AudioType type) {
        // The fifth argument is always null and the number always 0; the description is "About "
        // plus the title, which the unreachable-station test checks as "About Gone FM".
        return new AudioItem(uri, title, album, artist, null, date, "About " + title, 0, type);
    }

    private static Playlist playlist(AudioItem... items) {
        return new PlaylistBuilder("test", "Test").setTracks(Arrays.asList(items)).build();
    }

    private static String share(Activity screen, int row) {
        Host.pick(screen, row, "Share");
        // getNextStartedActivity removes the intent, so several shares in a row each read their
        // own.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void stationInfoShowsTheStationsLiveListeners() throws Exception {
        Radio120874 radio = Host.open(Radio120874.class);
        // Streams that an earlier test's player held are dropped with its app; let the station see it.
        Thread.sleep(300);
        Host.pick(radio, 0, "Track info");
        assertEquals(radio.playlist.getItem(0).getTitle() + "\n\nMorning Show", field(R.id.title_text));
        String stats = field(R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Station is on the air\n"));
        // Only the start and end are fixed; the listener count in between changes, so it is read
        // with listeners() instead.
        assertTrue(stats, stats.endsWith("Maximum listeners: 100\nBitrate: 128 kbit/s"));
        assertNull(field(R.id.artist_text));
        int before = listeners(stats);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        // Playing the station opens its stream: one listener more.
        ListView list = radio.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Host.idleFor(1000);
        Host.pick(radio, 0, "Track info");
        assertEquals(before + 1, listeners(field(R.id.shoutcast_text)));
    }

    @Test
    public void episodeInfoShowsTheFilesTagsElseItsOwnTitle() {
        Podcast14496 podcast = Host.open(Podcast14496.class);
        AudioItem tagged = podcast.playlist.getItem(0);
        // Metadata is keyed by URI, so only item 0 reports tags; item 1's URI gets none, which is
        // what the second half checks.
        ShadowMediaMetadataRetriever.addMetadata(tagged.getUri(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getUri(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getUri(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getUri(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Host.pick(podcast, 0, "Track info");
        assertEquals("Tagged", field(R.id.title_text));
        assertEquals("An Album", field(R.id.album_text));
        assertEquals("An Artist", field(R.id.artist_text));
        assertEquals("2024", field(R.id.year_text));
        assertEquals(tagged.getDescription(), field(R.id.description_text));
        assertNull(field(R.id.shoutcast_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        // A WAV carries no tags: the item's own title, and no tag fields.
        AudioItem plain = podcast.playlist.getItem(1);
        Host.pick(podcast, 1, "Track info");
        assertEquals(plain.getTitle(), field(R.id.title_text));
        assertNull(field(R.id.album_text));
        assertNull(field(R.id.artist_text));
        assertNull(field(R.id.year_text));
    }

    @Test
    public void shareFromTheContextMenuSendsTheLabel() {
        Radio120874 radio = Host.open(Radio120874.class);
        AudioItem station = radio.playlist.getItem(1);
        assertEquals("Listening to " + station.getTitle() + " " + station.getUri(), share(radio, 1));
    }

    @Test
    public void unreachableStationShowsItsTitleWithoutStats() {
        Radio120874 radio = Host.open(Radio120874.class);
        // After this assignment row 0 is expected to be this one station; the test relies on
        // nothing answering on port 1 of localhost.
        radio.playlist = playlist(item("http://localhost:1/", "Gone FM", null, null, null,
                AudioType.LIVE_STREAM));
        Host.pick(radio, 0, "Track info");
        assertEquals("Gone FM", field(R.id.title_text));
        assertNull(field(R.id.shoutcast_text));
        assertEquals("About Gone FM", field(R.id.description_text));
    }

    @Test
    public void missingAssetPostsTheError() {
        Radio120874 radio = Host.open(Radio120874.class);
        radio.playlist = playlist(item("missing.mp3", "Lost Song", null, null, null, AudioType.ASSET));
        Host.pick(radio, 0, "Track info");
        // Only the latest toast is read, so the podcast's check below sees its own message.
        assertEquals("Unable to read the track info for Lost Song.", ShadowToast.getTextOfLatestToast());

        Podcast14496 podcast = Host.open(Podcast14496.class);
        // An empty title makes the message name the URI instead: "missing.mp3".
        podcast.playlist = playlist(item("missing.mp3", "", null, null, null, AudioType.ASSET));
        Host.pick(podcast, 0, "Track info");
        assertEquals("Unable to read the track info for missing.mp3.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeLabelHasTheAlbumArtistAndDateItHas() {
        Podcast14496 podcast = Host.open(Podcast14496.class);
        String date = "Wed, 15 May 2024 12:00:00 GMT";
        AudioType remote = AudioType.REMOTE_FILE;
        podcast.playlist = playlist(item("http://h/a.wav", "A", "Show", "Host", date, remote),
                item("http://h/b.wav", "B", null, null, date, remote),
                item("http://h/c.wav", "C", "", null, null, remote));
        // A has album, artist and date, so all three go in the brackets, the date turned from
        // "Wed, 15 May 2024 12:00:00 GMT" into "May 15, 2024"; B's null album and artist are left
        // out; C's empty album and missing date leave no brackets at all.
        assertEquals("Listening to A (Show, Host, May 15, 2024) http://h/a.wav", share(podcast, 0));
        assertEquals("Listening to B (May 15, 2024) http://h/b.wav", share(podcast, 1));
        assertEquals("Listening to C http://h/c.wav", share(podcast, 2));
    }
}
