/*
 * Tests the playlist manager service through Host, covering saving, loading, expanding and
 * cancelling. It also covers the operation status that the manager keeps in shared preferences.
 * The current playlist is static state shared by the manager and AudioService, so setUp clears it
 * and several tests clear it again before loading. This makes a load prove that it really read the
 * file. Every operation is started as an intent, and its outcome is read from the broadcast that
 * Host records.
 */
package dralelio.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts carry a different prefix from the extra keys. Each name must match
     * the manager's strings exactly, or Host's filter and getStringExtra find nothing.
     */
    private static final String ACTION = "dralelio.kids.Audio74404.PlaylistManager.action.";
    private static final String BROADCAST = "dralelio.kids.Audio74404.PlaylistManager.broadcast.";
    private static final String FILENAME = "dralelio.kids.PlaylistManager.extra.FILENAME";
    private static final String STATUS = "dralelio.kids.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "dralelio.kids.PlaylistManager.extra.PLAYLIST_ID";

    private Host host;

    @Before
    public void setUp() {
        // The static playlist would otherwise carry over from an earlier test in the same process.
        Audio74404_PlaylistManager.setCurrentPlaylist(null);
        // Host records only these five broadcasts, so awaiting any other action fails after its
        // timeout.
        host = new Host(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    private Intent intent(String action, String filename) {
        return new Intent(ACTION + action, null, host.app, Audio74404_PlaylistManager.class)
                .putExtra(FILENAME, filename);
    }

    // A playlist of one track, made the way the manager makes expanded playlists.
    private static Playlist playlist() {
        // The id and name given here, and the fields set before expand, are what the first test
        // expects to read back after a save and load.
        Playlist.Expander expander = new Playlist.Expander("kids", "Kids songs");
        expander.trackList = new ArrayList<Playlist.Track>();
        expander.playlistId = "p-7";
        expander.playlistVersion = 3;
        expander.homepageUrl = "https://kids.example.org/";
        // expand takes four parallel arrays, one entry per track, giving file, title, description
        // and type.
        return expander.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"},
                new String[] {"audio/mpeg"}).getPlaylist();
    }

    /**
     * Saves the current playlist and clears it. It then loads the file back and checks that the
     * loaded playlist is published both as the manager's current playlist and as
     * AudioService.currentPlaylist.
     */
    private Playlist saveAndLoadBack(String filename) {
        host.start(intent("SAVE", filename));
        assertEquals(filename, host.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(FILENAME));
        Audio74404_PlaylistManager.setCurrentPlaylist(null);

        host.start(Audio74404_PlaylistManager.createLoadIntent(host.app, filename));
        Intent loaded = host.await(BROADCAST + "PLAYLIST_LOADED");
        Playlist current = Audio74404_PlaylistManager.getCurrentPlaylist();
        assertEquals(filename, loaded.getStringExtra(FILENAME));
        assertEquals(current.id, loaded.getStringExtra(PLAYLIST_ID));
        assertSame(current, AudioService.currentPlaylist);
        return current;
    }

    @Test
    public void savedPlaylistLoadsBackWithItsFieldsAndTracks() {
        Playlist saved = playlist();
        Audio74404_PlaylistManager.setCurrentPlaylist(saved);

        Playlist loaded = saveAndLoadBack("kids.playlist");

        assertEquals("kids", loaded.id);
        assertEquals("Kids songs", loaded.name);
        assertEquals("p-7", loaded.playlistId);
        assertEquals(3, loaded.playlistVersion);
        assertEquals("https://kids.example.org/", loaded.homepageUrl);
        assertEquals(1, loaded.trackList.size());
        Playlist.Track track = loaded.trackList.get(0);
        assertEquals("a.mp3 A first audio/mpeg",
                track.file + " " + track.title + " " + track.description + " " + track.trackType);
        // A successful load leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, Audio74404_PlaylistManager.readStoredStatus(host.app));
    }

    @Test
    public void expandAddsTheResourceTracksAndSavesTheExpandedPlaylist() {
        Audio74404_PlaylistManager.setCurrentPlaylist(playlist());

        // The four resource arrays give the tracks to add. SAVE_AFTER_EXPANDING makes a
        // PLAYLIST_SAVED broadcast follow the PLAYLIST_EXPANDED one.
        host.start(intent("EXPAND", "expanded.playlist")
                .putExtra("dralelio.kids.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("dralelio.kids.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("dralelio.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("dralelio.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra("dralelio.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));

        assertEquals("kids", host.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(PLAYLIST_ID));
        Playlist expanded = Audio74404_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.currentPlaylist);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        // Expansion appends one track per resource title after the existing track. With 4 titles
        // there are 5 tracks, and the last title sits at index 4.
        assertEquals(1 + titles.length, expanded.trackList.size());
        assertEquals(titles[titles.length - 1], expanded.trackList.get(titles.length).title);

        // The saved expansion loads back.
        assertEquals("expanded.playlist", host.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(FILENAME));
        Audio74404_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audio74404_PlaylistManager.createLoadIntent(host.app, "expanded.playlist"));
        host.await(BROADCAST + "PLAYLIST_LOADED");
        assertEquals(expanded.trackList.size(), Audio74404_PlaylistManager.getCurrentPlaylist().trackList.size());
    }

    @Test
    public void loadReportsMissingStaleDamagedAndUnnamedFiles() throws Exception {
        host.start(Audio74404_PlaylistManager.createLoadIntent(host.app, "missing.playlist"));
        // A file that does not exist yields NOT_FOUND through PLAYLIST_NOT_LOADED, not through
        // ERROR.
        assertEquals("NOT_FOUND", host.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(STATUS));

        Audio74404_PlaylistManager.setCurrentPlaylist(playlist());
        host.start(intent("SAVE", "old.playlist"));
        host.await(BROADCAST + "PLAYLIST_SAVED");
        // Sleeping 20 ms and then allowing a maximum age of 10 ms makes the saved file too old, so
        // the load reports STALE.
        Thread.sleep(20);
        host.start(intent("LOAD", "old.playlist")
                .putExtra("dralelio.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", host.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(STATUS));

        // A few raw bytes that do not form a playlist the loader can read make it report
        // ERROR_LOADING.
        OutputStream os = host.app.openFileOutput("damaged.playlist", Context.MODE_PRIVATE);
        os.write(new byte[] {0, 4, 'k', 'i'});
        os.close();
        host.start(Audio74404_PlaylistManager.createLoadIntent(host.app, "damaged.playlist"));
        assertEquals("ERROR_LOADING", host.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(STATUS));

        // An empty filename is reported through the ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        host.start(Audio74404_PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", host.await(BROADCAST + "ERROR").getStringExtra(STATUS));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylistAndSaveAFilename() {
        // setUp left no current playlist, so both expanding and saving fail.
        host.start(intent("EXPAND", "x.playlist"));
        assertEquals("ERROR_EXPANDING", host.await(BROADCAST + "ERROR").getStringExtra(STATUS));

        host.start(intent("SAVE", "x.playlist"));
        assertEquals("ERROR_SAVING", host.await(BROADCAST + "ERROR").getStringExtra(STATUS));

        Audio74404_PlaylistManager.setCurrentPlaylist(playlist());
        // With a playlist but no filename, saving still fails, and no file is created under the
        // earlier name either.
        host.start(intent("SAVE", null));
        assertEquals("ERROR_SAVING", host.await(BROADCAST + "ERROR").getStringExtra(STATUS));
        assertFalse(host.app.getFileStreamPath("x.playlist").exists());
    }

    @Test
    public void cancelStopsTheServiceAndCancelsWhatFollows() {
        Playlist current = playlist();
        Audio74404_PlaylistManager.setCurrentPlaylist(current);

        // Host passes later intents to this same instance, so its cancelled state applies to the
        // commands that follow.
        Audio74404_PlaylistManager service = host.start(intent("CANCEL", null));
        assertTrue(shadowOf(service).isStoppedBySelf());

        host.start(intent("EXPAND", null));
        Intent expanding = host.await(BROADCAST + "ERROR");
        // A cancelled expand still names the current playlist, leaves it unchanged and stores
        // CANCELLED_EXPANDING.
        assertEquals("CANCELLED_EXPANDING", expanding.getStringExtra(STATUS));
        assertEquals("kids", expanding.getStringExtra(PLAYLIST_ID));
        assertSame(current, Audio74404_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio74404_PlaylistManager.readStoredStatus(host.app));

        // A load after the cancel is refused as well, with CANCELLED_LOADING.
        host.start(Audio74404_PlaylistManager.createLoadIntent(host.app, "any.playlist"));
        assertEquals("CANCELLED_LOADING", host.await(BROADCAST + "ERROR").getStringExtra(STATUS));
    }

    @Test
    public void statusReadersReadWhatWasStoredLast() {
        // Before any operation has stored a status, the reader gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio74404_PlaylistManager.readStoredStatus(host.app));

        Audio74404_PlaylistManager.setCurrentPlaylist(playlist());
        host.start(intent("SAVE", "status.playlist"));
        host.await(BROADCAST + "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio74404_PlaylistManager.readStoredStatus(host.app));
        assertFalse(Audio74404_PlaylistManager.isSavingOrExpanding(host.app));

        // EXPANDING makes all three readers true. LOADING makes only isLoadingOrExpanding true,
        // and SAVING makes only isSavingOrExpanding true.
        store("EXPANDING");
        assertTrue(Audio74404_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio74404_PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(Audio74404_PlaylistManager.isSavingOrExpanding(host.app));

        store("LOADING");
        assertFalse(Audio74404_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio74404_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(Audio74404_PlaylistManager.isSavingOrExpanding(host.app));

        store("SAVING");
        assertFalse(Audio74404_PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(Audio74404_PlaylistManager.isSavingOrExpanding(host.app));
    }

    // Stores a status as the manager does when an operation starts.
    private void store(String status) {
        // The preferences name and the STATUS key must match the manager's. commit writes
        // synchronously, so the readers see the value on the next line.
        host.app.getSharedPreferences("dralelio.kids.Audio74404.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", status).commit();
    }
}
