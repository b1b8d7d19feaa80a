/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions. Each step records its progress with setStatus, which updates a
 * field and a private SharedPreferences entry under "STATUS"; the static is* helpers read that
 * entry so other components can poll progress. Outcomes go out as local broadcasts. The loaded or
 * expanded playlist is kept in a static field shared across service instances, which EXPAND uses
 * as its template and SAVE writes out. CANCEL is caught in onStartCommand on the main thread,
 * where it sets a volatile flag and cancels the active loader or expander while the worker thread
 * is busy.
 */
package clar.tanzania.luna;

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

public class Audio54906_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so once set it stays true for the life of this instance.
	 */
	private	volatile	boolean					cancelled;
	
	/**
	 * Holds the most recent load or save operation so onStartCommand and onDestroy can cancel it
	 * from another thread.
	 */
	private	volatile	Playlist.Loader			loader;
	private	volatile	Playlist.Expander		expander;
	
	/**
	 * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast report
	 * it by name.
	 */
	private	volatile	PlaylistStatus			status			= PlaylistStatus.UNKNOWN;
	
	private				LocalBroadcastManager	broadcastManager;
	
	/**
	 * Static, so it outlives one service instance; it is replaced by a successful load or
	 * expansion and by setCurrentPlaylist.
	 */
	private		static	Playlist				currentPlaylist;
	
	public Audio54906_PlaylistManager() {
		super("Audio54906_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * (86400000 ms) that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent	intent = new Intent("clar.tanzania.luna.Audio54906.PlaylistManager.action.LOAD", null, context, Audio54906_PlaylistManager.class);
		
		intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the load is incomplete or
	 * failed; the last two leave the status unchanged, so onHandleIntent sees whatever it set
	 * before.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist	result = null;
		
		loader = new Playlist.Loader();
loading:{
			try {
				if (loader != null) {
					// Captured before load, so the age is measured from when loading started.
					long	now = System.currentTimeMillis();
					
					loader.load(this, filename);
					
					if (loader.isComplete() && loader.state != Playlist.Loader.LoaderState.FAILED) {
						long	age   = now - loader.timestamp;
						
						// A maxAge of 0 or less skips this check. Example: maxAge 86400000 and a
						// timestamp 90000000 ms before now gives age 90000000, which is over the
						// limit, so the result is STALE. A negative age means the stored timestamp
						// lies ahead of the clock and also counts as stale.
						if (maxAge > 0l && (age < 0l || age > maxAge)) {
							this.setStatus(PlaylistStatus.STALE);
							result = null;
							break loading;
						}
						
						result = new Playlist(loader, this);
						
						this.setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent checks for cancellation,
						// while currentPlaylist is only replaced afterwards.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch(FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * A missing key yields UNKNOWN; a stored string that is not a PlaylistStatus name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus	result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences	sharedPreferences = context.getSharedPreferences("clar.tanzania.luna.Audio54906.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS",
					                            PlaylistStatus.UNKNOWN.name())
			);
		}
		
		return result;
	}
	
	public static String getPreferenceKeyPrefix() { return "clar.tanzania.luna.Audio54906.PlaylistManager."; } 
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * The do/while(true) acts as a breakable block: success returns early, and every other path,
	 * including a null playlist or a null or empty filename, falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		do {
			if (playlist == null || filename == null || "".equals(filename)) {
				break;
			}
			
			this.setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.Loader(playlist);
			{
				if (loader == null) { return; } 
				
				try {
					loader.state = Playlist.Loader.LoaderState.SAVING;
				
					DataOutputStream	out = null;
					
					try {
						// openFileOutput in MODE_PRIVATE writes to the app's private files
						// directory and replaces any existing file with that name.
						out = new DataOutputStream(new BufferedOutputStream(Audio54906_PlaylistManager.this.openFileOutput(filename, Context.MODE_PRIVATE)));
					
						loader.write(out);
						// SAVED is set before the stream is flushed and closed, so a later close
						// failure still reaches the error path.
						loader.state = Playlist.Loader.LoaderState.SAVED;
					}
					catch(IOException ioe) {
						loader.state = Playlist.Loader.LoaderState.FAILED;
						
						// Rethrown so the outer catch logs it and control reaches the error path
						// after the loop.
						throw ioe;
					}
					finally {
						if (out != null) {
							try {
								// The nested try makes close run even when flush throws; an
								// exception from either is rethrown to the outer catch.
								try {
									out.flush();
								}
								finally {
									out.close();
								}
							}
							catch(IOException ioe) {
								throw ioe;
							}
						}
					}
					
					// The status and the PLAYLIST_SAVED broadcast are only reached once the stream
					// has closed without error.
					this.setStatus(PlaylistStatus.SAVED);
					
					Intent	intent = new Intent();
					
					intent.setAction("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}

			break;
		} while (true);
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
			
		this.broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call from elsewhere right after this sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences	sharedPreferences = getSharedPreferences("clar.tanzania.luna.Audio54906.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor	editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name is always included; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent	intent = new Intent();
		
		intent.setAction("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.STATUS", this.status.name());
		
		if (filename != null) {
			intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	
	/**
	 * EXPANDING counts as loading here and in isSaving, since an expansion can end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus	status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isProcessing(ContextWrapper context) {
		PlaylistStatus	status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus	status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// IntentService calls onCreate before any onHandleIntent, so broadcastManager is set
		// before the broadcasts use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An operation is left running when the status is SAVING; otherwise a loader still loading
		// or saving is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING && loader != null) {
			if (loader.state == Playlist.Loader.LoaderState.LOADING || loader.state == Playlist.Loader.LoaderState.SAVING) {
				loader.state = Playlist.Loader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.state == Playlist.Expander.ExpanderState.RUNNING || expander.state == Playlist.Expander.ExpanderState.PENDING) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The do/while(false) is a breakable block that dispatches on the action; an unknown
		// action or a null intent does nothing.
		do {
			if (intent == null) { break; }
		
			String	action = intent.getAction();
		
			if ("clar.tanzania.luna.Audio54906.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				String	filename = intent.getStringExtra("clar.tanzania.luna.PlaylistManager.extra.FILENAME");
				long	maxAge   = intent.getLongExtra("clar.tanzania.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A missing or empty filename fails at once without touching the loader.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					
					this.broadcastError(filename, null);
					break;
				}
				
				Playlist result = loadPlaylist(filename, maxAge);
				
				// The expander field is not cleared after an EXPAND, so a previously cancelled
				// expansion also makes this load report CANCELLED_LOADING.
				if (this.cancelled || (loader != null && !loader.isComplete()) || (expander != null && expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						
					this.broadcastError(filename, null);
					break;
				}
				
				if (result != null) {
					Intent outcome = new Intent();
					
					outcome.setAction("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.PLAYLIST_LOADED");
					outcome.addCategory(Intent.CATEGORY_DEFAULT);
					
					Audio54906_PlaylistManager.currentPlaylist = result;
					
					outcome.putExtra("clar.tanzania.luna.PlaylistManager.extra.FILENAME",    filename);
					outcome.putExtra("clar.tanzania.luna.PlaylistManager.extra.PLAYLIST_ID", result.playlistId);
					
					broadcastManager.sendBroadcast(outcome);
				}
				else {
					Intent outcome = new Intent();
					
					// The status extra carries the reason, such as STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING if the load stopped incomplete.
					outcome.setAction("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					outcome.addCategory(Intent.CATEGORY_DEFAULT);
					outcome.putExtra("clar.tanzania.luna.PlaylistManager.extra.STATUS", this.status.name());
					outcome.putExtra("clar.tanzania.luna.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(outcome);
				}
				break;
			}
			else if ("clar.tanzania.luna.Audio54906.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist.
				Playlist template = Audio54906_PlaylistManager.currentPlaylist;
				
				if (template == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					this.broadcastError(null, null);
					break;
				}
				
				Playlist result = null;
				
				do {
					String	playlistId = template.playlistId;
					
					// Callers must supply all four string-array resource ids, since getStringArray
					// is called on each of them.
					int			playlistFilesResId    = intent.getIntExtra( "clar.tanzania.luna.PlaylistManager.extra.FILES_RES_ID",           0);
					int			playlistTitlesResId   = intent.getIntExtra( "clar.tanzania.luna.PlaylistManager.extra.TITLES_RES_ID",          0);
					int			playlistDescsResId    = intent.getIntExtra( "clar.tanzania.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",    0);
					int			playlistTrackTypesResId 
					                                  = intent.getIntExtra( "clar.tanzania.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID",     0);
					String		filename              = intent.getStringExtra("clar.tanzania.luna.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean		saveNow               = ! "".equals(filename) && intent.getBooleanExtra("clar.tanzania.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						this.broadcastError(null, template.playlistId);
					}
					else if (template != null) {
						Resources	resources = Audio54906_PlaylistManager.this.getResources();
					
						if (resources != null) {
							expander = new Playlist.Expander(template.playlistId, template.name);
						
							if (expander != null) {
								String[]	playlistNames  = resources.getStringArray(playlistFilesResId);
								String[]	playlistTitles = resources.getStringArray(playlistTitlesResId);
								String[]	playlistDescs  = resources.getStringArray(playlistDescsResId);
								String[]	trackTypes     = resources.getStringArray(playlistTrackTypesResId);
															
								expander.sourceId      = template.sourceId;
								expander.filesKey      = template.filesKey;
								expander.titlesKey     = template.titlesKey;
								expander.descriptionsKey = template.descriptionsKey;
								
								result = expander.expand(
										playlistNames,
										playlistTitles,
										playlistDescs,
										trackTypes
								)
								.build();
							}
						}
					}
					
					// Checked after expand returns, so a cancellation during expansion discards
					// any built result.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						this.broadcastError(null, playlistId);
						break;
					}
					
					if (result != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(result);
						
						Intent outcome = new Intent();
						
						outcome.setAction("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						outcome.addCategory(Intent.CATEGORY_DEFAULT);
						
						Audio54906_PlaylistManager.currentPlaylist = result;
						
						outcome.putExtra("clar.tanzania.luna.PlaylistManager.extra.PLAYLIST_ID", result.playlistId);
						
						broadcastManager.sendBroadcast(outcome);
						
						// The save runs on the same worker thread after the PLAYLIST_EXPANDED
						// broadcast and sets its own SAVING and SAVED or ERROR_SAVING statuses.
						if (saveNow) {
							this.savePlaylist(result, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					
						this.broadcastError(null, playlistId);
					}
					
					break;
				} while (false);
				
				break;
			}
			else if ("clar.tanzania.luna.Audio54906.PlaylistManager.action.SAVE".equals(action)) {
				// If no playlist is current, savePlaylist takes its error path and the status
				// becomes ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(
						Audio54906_PlaylistManager.currentPlaylist, 
						intent.getStringExtra("clar.tanzania.luna.PlaylistManager.extra.FILENAME")
				);
				break;
			}
			else if ("clar.tanzania.luna.Audio54906.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
				break;
			}
		} while (false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "clar.tanzania.luna.Audio54906.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.Loader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
