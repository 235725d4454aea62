/*
 * Handles LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, while
 * CANCEL takes effect at once in onStartCommand by flagging the service and its current loader or
 * expander. Results leave in three ways. Clients read the static currentPlaylist after a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, AudioService gets its hooks called, and a status
 * name is persisted in SharedPreferences for getStatus to poll. Each operation sets its status
 * before broadcasting, so ERROR and NOT_LOADED broadcasts carry the status that explains them.
 * EXPAND and SAVE work on whatever currentPlaylist holds, so they depend on an earlier load or on
 * setCurrentPlaylist.
 */
package com.ralvitix.jordandev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager centralises 'long-running' Playlist operations: loading, saving and expanding items.
 * It is a Service but most operations are performed in a separate worker thread.
 */
public class PlaylistManager extends IntentService {
    //
    // internal state flags
    //

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because these fields are written on the main thread in onStartCommand and read by
     * the worker thread running onHandleIntent.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Replaced on each EXPAND that gets resources, and never cleared afterwards.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Never reset, so once it is set every later LOAD or EXPAND handled by this instance ends as
     * cancelled; SAVE does not test it.
     */
    private volatile boolean cancelled;

    //
    // Shared Playlist and broadcasting.
    //

    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, which the framework runs before any start command, so broadcasting is ready
     * when work begins.
     */
    private LocalBroadcastManager broadcastManager;

    //
    // IntentService methods (empty constructor must be provided).
    //

    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered within this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService runs onHandleIntent one intent at a time on a worker thread, while
     * onStartCommand runs on the main thread as each intent arrives. That is why CANCEL can reach
     * a LOAD or EXPAND that is already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellations can be handle separately from main onHandleIntent as it's processed
        // immediately, rather than being queued, so may need to talk to the playlist managers
        // if they are busy.
        if ((intent != null) && "com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            //  Cancel current worker thread.
            // A) Attempt immediate cancellation
            this.cancelled = true;

            // B) If there is loading or expanding in progress
            if (playlistLoader != null) {
                // The loader tests its state for each line and each track, so a running load stops
                // at its next check.
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                // build tests the state on each index, so a running expansion stops at its next
                // track.
                playlistExpander.cancel();
            }

            // Stop this service.
            stopSelf();
        }

        // Super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before the file name is checked, so even an invalid request shows
                // LOADING for a moment.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.playerapp.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent.
                // createLoadIntent always puts 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.example.playerapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING. After
                    // a JSON failure it sets nothing, so the status stays LOADING.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Has User has cancelled while loading playlist?
                    if (cancelled || !(playlistLoader == null || !playlistLoader.isDone()) || !(playlistExpander == null || !playlistExpander.isDone())) {
                        // A playlist read just before the cancel is dropped here, although
                        // loadPlaylist may already have passed it to
                        // AudioService.onPlaylistLoaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                        return;
                    }
                    // Loaded Playlist or did we have a problem?
                    if (loadedPlaylist != null) {
                        // Also sets currentPlaylist before broadcasting.
                        sendPlaylistLoaded(loadedPlaylist, filename);
                    } else {
                        // or playlist not loaded
                        sendPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ("com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager.action.EXPAND".equals(action)) {
                // Persisted before any check, so an EXPAND with no current playlist still passes
                // through EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // Read the static field once, so the rest of this branch works on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // Kept for the error broadcasts that follow.
                    final String playlistToExpandId = playlistToExpand.id;

                    // All four ids must be supplied. A missing one defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int arraysResId = intent.getIntExtra("com.example.playerapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.playerapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.example.playerapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.example.playerapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Used only for the optional save after expanding.
                    final String filename = intent.getStringExtra("com.example.playerapp.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check. If saving is requested, savePlaylist
                    // then rejects it and reports ERROR_SAVING after EXPANDED has already been
                    // broadcast.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.example.playerapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // For expanded Playlist.
                    Playlist expandedPlaylist = null;

                    // Has User has cancelled while expanding playlist?
                    if (cancelled) {
                        // The service flag is tested once, before the work; a cancel during build
                        // is caught later through the expander's state.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            // First get the resources.
                            final Resources resources = this.getResources();

                            // Do the main work of expanding the Playlist.
                            if (resources != null) {
                                // Stored in the field before build, so a CANCEL in onStartCommand
                                // or onDestroy can reach this expander while it runs.
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (playlistExpander != null) {
                                    // An invalid id throws Resources.NotFoundException, which is
                                    // not caught here. It leaves onHandleIntent with the status
                                    // still EXPANDING and no broadcast sent.
                                    final String[] files = resources.getStringArray(arraysResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    final Playlist.PlaylistExpander expander = playlistExpander;
                                    expander.basePath = playlistToExpand.path;
                                    expander.basePathForImages = playlistToExpand.imagePath;
                                    expander.description = playlistToExpand.description;
                                    expander.coverImage = playlistToExpand.coverPath;
                                    // Create expanded Playlist.
                                    expandedPlaylist = expander.build(files, titles, descriptions, trackTypes).create();
                                }
                            }
                        }
                    }

                    // User has cancelled while expanding playlist?
                    if ((playlistExpander != null) && playlistExpander.isDone()) {
                        // The build was cancelled, so create returned null and nothing partial is
                        // passed on.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistToExpandId);

                        return;
                    }

                    if (expandedPlaylist != null) {
                        // Status is persisted before the broadcasts, so a receiver calling
                        // getStatus already sees EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist, as do clients through the
                        // static field set in sendPlaylistExpanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Replaces currentPlaylist, so a later SAVE without a new load saves the
                        // expanded form.
                        sendPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // Reached when the four arrays differ in length, since create then returns
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistToExpandId);
                    }
                } else {
                    // No current playlist: the error carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);

                final String newFilename = intent.getStringExtra("com.example.playerapp.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current. A null playlist, or a null or empty
                // filename, ends in ERROR_SAVING.
                final Playlist fromMemory = currentPlaylist;

                // SAVE ignores the cancelled flag and runs even after a CANCEL.
                savePlaylist(fromMemory, newFilename);

            } else if ("com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager.action.CANCEL".equals(action)) {
                // Note: actual notification to worker threads is handled in onStartCommand.
            }
        }
    }

    /**
     * Also runs after a normal finish, since IntentService stops itself once its queue is empty; a
     * FINISHED loader is then left unchanged.
     */
    @Override
    public void onDestroy() {
        // Cancel any worker that is still running or scheduled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
                && (this.playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING
                || this.playlistLoader.state == Playlist.PlaylistLoader.State.SCHEDULED)) {
            // A SAVING status leaves the save loader alone; save never checks state in any case.
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING
                || this.playlistExpander.state == Playlist.PlaylistExpander.State.PENDING)) {
            // cancel only sets state, so a build still running stops at its next index.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    //
    // methods that dispatch onto worker threads.
    //

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null on every failure; the loader stays in the field so a CANCEL can reach it.
        Playlist playlist = null;
        // A fresh loader each call, stored before load starts so a CANCEL that arrives during the
        // read can set its state.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus = null;

            try {
                // Time is taken before loading, so the time spent reading the file does not count
                // towards the playlist's age.
                final long nowMillis = System.currentTimeMillis();

                // load throws only IOException; cancellation and bad JSON return normally and are
                // told apart by state.
                playlistLoader.load(this, filename);

                // Check error state.
                if (!playlistLoader.isDone() && playlistLoader.state != Playlist.PlaylistLoader.State.FAILED) {
                    // Check age.
                    final long ageMillisecs = nowMillis - playlistLoader.timestamp;
                    // A maxAge of 0 or less disables the check. A negative age (timestamp later
                    // than now) counts as stale. Example: with a max of 86400000 and a timestamp
                    // 90000000 ms old, the result is STALE and null is returned.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // A stale playlist is never built, so AudioService does not get it and
                        // null is returned.
                        errorStatus = PlaylistStatus.STALE;
                    } else {
                        // Create post-loading Playlist from the Loader's data.
                        playlist = new Playlist(playlistLoader, this);

                        // FRESH is persisted before AudioService sees the playlist and before the
                        // caller sends PLAYLIST_LOADED.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                // Only printed; the broadcast carries the status, not the cause.
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // On success the status is already FRESH. If the loader ends done or FAILED without
            // throwing, no status is set here and null is returned.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        // Non-null only on the FRESH path.
        return playlist;
    }

    /**
     * Every path except a successful save ends in ERROR_SAVING plus an error broadcast carrying
     * newFilename.
     */
    private void savePlaylist(Playlist fromMemory, String newFilename) {
        // Example: SAVE with FILENAME "" skips to ERROR_SAVING, and its error broadcast carries
        // the empty name.
        if (fromMemory != null && newFilename != null && !"".equals(newFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // Create a Loader holding the data of the Playlist in memory.
            playlistLoader = new Playlist.PlaylistLoader(fromMemory);
            if (playlistLoader == null) {
                return;
            }

            // Stays true unless save returns normally. Only IOException is caught, so other
            // exceptions propagate.
            boolean failed = true;
            try {
                // The field now holds a save loader, which onDestroy leaves alone while the status
                // is SAVING.
                playlistLoader.save(this, newFilename);
                failed = false;
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!failed) {
                // Persisted before broadcasting, so a receiver that calls getStatus already sees
                // SAVED.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(newFilename);

                return;
            }

        }

        // If we get here, something went wrong :-(
        setStatus(PlaylistStatus.ERROR_SAVING);

        // filename is added only when non-null.
        broadcastError(newFilename, null);
    }

    ////
    //// Dispatchers (using local broadcast intents).
    ////

    private void broadcastError(String filename, String playlistToExpandId) {
        Intent intent = new Intent();
        intent.setAction("com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, so receivers can tell which step failed.
        intent.putExtra("com.example.playerapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.example.playerapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistToExpandId != null) {
            intent.putExtra("com.example.playerapp.PlaylistManager.extra.PLAYLIST_ID", playlistToExpandId);
        }

        // sendBroadcast queues the intent; receivers run later on the main thread, so the
        // persisted status may have moved on by then.
        broadcastManager.sendBroadcast(intent);
    }

    ////
    //// Statics.
    ////

    static Playlist getCurrentPlaylist() {
        // Static, so every service instance and client in the process sees the same value.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets clients choose what a later EXPAND or SAVE works on.
        currentPlaylist = playlist;
    }

    //
    // Static Status checks.
    //

    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN when nothing has been persisted yet, for example before the first request runs.
        PlaylistStatus satus = PlaylistStatus.UNKNOWN;

        // The file name must match the one in persistStatus.
        final SharedPreferences pref = context.getSharedPreferences("com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is no longer an enum
            // constant.
            satus = PlaylistStatus.valueOf(statusName);
        }

        return satus;
    }

    static boolean isLoading(ContextWrapper context) {
        // Reads the persisted status, so it answers even when no service instance is running.
        final PlaylistStatus satus = getStatus(context);

        // EXPANDING also counts as loading.
        return (satus == PlaylistStatus.LOADING || satus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus satus = getStatus(context);

        // Also true after an expansion that threw before it finished, because EXPANDING then stays
        // persisted.
        return (satus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus satus = getStatus(context);

        // True only between the start of a save and its SAVED or ERROR_SAVING.
        return (satus == PlaylistStatus.SAVING);
    }

    //
    // Status change broadcasting.
    //

    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts, and the persisted copy feeds the static
        // readers.
        this.status = status;

        // Persist the status, so other Activities can know without having to be listeners too!
        persistStatus("STATUS", status);
    }

    //
    // Broadcasts.
    //

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name the playlist was saved under, so receivers can reload it with createLoadIntent.
        intent.putExtra("com.example.playerapp.PlaylistManager.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Clients get this Playlist from the static field, rather than the broadcast.
            setCurrentPlaylist(playlist);
            // Carried alongside the id so a receiver can tell which load finished.
            intent.putExtra("com.example.playerapp.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.example.playerapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
        // JSON failure.
        intent.putExtra("com.example.playerapp.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.example.playerapp.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Clients get this Playlist from the static field, rather than the broadcast.
            setCurrentPlaylist(expandedPlaylist);
            // The expanded playlist keeps the id of the one it was built from.
            intent.putExtra("com.example.playerapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // Must be the same preferences file that getStatus reads.
        SharedPreferences pref = this.getSharedPreferences("com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // Stored as the enum name, which getStatus turns back with valueOf.
                editor.putString(key, status.name());
                // Note: synchronous, so the status change is visible at once.
                editor.commit();
            }
        }
    }

    //
    //  Actions.
    //

    /**
     * Creates an Intent for this service to load a Playlist from a file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so it reaches only this service class.
        Intent intent = new Intent("com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        // Load params.
        intent.putExtra("com.example.playerapp.PlaylistManager.extra.FILENAME", filename);
        // Default to no aging.
        intent.putExtra("com.example.playerapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Actions and broadcasts use this prefix, but extras use a different one, so it cannot be used
     * to build extra keys.
     */
    public static String getPackagePrefix() {
        // Ends with ".", so an action is this prefix plus a name such as "action.LOAD".
        return "com.example.playerapp.Audioplayer_1606055508_420c648bc2.PlaylistManager.";
    }
}
