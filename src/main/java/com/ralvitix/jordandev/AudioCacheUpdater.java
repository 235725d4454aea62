/*
 * Marks one key as downloaded in a cache that may not be loaded. It takes the registered map, else
 * the saved file, else an empty map, applies the change and writes the whole map back to the file.
 * Intents with any other action are ignored and get no reply. It runs in the foreground under its
 * own notification id.
 */
package com.ralvitix.jordandev;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded at PATH,
 * for a download that ended after another cache became current. Broadcasts SAVED, CANCELLED or
 * ERROR.
 */
public class AudioCacheUpdater extends CacheWorkerService
{
    private static final String PREFIX = "com.ralvitix.jordandev.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.ralvitix.jordandev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.ralvitix.jordandev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralvitix.jordandev.extra.KEY");
        String path = intent.getStringExtra("com.ralvitix.jordandev.extra.PATH");
        try
        {
            // The registered cache, else the one in its file, else a new one.
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            if (cache == null)
            {
                // A map built here is never registered, so the change reaches only the file.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(fileName))
                {
                    // A missing file is ignored and leaves the map empty; other read failures,
                    // malformed JSON included, end in ERROR.
                    cache.read(in);
                }
                catch (FileNotFoundException ignored) { }
            }
            if (cancelled)
            {
                send(reply(PREFIX + "CANCELLED", intent));
                return;
            }
            // Only the last path segment is kept, and AudioCacheMap rebuilds the full path from
            // its own directory. setFileName adds the key when absent, which may evict the least
            // recently used item and delete its file.
            cache.setFileName(key, new File(path).getName());
            cache.setUpdated(key, true);
            // Set last, so a status listener on a registered map already sees the file name and
            // the updated flag.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is rewritten even when the map is registered, so file and memory agree by
            // the time SAVED is sent.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
            {
                cache.write(out);
            }
            send(reply(PREFIX + "SAVED", intent));
        }
        catch (IOException e)
        {
            send(reply(PREFIX + "ERROR", intent));
        }
    }
}
