/*
 * Loads a saved AudioCacheMap from an app-private file on the IntentService worker thread. Unless
 * the service was stopped meanwhile, it registers the map with AudioCacheService under that same
 * file name. Every outcome goes out as a local broadcast that echoes the request's extras, so a
 * receiver can match the reply by FILENAME. The notification id 0 keeps this worker out of the
 * foreground.
 */
package com.ralvitix.jordandev;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME into a new AudioCacheMap and registers it under that name.
 * Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends CacheWorkerService
{
    private static final String PREFIX = "com.ralvitix.jordandev.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.ralvitix.jordandev.extra.FILENAME");
        // The map has no delete listener, but put still deletes the file of every item that read
        // drops for exceeding the default capacity.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = openFileInput(fileName))
        {
            cache.read(in);
        }
        catch (FileNotFoundException e)
        {
            send(reply(PREFIX + "FILE_NOT_FOUND", intent));
            return;
        }
        catch (IOException e)
        {
            send(reply(PREFIX + "ERROR", intent));
            return;
        }
        // Checked only after the whole file has been parsed, so a stop during reading still reads
        // everything; the map is then thrown away rather than registered.
        if (cancelled)
        {
            send(reply(PREFIX + "CANCELLED", intent));
            return;
        }
        AudioCacheService.registerCache(fileName, cache);
        send(reply(PREFIX + "LOADED", intent));
    }
}
