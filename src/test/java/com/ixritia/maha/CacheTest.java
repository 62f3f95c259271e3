package com.ixritia.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The download cache: downloads, playback from the file, cancel, delete and the saved index. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String LOAD = "com.ixritia.maha.AudioCache.action.LOAD_CACHE";
    private static final String DOWNLOAD = "com.ixritia.maha.AudioCache.action.DOWNLOAD";
    private static final String FROM_URI = "com.ixritia.maha.extra.FROM_URI";
    private static int port;

    /**
     * A file host of this test: /slow/ sends a large audio file a little at a time, /page/ an
     * HTML page, /broken/ a server error.
     */
    private static synchronized String url(String path) throws Exception {
        if (port == 0) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/slow/", x -> {
                x.getResponseHeaders().set("Content-Type", "audio/wav");
                x.sendResponseHeaders(200, 256 * 65536);
                try (OutputStream out = x.getResponseBody()) {
                    for (int i = 0; i < 256; i++) {
                        out.write(new byte[65536]);
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (Exception gone) {
                    // the client stopped reading
                }
            });
            server.createContext("/page/", x -> {
                x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                x.sendResponseHeaders(200, 6);
                x.getResponseBody().write("<html>".getBytes());
                x.close();
            });
            server.createContext("/broken/", x -> {
                x.sendResponseHeaders(500, -1);
                x.close();
            });
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
            port = server.getAddress().getPort();
        }
        return "http://localhost:" + port + path;
    }

    private static String status(Podcast14496 list, int row) {
        ListView view = list.getListView();
        return ((TextView) view.getAdapter().getView(row, null, view).findViewById(R.id.status)).getText().toString();
    }

    private static List<String> titles(RoboMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Long-presses a view of a screen: the context menu it offers. */
    private static RoboMenu longPress(Activity activity, View view) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateContextMenu((ContextMenu) Proxy.newProxyInstance(CacheTest.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> method.getName().equals("add")
                        ? method.invoke(menu, args) : method.getReturnType() == ContextMenu.class ? proxy : null),
                view, null);
        return menu;
    }

    private static void pick(Activity activity, RoboMenu menu, String title) {
        MenuItem item = menu.getItem(titles(menu).indexOf(title));
        activity.onContextItemSelected(item);
        Host.settle();
    }

    /** Taps a row of the list and follows to the episode screen it opens. */
    private static Podcast14496_Episode episode(Podcast14496 list, int row) {
        ListView view = list.getListView();
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        Host.settle();
        return Host.open(shadowOf(list).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Intents of the given action the app broadcasts from now on. */
    private static List<Intent> listen(String action) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** The episode screen takes the list's playlist from here; the next test starts without one. */
    @After
    public void forgetTheEpisodesList() {
        Podcast14496_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void downloadShowsDownloadedInTheRowAndWritesTheFile() throws Exception {
        Podcast14496 list = Host.open(Podcast14496.class);
        String uri = list.playlist.getUri(0);
        Host.pick(list, 0, "Download");
        assertEquals("Downloaded", status(list, 0));
        File file = new File(list.audioCacheService.getFilePath(uri));
        assertTrue(file.getPath().endsWith("/Podcasts/" + uri.substring(uri.lastIndexOf('/') + 1)));
        assertEquals(new java.net.URL(uri).openConnection().getContentLengthLong(), file.length());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        Podcast14496 list = Host.open(Podcast14496.class);
        Host.pick(list, 1, "Download and play");
        Host.idleFor(300);
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingFromCache());
        assertEquals(list.playlist.getUri(1), player.getCurrentItem().getUri());
        assertEquals("Playing", status(list, 1));
    }

    @Test
    public void deleteRemovesTheFileAndOffersDownloadAgain() {
        Podcast14496 list = Host.open(Podcast14496.class);
        Host.pick(list, 0, "Download");
        File file = new File(list.audioCacheService.getFilePath(list.playlist.getUri(0)));
        assertTrue(file.exists());
        Host.pick(list, 0, "Delete download");
        assertFalse(file.exists());
        assertEquals("", status(list, 0));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(titles(Host.contextMenu(list, 0)).contains("Download"));
    }

    @Test
    public void episodeScreenShowsProgressAndCancelsMidDownload() throws Exception {
        // The saved playlist now names this test's slow host for its episodes.
        Podcast14496 first = Host.open(Podcast14496.class);
        File saved = first.getFileStreamPath("Podcast14496_playlist.json");
        String slow = url("/slow").substring(17);
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .replace("localhost:8765\\/episodes", "localhost:" + slow.replace("/", "\\/"))
                .replace("localhost:8765/episodes", "localhost:" + slow).getBytes(StandardCharsets.UTF_8));
        Podcast14496 list = Host.open(Podcast14496.class);
        Podcast14496_Episode screen = episode(list, 0);
        String uri = screen.getCurrentUri();
        assertTrue(uri, uri.contains("/slow/"));

        shadowOf(screen).clickMenuItem(R.id.download);
        Host.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        View bar = screen.findViewById(R.id.download_progress);
        for (long end = System.currentTimeMillis() + 5000; bar.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(text(screen, R.id.status_text), text(screen, R.id.status_text).matches("Downloading: .* of 16(\\.\\d+)? MB"));
        assertTrue(titles(longPress(screen, screen.findViewById(R.id.play))).contains("Cancel download"));
        assertEquals("Downloading", status(list, 0));
        assertTrue(titles(Host.contextMenu(list, 0)).contains("Cancel download"));

        pick(screen, longPress(screen, screen.findViewById(R.id.play)), "Cancel download");
        assertEquals("Download cancelled", text(screen, R.id.status_text));
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(new File(screen.audioCache.getFilePath(uri)).exists());
        assertEquals(CacheStatus.CANCELLED, screen.audioCache.getStatus(uri));
    }

    @Test
    public void episodeScreenDownloadsAndDeletesFromItsMenus() {
        Podcast14496_Episode screen = episode(Host.open(Podcast14496.class), 1);
        pick(screen, longPress(screen, screen.findViewById(R.id.play)), "Download");
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
        File file = new File(screen.audioCache.getFilePath(screen.getCurrentUri()));
        assertTrue(file.exists());
        assertFalse(titles(longPress(screen, screen.findViewById(R.id.play))).contains("Download"));

        shadowOf(screen).clickMenuItem(R.id.delete);
        Host.settle();
        assertFalse(file.exists());
        assertEquals("Deleted", text(screen, R.id.status_text));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4600));
        assertEquals("", text(screen, R.id.status_text));
        assertTrue(titles(longPress(screen, screen.findViewById(R.id.play))).contains("Download"));
    }

    @Test
    public void cacheIndexSurvivesAStopAndANewStart() {
        Host.startStubs();
        Host.begin();
        ActivityController<Podcast14496> first = Robolectric.buildActivity(Podcast14496.class).setup();
        Host.settle();
        Podcast14496 list = first.get();
        Host.pick(list, 0, "Download");
        Host.pick(list, 1, "Download");
        // A downloaded file that is gone by the next start no longer counts as downloaded.
        assertTrue(new File(list.audioCacheService.getFilePath(list.playlist.getUri(1))).delete());
        first.pause().stop().destroy();
        Host.destroyServices();

        list = Host.open(Podcast14496.class);
        assertEquals("Downloaded", status(list, 0));
        assertTrue(titles(Host.contextMenu(list, 0)).contains("Delete download"));
        assertEquals("", status(list, 1));
        assertTrue(titles(Host.contextMenu(list, 1)).contains("Download"));
    }

    @Test
    public void switchCacheSavesTheCurrentIndexBeforeItLoadsAnother() {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String uri = "http://localhost:8765/episodes/episode-01.wav";
        Host.deliver(new Intent(LOAD, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .putExtra("com.ixritia.maha.extra.FILENAME", "Podcast14496_cache.dat"));
        Host.deliver(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class)); // no action: ignored
        Host.settle();
        cache.setProgress(uri, 5000, CacheStatus.PAUSED);
        cache.switchCache("Radio120874_cache.dat");
        Host.settle();
        assertEquals(CacheStatus.NONE, cache.getStatus(uri));
        cache.switchCache("Podcast14496_cache.dat");
        Host.settle();
        assertEquals(CacheStatus.PAUSED, cache.getStatus(uri));
        assertEquals(5000, cache.getProgress(uri));
    }

    @Test
    public void refusedTypeAndServerErrorEndInErrorWithoutAFile() throws Exception {
        List<Intent> errors = listen("com.ixritia.maha.AudioCache.broadcast.ERROR");
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String[] uris = {url("/page/a.wav"), url("/broken/b.wav")};
        for (String uri : uris) {
            Host.deliver(new Intent(DOWNLOAD, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                    .putExtra(FROM_URI, uri));
            Host.settle();
            assertEquals(CacheStatus.ERROR, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.generateFilePath(uri)).exists());
        }
        assertEquals(2, errors.size());
        assertEquals("Refused file type text/html", errors.get(0).getStringExtra("com.ixritia.maha.extra.ERROR_MESSAGE"));
        assertEquals("Server answered 500 Internal Server Error",
                errors.get(1).getStringExtra("com.ixritia.maha.extra.ERROR_MESSAGE"));
    }

    @Test
    public void alreadyInCacheUnlessTheFileIsGone() {
        Podcast14496 list = Host.open(Podcast14496.class);
        String uri = list.playlist.getUri(2);
        Host.pick(list, 2, "Download");
        File file = new File(list.audioCacheService.getFilePath(uri));
        List<Intent> already = listen("com.ixritia.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
        Intent download = new Intent(DOWNLOAD, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .putExtra(FROM_URI, uri);
        Host.deliver(download);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        Host.settle();
        assertEquals(file.getPath(), already.get(0).getStringExtra("com.ixritia.maha.extra.TO_PATH"));

        assertTrue(file.delete());
        Host.deliver(download);
        Host.settle();
        assertEquals(1, already.size());
        assertTrue(file.exists());
        assertEquals("Downloaded", status(list, 2));
    }
}
