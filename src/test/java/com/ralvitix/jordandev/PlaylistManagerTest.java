/*
 * Drives the PlaylistManager intent service through its load, expand, save and cancel actions, and
 * checks the broadcasts, status and shared playlists each one leaves. Every job goes through run,
 * which clears the recorded broadcasts, calls onStartCommand and then onHandleIntent, and idles
 * the main looper so local broadcasts reach the receiver. The current playlist and
 * AudioService.playlist are reset before each test, because later tests assert on them and both
 * outlive a single test.
 */
package com.ralvitix.jordandev;

import static com.ralvitix.jordandev.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = getPackagePrefix() + "action.";
    private static final String BROADCAST = getPackagePrefix() + "broadcast.";
    /**
     * Extra keys use this fixed prefix rather than getPackagePrefix(), and the tests only pass if
     * it matches the keys the service reads.
     */
    private static final String EXTRA = "com.example.playerapp.PlaylistManager.extra.";
    /**
     * What playlist() yields: the expander joins its base path /music with each file name, as
     * loadGivesSavedPlaylistFresh checks.
     */
    private static final List<String> SAMPLE_FILES = Arrays.asList("/music/a.mp3", "/music/b.mp3", "/music/c.mp3");
    /**
     * Paths the expand action produces from the R.array.playlist_files resource, which replace the
     * playlist's own tracks.
     */
    private static final List<String> ARRAY_FILES = Arrays.asList("/music/intro.mp3", "/music/theme.mp3", "/music/outro.mp3");

    private Application context;
    /**
     * Filled by receiver and cleared at the start of every run, so it only ever holds the last
     * job's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Reset so that a playlist left by an earlier test cannot make an expand succeed or a
        // failed load look loaded.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter covers the five broadcasts the service is expected to send; any other action
        // is not recorded, so onlyBroadcast never sees it.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Three tracks under /music, as the expander builds them. */
    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Mix");
        expander.basePath = "/music";
        expander.basePathForImages = "/images";
        expander.description = "A mix";
        expander.coverImage = "cover.png";
        // The four arrays are parallel: index 1 gives file b.mp3, title B, description dB and type
        // speech.
        return expander.build(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
                new String[] {"dA", "dB", "dC"}, new String[] {"music", "speech", "music"}).create();
    }

    private void savePlaylist(String filename) throws Exception {
        // Writes into the app's private files, the same place openFileOutput writes bad.json,
        // where a load finds it by name.
        new Playlist.PlaylistLoader(playlist()).save(context, filename);
    }

    private PlaylistManager startService(Intent intent) {
        PlaylistManager service =
                Robolectric.buildService(PlaylistManager.class, intent).create().get();
        // The worker thread would run each queued intent a second time, racing the test's own
        // onHandleIntent call: stop it, so that only the test runs intents.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        worker.quit();
        return service;
    }

    /** Runs intent through service as the host and the IntentService worker would, recording its broadcasts. */
    private void run(PlaylistManager service, Intent intent) {
        received.clear();
        // onStartCommand runs first, as the host would, before the job body in onHandleIntent;
        // both run on the test thread.
        service.onStartCommand(intent, 0, 1);
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so without idling received would
        // still be empty.
        ShadowLooper.idleMainLooper();
    }

    private void run(Intent intent) {
        run(startService(intent), intent);
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, context, PlaylistManager.class);
    }

    private Intent expandIntent() {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private Intent onlyBroadcast(String name) {
        // Fails on a duplicate or extra broadcast as well as on a missing one.
        assertEquals(1, received.size());
        assertEquals(BROADCAST + name, received.get(0).getAction());
        return received.get(0);
    }

    private static List<String> files(Playlist playlist) {
        List<String> files = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            files.add(track.file);
        }
        return files;
    }

    @Test
    public void loadGivesSavedPlaylistFresh() throws Exception {
        savePlaylist("mix.json");
        run(createLoadIntent(context, "mix.json"));
        Intent loaded = onlyBroadcast("PLAYLIST_LOADED");
        // The loaded broadcast names both the file and the id stored inside it.
        assertEquals("mix.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = getCurrentPlaylist();
        assertEquals(Arrays.asList("Mix", "/music", "/images", "A mix", "cover.png"),
                Arrays.asList(current.name, current.path, current.imagePath, current.description, current.coverPath));
        assertEquals(SAMPLE_FILES, files(current));
        Playlist.Track second = current.tracks.get(1);
        assertEquals(Arrays.asList("B", "dB", "speech"), Arrays.asList(second.title, second.description, second.trackType));
        assertEquals(PlaylistStatus.FRESH, getStatus(context));
        assertFalse(isLoading(context));
        // assertSame rather than equals: AudioService must hold the very object that is the
        // current playlist.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void loadOfMissingUnnamedOrCorruptFileFails() throws Exception {
        run(createLoadIntent(context, "missing.json"));
        assertEquals("NOT_FOUND", onlyBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // An empty file name is a failure of its own, reported as ERROR rather than
        // PLAYLIST_NOT_LOADED.
        run(createLoadIntent(context, ""));
        assertEquals("ERROR_LOADING", onlyBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Truncated JSON with an unclosed array, so parsing fails partway.
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Loading it directly first shows the loader ends in FAILED rather than throwing.
        loader.load(context, "bad.json");
        assertEquals(Playlist.PlaylistLoader.State.FAILED, loader.state);
        run(createLoadIntent(context, "bad.json"));
        onlyBroadcast("PLAYLIST_NOT_LOADED");
        assertNull(getCurrentPlaylist());
        assertNull(AudioService.playlist);
    }

    @Test
    public void loadIsStaleOnlyPastMaxAge() throws Exception {
        savePlaylist("mix.json");
        // Sleeping 20 ms makes the file older than the 1 ms max age below, so the load is STALE;
        // with 3600000 ms, one hour, the same file is fresh.
        Thread.sleep(20);
        run(createLoadIntent(context, "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", onlyBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, getStatus(context));
        assertNull(AudioService.playlist);
        run(createLoadIntent(context, "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L));
        onlyBroadcast("PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, getStatus(context));
    }

    @Test
    public void expandGivesTracksFromArraysOnlyWithPlaylist() {
        run(expandIntent());
        // With no current playlist there is nothing to expand, so this is an error.
        assertEquals("ERROR_EXPANDING", onlyBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        setCurrentPlaylist(playlist());
        run(expandIntent());
        assertEquals("p1", onlyBroadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(ARRAY_FILES, files(expanded));
        Playlist.Track last = expanded.tracks.get(2);
        assertEquals(Arrays.asList("Outro", "Closing music", "speech"), Arrays.asList(last.title, last.description, last.trackType));
        // Expansion replaces the tracks but keeps the cover from the playlist it expanded.
        assertEquals("cover.png", expanded.coverPath);
        assertEquals(PlaylistStatus.EXPANDED, getStatus(context));
        assertFalse(isExpanding(context));
        assertSame(expanded, AudioService.playlist);
    }

    @Test
    public void expandThenSaveWritesExpandedPlaylist() {
        setCurrentPlaylist(playlist());
        run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));
        // With SAVE_AFTER_EXPANDING one job sends two broadcasts, expanded first and then saved,
        // and the status ends at SAVED.
        assertEquals(2, received.size());
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, getStatus(context));
        // Clearing the current playlist makes the reload prove the file holds the expanded tracks,
        // not the earlier three.
        setCurrentPlaylist(null);
        run(createLoadIntent(context, "expanded.json"));
        onlyBroadcast("PLAYLIST_LOADED");
        assertEquals(ARRAY_FILES, files(getCurrentPlaylist()));
    }

    @Test
    public void saveWritesCurrentPlaylistOnlyWithFileName() throws Exception {
        setCurrentPlaylist(playlist());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals("saved.json", onlyBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, getStatus(context));
        assertFalse(isSaving(context));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        // Reads the saved file back through the loader and builds a Playlist from it without going
        // through the service.
        assertEquals(SAMPLE_FILES, files(new Playlist(loader, context)));
        // Without FILENAME the save fails.
        run(intent("SAVE"));
        assertEquals("ERROR_SAVING", onlyBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    /** Runs CANCEL and then job on one service: job ends in one ERROR with status, and the service stops. */
    private void assertCancels(Intent job, PlaylistStatus status) {
        PlaylistManager service = startService(job);
        // CANCEL goes to the same service instance before the job, so the job sees the
        // cancellation when it runs and ends in one ERROR instead of its usual broadcast.
        run(service, intent("CANCEL"));
        run(service, job);
        assertEquals(status.name(), onlyBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, getStatus(context));
        // isStoppedBySelf shows the service called stopSelf after the cancelled job.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void cancelEndsLoadOrExpansionWithOneError() throws Exception {
        savePlaylist("mix.json");
        assertCancels(createLoadIntent(context, "mix.json"), PlaylistStatus.CANCELLED_LOADING);
        // Cleared so the final assertNull shows that the cancelled expansion published nothing.
        AudioService.playlist = null;
        setCurrentPlaylist(playlist());
        assertCancels(expandIntent(), PlaylistStatus.CANCELLED_EXPANDING);
        assertNull(AudioService.playlist);
    }

    @Test
    public void cancelledOrMismatchedWorkMakesNoPlaylist() throws Exception {
        String[] three = {"a", "b", "c"};
        // Descriptions hold one entry against three of everything else, so create() gives null.
        assertNull(new Playlist.PlaylistExpander("p", "n").build(three, three, new String[] {"a"}, three).create());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "n").build(three, three, three, three);
        // Cancelling after build but before create also yields null, and the expander still counts
        // as done.
        expander.cancel();
        assertNull(expander.create());
        assertTrue(expander.isDone());
        savePlaylist("mix.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A loader put in CANCELLED before load still finishes, with isDone true, on a file that
        // exists.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(context, "mix.json");
        assertTrue(loader.isDone());
    }
}
