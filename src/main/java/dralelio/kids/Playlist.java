package dralelio.kids;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, as loaded from a playlist file or made by an Expander.
 */
public class Playlist {

	// One track: what the expander is given for it.
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		public Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public final String id;
	public final String name;
	/**
	 * Not copied: this shares the list given, such as an Expander's trackList.
	 */
	public final List<Track> trackList;
	public final String playlistId;
	public final int playlistVersion;
	public final String homepageUrl;

	private Playlist(String id, String name, List<Track> trackList, String playlistId,
			int playlistVersion, String homepageUrl) {
		this.id = id;
		this.name = name;
		this.trackList = trackList;
		this.playlistId = playlistId;
		this.playlistVersion = playlistVersion;
		this.homepageUrl = homepageUrl;
	}

	// The playlist that a loaded file holds.
	public Playlist(PlaylistFile file, Context context) {
		this(file.playlist.id, file.playlist.name, file.playlist.trackList, file.playlist.playlistId,
				file.playlist.playlistVersion, file.playlist.homepageUrl);
	}


	/**
	 * A playlist as it is stored in the app's private files, with the time it was saved.
	 */
	public static class PlaylistFile {

		public enum State { LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

		/**
		 * volatile, so a CANCELLED set from another thread is seen by load between tracks.
		 */
		public volatile State state;

		// When the file was saved, in milliseconds since the epoch.
		public long timestamp;

		/**
		 * In a file to load, this is null until load has read every track.
		 */
		private Playlist playlist;

		// A file to load.
		public PlaylistFile() {
		}

		// A file to save the playlist to.
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the playlist from the app's private file; a missing file throws
		 * FileNotFoundException, a damaged one another IOException. A cancel between tracks
		 * stops reading.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			DataInputStream is = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				// Read in the order write writes: id, name, playlistId, version, homepageUrl,
				// track count, tracks, timestamp.
				String id = is.readUTF();
				String name = is.readUTF();
				String playlistId = is.readUTF();
				int playlistVersion = is.readInt();
				String homepageUrl = is.readUTF();
				int count = is.readInt();
				List<Track> tracks = new ArrayList<Track>();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						// A cancel leaves playlist and timestamp as they were, and state
						// CANCELLED.
						return;
					}
					// Java evaluates arguments left to right, so the strings are read as file,
					// title, description, trackType.
					tracks.add(new Track(is.readUTF(), is.readUTF(), is.readUTF(), is.readUTF()));
				}
				timestamp = is.readLong();
				playlist = new Playlist(id, name, tracks, playlistId, playlistVersion, homepageUrl);
				// A cancel after the last track keeps CANCELLED although the playlist was set.
				if (!isCancelled()) {
					state = State.LOADED;
				}
			} catch (IOException e) {
				// Any read failure, such as end of file in a short file, sets ERROR and is
				// rethrown.
				state = State.ERROR;
				throw e;
			} finally {
				is.close();
			}
		}

		// Writes every field, every track and the time of saving, in the form load reads.
		public void write(DataOutputStream os) throws IOException {
			// Null fields are stored as "" and load back as "", not null.
			os.writeUTF(text(playlist.id));
			os.writeUTF(text(playlist.name));
			os.writeUTF(text(playlist.playlistId));
			os.writeInt(playlist.playlistVersion);
			os.writeUTF(text(playlist.homepageUrl));
			os.writeInt(playlist.trackList.size());
			for (Track track : playlist.trackList) {
				os.writeUTF(text(track.file));
				os.writeUTF(text(track.title));
				os.writeUTF(text(track.description));
				os.writeUTF(text(track.trackType));
			}
			// Set before writing, so it changes even when the write then fails.
			timestamp = System.currentTimeMillis();
			os.writeLong(timestamp);
		}

		private static String text(String s) {
			return s != null ? s : "";
		}
	}


	/**
	 * Makes a new playlist from the copied properties of another with tracks added.
	 */
	public static class Expander {

		public enum State { PENDING, RUNNING, DONE, CANCELLED }

		public volatile State state = State.PENDING;

		public List<Track> trackList;
		public String playlistId;
		public int playlistVersion;
		public String homepageUrl;

		private final String id;
		private final String name;

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		// Adds one track per entry to a copy of trackList.
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (isCancelled()) {
				return this;
			}
			state = State.RUNNING;
			// A copy, so the list given and any playlist sharing it are not changed.
			List<Track> tracks = (trackList != null) ? new ArrayList<Track>(trackList) : new ArrayList<Track>();
			// Each of the other arrays needs at least files.length entries.
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					// A cancel midway drops the tracks added so far and keeps trackList.
					return this;
				}
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			trackList = tracks;
			state = State.DONE;
			return this;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		// The expanded playlist, or null until expand has finished.
		public Playlist getPlaylist() {
			// Null while pending, running or cancelled; the playlist shares trackList.
			return (state == State.DONE)
					? new Playlist(id, name, trackList, playlistId, playlistVersion, homepageUrl)
					: null;
		}
	}
}
