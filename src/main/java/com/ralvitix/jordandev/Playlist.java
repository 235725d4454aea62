/*
 * Defines an immutable playlist model and the two workers that produce one. PlaylistLoader turns
 * the app-private JSON file into a Playlist and back, while PlaylistExpander builds tracks from
 * parallel arrays. Each worker has a volatile state that another thread may set to CANCELLED, and
 * each checks it between steps. isDone reports only that cancellation, so callers tell a finish
 * from a failure by reading state. Every Playlist goes through the private constructor, which
 * copies the tracks.
 */
package com.ralvitix.jordandev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: where its track files and images are, a description, a cover and its tracks.
 */
public class Playlist {
    final String id;
    final String name;
    /** Base path of the track files. */
    final String path;
    /** Base path of the images. */
    final String imagePath;
    final String description;
    final String coverPath;
    final List<Track> tracks;

    private Playlist(String id, String name, String path, String imagePath, String description,
                     String coverPath, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.imagePath = imagePath;
        this.description = description;
        this.coverPath = coverPath;
        // Copying before wrapping means later changes to the caller's list do not show here, and
        // the wrapper rejects changes made through tracks.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Makes the Playlist that loader read. The loader must have finished a load.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Copies the loader's playlist field by field into a new instance with its own track list.
        // context is not read.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.path,
                loader.playlist.imagePath, loader.playlist.description, loader.playlist.coverPath,
                loader.playlist.tracks);
    }

    /**
     * One track: its file (under the playlist's path), title, description and track type.
     */
    static class Track {
        /**
         * For expanded tracks this is basePath joined with the array entry; for loaded ones it is
         * the file's "file" string as stored.
         */
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Loads a Playlist from, or saves one to, a private file of the app. The file is a JSON object:
     * {"timestamp": ms, "id", "name", "path", "imagePath", "description", "coverPath": strings
     * (left out when null), "tracks": [{"file", "title", "description", "trackType"}]}.
     */
    static class PlaylistLoader {
        /**
         * SCHEDULED at construction. load and save move to RUNNING and then FINISHED or FAILED,
         * and only outside code sets CANCELLED.
         */
        enum State { SCHEDULED, RUNNING, FINISHED, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a load that is running. */
        volatile State state = State.SCHEDULED;
        /** When the file was saved, in ms since the epoch. */
        long timestamp;
        /** The playlist to save, or the one loaded. */
        private Playlist playlist;

        /**
         * For load, which fills playlist and timestamp.
         */
        PlaylistLoader() {
        }

        /**
         * For save, which writes this playlist.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True only once the work was cancelled: false after a normal finish or a failure.
         */
        boolean isDone() {
            // PlaylistManager uses this as its test for cancellation.
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist saved in filename. Ends FAILED when the file holds no playlist, and
         * stops, staying CANCELLED, once cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does nothing and throws nothing; playlist and
            // timestamp stay unset.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;

            final StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Returning here keeps state CANCELLED, leaves playlist untouched and still
                    // closes the reader.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    // readLine strips line breaks. Putting "\n" back keeps tokens on adjacent
                    // lines apart; without it, "1" at a line's end and "2" at the next line's
                    // start would parse as 12.
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }

            try {
                // Bad JSON, a missing "tracks" array or a missing or non-numeric "timestamp"
                // throws JSONException. That ends FAILED with no exception to the caller.
                final JSONObject json = new JSONObject(text.toString());
                final JSONArray tracksJson = json.getJSONArray("tracks");
                final List<Track> tracks = new ArrayList<>(tracksJson.length());
                for (int i = 0; i < tracksJson.length(); i++) {
                    if (state == State.CANCELLED) {
                        return;
                    }
                    final JSONObject track = tracksJson.getJSONObject(i);
                    // optString with a null fallback returns null for absent keys, so every track
                    // field is optional.
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // Read after the tracks, so a cancel during the track loop leaves timestamp
                // unchanged.
                timestamp = json.getLong("timestamp");
                // Absent top-level strings also come back null, matching what save leaves out.
                playlist = new Playlist(json.optString("id", null), json.optString("name", null),
                        json.optString("path", null), json.optString("imagePath", null),
                        json.optString("description", null), json.optString("coverPath", null), tracks);
                // A cancel that arrives after the last check leaves playlist set but state
                // CANCELLED, so callers that test isDone drop the result.
                if (state != State.CANCELLED) {
                    state = State.FINISHED;
                }
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist to filename, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException {
            // Does not check for CANCELLED; save always runs and overwrites state.
            state = State.RUNNING;
            // Stamped before writing, and kept even when the write fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any previous content of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // toJson runs inside the try, so its JSONException is caught below and rethrown as
                // IOException after state becomes FAILED.
                out.write(toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.FINISHED;
        }

        private JSONObject toJson() throws JSONException {
            final JSONArray tracksJson = new JSONArray();
            for (Track track : playlist.tracks) {
                tracksJson.put(new JSONObject()
                        .put("file", track.file)
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("trackType", track.trackType));
            }
            // In org.json, put with a null value removes the key, so null strings are absent from
            // the file and optString in load returns them as null.
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("path", playlist.path)
                    .put("imagePath", playlist.imagePath)
                    .put("description", playlist.description)
                    .put("coverPath", playlist.coverPath)
                    .put("tracks", tracksJson);
        }
    }

    /**
     * Builds a Playlist from arrays of track files, titles, descriptions and track types.
     */
    static class PlaylistExpander {
        /**
         * PENDING until build starts. build moves it to RUNNING and then FINISHED, and only cancel
         * sets CANCELLED.
         */
        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /** Set to CANCELLED, through cancel, from another thread to stop a build. */
        volatile State state = State.PENDING;
        /**
         * The caller sets basePath before build, which joins it with each file name; create passes
         * these four fields to the Playlist unchanged.
         */
        String basePath;
        String basePathForImages;
        String description;
        String coverImage;

        private final String id;
        private final String name;
        /** Null until build has made a track for each index. */
        private List<Track> tracks;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            // A volatile write, so the loop in build sees it on its next index.
            state = State.CANCELLED;
        }

        /**
         * True only once the work was cancelled: false after a normal finish.
         */
        boolean isDone() {
            return state == State.CANCELLED;
        }

        /**
         * Makes a track for each index, its file under basePath. Makes none when the arrays have
         * different lengths.
         */
        PlaylistExpander build(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Cancelled before it starts: build returns at once and tracks keeps whatever it held
            // before.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;

            // Cleared first, so a later build with mismatched arrays cannot leave an earlier list
            // for create.
            tracks = null;
            // Example: 3 files and 2 titles build no tracks and still end FINISHED, so create
            // returns null. All four arrays must be non-null, or their length throws
            // NullPointerException.
            if (titles.length == files.length && descriptions.length == files.length
                    && trackTypes.length == files.length) {
                final List<Track> built = new ArrayList<>(files.length);
                // A cancel mid-loop stops early; the partial list is still stored, but create
                // returns null because state is CANCELLED.
                for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                    // With basePath "/music" and "a.mp3" the path is "/music/a.mp3"; with a null
                    // basePath, File uses the child alone, giving "a.mp3".
                    built.add(new Track(new File(basePath, files[i]).getPath(), titles[i],
                            descriptions[i], trackTypes[i]));
                }
                tracks = built;
            }

            // Does not overwrite a cancel that arrived during the loop.
            if (state != State.CANCELLED) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * The Playlist built, or null when cancelled or when the arrays didn't line up.
         */
        Playlist create() {
            // Zero-length arrays give an empty list, not null, so create then returns a playlist
            // with no tracks.
            if (state == State.CANCELLED || tracks == null) {
                return null;
            }
            return new Playlist(id, name, basePath, basePathForImages, description, coverImage, tracks);
        }
    }
}
