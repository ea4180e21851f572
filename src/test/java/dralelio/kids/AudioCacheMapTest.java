/*
 * Robolectric tests of AudioCacheMap's merge rule, its path generation and its write/read round
 * trip, each on new maps with no delete callback. Robolectric provides Uri and Environment, which
 * generatePath and getDirectory call.
 */
package dralelio.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import dralelio.kids.CacheItem.CacheStatus;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Key a is uncached here and cached in other, so other's entry replaces it. Key b is cached
     * here and uncached in other, so this map's entry is kept. Key c exists only in other, so it
     * is added.
     */
    @Test
    public void mergeAddsNewItemsAndTheCachedEntryWins() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("a", "/mine/a");
        map.setPath("b", "/mine/b");
        map.setCacheFlag("b", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("a", "/other/a");
        other.setCacheFlag("a", true);
        other.setPath("b", "/other/b");
        other.setPath("c", "/other/c");

        map.mergeFrom(other);

        assertEquals("/other/a", map.getFilePath("a"));
        assertEquals("/mine/b", map.getFilePath("b"));
        assertEquals("/other/c", map.getFilePath("c"));
    }

    @Test
    public void generatedPathsLieInTheDirectoryAndDifferPerUri() {
        AudioCacheMap map = new AudioCacheMap(null);
        String first = map.generatePath("https://one.example.org/songs/song.mp3");
        String second = map.generatePath("https://two.example.org/songs/song.mp3");

        // Both URIs end in song.mp3, so only the UUID prefix taken from the whole URI tells the
        // two names apart.
        assertEquals(map.getDirectory(), new File(first).getParent());
        assertTrue(first.endsWith("song.mp3"));
        assertNotEquals(first, second);
    }

    @Test
    public void writtenMapReadsBackWithTheSameItems() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("a", "/audio/a.mp3");
        map.setCacheFlag("a", true);
        map.setStatus("a", CacheStatus.DOWNLOADED);
        // setProgress alone creates b as an uncached READY item, and write stores it like any
        // other item.
        map.setProgress("b", 30);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.write(new DataOutputStream(bytes));

        AudioCacheMap read = new AudioCacheMap(null);
        read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertTrue(read.isCached("a"));
        assertEquals("/audio/a.mp3", read.getFilePath("a"));
        assertEquals(CacheStatus.DOWNLOADED, read.getItem("a").status);
        // Item b came back with its progress though it was never cached, while c was never set and
        // so was never written.
        assertFalse(read.isCached("b"));
        assertEquals(30, read.getItem("b").progress);
        assertFalse(read.hasItem("c"));
    }
}
