/*
 * Checks JfWrap's cache under Robolectric. Each test captures the console, where UnityPlayer
 * prints the log, starts a GameServer, registers the dialog main, sets the params and locks the
 * cache to main. Requests are then sent through the client that EnableCache installs on main's web
 * view. The tests look at the answers, the server's request count and the record file info.txt in
 * JinCache/pages, and stop unlocks and restores everything.
 */
package com.dralanix.uniwebview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class JfWrapTest {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private PrintStream stdout;
    private GameServer server;
    private Activity activity;
    private UniWebViewDialog main;

    @Before
    public void start() throws IOException {
        stdout = System.out;
        // Log calls reach UnityPlayer.UnitySendMessage, which prints "Game OnLog message", so
        // swapping System.out lets tests search the log.
        System.setOut(new PrintStream(console, true));
        server = new GameServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        main = new UniWebViewDialog(activity);
        UniWebViewManager.getInstance().setUniWebViewDialog("main", main);
        JfWrap.SetLogMethod("Game", "OnLog");
        // The type pages names the folder cache() checks, infoName names the record file
        // assertRecords reads, and careExtFormat lists png.
        JfWrap.SetCacheParams("{\"type\":\"pages\",\"infoName\":\"info.txt\",\"fileNum\":100,\"careExtFormat\":\"png;\"}");
        JfWrap.LockCache("main");
    }

    @After
    public void stop() {
        // The lock outlives a test, and oneViewAtATime leaves other locked, so both names are
        // unlocked here and the next test's start can lock main.
        JfWrap.UnlockCache("main");
        JfWrap.UnlockCache("other");
        server.stop();
        System.setOut(stdout);
    }

    private WebViewClient enable() {
        JfWrap.EnableCache("main");
        return shadowOf(main.getWebView()).getWebViewClient();
    }

    private WebResourceResponse get(WebViewClient client, String file) {
        // A null result means the client leaves the request to the web view. Otherwise the body is
        // read from the returned stream.
        return client.shouldInterceptRequest(main.getWebView(), new WebViewRequest("GET", server.url(file)));
    }

    private static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), UTF_8);
    }

    private File cache() {
        return new File(activity.getCacheDir(), "JinCache/pages");
    }

    /** Checks info.txt's records, file and version, and that the folder holds just their files. */
    private void assertRecords(String... expected) throws IOException {
        // Each record is split on double tabs. The first field keeps only the part after its last
        // underscore, and the fourth field is taken as the version: a first field ending _x.png
        // with fourth field v=1 gives "x.png v=1".
        List<String> records = new ArrayList<>();
        List<String> recorded = new ArrayList<>();
        for (String line : Files.readAllLines(new File(cache(), "info.txt").toPath())) {
            String[] fields = line.split("\t\t");
            String file = fields[0].substring(fields[0].lastIndexOf('_') + 1);
            records.add(file + " " + fields[3]);
            recorded.add(file);
        }
        assertEquals(Arrays.asList(expected), records);
        List<String> files = new ArrayList<>();
        // Every file in the folder except info.txt is trimmed the same way. Both lists are sorted,
        // because the folder listing has no set order while the records do.
        for (String name : cache().list()) {
            if (!name.equals("info.txt")) {
                files.add(name.substring(name.lastIndexOf('_') + 1));
            }
        }
        Collections.sort(files);
        Collections.sort(recorded);
        assertEquals(recorded, files);
    }

    @Test
    public void answersCaredFilesFromTheCache() throws IOException {
        WebViewClient client = enable();
        WebResourceResponse first = get(client, "x.png?v=1");
        assertEquals("file /x.png?v=1", body(first));
        assertEquals("image/png", first.getMimeType());
        assertEquals("file /x.png?v=1", body(get(client, "x.png?v=1")));
        // The second request for x.png?v=1 came from the cache, so the server was asked only once.
        assertEquals(1, server.asked.get());
        // This reads Linux's /proc/self/fd and expects no descriptor of this process to stay open
        // on the cached _x.png after both answers were read.
        for (File open : new File("/proc/self/fd").listFiles()) {
            assertFalse(open.getCanonicalPath().endsWith("_x.png"));
        }

        assertEquals("file /x.png?v=2", body(get(client, "x.png?v=2")));
        assertEquals("file /page.html", body(get(client, "page.html")));
        assertEquals("file /page.html", body(get(client, "page.html")));
        // Three fetches: x.png v=2 as a new version, and page.html once, so its second answer came
        // from the cache.
        assertEquals(3, server.asked.get());

        assertNull(get(client, "x.js?v=1"));
        assertNull(client.shouldInterceptRequest(main.getWebView(), new WebViewRequest("POST", server.url("y.png?v=1"))));
        // A js file and a POST both give null and reach no server, so the count stays at 3.
        assertEquals(3, server.asked.get());
    }

    @Test
    public void aNewVersionReplacesItsOwnRecordAndANewClientReadsThemBack() throws IOException {
        WebViewClient client = enable();
        for (String file : new String[] {"a.png?v=1", "b.png?v=1", "b.png?v=2", "b.png?v=3"}) {
            get(client, file);
        }
        // b's three versions leave one record, the latest (v=3), and only the files of the two
        // records remain in the folder.
        assertRecords("a.png v=1", "b.png v=3");

        // A second EnableCache installs a new client, and the test expects it to answer both files
        // from the records already on disk without another fetch.
        WebViewClient next = enable();
        assertNotSame(client, next);
        assertEquals("file /a.png?v=1", body(get(next, "a.png?v=1")));
        assertEquals("file /b.png?v=3", body(get(next, "b.png?v=3")));
        assertEquals(4, server.asked.get());
    }

    @Test
    public void aFullCacheRemovesTheOldestAndKeepsEachFileRecorded() throws IOException {
        // Only fileNum is given, and the test expects the earlier type and infoName to stay in
        // force, since cache() and info.txt are still used.
        JfWrap.SetCacheParams("{\"fileNum\":4}");
        WebViewClient client = enable();
        for (int n = 1; n <= 5; n++) {
            get(client, n + ".png?v=1");
        }
        // With room for 4, the fifth file removes the oldest, 1.png.
        assertRecords("2.png v=1", "3.png v=1", "4.png v=1", "5.png v=1");

        get(client, "1.png?v=1");
        get(client, "6.png?v=1");
        // 1.png is fetched again as new and removes 2.png, then 6.png removes 3.png, leaving 4, 5,
        // 1, 6 in record order.
        assertRecords("4.png v=1", "5.png v=1", "1.png v=1", "6.png v=1");
    }

    @Test
    public void parallelRequestsAreAllAnsweredWhileTheCacheIsCleaned() throws Exception {
        JfWrap.SetCacheParams("{\"fileNum\":8}");
        WebViewClient client = enable();
        List<Callable<Boolean>> requests = new ArrayList<>();
        for (int n = 0; n < 120; n++) {
            // 20 files times 3 versions: for n = 23 the file is 3.png?v=2. With fileNum 8, the
            // cache keeps removing files while four threads request.
            String file = (n % 20) + ".png?v=" + (n % 3);
            requests.add(() -> body(get(client, file)).equals("file /" + file));
        }
        ExecutorService threads = Executors.newFixedThreadPool(4);
        // invokeAll waits for all 120 requests, and each one must get back the body of its own
        // URL.
        for (Future<Boolean> answer : threads.invokeAll(requests)) {
            assertTrue(answer.get());
        }
        threads.shutdown();
    }

    @Test
    public void aFileThatCannotBeSavedIsLeftToTheWebViewAndTheOldOneKept() throws IOException {
        WebViewClient client = enable();
        get(client, "x.png?v=1");
        String saved = cache().list((dir, name) -> name.endsWith("_x.png"))[0];
        // A directory is put at the saved name plus _tmp, and the test expects a new version to be
        // written there first, so the v=2 save fails.
        assertTrue(new File(cache(), saved + "_tmp/in-the-way").mkdirs());
        // The failed save gives null, leaving v=2 to the web view. v=1 is still answered from the
        // cache, so the server saw only v=1 once and v=2 once.
        assertNull(get(client, "x.png?v=2"));
        assertEquals("file /x.png?v=1", body(get(client, "x.png?v=1")));
        assertEquals(2, server.asked.get());
    }

    @Test
    public void oneViewAtATimeOwnsTheCache() {
        UniWebViewDialog other = new UniWebViewDialog(activity);
        UniWebViewManager.getInstance().setUniWebViewDialog("other", other);
        // While main holds the lock, locking other returns fail. Enabling other installs no client
        // and logs a line naming both views.
        assertEquals("fail", JfWrap.LockCache("other"));
        JfWrap.EnableCache("other");
        assertNull(shadowOf(other.getWebView()).getWebViewClient());
        assertTrue(console.toString().contains("Game OnLog 非锁定other, 已锁定main"));

        JfWrap.UnlockCache("main");
        // After main is unlocked, other can lock and gets a JinWebClient.
        assertEquals("ok", JfWrap.LockCache("other"));
        JfWrap.EnableCache("other");
        assertTrue(shadowOf(other.getWebView()).getWebViewClient() instanceof JinWebClient);
    }

    @Test
    public void badParamsAreLoggedAndTheEarlierOnesKept() throws IOException {
        // This log line was already printed during start, before this test began.
        assertTrue(console.toString().contains("Game OnLog JfWrap make by lumen"));
        JfWrap.SetCacheParams("{type:");
        assertTrue(console.toString().contains("Game OnLog SetCacheParams Err:"));

        get(enable(), "x.png?v=1");
        assertRecords("x.png v=1");
    }

    @Test
    public void clearsTheCacheFolderAndLogsTheFolders() {
        get(enable(), "x.png?v=1");
        assertTrue(cache().isDirectory());
        JfWrap.ClearCache("pages");
        // ClearCache removes the whole pages folder, not only its files.
        assertFalse(cache().exists());

        // Test() logs the files, cache and external cache directories of
        // UnityPlayer.currentActivity.
        new JfWrap().Test();
        String log = console.toString();
        assertTrue(log.contains("Game OnLog getFilesDir:" + activity.getFilesDir()));
        assertTrue(log.contains("Game OnLog getCacheDir:" + activity.getCacheDir()));
        assertTrue(log.contains("Game OnLog getExternalCacheDir:" + activity.getExternalCacheDir()));
    }
}
