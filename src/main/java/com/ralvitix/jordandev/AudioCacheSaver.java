/*
 * Writes a registered AudioCacheMap to the app-private file of the same name and reports the
 * result with a local broadcast. It runs in the foreground under its own notification id.
 */
package com.ralvitix.jordandev;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to the private file of that name. Broadcasts SAVED,
 * CANCELLED or ERROR.
 */
public class AudioCacheSaver extends CacheWorkerService
{
    private static final String PREFIX = "com.ralvitix.jordandev.AudioCacheSaver.broadcast.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.ralvitix.jordandev.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        // Checked once, before writing, so a stop that arrives during the write does not cancel
        // it.
        if (cancelled)
        {
            send(reply(PREFIX + "CANCELLED", intent));
            return;
        }
        try
        {
            // A missing registration goes to the same ERROR reply as a failed write.
            if (cache == null)
                throw new IOException("No cache registered as " + fileName);
            // MODE_PRIVATE replaces whatever the file held before.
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
