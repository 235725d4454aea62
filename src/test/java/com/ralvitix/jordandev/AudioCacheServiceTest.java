/*
 * Drives AudioCacheService under Robolectric against a local HTTP server, checking its local
 * broadcasts, notifications, foreground state and cache files. Robolectric does not run started
 * services, so runNext takes each started intent, builds that IntentService and calls
 * onHandleIntent on the test thread, and AsyncTask work runs inline; each test therefore chooses
 * exactly when every queued job runs. Every broadcast under the cache prefix is collected in
 * received, and take and statuses filter it by action or by URI. Network state is set by a
 * connectivity broadcast before each test and restored after it.
 */
package com.ralvitix.jordandev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs AudioCacheService as the host does, then each service it starts, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefixes for extra keys and for action names; actions end in action.X, and broadcasts end in
     * broadcast.X.
     */
    private static final String EXTRA = "com.ralvitix.jordandev.extra.";
    private static final String CACHE = "com.ralvitix.jordandev.AudioCache.";
    /**
     * 100000 zero bytes served as every mp3 body; the progress notification's maximum is expected
     * to equal this length.
     */
    private static final byte[] AUDIO = new byte[100000];

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Every matching local broadcast, in delivery order, kept for the whole test.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception
    {
        // LocalBroadcastManager keeps a static singleton; clearing it by reflection gives each
        // test a fresh instance tied to that test's application, with none of the previous test's
        // receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // AsyncTask work runs at once on the calling thread, so its results exist before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        setNetwork(true);
        // Registers the cache names the tests later select, load or merge; the merge test expects
        // findCache to return null for old afterwards.
        for (String name : new String[] { "list1", "list2", "old" })
            AudioCacheService.registerCache(name, null);
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .mp3 get AUDIO as audio/mpeg, any other path gets an HTML page;
            // paths starting with /missing answer 404, so /missing.mp3 gets a 404 and /page gets a
            // 200 with text/html.
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder, which gives the same object the controller created.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent());
        service = binder.getService();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" })
            filter.addAction(CACHE + "broadcast." + action);
        // Adding the default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        // Restores the network for whatever runs next, even if a test turned it off.
        setNetwork(true);
    }

    private void setNetwork(boolean available)
    {
        // EXTRA_NO_CONNECTIVITY is the opposite of available, so false means the network is up.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !available));
        // Broadcast receivers run on the main looper, so it must be idled before the new state
        // takes effect.
        idle();
    }

    private static void idle()
    {
        // Runs every task queued on the main looper, including broadcast delivery and posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String action, Intent extras)
    {
        // Each call reuses start id 1, sends the intent to onStartCommand and then delivers
        // whatever it posted.
        controller.withIntent(extras.setAction(CACHE + "action." + action)).startCommand(0, 1);
        idle();
    }

    /**
     * Runs the next service that was started, as IntentService would, and delivers its
     * broadcasts. Returns its intent, or null when none was started.
     */
    private Intent runNext() throws Exception
    {
        // Taking the intent also removes it, so each started service runs at most once.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null)
            return null;
        IntentService worker = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().get();
        // onHandleIntent is protected, so it is reached through reflection and runs synchronously
        // here.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(worker, intent);
        // Delivers the broadcasts the worker sent before the caller looks at them.
        idle();
        return intent;
    }

    private void runAll() throws Exception
    {
        // Also runs services that other services start while the loop is running.
        while (runNext() != null)
            ;
    }

    private List<Intent> take(String action)
    {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : received)
            if ((CACHE + "broadcast." + action).equals(intent.getAction()))
                matching.add(intent);
        return matching;
    }

    /**
     * Status strings for one URI in the order they were broadcast, for example QUEUED,
     * DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String uri)
    {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : take("STATUS_CHANGE"))
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE")))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    /**
     * Puts a file in the cache directory and records it as cached in the current cache.
     */
    private File cached(String uri, String fileName) throws IOException
    {
        // Creates the cache directory if needed, so the file can be written before any download
        // has run.
        File file = new File(service.getCachePath(), fileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.currentCache.setFileName(uri, fileName);
        service.setItemUpdated(uri, true);
        return file;
    }

    private void writeCacheFile(String name, String uri, String fileName) throws IOException
    {
        // A separate map with capacity 10 and no drop listener, used only to write or read a cache
        // file in the app's private files.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName(uri, fileName);
        map.setUpdated(uri, true);
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE))
        {
            map.write(out);
        }
    }

    private AudioCacheMap readCacheFile(String name) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(name))
        {
            map.read(in);
        }
        return map;
    }

    private static Intent download(String uri)
    {
        return new Intent().putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadsIntoTheCacheAndAnswersABoundClient() throws Exception
    {
        String first = base + "first.mp3";
        String second = base + "second.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Only the first download asks for autoplay, so the last broadcast after both finish must
        // be its play intent.
        start("DOWNLOAD", download(first).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        start("DOWNLOAD", download(second));

        // Runs only the first download; the second is still queued, so the service must stay in
        // the foreground.
        runNext();
        NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The progress notification's maximum is the served content length.
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(shadowOf(service).isForegroundStopped());
        runAll();

        assertTrue(shadowOf(service).isForegroundStopped());
        // Once the queue is empty, the foreground ends and no notification is left.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        for (String uri : new String[] { first, second })
        {
            assertEquals(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
            assertTrue(service.isCached(uri));
            assertTrue(service.hasItem(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
            assertEquals(new File(service.getCachePath(), service.getItemFileName(uri)).getPath(), service.getItemPath(uri));
        }
        assertEquals(2, take("DOWNLOADED").size());
        // The DOWNLOADED broadcast names the same path the service reports for that item.
        assertEquals(service.getItemPath(first), take("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));

        // A cached file is answered at once, with no download and no notification left up.
        start("DOWNLOAD", download(first));
        assertEquals(service.getItemPath(first), take("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // After destroy, queries answer with empty values rather than the old state.
        controller.destroy();
        assertFalse(service.isCached(first));
        assertSame(CacheItem.empty(), service.getItem(first));
        assertEquals("", service.getItemPath(first));
        assertEquals("", service.getCachePath());
    }

    @Test
    public void refusedDownloadsEndInErrorAndNoNetworkStartsNone() throws Exception
    {
        // /page is refused for its text/html type and /missing.mp3 for its 404; both go from
        // DOWNLOADING to ERROR and leave no file.
        for (String uri : new String[] { base + "page", base + "missing.mp3" })
        {
            start("DOWNLOAD", download(uri));
            runAll();
            assertEquals(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getCachePath(), service.getItemFileName(uri)).exists());
        }
        assertEquals(2, take("ERROR").size());
        // The first error names the refused content type.
        assertTrue(take("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(shadowOf(service).isForegroundStopped());

        setNetwork(false);
        // With no network, downloadFile returns false and starts no worker.
        assertFalse(service.downloadFile(base + "third.mp3", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deletesACachedFile() throws Exception
    {
        String uri = base + "first.mp3";
        // Makes the item cached without any download, so the delete below has a real file to
        // remove.
        File file = cached(uri, "first.mp3");
        // A local file is deleted offline too.
        setNetwork(false);
        start("DELETE", download(uri));

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // Deleting the file leaves the item in the map with status READY.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        Intent deleted = take("DELETED").get(0);
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(EXTRA + "TO_PATH"));

        // Not cached: nothing to delete.
        assertFalse(service.deleteCachedFile(base + "other.mp3"));
    }

    @Test
    public void savesTheCacheOnlyWhenAskedOrChanged() throws Exception
    {
        String uri = base + "first.mp3";
        cached(uri, "first.mp3");
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "list1"));
        // SAVE_CACHE starts AudioCacheSaver, which writes the current cache under the given file
        // name.
        assertEquals(AudioCacheSaver.class.getName(), runNext().getComponent().getClassName());

        assertEquals("list1", take("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readCacheFile("list1").isCached(uri));

        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no worker.
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "list1").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());

        // A change made while a save runs is still unsaved after it.
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "list1"));
        // The pause puts the change after the save request but before the saver runs.
        Thread.sleep(5);
        service.setItemState(base + "new.mp3", CacheItem.Status.QUEUED);
        runNext();
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "list1").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // The save that ran could not include that change, so the cache still counts as changed.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectsASavedCacheKeepingItemsAddedWhileItLoads() throws Exception
    {
        writeCacheFile("list1", base + "saved.mp3", "saved.mp3");
        // The item added next lands before the loader runs, and it must survive the load.
        service.selectCache("list1", false);
        service.setItemState(base + "new.mp3", CacheItem.Status.QUEUED);
        runAll();

        assertEquals("list1", take("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(base + "saved.mp3"));
        assertTrue(service.hasItem(base + "new.mp3"));

        // A missing file, then one that holds no cache.
        service.selectCache("list2", false);
        // list2 has no file yet and old holds broken JSON; each load ends in one ERROR broadcast.
        runAll();
        Files.write(app.getFileStreamPath("old").toPath(), "[{".getBytes("UTF-8"));
        service.selectCache("old", false);
        runAll();
        assertEquals(2, take("ERROR").size());

        // A file that is not current loads without becoming current, and can be loaded again.
        writeCacheFile("list2", base + "saved.mp3", "saved.mp3");
        // The current cache is still old, so loading list2 must not switch to it.
        start("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "list2"));
        runAll();
        // A second LOAD_CACHE for the same file still starts a loader.
        start("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "list2"));
        assertNotNull(runNext());
        assertEquals("old", service.currentFileName);
    }

    @Test
    public void mergesAnOldCacheFileAndDeletesIt() throws Exception
    {
        service.setItemState(base + "new.mp3", CacheItem.Status.QUEUED);
        writeCacheFile("old", base + "saved.mp3", "saved.mp3");
        // The loader is started directly with MERGE_AND_DELETE, so old's items join the current
        // cache and then the file goes.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runAll();

        assertEquals("old", take("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(base + "saved.mp3"));
        assertTrue(service.hasItem(base + "new.mp3"));
        assertFalse(app.getFileStreamPath("old").exists());
        assertNull(AudioCacheService.findCache("old"));
        // Deleting old records a notfound_old flag in the service's shared preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
    }

    @Test
    public void recordsADownloadInTheCacheFileItStartedUnder() throws Exception
    {
        String uri = base + "first.mp3";
        // Makes list1 current, so the download below starts under list1.
        service.selectCache("list1", false);
        runAll();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // Takes the downloader intent out of the queue, so it runs only after the switch to list2.
        Intent downloader = shadowOf(app).getNextStartedService();
        service.selectCache("list2", false);
        runAll();
        // Puts the held downloader back so runNext can run it under list2.
        app.startService(downloader);
        runNext();
        // A download that finishes under another cache starts AudioCacheUpdater to record it in
        // list1's file.
        assertEquals(AudioCacheUpdater.class.getName(), runNext().getComponent().getClassName());

        // The current cache, list2, never gets the item, yet the download is still broadcast and
        // autoplayed.
        assertFalse(service.hasItem(uri));
        assertEquals(uri, take("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        AudioCacheMap list1 = readCacheFile("list1");
        assertTrue(list1.isCached(uri));
        // list1's file points at the downloaded bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(list1.getPath(uri)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void dropsTheLeastRecentlyUsedItemsPastTheCapacity() throws Exception
    {
        // The cached file is replaced by a directory that holds a child; deleting a non-empty
        // directory with File.delete fails, so evicting this item must report an error.
        File undeletable = cached(base + "dir", "dir");
        undeletable.delete();
        new File(undeletable, "child").mkdirs();
        File file = cached(base + "first.mp3", "first.mp3");
        // With dir and first.mp3, this fills the cache exactly to its capacity, so nothing has
        // been dropped yet.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 2; i++)
            service.setItemState(base + i, CacheItem.Status.READY);
        assertTrue(take("DELETED").isEmpty());
        // Two more items push out the two least recently used, dir and first.mp3.
        service.setItemState(base + "one_more", CacheItem.Status.QUEUED);
        service.setItemState(base + "two_more", CacheItem.Status.QUEUED);
        idle();

        assertFalse(service.hasItem(base + "dir"));
        assertFalse(service.hasItem(base + "first.mp3"));
        assertFalse(file.exists());
        // first.mp3 is deleted and reported with its absolute path.
        assertEquals(file.getAbsolutePath(), take("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // dir cannot be deleted, so an ERROR broadcast carries the unable_to_delete_file message
        // for its path.
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getAbsolutePath()), take("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
