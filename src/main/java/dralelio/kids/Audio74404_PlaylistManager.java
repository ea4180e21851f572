package dralelio.kids;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio74404_PlaylistManager extends IntentService {
	
	// IN: constant that represents the action "load a playlist".
	static private final String ACTION_LOAD_PLAYLIST =
			"dralelio.kids.Audio74404.PlaylistManager.action.LOAD";

	// IN: key with which to get the playlist filename.
	static private final String EXTRA_FILENAME =
			"dralelio.kids.PlaylistManager.extra.FILENAME";

	// IN: key with which to get the playlist max age in milliseconds.
	static private final String EXTRA_MAX_AGE_MILLISECS =
			"dralelio.kids.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// IN: constant that represents the action "expand a playlist".
	static private final String ACTION_EXPAND_PLAYLIST =
			"dralelio.kids.Audio74404.PlaylistManager.action.EXPAND";

	// IN: key with which to get the resource ID for the list of files.
	static private final String EXTRA_FILES_RES_ID =
			"dralelio.kids.PlaylistManager.extra.FILES_RES_ID";

	// IN: key with which to get the resource ID for the list of titles.
	static private final String EXTRA_TITLES_RES_ID =
			"dralelio.kids.PlaylistManager.extra.TITLES_RES_ID";

	// IN: key with which to get the resource ID for the list of descriptions.
	static private final String EXTRA_DESCRIPTIONS_RES_ID =
			"dralelio.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// IN: key with which to get the resource ID for the list of track types.
	static private final String EXTRA_TRACK_TYPES_RES_ID =
			"dralelio.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// IN: key with which to get the flag that if true, then the current playlist is saved
	// after expansion and the filename of the expanded playlist is EXTRA_FILENAME.
	static private final String EXTRA_SAVE_AFTER_EXPANDING =
			"dralelio.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// IN: constant that represents the action "save the current playlist to a file".
	static private final String ACTION_SAVE_PLAYLIST =
			"dralelio.kids.Audio74404.PlaylistManager.action.SAVE";

	// IN: constant that represents the action "cancel loading, expanding or saving a playlist".
	static private final String ACTION_CANCEL_IN_PROGRESS =
			"dralelio.kids.Audio74404.PlaylistManager.action.CANCEL";

	// OUT: constant that represents the action "playlist loaded successfully".
	static private final String BROADCAST_PLAYLIST_LOADED =
			"dralelio.kids.Audio74404.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// OUT: constant that represents the action "playlist not loaded".
	static private final String BROADCAST_PLAYLIST_NOT_LOADED =
			"dralelio.kids.Audio74404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// OUT: constant that represents the action "playlist expanded successfully".
	static private final String BROADCAST_PLAYLIST_EXPANDED =
			"dralelio.kids.Audio74404.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// OUT: constant that represents the action "playlist saved".
	static private final String BROADCAST_PLAYLIST_SAVED =
			"dralelio.kids.Audio74404.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// OUT: constant that represents any error while loading, expanding, saving, cancelling a playlist.
	static private final String BROADCAST_ERROR =
			"dralelio.kids.Audio74404.PlaylistManager.broadcast.ERROR";

	// OUT: key with which to get the status.
	static private final String EXTRA_STATUS =
			"dralelio.kids.PlaylistManager.extra.STATUS";

	// OUT: key with which to get the playlist ID.
	static private final String EXTRA_PLAYLIST_ID =
			"dralelio.kids.PlaylistManager.extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;

	// The last playlist that was loaded or expanded.
    static private Playlist sCurrentPlaylist;

    // Current playlist file, if a playlist is being fetched.
    private volatile Playlist.PlaylistFile playlistFile;

    // Current playlist expander, if a playlist is being expanded.
    private volatile Playlist.Expander playlistExpander;

    private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    // Return the action prefix of the class.
    public static String getActionPrefix() {
    	// Must stay in step with the prefix of the action constants above, which is why the
    	// literal is repeated here.
    	return "dralelio.kids.Audio74404.PlaylistManager.";
    }

    /**
     * Builds an explicit intent for this service; the caller still has to start it.
     */
    static Intent createLoadIntent(Context c, String filename) {
		Intent result = new Intent(
				Audio74404_PlaylistManager.ACTION_LOAD_PLAYLIST, null, c, Audio74404_PlaylistManager.class);
		result.putExtra(Audio74404_PlaylistManager.EXTRA_FILENAME, filename);

		// A max age of 0 or less ignores the date of the playlist file.
		result.putExtra(Audio74404_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

    /**
     * The name is used for the IntentService worker thread, and intents are handled one at a time
     * on that thread.
     */
    public Audio74404_PlaylistManager() {
          super("Audio74404_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
          super.onCreate();
          
          this.broadcastManager = LocalBroadcastManager.getInstance(this);
   	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	    	if (Audio74404_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		
	            final String filename = intent.getStringExtra(Audio74404_PlaylistManager.EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent; createLoadIntent
				// always sends 0, which turns the age check off.
				final long max_age_millisecs =
						intent.getLongExtra(Audio74404_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								/* one day */ 24*60*60*1000L);
	            handleLoadPlaylist(filename, max_age_millisecs);
	        } else
	    	if (Audio74404_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		final Playlist currentPlaylist = Audio74404_PlaylistManager.getCurrentPlaylist();
	    		int files_resId = 0;
	    		int titles_resId = 0;
	    		int descrs_resId = 0;
	    		int trtypes_resId = 0;
	    		String filename = null;
	    		boolean saveAfterExpanding = false;
	    		
	        	// Expanding needs a playlist loaded or expanded earlier in this process, since
	        	// sCurrentPlaylist is static and not restored from disk.
	        	if (currentPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	} else {
	    			// A missing resource ID stays 0, and getStringArray(0) throws
	    			// Resources.NotFoundException, which is not caught here.
	    			files_resId = intent.getIntExtra(Audio74404_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	    			titles_resId = intent.getIntExtra(Audio74404_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	    			descrs_resId = intent.getIntExtra(Audio74404_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			trtypes_resId = intent.getIntExtra(Audio74404_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	    			filename = intent.getStringExtra(Audio74404_PlaylistManager.EXTRA_FILENAME);
	    			// An empty filename disables saving even when the flag is set; a null filename
	    			// does not, and savePlaylist then reports ERROR_SAVING.
	    			saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(Audio74404_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	    		}

	    		Playlist expandedPlaylist = null;
	    		
	    		if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, currentPlaylist.id);
	        		return;
	    		} else {
		    		if (currentPlaylist != null) {
	    				Resources res = getResources();
	    				if (res != null) {
	    					playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
	    		    		if (playlistExpander != null) {
	    		    			String[] _mp3s = res.getStringArray(files_resId);
	    		    			String[] _titles = res.getStringArray(titles_resId);
	    		    			String[] _descriptions = res.getStringArray(descrs_resId);
	    		    			String[] _contentTypes = res.getStringArray(trtypes_resId);
	    		    			
	    		    			// Copy properties from the loaded playlist before calling the expander
	    		    			// that will use them.
								playlistExpander.trackList = currentPlaylist.trackList;
								playlistExpander.playlistId = currentPlaylist.playlistId;
								playlistExpander.playlistVersion = currentPlaylist.playlistVersion;
								playlistExpander.homepageUrl = currentPlaylist.homepageUrl;

		    		    		expandedPlaylist = playlistExpander.expand(_mp3s, _titles, _descriptions, _contentTypes).getPlaylist();
	    		    		}
	    				}
	    			}
	    		}

				// Checked after expansion as well as before, because a cancel from onStartCommand
				// can arrive while expand is running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, currentPlaylist.id);
					return;
				}
	    		
				if (expandedPlaylist != null) {
	        		setStatus(PlaylistStatus.EXPANDED);

	        		// AudioService is told about the expanded playlist before sCurrentPlaylist is
	        		// replaced.
	        		AudioService.onPlaylistExpanded(expandedPlaylist);

	        		// Send a broadcast message to tell any interested listeners that a playlist
					// was expanded successfully.
					if (expandedPlaylist != null) {
						final Intent response = new Intent();
						response.setAction(Audio74404_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						response.addCategory(Intent.CATEGORY_DEFAULT);

						// The static playlist is set before the broadcast goes out, so a receiver
						// calling getCurrentPlaylist for the sent id finds the expanded playlist.
						Audio74404_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						// Pass only the playlist id. The receiver must retrieve the playlist
						// from the calling service with getCurrentPlaylist.
						response.putExtra(Audio74404_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(response);
					}
					
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					
				} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, currentPlaylist.id);
				}
	        } else
	    	if (Audio74404_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);

	    		final Playlist currentPlaylist = Audio74404_PlaylistManager.getCurrentPlaylist();
	        	final String filename = intent.getStringExtra(Audio74404_PlaylistManager.EXTRA_FILENAME);
	        	
	        	savePlaylist(currentPlaylist, filename);
	        	
	    	} else 
	    	if (Audio74404_PlaylistManager.ACTION_CANCEL_IN_PROGRESS.equals(action)) {
	    		// Cancelling is handled in onStartCommand.
	        }
		}
	}
	
	
    // Return the last playlist that was loaded or expanded.
	// Must be called by the service that started loading, saving, or expanding a playlist.
	static Playlist getCurrentPlaylist() {
		return Audio74404_PlaylistManager.sCurrentPlaylist;
	}
	
	// Load the playlist and broadcast the result.
	final private void handleLoadPlaylist(String filename, long max_age_millisecs) {
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		Playlist playlist = loadPlaylist(filename, max_age_millisecs);
		
		// The expander is also checked because the field keeps its value from an earlier expand on
		// this same instance.
		if (cancelled
				|| playlistFile != null && playlistFile.isCancelled()
				|| playlistExpander != null && playlistExpander.isCancelled()
		) {
    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    		broadcastError(filename, null);
		} else			
			if (playlist != null) {
				if (playlist != null) {
					// Send a broadcast message to tell any interested listeners that a playlist
					// was loaded successfully.
					final Intent response = new Intent();
					response.setAction(Audio74404_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);

					Audio74404_PlaylistManager.setCurrentPlaylist(playlist);
					// Pass only the playlist id. The receiver must retrieve the playlist
					// from the calling service with getCurrentPlaylist.
					response.putExtra(Audio74404_PlaylistManager.EXTRA_FILENAME, filename);
					response.putExtra(Audio74404_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(response);
				}
    		} else {
    			// Send a broadcast message informing that no playlist was loaded.
				final Intent response = new Intent();
				
				response.setAction(Audio74404_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				response.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
				// ERROR_LOADING, so receivers can tell why nothing loaded.
				response.putExtra(Audio74404_PlaylistManager.EXTRA_STATUS, status.name());
				// Pass the filename, just in case.
				response.putExtra(Audio74404_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(response);
			}
	}
	
	
	private final void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist == null
			|| filename == null
			|| "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		} else {		
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onStartCommand and onDestroy can mark it cancelled while
			// the write is running.
			playlistFile = new Playlist.PlaylistFile(currentPlaylist);
			if (playlistFile == null) {
				return;
			}
			
			try {
				playlistFile.state = Playlist.PlaylistFile.State.SAVING;  // Mark as saving.

				DataOutputStream os = null;
				try {
					os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistFile.write(os);
					playlistFile.state = Playlist.PlaylistFile.State.SAVED;
					
				} catch (IOException e) {
					// Something went wrong. Mark as error.
					playlistFile.state = Playlist.PlaylistFile.State.ERROR;
					// Rethrown so the outer catch sets ERROR_SAVING and broadcasts it; the finally
					// block still flushes and closes the stream first.
					throw e;
				
				} finally {
					if (os != null) {
						// An IOException from flush or close also reaches the outer catch, so the
						// saved broadcast is sent only if the stream closed cleanly.
						try {
							os.flush();
						} finally {
							os.close();
						}
					}
				}
				
				// The playlist has been saved successfully.
	    		setStatus(PlaylistStatus.SAVED);
	    		// Send a broadcast message to tell any interested listeners that a playlist
				// was saved successfully.
				final Intent response = new Intent();
				response.setAction(Audio74404_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				response.addCategory(Intent.CATEGORY_DEFAULT);
					
				response.putExtra(Audio74404_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(response);
				
			} catch (IOException e) {
				e.printStackTrace();
				// Something went wrong with file output.
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
			}
		}
	}
	
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone so a partly written file is not also marked cancelled;
		// only loading or saving states of other runs are changed.
		if (status != PlaylistStatus.SAVING
			&& playlistFile != null
			&& (playlistFile.state == Playlist.PlaylistFile.State.LOADING
				|| playlistFile.state == Playlist.PlaylistFile.State.SAVING)
		) {
			// The playlist file has been loading or saving, and it should
			// be marked as cancelled.
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (playlistExpander != null
			&& (playlistExpander.state == Playlist.Expander.State.PENDING
				|| playlistExpander.state == Playlist.Expander.State.RUNNING)) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	// Return the status last stored in the preferences.
	static PlaylistStatus readStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences =
			context.getSharedPreferences(
				"dralelio.kids.Audio74404.PlaylistManager",
		        Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				final String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name does not match any
				// enum constant.
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return result;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * The status is written to preferences with commit, not apply, so the static readers on other
	 * components see it once this returns.
	 */
	private final void setStatus(PlaylistStatus status) {
    	this.status = status;

		final SharedPreferences preferences = getSharedPreferences(
				"dralelio.kids.Audio74404.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Status is always included; filename and id are added only when non-null, so receivers must
	 * allow for them being absent.
	 */
	private final void broadcastError(String filename, String playlistId) {
		final Intent response = new Intent();
		response.setAction(Audio74404_PlaylistManager.BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(Audio74404_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			// Pass the filename, just in case.
			response.putExtra(Audio74404_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			// Pass the id, just in case.
			response.putExtra(Audio74404_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(response);
	}

	
	// Load a saved playlist.
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return result;
		}
			
		try {
			final long nowMillis = System.currentTimeMillis();
			playlistFile.load(this, filename);
			
			if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.State.ERROR) {
				result = null;
				setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			} else {
				// A negative age means the timestamp is in the future; that counts as stale unless
				// the age check is off. Example: with max age 86400000 and a file saved 90000000
				// ms ago, the playlist is STALE.
				final long playlistAge = nowMillis - playlistFile.timestamp;
				// Without parentheses, && binds tighter than ||, so this reads maxAge <= 0 || (age
				// >= 0 && age <= maxAge).
				if (maxAgeMilliseconds <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMilliseconds) {
					result = new Playlist(playlistFile, this);
					
				} else {
					// The playlist is too old.
					setStatus(PlaylistStatus.STALE);
					
					return null;
				}
		    	if (result != null) {
	    			setStatus(PlaylistStatus.FRESH);
	    		
		    		// Since playlist has been loaded, let AudioService know.
		    		AudioService.onPlaylistLoaded(result);
		    	}
			}

		} catch (FileNotFoundException e) {
    		// Returns null without a broadcast here; handleLoadPlaylist sends PLAYLIST_NOT_LOADED
    		// carrying this status.
    		setStatus(PlaylistStatus.NOT_FOUND);
    		
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	
	static void setCurrentPlaylist(Playlist p) {
		Audio74404_PlaylistManager.sCurrentPlaylist = p;
	}

	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio74404_PlaylistManager.ACTION_CANCEL_IN_PROGRESS.equals(action)) {
				// Get notified to cancel loading, saving or expanding
				// a playlist.
	    		cancelled = true;

	    		if (playlistFile != null) {
	    			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service after the queue drains; onDestroy then marks any half-done
				// file or expander as cancelled.
				this.stopSelf();
			}
		}
		
    	return super.onStartCommand(intent, flags, startId);
	}
	
}
