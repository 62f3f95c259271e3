/*
 * Drives playback end to end in Robolectric and checks the resulting state, views and broadcasts.
 * Screens are opened through Host, and their list rows and buttons are pressed with the tap, click
 * and longPress helpers. The results are read from AudioService, AudioCacheService or
 * SoundboardService. Tests that bypass the screens build a Playlist with the playlist helper from
 * short WAV files made by wav. They send PLAY and other action intents through Host.deliver, then
 * read getPlayerState, getPosition and the recorded broadcasts. Each interaction helper calls
 * Host.settle before returning, so every assertion follows it.
 */
package com.ixritia.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback through the screens' controls, and AudioService's rules as other apps drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of AudioService action names; action(name) appends a name such as STOP, PAUSE or
     * REWIND.
     */
    private static final String ACTION = "com.ixritia.maha.audio.action.";
    /**
     * Prefix for intent extras such as TRACK_INDEX, SEEK_TO and ERROR_MESSAGE; LOCAL is the track
     * type given to every file that wav creates.
     */
    private static final String EXTRA = "com.ixritia.maha.extra.", LOCAL = "LOCAL_FILE";

    @Test
    public void tappingAStationPlaysItPauseBlinksTheTimeAndStopResets() {
        Radio120874 radio = Host.open(Radio120874.class);
        tap(radio, 0);
        // The state is read only after 600 ms of idling; the tap alone is never asserted to reach
        // Playing.
        Host.idleFor(600);
        AudioService service = Host.service(AudioService.class);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertEquals("Station One", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        // The foreground notification's content intent must reopen the radio screen, so the
        // component of its saved intent is compared with Radio120874.
        assertEquals(Radio120874.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent().getClassName()); // the notification's tap

        click(radio, R.id.pause);
        assertEquals(PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        View time = radio.findViewById(R.id.time_current);
        // Six samples 300 ms apart (1.8 s in all) must see the time both INVISIBLE and VISIBLE
        // while paused, so it blinks rather than simply hiding.
        boolean hidden = false, shown = false;
        for (int i = 0; i < 6; i++) {
            Host.idleFor(300);
            hidden |= time.getVisibility() == View.INVISIBLE;
            shown |= time.getVisibility() == View.VISIBLE;
        }
        assertTrue(hidden && shown);

        click(radio, R.id.play);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        click(radio, R.id.stop);
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        // Stop resets the time to 0:00, clears the title and leaves the time visible even if the
        // blink had just hidden it.
        assertEquals("0:00", text(radio, R.id.time_current));
        assertEquals("", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndTheOptionsMenuFollowShuffleAndRepeat() {
        Radio120874 radio = Host.open(Radio120874.class);
        tap(radio, 0);
        AudioService service = Host.service(AudioService.class);
        // One click on each box moves from the list's starting modes to SHUFFLE and ONE_TRACK, as
        // asserted below.
        click(radio, R.id.indicator_shuffle_box);
        click(radio, R.id.indicator_repeat_box);
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(RepeatMode.ONE_TRACK, service.getPlaylist().getRepeatMode());
        click(radio, R.id.next); // a user's next leaves the repeated track
        Host.idleFor(300);
        // With two stations, the only track other than 0 is index 1, so shuffle still makes this
        // outcome certain.
        assertEquals(1, service.getTrackIndex());
        assertEquals("Station Two", text(radio, R.id.track_title));
        assertEquals(PlayerState.Playing, service.getPlayerState());

        // The menu items set a mode directly instead of cycling: ALL_TRACKS and SEQUENTIAL,
        // whatever was in force before.
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(RepeatMode.ALL_TRACKS, service.getPlaylist().getRepeatMode());
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        click(radio, R.id.next); // past the last station, back to the first
        assertEquals(0, service.getTrackIndex());
        click(radio, R.id.indicator_repeat_box); // the boxes go on from the mode in force
        assertEquals(RepeatMode.OFF, service.getPlaylist().getRepeatMode());
        // Two clicks starting from SEQUENTIAL come back to SEQUENTIAL, consistent with the box
        // alternating between the two shuffle modes.
        click(radio, R.id.indicator_shuffle_box);
        click(radio, R.id.indicator_shuffle_box);
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // The options menu's stop item shares its id with the stop button and stops the service as
        // well.
        shadowOf(radio).clickMenuItem(R.id.stop);
        Host.settle();
        assertEquals(PlayerState.Stopped, service.getPlayerState());

        Podcast14496 podcast = Host.open(Podcast14496.class);
        // onClick is called directly with a bare view that carries only the repeat box id, so the
        // id alone selects the action.
        View repeatBox = new View(podcast);
        repeatBox.setId(R.id.indicator_repeat_box);
        // Three calls step through ONE_TRACK, ALL_TRACKS and OFF, so the podcast's repeat cycle
        // starts at OFF and returns to it after three clicks.
        for (RepeatMode mode : new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF}) {
            podcast.onClick(repeatBox);
            assertEquals(mode, podcast.playlist.getRepeatMode());
        }
    }

    @Test
    public void episodePauseSavesTheResumePointAndTheSeekBarSeeks() {
        Podcast14496 podcast = Host.open(Podcast14496.class);
        tap(podcast, 0);
        // Tapping an episode starts the episode screen; getNextStartedActivity yields that intent,
        // and Host.open builds the screen from it.
        Podcast14496_Episode episode = Host.open(shadowOf(podcast).getNextStartedActivity());
        AudioService service = Host.service(AudioService.class);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // The cache keys status and progress by this first episode's URI.
        String uri = episode.playlist.getUri(0);

        click(episode, R.id.play);
        Host.idleFor(700);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertEquals(CacheStatus.STREAMING, cache.getStatus(uri));
        // Pause is reached through the button area's context menu, not through the pause button.
        longPress(episode, "Pause");
        assertEquals(PlayerState.Paused, service.getPlayerState());
        int paused = service.getPosition();
        // After 700 ms of idling at least 400 ms has played; pausing stores exactly that position
        // as the cache's progress and marks the URI PAUSED, which makes it the resume point.
        assertTrue(paused >= 400);
        assertEquals(paused, cache.getProgress(uri));
        assertEquals(CacheStatus.PAUSED, cache.getStatus(uri));

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // setProgress alone is not expected to seek; the position is asserted only after the
        // start, change (fromUser true) and stop callbacks have all been replayed.
        bar.setProgress(1500);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 1500, true);
        drag.onStopTrackingTouch(bar);
        Host.settle();
        assertEquals(1500, service.getPosition());
        click(episode, R.id.play);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        // Playback resumes from the seeked point, not from the saved pause position.
        assertTrue(service.getPosition() >= 1500);
    }

    @Test
    public void completionAdvancesByTheRepeatMode() throws IOException {
        AudioService service = Host.service(AudioService.class);
        // Auto-play makes a finished track start the next one; without it playback stops after the
        // current track, as the last part of the test shows.
        service.setAutoPlay(true);
        for (RepeatMode mode : RepeatMode.values()) {
            // Two 300 ms tracks over 1400 ms. OFF plays 0 then 1 and stops; ONE_TRACK replays 0,
            // and ALL_TRACKS wraps from 1 back to 0, so only the first three indices are compared.
            Playlist list = playlist(mode, LOCAL, wav("a", 300), wav("b", 300));
            service.setPlaylist(list);
            // Broadcasts accumulate across the loop passes, so from marks where this mode's
            // TRACK_CHANGED intents begin.
            int from = broadcasts("TRACK_CHANGED").size();
            play(service, 0, -1);
            Host.idleFor(1400);
            List<Integer> tracks = new ArrayList<>();
            for (Intent i : broadcasts("TRACK_CHANGED").subList(from, broadcasts("TRACK_CHANGED").size()))
                tracks.add(i.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            if (mode == RepeatMode.OFF) {
                assertEquals(List.of(0, 1), tracks);
                assertEquals(PlayerState.Stopped, service.getPlayerState());
            } else {
                assertEquals(mode == RepeatMode.ONE_TRACK ? List.of(0, 0, 0) : List.of(0, 1, 0),
                        tracks.subList(0, 3));
                assertEquals(PlayerState.Playing, service.getPlayerState());
            }
            // STOP ends the repeating modes before the next mode's playlist is set.
            Host.deliver(action("STOP"));
        }
        service.setAutoPlay(false);
        // Without auto-play, even ALL_TRACKS stops after the first 300 ms track, and the playlist
        // stays at index 0.
        service.setPlaylist(playlist(RepeatMode.ALL_TRACKS, LOCAL, wav("a", 300), wav("b", 300)));
        play(service, 0, -1);
        Host.idleFor(800);
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackFinishedOrLeftIsSavedAsStopped() {
        // Started before any of the remote URIs below are played.
        Host.startStubs();
        AudioService service = Host.service(AudioService.class);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String one = "http://localhost:8765/episodes/episode-02.wav"; // 1 s
        String two = "http://localhost:8765/episodes/episode-03.wav"; // 2 s
        service.setPlaylist(playlist(RepeatMode.OFF, "REMOTE_FILE", one, two));
        service.setAutoPlay(true);
        play(service, 0, -1);
        // After 2000 ms, the 1 s first episode has finished and the 2 s second one is streaming.
        Host.idleFor(2000);
        assertEquals(1, service.getTrackIndex());
        assertEquals(CacheStatus.STREAMING, cache.getStatus(two));
        // A track played to its end is saved as STOPPED with progress 0, so it will not resume
        // partway through.
        assertEquals(CacheStatus.STOPPED, cache.getStatus(one));
        assertEquals(0, cache.getProgress(one));
        // Jumping back to track 0 leaves the second track: it is saved as STOPPED too, but keeps
        // its position of at least 400 ms.
        play(service, 0, -1);
        assertEquals(CacheStatus.STOPPED, cache.getStatus(two));
        assertTrue(cache.getProgress(two) >= 400);
        Host.deliver(action("STOP"));
    }

    @Test
    public void aSourceThatFailsStopsWithAnErrorBroadcast() throws IOException {
        String bad = wav("bad", 1000);
        // Robolectric's ShadowMediaPlayer throws this IOException when the player is given this
        // data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException());
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(playlist(RepeatMode.OFF, LOCAL, bad));
        play(service, 0, -1);
        Host.settle();
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        List<Intent> errors = broadcasts("ERROR");
        // Exactly one ERROR broadcast is expected, and its message must name the failing file,
        // whose path contains "bad".
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("bad"));
    }

    @Test
    public void playStartsAtSeekToAndPausedTracksResumeThere() throws IOException {
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(playlist(RepeatMode.OFF, LOCAL, wav("long", 5000)));
        // SEEK_TO 2000 on a 5000 ms track; after 300 ms of idling the position lies in [2000,
        // 2500).
        play(service, 0, 2000);
        Host.idleFor(300);
        assertTrue(service.getPosition() >= 2000 && service.getPosition() < 2500);
        Host.deliver(action("PAUSE"));
        // A PLAY with SEEK_TO on a paused track starts from 500, not from the paused point near
        // 2300, so the position stays below 700.
        play(service, 0, 500);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertTrue(service.getPosition() < 700);
    }

    @Test
    public void aLiveStreamCantSeek() {
        Host.startStubs();
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(playlist(RepeatMode.OFF, "LIVE_STREAM", "http://localhost:8766/"));
        // SEEK_TO 4000 is ignored for a LIVE_STREAM: after 500 ms the position is still under
        // 1000.
        play(service, 0, 4000);
        Host.idleFor(500);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertTrue(service.getPosition() < 1000);
        // Neither a direct seekTo nor REWIND may broadcast POSITION_CHANGED, and the position
        // keeps advancing past 200 instead of returning to 0.
        int positions = broadcasts("POSITION_CHANGED").size();
        service.seekTo(4000);
        Host.deliver(action("REWIND"));
        assertTrue(service.getPosition() > 200);
        assertEquals(positions, broadcasts("POSITION_CHANGED").size());
        Host.deliver(action("STOP"));
    }

    @Test
    public void pauseWhilePreparingAndTheIfActions() throws IOException {
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(playlist(RepeatMode.OFF, LOCAL, wav("c", 5000)));
        // With nothing paused, PLAY_IF_PAUSED does nothing, and the state stays Stopped.
        Host.deliver(action("PLAY_IF_PAUSED"));
        Host.idleFor(300);
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        play(service, 0, -1);
        Host.deliver(action("PAUSE")); // still preparing
        Host.idleFor(300);
        // A PAUSE sent during preparation is kept: once prepared, the player ends Paused rather
        // than Playing.
        assertEquals(PlayerState.Paused, service.getPlayerState());
        // Each IF action acts only in its named state: PAUSE_IF_PLAYING leaves Paused alone,
        // PLAY_IF_PAUSED resumes, and PAUSE_IF_PLAYING then pauses.
        Host.deliver(action("PAUSE_IF_PLAYING"));
        assertEquals(PlayerState.Paused, service.getPlayerState());
        Host.deliver(action("PLAY_IF_PAUSED"));
        assertEquals(PlayerState.Playing, service.getPlayerState());
        Host.deliver(action("PAUSE_IF_PLAYING"));
        assertEquals(PlayerState.Paused, service.getPlayerState());
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsTheSound() throws IOException {
        SoundboardService board = Host.service(SoundboardService.class);
        board.setPlaylist(playlist(RepeatMode.OFF, LOCAL, wav("boing", 5000)));
        // The soundboard has its own action prefix but reuses the TRACK_INDEX extra.
        Intent play = new Intent("com.ixritia.maha.soundboard.action.PLAY", null, app(), SoundboardService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0);
        Host.deliver(play);
        Host.idleFor(1000);
        assertTrue(board.getPosition() >= 700);
        // Sending the same PLAY while the sound is at 700 ms or more restarts it: the state stays
        // Playing and the position drops under 100.
        Host.deliver(play);
        Host.settle();
        assertEquals(PlayerState.Playing, board.getPlayerState());
        assertTrue(board.getPosition() < 100);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the row's view through the adapter and clicks it as the ListView would, so the
     * screen's item-click listener receives the row's position and id.
     */
    private static void tap(Activity screen, int row) {
        ListView list = screen.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        Host.settle();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the episode's buttons and picks the item with that title. */
    private static void longPress(Podcast14496_Episode episode, String title) {
        // The RoboMenu collects the items. The proxy forwards only add calls to it, returns itself
        // from methods typed ContextMenu so chained header setters still work, and returns null
        // for everything else.
        RoboMenu menu = new RoboMenu(episode);
        ContextMenu context = (ContextMenu) Proxy.newProxyInstance(PlaybackTest.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> method.getName().equals("add")
                        ? method.invoke(menu, args) : method.getReturnType() == ContextMenu.class ? proxy : null);
        // The screen fills the menu as if its buttons view had been long-pressed; the first item
        // whose title matches is then selected.
        episode.onCreateContextMenu(context, episode.findViewById(R.id.buttons), null);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                episode.onContextItemSelected(menu.getItem(i));
                Host.settle();
                return;
            }
        // A missing title fails the test instead of silently doing nothing.
        throw new AssertionError("no context item " + title);
    }

    private static Intent action(String name) {
        // Explicit intents aimed at AudioService; for example, action("STOP") carries ACTION
        // followed by STOP.
        return new Intent(ACTION + name, null, app(), AudioService.class);
    }

    private static void play(AudioService service, int index, int seekTo) {
        Intent play = action("PLAY").putExtra(EXTRA + "TRACK_INDEX", index);
        // A negative seekTo omits SEEK_TO, so play(service, 0, -1) leaves the start position to
        // the service.
        if (seekTo >= 0)
            play.putExtra(EXTRA + "SEEK_TO", seekTo);
        Host.deliver(play);
        Host.settle();
    }

    private static List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        // Every broadcast recorded so far is scanned, so callers compare sizes or slice lists to
        // find the newer ones.
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            if (("com.ixritia.maha.broadcast." + name).equals(i.getAction()))
                found.add(i);
        return found;
    }

    private static Playlist playlist(RepeatMode repeat, String type, String... uris) {
        // Every track gets the same type, and the URI array is also passed as titles and
        // descriptions; shuffle and load modes are fixed so that only repeat varies.
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, type);
        return new PlaylistBuilder("test/list", "Test").setShuffleMode(ShuffleMode.SEQUENTIAL)
                .setRepeatMode(repeat).setLoadMode(LoadMode.MANUAL).addTracks(uris, uris, uris, types).build();
    }

    /** A WAV file of the given length (1000 bytes a second) in the app's cache folder. */
    private static String wav(String name, int millis) throws IOException {
        File file = new File(app().getCacheDir(), name + ".wav");
        // 44 header bytes, all zero apart from the byte rate, plus one byte per millisecond:
        // wav("a", 300) writes 344 bytes, 300 ms long.
        byte[] data = new byte[44 + millis];
        data[28] = (byte) 0xe8; // byte rate 1000, little-endian
        data[29] = 0x03;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getAbsolutePath();
    }
}
