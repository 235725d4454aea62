/*
 * Tracks the cached audio file and download state for each uri, in an access-ordered LinkedHashMap
 * that iterates from the least to the most recently used item. New entries, including those that
 * the setters create through item(), all pass through put. put is the one place that enforces
 * capacity and deletes evicted files from the AudioCache directory on external storage. Methods
 * that touch items lock on this map, and merge locks the other map only while copying its entries.
 * write saves the items as a JSON array in iteration order and read puts them back in that order,
 * so recency survives a round trip.
 */
package com.ralvitix.jordandev;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps uris to CacheItems, least recently used first. Holds at most capacity items: adding past
 * it drops the least recently used item and deletes its file. Reads and writes itself as JSON.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        /**
         * path is absolute, or empty when the item had no file name; deleted is true when no file
         * remains at that path afterwards.
         */
        void onDeleted(String uri, String path, boolean deleted);
    }

    /**
     * Capacity 0: any item put into it is evicted at once, so it never holds an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    /**
     * setStatus reads it once into a local, so replacing it from another thread cannot null it
     * between the check and the call.
     */
    public CacheController.StatusListener statusListener;
    private final int capacity;
    /**
     * The third argument true selects access order, so get and put move an entry to the end and
     * containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Puts the other map's items into this one, replacing those of the same uri.
     */
    public void merge(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other)
        {
            // Copying under the other map's lock and putting afterwards means the two locks are
            // never held together. The CacheItem objects are shared, not copied, so a later change
            // through either map shows in both.
            entries = new ArrayList<>(other.items.entrySet());
        }
        // The other map's oldest entries go in first, so its most recent ones end up most recent
        // here. When the merged count passes capacity, the least recently used entries are
        // dropped.
        for (Map.Entry<String, CacheItem> entry : entries)
            put(entry.getKey(), entry.getValue());
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // Every miss returns the same instance, so writing to its fields would change the answer
        // for every absent uri.
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory()
    {
        // Recomputed on each call, so it follows the current external storage root.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    public synchronized boolean contains(String uri)
    {
        // Unlike the getters, this leaves the item's recency unchanged, because containsKey is not
        // an access.
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.updated;
    }

    public synchronized String getPath(String uri)
    {
        return pathOf(items.get(uri));
    }

    private String pathOf(CacheItem item)
    {
        // Items without a file name give "" rather than the directory itself.
        return item != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    public synchronized String getFileName(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    public void setFileName(String uri, String fileName)
    {
        // item() adds the uri when absent, which may evict the least recently used item. Only the
        // lookup holds the lock; the field write happens after item() returns.
        item(uri).fileName = fileName;
    }

    public void setUpdated(String uri, boolean updated)
    {
        item(uri).updated = updated;
    }

    public void setProgress(String uri, int progress)
    {
        item(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status)
    {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Adds the item when absent, and tells statusListener when its status changes.
     */
    public void setStatus(String uri, CacheItem.Status status)
    {
        CacheItem item = item(uri);
        // An unchanged status sends no notification, but the item still counts as just used.
        if (item.status == status)
            return;
        item.status = status;
        CacheController.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    /**
     * The last segment of the uri, without its query, made safe for a file name and unique among
     * the other items' file names.
     */
    public synchronized String createFileName(String uri)
    {
        String base = uri.substring(uri.lastIndexOf('/') + 1);
        int query = base.indexOf('?');
        if (query >= 0)
            base = base.substring(0, query);
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        // A uri ending in "/" or "?" leaves nothing, so the fixed base is used.
        if (base.length() == 0)
            base = "audio";
        String fileName = base;
        // Each attempt prefixes the plain base. If "a.mp3" and "1_a.mp3" belong to other uris, the
        // result is "2_a.mp3". The uri's own current name never counts as taken, so asking again
        // returns the same name.
        for (int n = 1; isFileNameTaken(fileName, uri); n++)
            fileName = n + "_" + base;
        return fileName;
    }

    private boolean isFileNameTaken(String fileName, String uri)
    {
        // A linear scan; iterating entrySet does not change the access order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName))
                return true;
        return false;
    }

    private synchronized CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    /**
     * Past the capacity, drops the least recently used items, deletes their files and tells
     * deleteListener whether no file is left.
     */
    private synchronized void put(String uri, CacheItem item)
    {
        items.put(uri, item);
        // The new or refreshed entry is last in access order, so the loop reaches it only when
        // capacity is 0. The size test ends the loop as soon as the map fits again.
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); items.size() > capacity && it.hasNext(); )
        {
            Map.Entry<String, CacheItem> eldest = it.next();
            // The path is taken while the entry is still in hand; removing through the iterator
            // keeps the iteration valid.
            String path = pathOf(eldest.getValue());
            it.remove();
            File file = new File(path);
            // True when no file was there or the delete worked, so the flag means no file remains.
            boolean deleted = !file.exists() || file.delete();
            if (deleteListener != null)
                deleteListener.onDeleted(eldest.getKey(), path, deleted);
        }
    }

    /**
     * Adds the items written by write(), least recently used first.
     */
    public void read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is buffered in memory, because JSONArray parses complete text.
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        try
        {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("file");
                // An unknown status name throws IllegalArgumentException, and a missing key throws
                // JSONException. Both become IOException below, and entries read before the
                // failing one stay in the map.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.updated = object.getBoolean("updated");
                // put applies capacity, so a file with more entries than capacity keeps only the
                // last ones, which are the most recently used.
                put(object.getString("uri"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }

    public void write(OutputStream out) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
            // Only the iteration holds the lock; converting to text and writing to the stream
            // happen after it is released.
            synchronized (this)
            {
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("uri", entry.getKey()).put("file", item.fileName)
                        .put("status", item.status.name()).put("progress", item.progress).put("updated", item.updated));
                }
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes("UTF-8"));
    }
}
