/*
 * Both hooks overwrite one volatile field, so whichever of a load or an expansion reports last
 * decides the playlist, and other threads see it without locking.
 */
package com.ralvitix.jordandev;

/**
 * Stand-in holding just the two hooks of the audio player that PlaylistManager calls. The player
 * itself is not part of these files.
 */
public class AudioService {
    /** The playlist to play: the last one handed over. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
