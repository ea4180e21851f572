package dralelio.kids;

/**
 * The playback side's hooks that the playlist manager calls. Each keeps the playlist it is
 * given as the current playlist to play from.
 */
public final class AudioService {

	/**
	 * volatile, so a playlist set on one thread is seen by readers on others.
	 */
	static volatile Playlist currentPlaylist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.currentPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.currentPlaylist = playlist;
	}
}
