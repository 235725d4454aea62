/*
 * Handles one HTTP download per intent on the IntentService worker thread. It checks the response
 * code and content type, then streams the body to the file while sending progress broadcasts at a
 * limited rate. The cancelled flag raised in onDestroy is checked after each read. A partly
 * written file is deleted on cancel or on I/O failure. The notification id 0 keeps the service out
 * of the foreground.
 */
package com.ralvitix.jordandev;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, broadcasting DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED
 * or ERROR.
 */
public class FileDownloader extends CacheWorkerService
{
    private static final String PREFIX = "com.ralvitix.jordandev.FileDownloader.broadcast.";

    public FileDownloader()
    {
        super("FileDownloader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri = intent.getStringExtra("com.ralvitix.jordandev.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.ralvitix.jordandev.extra.TO_PATH"));
        // Without OVERWRITE, an existing file counts as done: only DOWNLOADED is sent, with no
        // DOWNLOADING before it.
        if (!intent.getBooleanExtra("com.ralvitix.jordandev.extra.OVERWRITE", false) && file.exists())
        {
            send(reply(PREFIX + "DOWNLOADED", intent));
            return;
        }
        send(reply(PREFIX + "DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try
        {
            // openConnection does not connect; getResponseCode sends the request. A malformed uri
            // throws MalformedURLException, an IOException handled below.
            connection = (HttpURLConnection)new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.ralvitix.jordandev.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any non-2xx code is an error; for example 404 gives "HTTP 404 Not Found".
            if (code < 200 || code >= 300)
            {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ralvitix.jordandev.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ";" is compared, trimmed and lower-cased. "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so entries in the list match only when
            // written in lower case.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            // -1 when the server gives no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long lastProgress = 0;
            // The result of mkdirs is ignored; a directory that cannot be made shows up as
            // FileNotFoundException from FileOutputStream.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[65536];
                // The flag is tested after each read, so a stop takes effect within one buffer of
                // up to 64 KiB, and the chunk just read is not written.
                for (int n; (n = in.read(buffer)) != -1 && !cancelled; )
                {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress broadcasts a second.
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500)
                    {
                        lastProgress = now;
                        send(reply(PREFIX + "PROGRESS", intent).putExtra("com.ralvitix.jordandev.extra.PROGRESS_BYTES", done).putExtra("com.ralvitix.jordandev.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // A stop that lands after the last chunk but before this check still counts as
            // cancelled and deletes the finished file.
            if (cancelled)
            {
                file.delete();
                send(reply(PREFIX + "CANCELLED", intent));
                return;
            }
            send(reply(PREFIX + "DOWNLOADED", intent));
        }
        catch (IOException e)
        {
            // Runs for any IOException, including one thrown before the output was opened, so with
            // OVERWRITE an existing file at TO_PATH is removed too.
            file.delete();
            error(intent, e.toString());
        }
        finally
        {
            // Runs on every path, including the early returns for a bad code or content type.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void error(Intent intent, String message)
    {
        // The message is "HTTP code message", the rejected type, or the exception's toString.
        send(reply(PREFIX + "ERROR", intent).putExtra("com.ralvitix.jordandev.extra.ERROR_MESSAGE", message));
    }
}
