/*
 * Tests the audio cache service's download path against a real HTTP server on the loopback
 * interface. The server sends the SONG bytes as audio/mpeg for paths ending in .mp3 and a small
 * HTML page otherwise, with status 404 for paths under /missing. For paths under /slow it sends
 * 1000 bytes and then waits on the release latch. Each test builds a DOWNLOAD intent, lets Host
 * start the services it leads to, and reads the broadcasts in the order the service sends them.
 */
package dralelio.kids;

import static dralelio.kids.AudioCacheServiceTest.ACTION;
import static dralelio.kids.AudioCacheServiceTest.BROADCAST;
import static dralelio.kids.AudioCacheServiceTest.FROM_URI;
import static dralelio.kids.AudioCacheServiceTest.TO_PATH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloadTest {

    /**
     * Static, but setUp refills it with the same pattern before each test, so the server and the
     * assertions always compare identical bytes.
     */
    private static final byte[] SONG = new byte[20000];

    /**
     * Holds the slow handler mid-response until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The int product is cut to its low byte, so for i = 9 the value 279 becomes 23. Every
        // value repeats every 256 entries.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) (i * 31);
        // Port 0 lets the system choose a free port, and backlog 0 asks for the system default.
        // The real port is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the path ending decides the body, so page.mp3.html gets the HTML page even
            // though it contains .mp3.
            byte[] body = path.endsWith(".mp3") ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // A /missing path still sends its body after the 404 status, so the service must judge
            // by the status and not by whether data arrives.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                // Flushing the first 1000 bytes lets the download start and broadcast DOWNLOADING.
                // The wait then keeps it unfinished while the test stops the downloader, for at
                // most 5 seconds.
                if (path.startsWith("/slow")) {
                    os.write(body, 0, 1000);
                    os.flush();
                    release.await(5, TimeUnit.SECONDS);
                }
                os.write(body);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        host = new Host(AudioCacheServiceTest.BROADCASTS);
        AudioCacheServiceTest.setWifi(true);
        // Wi-Fi is reported as on for every test. The refusal case turns it off itself.
        service = AudioCacheServiceTest.startAndBind(host);
    }

    @After
    public void tearDown() {
        // Releasing the latch before stopping lets a slow handler that is still waiting return
        // instead of holding its thread for the full 5 seconds.
        release.countDown();
        server.stop(0);
    }

    /**
     * The autoplay extra carries an immutable PendingIntent broadcasting kids.PLAY. The first test
     * checks that this broadcast is sent once the download finishes.
     */
    private Intent download(String uri) {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("kids.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        return new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(FROM_URI, uri)
                .putExtra("dralelio.kids.extra.AUTOPLAY", true)
                .putExtra("dralelio.kids.extra.AUTOPLAY_INTENT", autoplay);
    }

    @Test
    public void downloadFillsTheCacheAndSavesIt() throws Exception {
        String uri = base + "songs/morning.mp3";
        service.selectCache("dl.cache", false);
        // Selecting a cache file that does not exist yet broadcasts ERROR. Taking it here keeps it
        // from matching a later await.
        host.await(BROADCAST + "ERROR"); // no such file yet

        host.start(download(uri));
        assertEquals(uri, host.await(BROADCAST + "DOWNLOADING").getStringExtra(FROM_URI));
        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(FROM_URI));
        String path = downloaded.getStringExtra(TO_PATH);
        // The downloaded file must lie inside the directory of the cache selected when the
        // download started.
        assertTrue(path.startsWith(service.currentCache.getDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals("kids.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals("dl.cache", host.await(BROADCAST + "SAVED").getStringExtra(AudioCacheServiceTest.FILENAME));
        // Reading the cache file back from storage shows the SAVED broadcast means the entry was
        // persisted, not only held in memory.
        assertTrue(AudioCacheLoader.readCache(host.app, "dl.cache").isCached(uri));

        // A second request for a cached URI is answered at once with the same path. No downloader
        // service is started and no foreground notification is shown.
        host.start(download(uri));
        assertEquals(path, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadForAnotherCacheFileIsStoredThere() throws Exception {
        String uri = base + "songs/night.mp3";
        service.selectCache("first.cache", false);
        host.start(download(uri));
        // Switching caches before the download is processed tests that the result goes to the
        // cache that was current when the download was requested.
        service.selectCache("second.cache", false);

        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(FROM_URI));
        AudioCacheMap first = AudioCacheLoader.readCache(host.app, "first.cache");
        assertTrue(first.isCached(uri));
        assertEquals(downloaded.getStringExtra(TO_PATH), first.getFilePath(uri));
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void refusedTypeHttpErrorAndNoWifiLeaveNoFile() {
        // The server answers this with text/html, and the error message must name that type.
        host.start(download(base + "page.mp3.html"));
        String message = host.await(BROADCAST + "ERROR").getStringExtra("dralelio.kids.extra.FILE");
        assertTrue(message, message.contains("text/html"));
        assertFalse(new File(service.getFilePath(base + "page.mp3.html")).exists());

        host.start(download(base + "missing/song.mp3"));
        message = host.await(BROADCAST + "ERROR").getStringExtra("dralelio.kids.extra.FILE");
        assertTrue(message, message.contains("404"));
        assertFalse(new File(service.getFilePath(base + "missing/song.mp3")).exists());
        assertFalse(service.isCached(base + "missing/song.mp3"));

        // With Wi-Fi off, download returns false and starts no service at all.
        AudioCacheServiceTest.setWifi(false);
        assertFalse(service.download(base + "songs/later.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void stoppingTheDownloaderCancelsAndRemovesThePartialFile() {
        String uri = base + "slow/song.mp3";
        host.start(download(uri));
        // Starting the downloader here, instead of inside await, keeps a handle to it so the test
        // can destroy it mid-transfer.
        FileDownloader downloader = host.start(shadowOf(host.app).getNextStartedService());
        host.await(BROADCAST + "DOWNLOADING");

        // Destroying the downloader while the server is blocked, and only then releasing it, makes
        // the cancel happen with a partial file on disk.
        downloader.onDestroy();
        release.countDown();
        // Status changes from before the cancel may arrive first, so the loop takes them one by
        // one until CANCELLED comes.
        while (!"CANCELLED".equals(host.await(BROADCAST + "STATUS_CHANGE").getStringExtra("dralelio.kids.extra.STATUS"))) {
            // earlier status changes
        }
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
    }
}
