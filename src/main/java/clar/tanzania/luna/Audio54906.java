/*
 * Runs one playlist screen. It shows a list of audio tracks with play, pause, previous, next,
 * shuffle and repeat controls, and the actual playback happens in a bound AudioService. A second
 * bound AudioCacheService tracks which tracks are downloaded. The playlist is either built
 * straight from string-array resources or loaded, expanded and saved as a JSON file by a
 * PlaylistManager service, which reports back through local broadcasts. PlaylistManagerReceiver
 * installs the result in the shared playlist field and syncs it with the player service. onStart
 * binds both services and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters, so every service reference is checked for null before use. Context-menu and
 * options-menu actions cover sharing, setting a track as a system sound, cache downloads, cancels
 * and deletes, and a track-info dialog that is filled by background tasks.
 */
package clar.tanzania.luna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons. It is also the adapter's
 * ItemSelectionListener, so tapping a row plays that position, and its ActivityClassProvider,
 * which supplies the activity class names from resources.
 */
public class Audio54906 extends BaseActivity implements View.OnClickListener,
        PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ActivityClassProvider {
    /**
     * Lower-cases the type name and appends a suffix, so it always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Both keys live in the player preferences file from getPlayerPreferences and hold an enum
     * constant name. The shuffle key's string is "PLAYLIST_MODE", so a rename of that string would
     * drop the user's stored shuffle choice.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * showDialog, onCreateDialog and onPrepareDialog use these ids. The wait dialog is shown while
     * a track-info task runs, and it is removed when showTrackInfo opens the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Values 1 to 3 serve both as runtime-permission request codes and as the remembered
     * pendingPermissionRequestCode, and they choose which RingtoneManager type setAsSound
     * receives. 50 only marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups.
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected, and the menu item id carries the
     * playlist position. onCreateTrackContextMenu here adds only the track-info, ringtone,
     * notification, alarm and share groups, but onContextItemSelected also handles the playback
     * and cache groups.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_OFFLINE = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SELECTED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_START = 18;
    private static final int GROUP_DELETE = 19;

    private static boolean enabledByDefault = true;
    /**
     * This is static, so the ad decision made by isAdEnabled is computed once and reused by every
     * instance of this activity in the process.
     */
    private static BaseActivity.CachedFlag adEnabledFlag = new BaseActivity.CachedFlag();

    /**
     * Holds the last bar color passed to applyThemeColors. A value of -1 leaves it unchanged.
     */
    protected int barColor;
    private String trackTitleText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. It is null before the
     * first bind completes, so every user checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. It is read both on the main thread and from
     * CacheSyncTask's background thread.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // For sending broadcasts to the AudioService.
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created each time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the track-info dialog contents. setTrackInfo fills them, onPrepareDialog
     * shows them, and the bundle keeps them so the dialog can reopen after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched. A non-null value is saved in the bundle, and
     * onCreate uses it to decide that track info will be shown again. showTrackInfo and the cancel
     * and error paths clear it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * hasChangedHtml compares a live stream's uri against this value to decide whether a remote
     * fetch is needed. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the playlist goes through the PlaylistManager JSON
     * file. It then decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * it and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run while the menu item does not exist yet.
     * onCreateOptionsMenu starts the spinner when the flag is set, and the bundle keeps it across
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh menu item. It is set whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this class within the activity_000_classes array, found in onCreate. It stays -1 if
     * no entry matches, and it feeds the fallback share label.
     */
    int activityIndex = -1;
    /**
     * These two fields carry the requested sound type and the track position through the
     * write-settings screen and the permission dialogs. -1 means nothing is pending, and every
     * outcome path resets both.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so repeated mode-change messages update
     * that same instance.
     */
    private Toast toast = null;
    // Set the correct colors of controls.
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding marks a bind that has been requested but not yet connected, so onStart does
     * not bind twice. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Whether or not to show the add-on menu items.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Flipped by the blink runnable on each run. It starts false, so the first run hides the
     * current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Results from track-info tasks are posted
     * through it so dialog changes happen there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra. It is reset to -1 unless
     * this is an auto-play launch, and it is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * onServiceConnected first refreshes the controls. It then reconciles playlists: when the
     * service already holds a non-empty copy of the same playlist, the activity adopts the
     * service's object so both share one current index and shuffle order. When the service holds
     * nothing, it is handed this playlist. A different non-empty service playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The service is taken from the binder's reference, and later steps still null-check
            // audioService before using it.
            audioService = (AudioService) ((AudioBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            refreshPlayerState();
            // Restores the paused blink of the time display when the service is paused on this
            // same playlist.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each time this activity hands a playlist to the service, it also resets
                        // playlistCounter and turns caching off. The same three steps appear at
                        // every hand-off below.
                        audioService.playlistCounter = 0;
                        audioService.setCachingEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistCounter = 0;
                    audioService.setCachingEnabled(false);
                }
                // An explicit track from the intent wins over the generic pending auto-play of
                // track 0. Both flags are cleared so refreshPlaylistView will not start playback
                // again. Unlike refreshPlaylistView, this path does not check whether the service
                // is already busy.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, so the indicators reflect the saved preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When connected, this callback points the cache service at the shared "audio_cache.dat" file.
     * It queues a merge of the older per-activity cache file into it, then starts a CacheSyncTask
     * to reconcile the cache entries with the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((AudioBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            AudioCacheService service = audioCacheService;
            // The literal is non-empty, so this block runs on every connect. If the service
            // already has a map under another non-empty name, that map is registered and saved to
            // its own file before the filename is switched. Otherwise the name is simply set.
            if ("audio_cache.dat".length() > 0) {
                if (service.cacheMap != null) {
                    if (!"audio_cache.dat".equals(service.currentFilename)) {
                        // We need to write the current map to disk and set the new filename.
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.setCurrentFilename("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCacheMap(service.currentFilename, service.cacheMap);
                            service.saveFile(service.currentFilename);
                            service.setCurrentFilename("audio_cache.dat", false);
                        }
                    }
                } else {
                    service.setCurrentFilename("audio_cache.dat", false);
                }
            }
            // Merge the old per-activity cache file into the current one.
            if ("Audio54906_cache.dat".length() > 0
                    && !AudioCacheService.isMarkedNotFound(service, "Audio54906_cache.dat")
                    && !"Audio54906_cache.dat".equals(service.currentFilename)) {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("clar.tanzania.luna.extra.FILENAME", "Audio54906_cache.dat");
                intent.putExtra("clar.tanzania.luna.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            // Reconcile the cache entries with the files on disk now that the service is bound.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio54906.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the cache flag so onStop does not unbind a connection that is already gone.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * The runnable only toggles the current-time view between visible and invisible. startBlinking
     * and stopBlinking schedule and remove it through the controller's handler, delay and posted
     * flag.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // For monitoring state of playback.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position, and the label then falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text used when sharing a track. Title "Song" with album "A", no artist and year
     * "1999" gives "Song (A, 1999)". If the item has a shareable uri, a space and the uri follow.
     * A track without a title shares only its uri, with no shareability check. The result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist with the given maximum age.
     * The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        // Load the playlist from external storage.
        Intent intent = new Intent(
                "clar.tanzania.luna.Audio54906.PlaylistManager.action.LOAD",
                null, this, Audio54906_PlaylistManager.class);
        intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.FILENAME", "Audio54906_playlist.json");
        intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and optional stream metadata. The comparison with
     * ShoutcastInfo.empty() is by identity, so only that exact instance counts as no metadata.
     * Artist, album and year are always cleared, which makes onPrepareDialog hide those sections.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String metaInfo;
        if (info != null && info != ShoutcastInfo.empty()) {
            String line = System.getProperty("line.separator");
            String streamTitle = info.getStreamTitle();
            // A non-empty stream title is added below the track title after two line separators,
            // for example "Radio" + blank line + "Now: Tune".
            trackInfoTitle = streamTitle.length() > 0 ? item.title + line + line + streamTitle : item.title;
            // A non-zero stream status reads as online. The remaining lines list current and
            // unique listeners, the peak, the maximum and the bitrate, each on its own line.
            boolean isOnline = info.streamStatus != 0;
            metaInfo = getString(isOnline ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            metaInfo += line +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
            metaInfo += line +
                    getString(R.string.metadata_peak_listeners, info.peakListeners);
            metaInfo += line +
                    getString(R.string.metadata_max_listeners, info.maxListeners);
            metaInfo += line +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            metaInfo = "";
        }
        trackInfoShoutcast = metaInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by a track-info task's listener. The task and pending item are cleared right away so
     * a saved state will not reopen the wait dialog. The dialog swap is posted to the handler, and
     * the scroll position is reset to the top for the new content.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                            setTrackInfo(item, info);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            hasChangedHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * In shuffle mode the icon is only recolored with the primary color. Every other mode also
     * resets the drawable and uses the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (mode) {
                case SHUFFLE:
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's copy, then updates the
     * icon, stores the mode name and shows the optional message. Turning shuffle on reshuffles
     * this playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy reuses this playlist's shuffle order when the order sizes match, or
            // when the service copy has no items, so both walk tracks in the same order. For
            // example, orders of 10 and 10 items are copied, while 10 against 12 makes the service
            // shuffle on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Use the same shuffle order as this playlist when the sizes match.
                boolean copiedOrder = false;
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copiedOrder = true;
                }
                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before getShuffleMode
                // next reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color. ONE_TRACK uses the single-repeat icon
     * and ALL_TRACKS the plain icon, both in the primary color. Any unknown mode is drawn like
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to this playlist. It then updates the icon,
     * stores the mode name in the player preferences and shows the message if one is given. A null
     * or empty message gives no toast, which the options-menu path relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument. Back or
     * outside-touch dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    // Update the play/pause buttons.
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((showPauseButton) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((showPauseButton) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves a cache entry's stored path to a file through the cache service. It returns false
     * when the service is unbound or the path is null or empty. CacheSyncTask calls it from a
     * background thread.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. For a live stream,
     * onPrepareDialog skips the remote fetch when this is false and shows the item with empty
     * stream metadata instead.
     */
    private boolean hasChangedHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Records the request code and track first, because the dialog and permission callbacks read
     * the fields, not the parameters. Without write-storage permission it either asks via a
     * rationale dialog or requests directly, and onRequestPermissionsResult finishes the job. With
     * permission it calls setAsSound at once for codes 1 to 3, and then clears the pending state.
     */
    private void checkStoragePermissionAndSet(final int permissionsRequestCode, final int selectedIndex) {
        pendingPermissionRequestCode = permissionsRequestCode;
        pendingTrackIndex = selectedIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we should show rationale for permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Confirming sends the system permission request. Declining or cancelling drops
                // the pending request so it cannot fire later.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio54906.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequestCode);
                // The result will be sent to onRequestPermissionsResult() callback method.
            }
        } else {
            switch (pendingPermissionRequestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Gives the service the freshly loaded master playlist while keeping the track it is on. If
     * the service's playlist object or all of its fields differ from this activity's playlist and
     * it is not the same playlist identity, the method returns early and the service keeps its
     * own. Otherwise the current track is found again in the master list before handing it over. A
     * null service playlist skips straight to the hand-off.
     */
    private void syncPlaylistWithService(Playlist masterPlaylist) {
        if (audioService != null && masterPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                boolean sameObjects = true;
                // Check the identity first.
                if (playlist != servicePlaylist) {
                    // If the identity didn't match, check the members.
                    if (playlist instanceof Playlist) {
                        Playlist sharedPlaylist = playlist;
                        if (!ObjectUtils.areEqual(servicePlaylist.name, sharedPlaylist.name)
                                || !ObjectUtils.areEqual(servicePlaylist.playlistId, sharedPlaylist.playlistId)
                                || !ObjectUtils.areEqual(servicePlaylist.sourceId, sharedPlaylist.sourceId)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, sharedPlaylist.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, sharedPlaylist.shuffleMode)
                                || !ObjectUtils.areEqual(servicePlaylist.sortMode, sharedPlaylist.sortMode)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, sharedPlaylist.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.version, sharedPlaylist.version)
                                || !ObjectUtils.areEqual(servicePlaylist.items, sharedPlaylist.items)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, sharedPlaylist.shuffleOrder)) {
                            sameObjects = false;
                        }
                    } else {
                        sameObjects = false;
                    }
                }
                if (!sameObjects) {
                    if (!servicePlaylist.isSamePlaylist(masterPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item there is the service's
                    // current item. For example, index 3 whose item is the playing track sets the
                    // master to 3, assuming the same order.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // First try to match the identity by index.
                    if (trackIndex == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        trackIndex = -1;
                        // No matching identity by index, so look for the current track.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            if (masterPlaylist.items != null) {
                                int size = masterPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentTrack.equals(masterPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            // The second pass matches by uri, ignoring case, so a re-created item
                            // with the same address is still found when equals fails.
                            if (trackIndex == -1) {
                                // Check if there is a URL match.
                                String currentUrl = currentTrack.uri;
                                if (masterPlaylist.items != null && currentUrl != null) {
                                    int size = masterPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentUrl.equalsIgnoreCase(masterPlaylist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still at -1, or outside the master list, leaves the master's
                    // current index unchanged.
                    if (masterPlaylist.isValidIndex(trackIndex)) {
                        masterPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the live player state so the list can show it before the next state
                // broadcast arrives.
                masterPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(masterPlaylist);
            audioService.playlistCounter = 0;
        }
    }

    /**
     * Ignores null or empty text. The single Toast is created on first use and its text is
     * replaced each time it is shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the primary color from the toolbar theme. Opaque white is also -1 as an int,
     * so it cannot be passed as an explicit color. The secondary color is derived from the primary
     * through the same theme, or else equals it. The shuffle and repeat icons get the secondary
     * color here, and updateModeIndicators later recolors the active mode.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Used on API 23 and later when the app may not change system settings. Confirming opens the
     * system screen for this package, and onActivityResult resumes with the storage check when the
     * user returns. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int permissionsRequestCode, final int selectedIndex) {
        pendingPermissionRequestCode = permissionsRequestCode;
        pendingTrackIndex = selectedIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:clar.tanzania.luna"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks the view up lazily because onStop does not keep this reference fresh across layout
     * changes.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to the position first, then takes the item from the adapter's playlist,
     * and starts nothing when no item exists there. The service gets this playlist and a play
     * intent with the index. If the activity is not bound, binding uses the same intent. The title
     * view is dropped so the next refresh looks it up and fills it again. This needs recyclerView
     * from onCreate.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            if (adapter.playlist != null) {
                item = adapter.playlist.getItem(position);
            }
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistCounter = 0;
                audioService.setCachingEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("clar.tanzania.luna.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }

    /**
     * Rejects the request with a toast when external storage is not mounted, when no playlist or
     * item exists, when the track is a live stream, or when a ringtone is asked for on a device
     * with no phone. Otherwise SetRingtoneService does the work with the item, the playlist folder
     * and the sound type.
     */
    private void setAsSound(int playlistPosition, int type) {
        String state = Environment.getExternalStorageState();
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (storageAvailable) {
            // Start a service for the ringtone.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistPosition)) {
                    item = playlist.getItem(playlistPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("clar.tanzania.luna.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("clar.tanzania.luna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("clar.tanzania.luna.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Tell the user that they have no external storage and can't set the ringtone.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws for any other value.
     * Callers here only pass those three constants.
     */
    private String soundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState and
     * refreshPlayerState still see the current title.
     */
    private void setTrackTitle(String text) {
        trackTitleText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a fresh playlist description with the stored shuffle and repeat modes and this class
     * name, and hands it to the manager through its static current playlist. The manager then gets
     * the resource arrays to expand and is told to save the JSON file afterwards. The spinner
     * started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "clar.tanzania.luna.Audio54906.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio54906_PlaylistManager.class);
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.playlistPath = "Audio54906/playlist_435475_271569_54906";
        expanderBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = getRepeatMode();
        expanderBuilder.activityClassName = this.getClass().getName();
        Audio54906_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
        intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio54906_track_files);
        intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio54906_track_titles);
        intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio54906_track_descriptions);
        intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio54906_track_types);
        intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.FILENAME", "Audio54906_playlist.json");
        intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls back to the index saved by saveListState, which defaults to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore list view position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a track already playing is not interrupted. The flags are cleared either way. For
        // example, when another playlist is playing, nothing starts and the request is dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * This file is named and shared by every activity in the app, unlike getPreferences, which is
     * per activity and holds only the list position. Shuffle and repeat choices therefore apply
     * app-wide.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("clar.tanzania.luna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Finds the seek bar lazily, then shows position 0 and "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The stored name defaults to OFF. valueOf throws if the stored text is not a RepeatMode
     * constant. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Follows the same rules as getRepeatMode, with SEQUENTIAL as the default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. With a playlist it also
     * stores the player state name and the current track index, and it writes synchronously with
     * commit.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = 0;
        int firstVisibleView = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleView != RecyclerView.NO_POSITION) {
            listIndex = firstVisibleView;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The posted flag keeps a second call from queuing a duplicate blink callback.
     */
    private void startBlinking() {
        if (blinkController != null) {
            BlinkController controller = blinkController;
            if (!controller.posted) {
                controller.handler.postDelayed(controller.runnable, controller.delay);
                controller.posted = true;
            }
        }
    }

    /**
     * Despite the name, this ignores playback state. It is true whenever the service's playlist is
     * the same playlist as this activity's, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no separate permission for writing system settings, so the check
     * counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API >= 23
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // Return true if there is telephony support.
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (service != null) {
            int phoneType = service.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Expanding the refresh item's action view shows the progress state. Without a menu item yet,
     * the flag defers it to onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Collapses the action view if the item exists, and always clears the deferred flag.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings every control in line with the service. The seek bar is found again each time because
     * onStop nulls it, and everything is skipped while the layout has none. When the service holds
     * this playlist, the seek bar gets the duration, position and times, and playback polling
     * starts if it is playing. Otherwise the controls reset to the empty "no track" state.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.hasActiveTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title or only the
                // no_track placeholder is shown, so an error message set by a broadcast is kept.
                if (trackTitleView == null || trackTitleText == null ||
                        trackTitleText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTime(TimeFormatter.format(totalTime));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags always update the label, but they seek the service only while it holds
            // this playlist. Programmatic progress changes are ignored because of the fromUser
            // check.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();
            // Redraws rows so no item still shows a playing or paused marker.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static current playlist before the save intent
     * runs, because the intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "clar.tanzania.luna.Audio54906.PlaylistManager.action.SAVE",
                null, this, Audio54906_PlaylistManager.class);
        intent.putExtra("clar.tanzania.luna.PlaylistManager.extra.FILENAME", "Audio54906_playlist.json");
        Audio54906_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up. It then removes any queued blink,
     * clears the posted flag and leaves the time visible.
     */
    void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            BlinkController controller = blinkController;
            controller.handler.removeCallbacks(controller.runnable);
            controller.posted = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row no longer bound to an item, are ignored.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio54906_activity_title);
    }

    /**
     * A bar color of -1 leaves the control bar's background unchanged. Text colors are always
     * reapplied.
     */
    @Override
    protected final void applyThemeColors(int barColor, int textColor) {
        if (barColor != -1) {
            this.barColor = barColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.barColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Each entry's item id is the playlist position, which onContextItemSelected reads back. An
     * invalid position gives an empty menu. A null item still gets a header but no track-info
     * entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Both this provider method and onCreate read the same resource array.
     */
    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTypeName() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio54906_activity_title);
    }

    /**
     * The string comparison is always false, so the cached value is whether AdConfig.load returns
     * a configuration. It is checked once per process.
     */
    @Override
    protected final boolean isAdEnabled() {
        BaseActivity.CachedFlag flag = Audio54906.adEnabledFlag;
        if (!flag.checked) {
            flag.value = !"none".equals("none") || AdConfig.load(this) != null;
            flag.checked = true;
        }
        return flag.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base reload, the ad is loaded into this layout's ad container.
     */
    @Override
    public final void reloadAd() {
        super.reloadAd();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * When the user returns from the write-settings screen with the permission granted, the
     * storage check resumes with the remembered request. If the permission is still missing, the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequestCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this playlist and its current index to the service.
     * Pause and stop send the matching service actions.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistCounter = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Index 0 is used when no playlist exists. Otherwise the playlist's current index
                // is passed as it is.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("clar.tanzania.luna.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("clar.tanzania.luna.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio54906_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local selection moves and the list is redrawn, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The group selects the action and the item id is the playlist position. An item id of -1 goes
     * straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();

        Intent intent = null;

        switch (menuGroup) {
            // Only records the item and opens the wait dialog. onPrepareDialog then starts the
            // right info task for that item.
            case GROUP_TRACK_INFO: {
                // Show a dialog that displays information about the selected track.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        pendingTrackItem = selected;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                return true;
            }
            // The three sound groups follow the same order. On API 23 and later, permission to
            // write system settings is obtained first, then storage permission, then setAsSound
            // runs.
            case GROUP_SET_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                    }
                }
                return true;
            }
            case GROUP_SET_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                }
                return true;
            }
            case GROUP_SET_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemId);
                    }
                }
                return true;
            }
            // Shares describeItem's text through any app that accepts plain text. If the text is
            // empty, it falls back to the activity label.
            case GROUP_SHARE: {
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // Use the selected track name and description or URL.
                            String trackInfo = describeItem(selected);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        ActivityLabels.getLabel(this, activityIndex));
                            }

                            // Launch activity to select application to handle ACTION_SEND.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Builds a PendingIntent for the player to start this track with its playlist id,
            // manager prefix, title and a nested intent to reload the playlist JSON, and hands it
            // to the cache, which fires it after the download. Each PendingIntent gets its own
            // request code so that one with matching intent data but different extras is not
            // reused. Only cacheable, non-live items qualify.
            case GROUP_PLAY_OFFLINE: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist thePlaylist = playlist;
                        String title = selected.title;
                        Intent theIntent = new Intent("clar.tanzania.luna.audio.action.PLAY", null,
                                this, AudioService.class);
                        theIntent.putExtra("clar.tanzania.luna.extra.TRACK_INDEX", itemId);
                        theIntent.putExtra("clar.tanzania.luna.extra.PLAYER_TYPE", 0);
                        if (thePlaylist != null) {
                            theIntent.putExtra("clar.tanzania.luna.extra.PLAYLIST_ID", thePlaylist.playlistId);
                        }
                        theIntent.putExtra("clar.tanzania.luna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio54906_PlaylistManager.getPreferenceKeyPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            theIntent.putExtra("clar.tanzania.luna.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio54906_PlaylistManager.createLoadIntent(this,
                                "Audio54906_playlist.json");
                        theIntent.putExtra("clar.tanzania.luna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                theIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise an intent starts the
                        // cache service with the download and auto-play extras.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.uri, false, true, pendingIntent);
                        } else {
                            // Download the item to the cache, and start play.
                            Intent cacheIntent = new Intent(
                                    "clar.tanzania.luna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("clar.tanzania.luna.extra.FROM_URI", selected.uri);
                            cacheIntent.putExtra("clar.tanzania.luna.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("clar.tanzania.luna.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getString(R.string.Audio54906_activity_title);
                    }
                }
                return true;
            }
            // Queues a download without auto-play, directly or by intent depending on whether the
            // cache service is bound.
            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(selected.uri);
                        } else {
                            intent = new Intent("clar.tanzania.luna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("clar.tanzania.luna.extra.FROM_URI", selected.uri);
                            intent.putExtra("clar.tanzania.luna.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Cancels only entries that are QUEUED or DOWNLOADING. The downloader gets the uri,
            // the current time and the cache filename. Nothing happens while the cache service is
            // unbound.
            case GROUP_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        AudioCacheService service = audioCacheService;
                        String text = selected.uri;
                        if (service.cacheMap != null && text != null && text.length() > 0) {
                            CacheItem.Status status = service.cacheMap.getStatus(text);
                            if ((status == CacheItem.Status.QUEUED) ||
                                    (status == CacheItem.Status.DOWNLOADING)) {
                                intent = new Intent("clar.tanzania.luna.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(),
                                        FileDownloader.class);
                                intent.putExtra("clar.tanzania.luna.extra.FROM_URI", text);
                                intent.putExtra("clar.tanzania.luna.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("clar.tanzania.luna.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(intent);
                            }
                        }
                    }
                }
                return true;
            }
            case GROUP_PLAY:
            case GROUP_PLAY_SELECTED: {
                playTrackAt(itemId);
                getEventName();
                getString(R.string.Audio54906_activity_title);
                return true;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds, so a menu on another row does nothing.
            case GROUP_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playlistCounter = 0;
                    audioService.setCachingEnabled(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playlistCounter = 0;
                    audioService.setCachingEnabled(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Rewinds a track. The current track is sought to 0 in the player, and its saved cache
            // position is reset as well. For other tracks only the saved position is reset, which
            // needs the cache service. The list redraws if anything changed.
            case GROUP_START: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playlistCounter = 0;
                        audioService.setCachingEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy of the track, directly or by intent.
            case GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                        } else {
                            Intent deleteIntent = new Intent("clar.tanzania.luna.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("clar.tanzania.luna.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and list, restores the saved state, decides whether auto-play applies,
     * and then either asks the PlaylistManager for the playlist or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio54906_activity_title);
        }

        // With NO_ID as the inflated id, the inflated controls keep the id from their own layout
        // file. The stub is hidden if inflation returns nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView, because later code uses it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the full class name against the package name plus each array entry. For example,
        // entry "X" matches only a class named "<package>.X". With no match the index stays -1.
        if (activityIndex == -1) {
            // Find the index of this activity in the list of activity classes.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String myName = this.getClass().getName();
            String thisPackageName = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (myName.equals(thisPackageName + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Restore the saved Activity state.
        boolean showTrackInfoOnResume = false;
        // These keys mirror onSaveInstanceState. A pending info fetch counts as showing track
        // info, so the playlist is not loaded from a possibly stale cache in that case.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfoOnResume = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfoOnResume |= (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitleText = savedInstanceState.getString("StatusText");
            if (trackTitleText != null) {
                setTrackTitle(trackTitleText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A rotation or other recreation, or a launch from the notification, disables auto-play
        // and discards any requested track.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }
        // If the manager is idle, an expandable playlist is loaded from JSON with a maximum age of
        // 86400000 ms, which is one day, or 0 while track info is to be shown. A non-expandable
        // playlist is built here from the resource arrays and shown at once.
        if (!Audio54906_PlaylistManager.isProcessing(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load cached data unless the track info is being shown.
                loadPlaylist((!showingTrackInfo && !showTrackInfoOnResume) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
                expanderBuilder.playlistPath = "Audio54906/playlist_435475_271569_54906";
                expanderBuilder.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources resources = getResources();
                expanderBuilder.setTracks(
                        resources.getStringArray(R.array.Audio54906_track_files),
                        resources.getStringArray(R.array.Audio54906_track_titles),
                        resources.getStringArray(R.array.Audio54906_track_descriptions),
                        resources.getStringArray(R.array.Audio54906_track_types));
                expanderBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                expanderBuilder.shuffleMode = getShuffleMode();
                expanderBuilder.repeatMode = getRepeatMode();
                expanderBuilder.activityClassName = this.getClass().getName();
                playlist = expanderBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio54906_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Try to start the ad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 takes the text colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Builds the two dialogs once. Contents are set later in onPrepareDialog, which runs before
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                );
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                Dialog dialog = builder.create();
                return dialog;
            }
            // Cancelling the wait dialog stops the running info task and forgets the pending item.
            // Without a task, cancelling leaves those fields as they are.
            case DIALOG_TRACK_INFO_WAIT: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                                }
                            }
                        }
                );
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar only when sharing is allowed. The refresh item is
     * kept only for expandable playlists and starts spinning if that was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops any info fetch so its callback will not reach a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * result stays false for unhandled ids, and for the shuffle items, so the base class can still
     * handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before the playlist is rebuilt, so refreshPlaylistView
            // can scroll back afterwards.
            saveListState();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio54906_activity_title);
            result = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.share) {
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the current item's shareable uri. Without an active track it describes the
            // selected playlist item. The activity label is the last fallback.
            String trackInfo = "";
            if (audioService != null && audioService.hasActiveTrack()) {
                // Use the currently playing track name or URL.
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    trackInfo = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Use the currently-selected track name and description or URL.
                trackInfo = describeItem(playlist.getCurrentItem());
            }
            if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
            }

            // Launch activity to select application to handle ACTION_SEND.
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, trackInfo);
            startActivity(send);
            result = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            result = true;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position and player state are stored every time the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section's heading, line and text are shown only when its field is
     * non-empty. For the wait dialog, the pending item's type picks the task that fetches its
     * info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the track info.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_WAIT) {
            // A live stream with a changed uri is fetched remotely. An unchanged one shows at once
            // with empty metadata.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoReady(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        RemoteTrackInfoFetcher fetcher = new RemoteTrackInfoFetcher(listener);
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoReady(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                // Assets are read through a file descriptor from the app's asset manager. Any
                // other item goes to a URL task.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when one is set. For
                        // example, folder "music" and uri "a.mp3" give "music/a.mp3", while an
                        // empty or null folder, or a playlist still loading, opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                                        }
                                    }
                            );
                        }
                        return;
                    }
                }
                UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after recreation once the fetch had finished, the
            // wait dialog is simply removed.
            if (handler != null) {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                            }
                        }
                );
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes every time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 apply the sound only when the first result is granted. Other codes go to the
     * base class. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes ads. An EXPANDED status expands the playlist
     * again, and a SAVED status reloads it with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio54906_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance. onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read at save time, so it is stored only while the info dialog
     * is shown. Other fields are always written, even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitleText);
    }

    /**
     * The player service is bound unless a bind is done or pending. The cache service is bound on
     * every start. The receivers are registered only if missing, and onStop clears the references,
     * so each start registers them exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "clar.tanzania.luna.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("clar.tanzania.luna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound is set only when this connection completes. That flag is what lets
        // onStop unbind it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("clar.tanzania.luna.broadcast.STATE_CHANGED");
            playerFilter.addAction("clar.tanzania.luna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("clar.tanzania.luna.broadcast.POSITION_CHANGED");
            playerFilter.addAction("clar.tanzania.luna.broadcast.TRACK_CHANGED");
            playerFilter.addAction("clar.tanzania.luna.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("clar.tanzania.luna.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("clar.tanzania.luna.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Sync the UI with the current state of the player.
        refreshPlayerState();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache syncing,
     * unbinds both services, unregisters receivers and drops view references that the next start
     * looks up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist to external storage.
        if (playlistExpandable && !Audio54906_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the two outcome actions of SetRingtoneService, and tells them
     * apart by action string.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("clar.tanzania.luna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("clar.tanzania.luna.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives PlaylistManager results. Loaded and expanded playlists replace the field, keep the
     * stored shuffle and repeat modes, and are synced with the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the previous playlist. A null service playlist also counts as the same.
                boolean sameAsService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio54906_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Loaded playlists are saved again here. For expanded ones the manager already
                    // saved the file because SAVE_AFTER_EXPANDING was set.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistCounter = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file means the playlist is rebuilt from resources through the
                // manager.
                expandPlaylist();
            } else if ("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio54906_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistCounter = 0;
                    }
                }
                stopRefreshing();
            } else if ("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("clar.tanzania.luna.Audio54906.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, or valueOf throws. Only
                // ERROR_EXPANDING needs action, to stop the spinner that expandPlaylist started.
                String statusText = intent.getStringExtra("clar.tanzania.luna.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receive notifications from the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("clar.tanzania.luna.broadcast.STATE_CHANGED".equals(action)) {
                // Change in player state.
                String stateString = intent.getStringExtra("clar.tanzania.luna.extra.STATE");
                intent.getIntExtra("clar.tanzania.luna.extra.PLAYER_TYPE", 0);
                // The STATE extra is expected to hold an AudioService.State name.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    case Stopped: {
                        // On Stopped, the progress and duration reset and blinking stops. A real
                        // track title becomes empty, while the no_track placeholder stays.
                        resetProgress();
                        setTotalTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // A paused player makes the time display blink until the state changes.
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("clar.tanzania.luna.broadcast.POSITION_CHANGED".equals(action)) {
                // Change in playback position.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("clar.tanzania.luna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("clar.tanzania.luna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text has changed.
                String nowPlayingText = intent.getStringExtra("clar.tanzania.luna.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text arriving after a stop clears the title
                // instead, unless no_track is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped) {
                        // Clear the now-playing text once playback has stopped.
                        if (trackTitleText != null &&
                                !trackTitleText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("clar.tanzania.luna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("clar.tanzania.luna.broadcast.ERROR".equals(action)) {
                // There was some error in the player.
                String message = intent.getStringExtra("clar.tanzania.luna.extra.ERROR_MESSAGE");
                // Player errors take the place of the title text. refreshPlayerState keeps that
                // text until a stop or no-track state.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on storage and with the player's
     * current track. It runs in the background, returns whether any entry changed, and then
     * redraws the list on the main thread unless it was cancelled. Each loop checks isCancelled so
     * onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio54906 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Check if storage is available.
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as available here, because only file existence is
                // checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean cachingEnabled = CacheAvailability.isEnabled();

                // If this activity is bound to the service, we can more easily
                // keep the cache view in sync with the currently-playing track.
                if (activity.audioService != null) {
                    AudioItem currentActiveTrack;
                    // The current track is tracked only when the service holds this same playlist.
                    // Otherwise an empty item is used, which matches no row.
                    boolean currentIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (currentIsActive) {
                        currentActiveTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentActiveTrack = AudioItem.empty();
                    }
                    // Make sure the cache values are in sync.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriText = item.uri;
                            boolean thisIsTheCurrentTrack = false;
                            if (currentActiveTrack != null && item.uri != null &&
                                    currentActiveTrack.uri != null) {
                                // Uris are normalized and compared ignoring case, so small
                                // differences in form still identify the playing row.
                                thisIsTheCurrentTrack = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentActiveTrack.uri));
                            }
                            if (activity.audioCacheService.hasEntry(uriText)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uriText);
                                // An entry flagged as cached loses the flag when its file is
                                // missing or storage is unavailable. A DOWNLOADED entry without
                                // the flag gains it if the file exists, and otherwise falls back
                                // to NONE.
                                if (cacheItem.cached) {
                                    // File is marked as having been cached.
                                    // Make sure the file exists.
                                    boolean foundCacheFile = false;
                                    if (storageAvailable) {
                                        foundCacheFile = activity.cacheFileExists(cacheItem.filePath);
                                    }
                                    if (!foundCacheFile) {
                                        // Unmark this file as being cached if
                                        // the file was not found.
                                        activity.audioCacheService.setCacheFlag(uriText, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Downloaded but not flagged as cached.
                                    boolean foundCacheFile = false;
                                    if (storageAvailable) {
                                        foundCacheFile = activity.cacheFileExists(cacheItem.filePath);
                                    }
                                    if (foundCacheFile) {
                                        // Mark this file as being cached.
                                        activity.audioCacheService.setCacheFlag(uriText, true);
                                    } else {
                                        // Set status of this file to NONE.
                                        activity.audioCacheService.setStatus(uriText, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // The status read here comes from the entry fetched before those
                                // updates. QUEUED items are requested again while caching is
                                // enabled. A PLAYING or STREAMING status on any row other than the
                                // active track becomes STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (cachingEnabled &&
                                        status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Request the download of a queued item again.
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!currentIsActive || !thisIsTheCurrentTrack)) {
                                    // Set status of this file to STOPPED.
                                    activity.audioCacheService.setStatus(uriText, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active row then gets STREAMING or PLAYING from the player, or
                            // PAUSED. A stopped player leaves its status as it is.
                            if (currentIsActive && thisIsTheCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uriText, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uriText, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uriText, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Make sure the cache values are in sync.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriText = item.uri;
                            if (activity.audioCacheService.hasEntry(uriText)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriText);
                                if (cacheItem.cached) {
                                    // File is marked as having been cached.
                                    // Make sure the file exists.
                                    boolean foundCacheFile = false;
                                    if (storageAvailable) {
                                        foundCacheFile = activity.cacheFileExists(cacheItem.filePath);
                                    }
                                    if (!foundCacheFile) {
                                        // Unmark this file as being cached if
                                        // the file was not found.
                                        activity.audioCacheService.setCacheFlag(uriText, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Downloaded but not flagged as cached.
                                    boolean foundCacheFile = false;
                                    if (storageAvailable) {
                                        foundCacheFile = activity.cacheFileExists(cacheItem.filePath);
                                    }
                                    if (foundCacheFile) {
                                        // Mark this file as being cached.
                                        activity.audioCacheService.setCacheFlag(uriText, true);
                                    } else {
                                        // Set status of this file to NONE.
                                        activity.audioCacheService.setStatus(uriText, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * result is the Boolean from doInBackground. The list is redrawn only when something
         * changed, the task was not cancelled and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
