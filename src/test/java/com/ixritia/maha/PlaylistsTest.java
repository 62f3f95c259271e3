/*
 * Checks the playlist managers both through the radio and podcast screens and through intents sent
 * directly. Before each test, a temporary folder with three episodes is served as the feed; each
 * episode is a WAV and a text file, dated 5 days, 2 days and 3 hours back. Both managers' current
 * playlists are also cleared, and afterwards the usual feed folder is served again. Manager builds
 * each manager's action intents, its EXPAND intent and its empty shell list, and reads the stored
 * STATUS. send delivers intents and returns the broadcasts they caused, written as action names
 * with their status. The last test walks a Playlist directly to check next and previous under each
 * repeat and shuffle mode.
 */
package com.ixritia.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio stations, podcast episodes from the feed through the manager, refresh; the managers' rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Extra prefix shared by both managers, unlike their action names, which include the screen.
     */
    private static final String EXTRA = "com.ixritia.maha.PlaylistManager.extra.";

    /** One playlist manager, as other apps and the screens reach it. */
    private final class Manager {
        final Class<? extends Service> cls;
        final String screen;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(Class<? extends Service> cls, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.cls = cls;
            // The class name minus the _PlaylistManager suffix, for example Radio120874; it
            // prefixes the actions, resource names, the shell's path and the preferences file.
            this.screen = cls.getSimpleName().replace("_PlaylistManager", "");
            this.current = current;
            this.setCurrent = setCurrent;
        }

        Intent intent(String action, String filename) {
            // The intent is explicit, so cls receives it whatever the action; a null filename
            // leaves FILENAME out, which the SAVE error case relies on.
            Intent intent = new Intent("com.ixritia.maha." + screen + ".PlaylistManager.action." + action, null, app, cls);
            return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
        }

        /** EXPAND of the screen's arrays (SCREEN_track_files, ...), saved under filename. */
        Intent expand(String filename) {
            // SAVE_AFTER_EXPANDING makes EXPAND save as well, hence a PLAYLIST_SAVED broadcast
            // after PLAYLIST_EXPANDED.
            Intent intent = intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            for (String[] a : new String[][] {{"FILES", "files"}, {"TITLES", "titles"},
                    {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}})
                intent.putExtra(EXTRA + a[0] + "_RES_ID",
                        app.getResources().getIdentifier(screen + "_track_" + a[1], "array", "com.ixritia.maha"));
            return intent;
        }

        /** The empty list a screen hands over before EXPAND. */
        Playlist shell() {
            return new PlaylistBuilder(app).setPath(screen + "/list").build();
        }

        /** The STATUS the manager keeps in shared preferences. */
        String status() {
            // Mode 0 is MODE_PRIVATE; null means no status has been stored yet.
            return app.getSharedPreferences("com.ixritia.maha." + screen + ".PlaylistManager", 0).getString("STATUS", null);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index 0 is the radio manager and index 1 the podcast manager, which the unreachable-feed
     * test reads through managers.get(1).
     */
    private final List<Manager> managers = Arrays.asList(
            new Manager(Radio120874_PlaylistManager.class, Radio120874_PlaylistManager::getCurrentPlaylist,
                    Radio120874_PlaylistManager::setCurrentPlaylist),
            new Manager(Podcast14496_PlaylistManager.class, Podcast14496_PlaylistManager::getCurrentPlaylist,
                    Podcast14496_PlaylistManager::setCurrentPlaylist));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File feedDir;

    /** The feed serves a copy of stubs/episodes, published 3 hours, 2 days and 5 days ago. */
    @Before
    public void serveACopyOfTheEpisodes() throws IOException {
        feedDir = tmp.newFolder("episodes");
        // i runs from 0 to 5: i / 2 picks episode 1 to 3 and its age, and i % 2 picks .wav or
        // .txt. For example, i = 5 gives episode-03.txt dated 3 hours back.
        long[] hours = {120, 48, 3};
        for (int i = 0; i < 6; i++) {
            File copy = new File(feedDir, "episode-0" + (i / 2 + 1) + (i % 2 == 0 ? ".wav" : ".txt"));
            Files.copy(new File("stubs/episodes", copy.getName()).toPath(), copy.toPath());
            copy.setLastModified(System.currentTimeMillis() - hours[i / 2] * 3600000);
        }
        Host.serveFeed(feedDir);
        // The current playlists are held statically, so they are cleared to keep one test's list
        // out of the next.
        for (Manager m : managers)
            m.setCurrent.accept(null);
    }

    @After
    public void serveTheEpisodesAgain() throws IOException {
        // The feed.dir system property, when set, replaces stubs/episodes.
        Host.serveFeed(new File(System.getProperty("feed.dir", "stubs/episodes")));
    }

    private void addEpisode() throws IOException {
        // Episode 4 reuses episode 2's 1 s audio; its text gives the title on the first line and
        // the description after it, as the expected row shows.
        Files.copy(new File(feedDir, "episode-02.wav").toPath(), new File(feedDir, "episode-04.wav").toPath());
        Files.write(new File(feedDir, "episode-04.txt").toPath(), "Episode 4: New\nJust out.\n".getBytes());
    }

    /** Each row as the user reads it: "title | duration - description | date". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row is built fresh, and only non-empty fields are joined with " | ": radio rows
        // have two parts and episode rows three.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : new int[] {R.id.title, R.id.description, R.id.date}) {
                TextView view = row.findViewById(id);
                if (view != null && view.getText().length() > 0)
                    text.append(text.length() > 0 ? " | " : "").append(view.getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** A progress spinner shows (the refresh item's, while the feed is read). */
    private static boolean spinning(View v) {
        // Recurses through every view group; isShown also requires every ancestor to be visible.
        boolean shown = v instanceof ProgressBar && v.isShown();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            shown |= spinning(((ViewGroup) v).getChildAt(i));
        return shown;
    }

    /** The managers' broadcasts since the last call: "ACTION" or "ACTION STATUS". */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        // Only actions containing .PlaylistManager.broadcast. count; the regex keeps the text
        // after the last dot, such as PLAYLIST_NOT_LOADED, and the STATUS extra is appended when
        // present.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().contains(".PlaylistManager.broadcast."))
                sent.add(intent.getAction().replaceAll(".*\\.", "")
                        + (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : ""));
        // Clearing the record is what makes the next call report only newer broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private List<String> send(Intent... intents) {
        // The first call discards earlier broadcasts, so the result holds only what these intents
        // caused.
        broadcasts();
        for (Intent intent : intents)
            Host.deliver(intent);
        Host.settle();
        return broadcasts();
    }

    /**
     * The newest episode comes first; its row is checked wherever a refresh must keep it or follow
     * it.
     */
    private static final String EPISODE_3 = "Episode 3: Back Again | 0:02 - Two seconds of an E tone to close the series. | 3 hr. ago";

    @Test
    public void radioListShowsTheStations() {
        Radio120874 radio = Host.open(Radio120874.class);
        String[] t = app.getResources().getStringArray(R.array.Radio120874_track_titles);
        String[] d = app.getResources().getStringArray(R.array.Radio120874_track_descriptions);
        // Radio rows hold the title and description from resources, with no duration or date.
        assertEquals(Arrays.asList(t[0] + " | " + d[0], t[1] + " | " + d[1]), rows(radio.getListView()));
    }

    @Test
    public void podcastListIsExpandedFromTheFeedAndSavedThenLoaded() throws IOException {
        Podcast14496 podcast = Host.open(Podcast14496.class);
        List<String> shown = rows(podcast.getListView());
        assertEquals(Arrays.asList(EPISODE_3,
                "Episode 2: A Short One | 0:01 - One second of a C tone, the shortest episode yet. | 2 days ago",
                "Episode 1: Getting Started | 0:02 - Two seconds of an A tone to open the show. | 5 days ago"), shown);
        // The first open finds no saved list, expands the feed and saves it, and no spinner is
        // left afterwards.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertFalse(spinning(podcast.getWindow().getDecorView()));

        // The next start reads the saved list, not the feed (which has a new episode now).
        addEpisode();
        // The rows match the first open's, so the added episode 4 is absent.
        assertEquals(shown, rows(Host.open(Podcast14496.class).getListView()));
        assertEquals("PLAYLIST_LOADED", broadcasts().get(0));
    }

    @Test
    public void refreshShowsANewEpisode() throws IOException {
        Podcast14496 podcast = Host.open(Podcast14496.class);
        addEpisode();
        // Refresh re-reads the feed: the new episode, dated just now, comes first, and the count
        // rises from 3 to 4.
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        Host.settle();
        List<String> rows = rows(podcast.getListView());
        assertEquals(Arrays.asList("Episode 4: New | 0:01 - Just out. | 0 min. ago", EPISODE_3), rows.subList(0, 2));
        assertEquals(4, rows.size());
        assertFalse(spinning(podcast.getWindow().getDecorView()));
    }

    @Test
    public void unreachableFeedKeepsTheListAndStopsTheSpinner() throws IOException {
        Podcast14496 podcast = Host.open(Podcast14496.class);
        Host.serveFeed(null);
        broadcasts();
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        // The spinner shows as soon as the menu item is clicked, before anything settles.
        assertTrue(spinning(podcast.getWindow().getDecorView()));
        Host.settle();
        // The failed refresh gives one ERROR with ERROR_EXPANDING and stores that status; the old
        // rows stay and the spinner goes away.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts());
        assertEquals("ERROR_EXPANDING", managers.get(1).status());
        assertEquals(EPISODE_3, rows(podcast.getListView()).get(0));
        assertFalse(spinning(podcast.getWindow().getDecorView()));
    }

    @Test
    public void loadTakesAFreshListNotAStaleOrMissingOne() throws IOException {
        for (Manager m : managers) {
            String file = m.screen + ".json";
            // LOAD of a file that was never saved answers NOT_FOUND.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(m.intent("LOAD", file)));
            assertEquals("NOT_FOUND", m.status());

            // EXPAND needs a current list to fill, so the shell is set first, as a screen would
            // do.
            m.setCurrent.accept(m.shell());
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(m.expand(file)));
            Playlist saved = m.current.get();
            m.setCurrent.accept(null);
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(m.intent("LOAD", file)));
            assertEquals("FRESH", m.status());
            assertTrue(m.current.get().isIdenticalTo(saved));

            m.setCurrent.accept(null);
            // Backdating the file 25 hours makes it STALE and leaves the current list null, so the
            // default maximum age is under 25 hours.
            app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 25 * 3600000);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(m.intent("LOAD", file)));
            assertEquals("STALE", m.status());
            assertNull(m.current.get());
            // No age limit (as while track info shows): however old.
            send(m.intent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            assertTrue(m.current.get().isIdenticalTo(saved));
            // A file that holds no playlist is an error, not a load that never ends.
            Files.write(app.getFileStreamPath(file).toPath(), "not a playlist".getBytes());
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(m.intent("LOAD", file)));
            assertEquals("ERROR_LOADING", m.status());
        }
    }

    @Test
    public void expandWithoutAListAndSaveWithoutAFileAreErrors() {
        for (Manager m : managers) {
            // With the current list null, EXPAND fails with ERROR_EXPANDING.
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), send(m.expand(m.screen + ".json")));
            assertEquals("ERROR_EXPANDING", m.status());

            m.setCurrent.accept(m.shell());
            // SAVE without a FILENAME, and LOAD with an empty one, are errors as well.
            assertEquals(Arrays.asList("ERROR ERROR_SAVING"), send(m.intent("SAVE", null)));
            assertEquals("ERROR_SAVING", m.status());
            assertEquals(Arrays.asList("ERROR ERROR_LOADING"), send(m.intent("LOAD", "")));
        }
    }

    @Test
    public void cancelStopsTheQueuedLoadAndExpand() throws Exception {
        for (Manager m : managers) {
            String file = m.screen + ".json";
            m.setCurrent.accept(m.shell());
            send(m.expand(file)); // its queue runs dry: it stops, and the host destroys it
            Playlist shell = m.shell();
            m.setCurrent.accept(shell);

            // A new one is busy as LOAD, EXPAND and CANCEL arrive.
            Service service = Host.service(m.cls);
            // IntentService's private mServiceLooper is read by reflection to post a task that
            // blocks the worker until busy counts down (at most 5 s), so the three intents queue
            // up behind it.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            CountDownLatch busy = new CountDownLatch(1);
            new Handler((Looper) looper.get(service)).post(() -> {
                try {
                    busy.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            });
            broadcasts();
            Host.deliver(m.intent("LOAD", file));
            Host.deliver(m.expand(file));
            // CANCEL must act before the queued LOAD and EXPAND run; both then report as
            // cancelled, in queue order.
            Host.deliver(m.intent("CANCEL", null));
            busy.countDown();
            Host.settle();
            assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts());
            assertEquals("CANCELLED_EXPANDING", m.status());
            // The current list is still the very same shell object, so the cancelled EXPAND left
            // it untouched.
            assertTrue(m.current.get() == shell);
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    /** Next AUTOMATIC (a) or MANUAL (m), previous (p): where it went, "-" when it didn't. */
    private static String walk(Playlist p, String moves) {
        // For example, "aaaamp" from 0 over four tracks with repeat OFF gives "123-03": three
        // automatic moves, a stop at the end, a manual wrap to 0, then previous to 3.
        StringBuilder out = new StringBuilder();
        for (char c : moves.toCharArray()) {
            boolean moved = c == 'p' ? p.previous() : p.next(c == 'a' ? AdvanceMode.AUTOMATIC : AdvanceMode.MANUAL);
            out.append(moved ? String.valueOf(p.getCurrentIndex()) : "-");
        }
        return out.toString();
    }

    private static String sorted(String s) {
        // Sorting the characters lets a shuffled order be compared as a set; "-" sorts before the
        // digits.
        char[] c = s.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() {
        String[] four = {"a", "b", "c", "d"};
        // A built playlist starts at index 0 with repeat OFF and sequential order, as the first
        // walk shows.
        Playlist p = new PlaylistBuilder(app).setPath("t/list").addTracks(four, four, four,
                new String[] {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"}).build();
        assertEquals("at the end a track stops; the user wraps around", "123-03", walk(p, "aaaamp"));
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, an automatic next from 3 wraps to 0.
        assertEquals("0", walk(p, "a"));
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        assertEquals("the track plays again; the user moves on", "01", walk(p, "am"));

        p.setRepeatMode(RepeatMode.OFF);
        p.setCurrentIndex(2);
        p.setShuffleMode(ShuffleMode.SHUFFLE);
        // Starting at 2 with shuffle on, three automatic moves visit the other tracks, and the
        // fourth gives "-" because repeat OFF ends the round.
        String round = "2" + walk(p, "aaaa");
        assertEquals("one round plays each track once, from the current one", "-0123", sorted(round));
        assertEquals("previous goes back the way it came", "" + round.charAt(2) + round.charAt(1) + round.charAt(0),
                walk(p, "ppp"));
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        // After three previous moves the list is back on round's first track. ONE_TRACK's
        // automatic move repeats it, and the manual moves retrace the same shuffled order,
        // reproducing round's first four characters.
        assertEquals(round.substring(0, 4), walk(p, "ammm"));
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, four automatic moves from round's last track make a new round covering
        // all four tracks.
        String again = walk(p, "aaaa");
        assertEquals("0123", sorted(again));
        assertTrue("a new round doesn't start with the track just played", again.charAt(0) != round.charAt(3));
    }
}
