/*
 * Checks AudioCacheMap on its own: least-recently-used eviction reported through the drop
 * listener, status callbacks fired only on real changes, merging by URI, file names made from
 * URIs, and a write and read round trip. Every map built by map() reports into the same dropped
 * and changes lists, so a test that builds several maps sees what all of them report, in order.
 */
package com.ralvitix.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    private final List<String> dropped = new ArrayList<>();
    private final List<String> changes = new ArrayList<>();

    private AudioCacheMap map(int capacity)
    {
        // The drop listener gets uri, path and a deleted flag; only the uri is recorded here.
        AudioCacheMap map = new AudioCacheMap(capacity, (uri, path, deleted) -> dropped.add(uri));
        map.statusListener = (uri, status) -> changes.add(uri + "=" + status);
        return map;
    }

    @Test
    public void dropsTheLeastRecentlyUsedAndTellsOnlyRealStatusChanges()
    {
        AudioCacheMap map = map(2);
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("b", CacheItem.Status.QUEUED);
        // Reading a marks it as recently used, so with capacity 2, adding c later drops b and not
        // a.
        map.getItem("a");
        // Setting a to the status it already has must not add a change entry.
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("c", CacheItem.Status.READY);

        assertEquals(Arrays.asList("b"), dropped);
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        // c is created as READY and adds no entry, so only the first QUEUED of a and of b are
        // reported.
        assertEquals(Arrays.asList("a=QUEUED", "b=QUEUED"), changes);
    }

    @Test
    public void mergeReplacesItemsOfTheSameUri()
    {
        AudioCacheMap loaded = map(10);
        loaded.setFileName("a", "old.mp3");
        loaded.setUpdated("a", true);
        loaded.setStatus("b", CacheItem.Status.DOWNLOADED);
        AudioCacheMap current = map(10);
        current.setFileName("a", "new.mp3");
        current.setStatus("c", CacheItem.Status.QUEUED);

        // Items in current replace loaded's items with the same URI: a takes new.mp3 and, since
        // current's a was never marked updated, is no longer cached; b, only in loaded, keeps
        // DOWNLOADED, and c is added.
        loaded.merge(current);
        assertEquals("new.mp3", loaded.getFileName("a"));
        assertFalse(loaded.isCached("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem("b").status);
        assertTrue(loaded.contains("c"));
    }

    @Test
    public void createsFileNamesUniqueWithinTheMap()
    {
        AudioCacheMap map = map(10);
        String first = map.createFileName("http://a.example/x/track 1.mp3?session=2");
        // The name is the last path segment with the query dropped and the space turned into an
        // underscore.
        assertEquals("track_1.mp3", first);
        map.setFileName("http://a.example/x/track 1.mp3?session=2", first);
        // Once that name is recorded for the same URI, asking again returns it unchanged.
        assertEquals(first, map.createFileName("http://a.example/x/track 1.mp3?session=2"));
        // Another URI with the same last segment must get a different name, because track_1.mp3 is
        // already taken in this map.
        assertNotEquals(first, map.createFileName("http://b.example/track 1.mp3"));
        // A URI with no last segment falls back to audio.
        assertEquals("audio", map.createFileName("http://b.example/"));
    }

    @Test
    public void readsBackWhatItWroteAndRefusesOtherText() throws IOException
    {
        AudioCacheMap map = map(10);
        map.setFileName("a", "a.mp3");
        map.setUpdated("a", true);
        map.setProgressAndStatus("b", 40, CacheItem.Status.CANCELLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        // Reading two items into a capacity-1 map drops a, the first one read, through the
        // listener, while b keeps its progress of 40 and its CANCELLED status.
        AudioCacheMap read = map(1);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(Arrays.asList("a"), dropped);
        assertEquals(40, read.getItem("b").progress);
        assertEquals(CacheItem.Status.CANCELLED, read.getItem("b").status);

        read = map(10);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(read.isCached("a"));
        assertTrue(read.getPath("a").endsWith("/a.mp3"));
        // b never got a file name, so its path is empty.
        assertEquals("", read.getPath("b"));
        try
        {
            // Truncated JSON must be refused with an IOException.
            read.read(new ByteArrayInputStream("{\"uri\":".getBytes()));
            throw new AssertionError("read corrupt text");
        }
        catch (IOException expected) { }
    }
}
