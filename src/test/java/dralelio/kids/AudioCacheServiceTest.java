/*
 * Robolectric tests of AudioCacheService, reached both through its binder and through start
 * intents, with results observed as local broadcasts. Before each test, setUp turns Wi-Fi on and
 * starts and binds a new service. The tests cover status reporting, file deletion and its Wi-Fi
 * condition, saving and reloading a named cache, a load that waits for a pending save, and folding
 * another cache file into the current one. Host is given the broadcast actions the tests wait on.
 */
package dralelio.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import dralelio.kids.CacheItem.CacheStatus;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String ACTION = "dralelio.kids.AudioCache.action.";
    static final String BROADCAST = "dralelio.kids.AudioCache.broadcast.";
    static final String FROM_URI = "dralelio.kids.extra.FROM_URI";
    static final String TO_PATH = "dralelio.kids.extra.TO_PATH";
    static final String FILENAME = "dralelio.kids.extra.FILENAME";
    static final String[] BROADCASTS = {BROADCAST + "STATUS_CHANGE", BROADCAST + "LOADED", BROADCAST + "SAVED",
            BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE"};

    private static final String URI = "https://audio.example.org/kids/song.mp3";

    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        host = new Host(BROADCASTS);
        setWifi(true);
        service = startAndBind(host);
    }

    /**
     * isConnected is true in both cases, so only the network type changes. WifiUtils reports Wi-Fi
     * for TYPE_WIFI and not for TYPE_MOBILE.
     */
    static void setWifi(boolean on) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    // Started and bound as Android does it; the client gets the service through the binder.
    @SuppressWarnings("unchecked")
    static AudioCacheService startAndBind(Host host) {
        Intent start = new Intent(ACTION + "START", null, host.app, AudioCacheService.class);
        AudioCacheService started = host.start(start);
        // onBind returns a plain IBinder, so the cast to ServiceBinder is unchecked.
        return ((ServiceBinder<AudioCacheService>) started.onBind(start)).getService();
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class);
    }

    @Test
    public void boundClientUsesTheCacheAndHearsEveryStatusChange() {
        // Everything in this test goes through CacheHandle only. Before any set, the results match
        // AudioCacheMap's defaults: no item, an empty path and an uncached item.
        CacheHandle cache = service;
        assertFalse(cache.hasItem(URI));
        assertEquals("", cache.getFilePath(URI));
        assertFalse(cache.getItem(URI).cached);

        cache.setStatus(URI, CacheStatus.QUEUED);
        // The broadcast names the URI in FILE and gives the status by its enum name.
        Intent change = host.await(BROADCAST + "STATUS_CHANGE");
        assertEquals(URI, change.getStringExtra("dralelio.kids.extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra("dralelio.kids.extra.STATUS"));

        cache.setCacheFlag(URI, true);
        cache.setProgress(URI, 40);
        assertTrue(cache.hasItem(URI));
        assertTrue(cache.isCached(URI));
        // setCacheFlag and setProgress leave the QUEUED status unchanged.
        assertEquals(CacheStatus.QUEUED, cache.getItem(URI).status);
        assertEquals(40, cache.getItem(URI).progress);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = new File(host.app.getFilesDir(), "song.mp3");
        assertTrue(file.createNewFile());
        // The path is set on currentCache directly because CacheHandle has no setPath.
        service.currentCache.setPath(URI, file.getPath());
        service.setCacheFlag(URI, true);

        host.start(intent("DELETE").putExtra(FROM_URI, URI));

        Intent deleted = host.await(BROADCAST + "DELETED");
        assertEquals(URI, deleted.getStringExtra(FROM_URI));
        // TO_PATH reports which file was removed for the URI.
        assertEquals(file.getPath(), deleted.getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(URI));

        // The map the file was deleted from is updated even when the service is gone meanwhile.
        assertTrue(file.createNewFile());
        service.setCacheFlag(URI, true);
        // The map is taken before onDestroy, so the later assertion checks this same object.
        AudioCacheMap map = service.currentCache;
        assertTrue(service.deleteCache(URI));
        service.onDestroy();
        host.await(BROADCAST + "DELETED");
        assertFalse(map.isCached(URI));
    }

    @Test
    public void deleteUnflagsAGoneFileAndReportsFailureAndNeedsWifi() throws Exception {
        // The path names a file that was never created. No broadcast is awaited, so the flag must
        // already be cleared when deleteCache returns.
        service.currentCache.setPath(URI, new File(host.app.getFilesDir(), "gone.mp3").getPath());
        service.setCacheFlag(URI, true);
        assertTrue(service.deleteCache(URI));
        assertFalse(service.isCached(URI));

        // A folder that is not empty cannot be deleted.
        File folder = new File(host.app.getFilesDir(), "full");
        // mkdirs creates the folder with a child inside, so deleting the folder fails.
        assertTrue(new File(folder, "inside").mkdirs());
        service.currentCache.setPath(URI, folder.getPath());
        service.setCacheFlag(URI, true);
        assertTrue(service.deleteCache(URI));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                host.await(BROADCAST + "ERROR").getStringExtra("dralelio.kids.extra.ERROR_MESSAGE"));
        // When the delete fails, the entry stays cached.
        assertTrue(service.isCached(URI));

        setWifi(false);
        // On a mobile network, deleteCache refuses and returns false.
        assertFalse(service.deleteCache(URI));
    }

    @Test
    public void savedCacheLoadsBackWhenItsNameIsSelectedAgain() throws Exception {
        service.selectCache("kids.cache", false);
        host.await(BROADCAST + "ERROR"); // no such file yet
        // After the failed load, currentCache can still take entries under the selected name.
        service.currentCache.setPath(URI, "/audio/song.mp3");
        service.setCacheFlag(URI, true);

        host.start(intent("SAVE_CACHE").putExtra(FILENAME, "kids.cache"));
        // SAVED names the file that was written.
        assertEquals("kids.cache", host.await(BROADCAST + "SAVED").getStringExtra(FILENAME));

        // As after a restart: nothing is registered under the name.
        AudioCacheService.registerCache("kids.cache", null);
        service.selectCache("kids.cache", false);
        assertEquals("kids.cache", host.await(BROADCAST + "LOADED").getStringExtra(FILENAME));
        // The entry survives the save and the reload from the file.
        assertTrue(service.isCached(URI));
        assertEquals("/audio/song.mp3", service.getFilePath(URI));

        // A known name is reused without loading.
        AudioCacheMap loaded = service.currentCache;
        service.selectCache("kids.cache", false);
        assertSame(loaded, service.currentCache);
        // No service was started, so the file was not read again.
        assertNull(shadowOf(host.app).getNextStartedService());

        // A load of another file makes that file current.
        AudioCacheSaver.writeCache(host.app, "next.cache", new AudioCacheMap(null));
        // The file is written straight to app storage, so LOAD_CACHE has a real file to read.
        host.start(intent("LOAD_CACHE").putExtra(FILENAME, "next.cache"));
        assertEquals("next.cache", host.await(BROADCAST + "LOADED").getStringExtra(FILENAME));
        assertEquals("next.cache", service.currentFile);
    }

    @Test
    public void loadOfAMissingFileFailsAndALoadDuringASaveWaitsForIt() {
        host.start(intent("LOAD_CACHE").putExtra(FILENAME, "missing.cache"));
        // The test expects an empty FILE extra on this ERROR.
        assertEquals("", host.await(BROADCAST + "ERROR").getStringExtra("dralelio.kids.extra.FILE"));

        service.selectCache("wait.cache", false);
        host.await(BROADCAST + "ERROR");
        service.setCacheFlag(URI, true);
        host.start(intent("SAVE_CACHE").putExtra(FILENAME, "wait.cache"));
        host.start(intent("LOAD_CACHE").putExtra(FILENAME, "wait.cache"));
        // After SAVE_CACHE and then LOAD_CACHE for the same name, only the saver has been started,
        // so the load must wait until the save finishes.
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedService());

        // Running the queued saver lets the deferred load follow. The flag reads back set, so the
        // load read what the save wrote.
        host.start(saver);
        host.await(BROADCAST + "SAVED");
        host.await(BROADCAST + "LOADED");
        assertTrue(service.isCached(URI));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        service.setCacheFlag(URI, true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("https://audio.example.org/other.mp3", "/audio/other.mp3");
        other.setCacheFlag("https://audio.example.org/other.mp3", true);
        AudioCacheSaver.writeCache(host.app, "other.cache", other);

        // The loader is started directly with MERGE_AND_DELETE true, and it copies that flag into
        // its LOADED broadcast for the service to act on.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(FILENAME, "other.cache")
                .putExtra("dralelio.kids.extra.MERGE_AND_DELETE", true));

        assertEquals("other.cache", host.await(BROADCAST + "LOADED").getStringExtra(FILENAME));
        // Both the current entry and the merged one are cached afterwards.
        assertTrue(service.isCached(URI));
        assertTrue(service.isCached("https://audio.example.org/other.mp3"));
        // The name is no longer registered, and a not-found marker is left for it.
        assertNull(AudioCacheService.getCache("other.cache"));
        assertTrue(AudioCacheService.hasNotFoundMarker(host.app, "other.cache"));
        // The file may be removed after LOADED arrives, so the test polls every 10 ms for up to
        // 5000 ms before asserting that it is gone.
        long deadline = System.currentTimeMillis() + 5000;
        while (host.app.getFileStreamPath("other.cache").exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
    }
}
