/*
 * Drives a single MediaPlayer through the states Stopped, Preparing, Playing and Paused, making a
 * new player for each track. The player's source is chosen from the asset folder, the cache or the
 * network. Commands arrive through onStartCommand, and the player's callbacks advance or stop the
 * playlist. Each state or title change refreshes the foreground notification and is broadcast. An
 * offline PLAY for another playlist is parked in the pending fields and finished by the static
 * hooks once the playlist manager reports back.
 */
package clar.tanzania.luna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds it to read the player
 * state and starts it with the PLAY / PAUSE / STOP / NEXT / PREVIOUS actions. Changes are
 * reported over LocalBroadcastManager. All work runs on the main thread, since the playlist
 * objects are shared with the screen without locks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String CHANNEL_ID = "audio_service";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist manager's static hooks (offline play).
     */
    private static AudioService instance;

    /**
     * Tracks started since the screen last handed over a playlist (the screen resets it).
     */
    public int playlistCounter;

    private Playlist playlist;
    private boolean cachingEnabled;
    private State state = State.Stopped;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Starts empty, so the first non-empty title triggers a broadcast from setNowPlayingText.
     */
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    /**
     * An offline PLAY for a playlist this service does not hold waits here until the playlist
     * manager has loaded that playlist.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no track was named; handlePlay stores whatever index the PLAY carried, -1 included.
     */
    private int pendingTrackIndex = -1;
    /**
     * Sent to ask the playlist manager for the load; null means nothing can be asked for.
     */
    private PendingIntent pendingLoadIntent;

    /**
     * These strings are the same ones onStartCommand compares the incoming action against.
     */
    public String getPlayAction() {
        return "clar.tanzania.luna.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "clar.tanzania.luna.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "clar.tanzania.luna.audio.action.STOP";
    }

    public String getNextAction() {
        return "clar.tanzania.luna.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "clar.tanzania.luna.audio.action.PREVIOUS";
    }

    /**
     * Called by the playlist manager on its worker thread after a load. The playlist is taken on
     * the main thread, where the service and the screen use it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The post moves the check onto the main thread, where instance and the pending fields are
        // changed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                // The loaded playlist is dropped if the service is gone or a later PLAY or STOP
                // has replaced or cleared the pending id.
                AudioService service = instance;
                if (service != null && service.isWaitingFor(loaded.playlistId)) {
                    int index = service.pendingTrackIndex;
                    // The index is copied first because clearPending resets it, and clearing first
                    // means a second load of the same playlist does not restart playback.
                    service.clearPending();
                    service.setPlaylist(loaded);
                    service.playTrack(index);
                }
            }
        });
    }

    /**
     * Called by the playlist manager on its worker thread after an expand. The manager saves the
     * expanded playlist before it reads the next LOAD, so asking again finds the file.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(expanded.playlistId)) {
                    // Sends the same pending intent again; the pending id and track index stay set
                    // for the load that follows.
                    service.sendLoadIntent();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy only while it still points to this service, so a newer
        // instance is never cleared by an older one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service weakly.
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing beyond the return.
        String action = intent != null ? intent.getAction() : null;
        if ("clar.tanzania.luna.audio.action.PLAY".equals(action)) {
            handlePlay(intent);
        } else if ("clar.tanzania.luna.audio.action.PAUSE".equals(action)) {
            // PAUSE is ignored during Preparing, so that track still starts once it is prepared.
            if (state == State.Playing) {
                mediaPlayer.pause();
                setState(State.Paused);
            }
        } else if ("clar.tanzania.luna.audio.action.STOP".equals(action)) {
            // STOP also drops a parked offline request, so a playlist that loads later does not
            // start playing.
            clearPending();
            stopPlayback();
        } else if ("clar.tanzania.luna.audio.action.NEXT".equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // playTrack then plays whatever index the playlist now holds; an index with no
                // item leaves playback as it was.
                playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        } else if ("clar.tanzania.luna.audio.action.PREVIOUS".equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.moveToPrevious();
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra("clar.tanzania.luna.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("clar.tanzania.luna.extra.PLAYLIST_ID");
        clearPending();
        // A PLAY naming the playlist already held, or naming none, is played from the held
        // playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            // Offline play of a playlist this service does not hold: have it loaded, then play.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingLoadIntent = intent.getParcelableExtra("clar.tanzania.luna.extra.PLAYLIST_LOAD_INTENT");
            String title = intent.getStringExtra("clar.tanzania.luna.extra.TITLE");
            // Shows the requested title at once while the playlist loads.
            setNowPlayingText(title != null ? title : "");
            sendLoadIntent();
            return;
        }
        if (playlist == null) {
            return;
        }
        // For example, paused on track 2, a PLAY with index 2 or -1 resumes, while index 3 starts
        // track 3 from the beginning.
        if (state == State.Paused
                && (index == -1 || AudioItem.isSame(playlist.getItem(index), currentItem))) {
            mediaPlayer.start();
            setState(State.Playing);
        } else if (index == -1) {
            // With index -1 nothing happens while Playing or Preparing; from Stopped, the first
            // track starts.
            if (state == State.Stopped) {
                playTrack(0);
            }
        } else {
            playTrack(index);
        }
    }

    private boolean isWaitingFor(String playlistId) {
        return pendingPlaylistId != null && pendingPlaylistId.equals(playlistId);
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingLoadIntent = null;
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the track at the index: an asset from the playlist folder, a cached file when the
     * cache holds one, else the uri streamed.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index is stored only after the item check, so an index with no item leaves the
        // playlist position alone.
        playlist.setCurrentIndex(index);
        // The old player is released first, and the identity checks in onPrepared, onCompletion
        // and onError ignore any late callback from it.
        releasePlayer();
        currentItem = item;
        streaming = false;
        // Counts every start attempt, including those that fail in setDataSource.
        playlistCounter++;
        mediaPlayer = new MediaPlayer();
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off and needs the WAKE_LOCK
        // permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The same path rule as the screen: relative to the folder when one is set.
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                // folder uses the uri as it stands.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed in finally whether setDataSource succeeds or throws.
                    afd.close();
                }
            } else {
                String cachedPath = getCachedPath(item.uri);
                if (cachedPath != null) {
                    mediaPlayer.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    mediaPlayer.setDataSource(item.uri);
                }
            }
            // prepareAsync returns at once and onPrepared starts playback later, so the state set
            // below is Preparing.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // The catch returns before TRACK_CHANGED and Preparing go out, so the screen sees only
            // Stopped and then the error.
            failTrack(item);
            return;
        }
        // Order of broadcasts: title, then track change, then state.
        setNowPlayingText(item.title != null ? item.title : "");
        broadcast(new Intent("clar.tanzania.luna.broadcast.TRACK_CHANGED"));
        setState(State.Preparing);
    }

    /**
     * The file of a cached track, or null when the track is not cached or its file is gone.
     */
    private String getCachedPath(String key) {
        // Reads the map registered under the main cache file; before that map is registered, every
        // non-asset track streams.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isCached(key)) {
            String path = cacheMap.getPath(key);
            // The file check covers a cached file that was deleted while its index entry stayed.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * The stop goes out before the error, so the screen's Stopped handling does not blank the
     * message.
     */
    private void failTrack(AudioItem item) {
        stopPlayback();
        Intent error = new Intent("clar.tanzania.luna.broadcast.ERROR");
        error.putExtra("clar.tanzania.luna.extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play_track, item.title != null ? item.title : item.uri));
        broadcast(error);
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setNowPlayingText("");
        setState(State.Stopped);
        // A bound screen keeps the service alive; otherwise a stopped player has no reason to run.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(State newState) {
        // The notification is rebuilt on every call, but STATE_CHANGED goes out only on a real
        // change; a second playTrack during Preparing sends TRACK_CHANGED with no state broadcast.
        boolean changed = state != newState;
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so that the state travels with the playlist object the
            // screen holds.
            playlist.playerState = newState;
        }
        if (newState == State.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        } else {
            // Called again on each change so the notification shows the current track.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        if (changed) {
            Intent intent = new Intent("clar.tanzania.luna.broadcast.STATE_CHANGED");
            intent.putExtra("clar.tanzania.luna.extra.STATE", newState.name());
            broadcast(intent);
        }
    }

    private void setNowPlayingText(String text) {
        // Callers replace a null title with "" before calling, since a null text would fail at
        // equals.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = new Intent("clar.tanzania.luna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra("clar.tanzania.luna.extra.NOW_PLAYING_TEXT", text);
            broadcast(intent);
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the DEFAULT category, so a receiver's filter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true).setOngoing(true)
                .setShowWhen(false);
        if (playlist != null) {
            builder.setContentText(playlist.name);
            if (playlist.sourceId != null) {
                // Opens the playlist's screen; fromNotification keeps it from auto-playing.
                Intent intent = new Intent();
                // sourceId is taken as the class name of a component in this app's package.
                intent.setClassName(this, playlist.sourceId);
                intent.putExtra("fromNotification", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
                // replaces its extras on each rebuild.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return builder.build();
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        // A callback from a replaced player is ignored.
        if (player == mediaPlayer) {
            player.start();
            setState(State.Playing);
        }
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        // When the AUTOMATIC advance reports that there is no next track, playback stops and the
        // service stops itself.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        // currentItem is null after stopPlayback, so an error reported after a stop is ignored.
        if (player == mediaPlayer && currentItem != null) {
            failTrack(currentItem);
        }
        // Handled: no onCompletion follows.
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only swaps the reference: the current track keeps playing, and the new playlist's
        // playerState is set at the next state change.
        this.playlist = playlist;
    }

    public void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when the current track plays from its remote uri rather than an asset or cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasActiveTrack() {
        return state != State.Stopped && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds, -1 while nothing is prepared.
     */
    public int getCurrentPosition() {
        // The player is queried only while it is prepared; Preparing and Stopped give -1.
        if (state == State.Playing || state == State.Paused) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Milliseconds, -1 while nothing is prepared.
     */
    public int getDuration() {
        if (state == State.Playing || state == State.Paused) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    public void seekTo(int position) {
        // Seeks are ignored while Stopped or Preparing; the broadcast carries the requested
        // position, not the one the player reaches.
        if (state == State.Playing || state == State.Paused) {
            mediaPlayer.seekTo(position);
            Intent intent = new Intent("clar.tanzania.luna.broadcast.POSITION_CHANGED");
            intent.putExtra("clar.tanzania.luna.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF is reported, and setRepeatMode changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
