/*
 * Plays a queue of media items in the background through ExoPlayer, with a media-style foreground
 * notification and a media session for system controls. A start command carrying an
 * ArrayMediaItems bundle is turned into MediaItems kept in m_items. initializeData then fetches a
 * Firebase ID token and a messaging push token, and only after both arrive does it build the
 * player, whose HTTP requests carry those tokens as headers. It then loads the queue and sets up
 * the notification and session. Player state changes are broadcast on EventBus, while incoming
 * EventBus events toggle or switch tracks or shut the service down. Teardown goes through killExo
 * followed by stopSelf.
 */
package com.lorrolio.apps.igub2.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorrolio.apps.igub2.App;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.ArrayMediaItems;
import com.lorrolio.apps.igub2.objects.Media;
import com.lorrolio.apps.igub2.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the focus listener so the service itself can be passed to AudioManager and
 * AudioFocusRequest as the callback.
 */
public class MusicService2 extends Service implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "MusicService2";

    /**
     * The same id is given to PlayerNotificationManager and comes back through
     * onNotificationPosted into startForeground, so the foreground notification is the player
     * notification.
     */
    public static final int NOTIFICATION_ID = 600;
    /**
     * Must match between the channel created in initializeNotification and the
     * PlayerNotificationManager builder, or the notification has no channel on Android 8 and
     * later.
     */
    private static final String CHANNEL_ID = "com.lorrolio.apps.iopos.podcast";
    private static final String CHANNEL_NAME = "PODCAST";

    /**
     * Filled only by onStartCommand when no player exists yet, and read once, when
     * initializeData's token callback loads the player. Stays null when the service is started
     * without a bundle.
     */
    private ArrayList<MediaItem> m_items;

    private ExoPlayer player;
    private PlayerNotificationManager playerNotificationManager;
    private MediaSessionCompat mediaSession;

    /**
     * Static, so it is shared by every instance of the service; reset to the app artwork on each
     * initializeData. It serves as both the notification large icon and the icon of every session
     * queue entry.
     */
    private static Bitmap artwork;

    private AudioManager audioManager;
    /**
     * Only assigned on Android 8 (API 26) and later; older devices use the listener-based request
     * instead.
     */
    private AudioFocusRequest audioFocusRequest;

    /**
     * Stops foreground first, removing the notification, then releases the player, then ends the
     * service. killExo's null check makes this harmless if the player was never built.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Utils.SendKillService event) {
        stopForeground(true);
        killExo();
        stopSelf();
    }

    /**
     * Indexes match m_items order because the player gets the whole list at once. Example: if item
     * 2 is current and playing, position 2 pauses it and position 4 seeks to item 4. Events that
     * arrive before the player is built, or with an empty queue, are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Utils.SendClicMediaItemPosition event) {
        Log.e(TAG, "receive -> SendClicMediaItemPosition(" + event.position + ")");

        if(player != null && m_items != null && m_items.size() > 0) {
            if (player.getCurrentMediaItemIndex() == event.position) {
                Log.e(TAG, "Es el mateix");
                if (!player.isPlaying())
                    player.play();
                else
                    player.pause();
            }
            else {
                Log.e(TAG, "Canviem track");
                // C.TIME_UNSET seeks to the item's default position. The index change then reaches
                // onPositionDiscontinuity, which starts playback if it was paused.
                player.seekTo(event.position, C.TIME_UNSET);
            }
        }
        else
            Log.e(TAG, "No exo or no media");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArrayList<MediaItem> mediaItemsToPlay) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");

        // Registered before any start command is handled so kill and click events are never
        // missed; paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        // Focus is requested before any player exists, which is why onAudioFocusChange checks for
        // a null player.
        setAudioFocusChangeListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is controlled only through start
        // commands and EventBus.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");

        // Once a player exists, any extras on later starts are ignored; the start only resumes
        // playback and rebroadcasts the current item so a reopened screen can catch up. A player
        // with zero items makes this start do nothing.
        if(player != null) {
            if(player.getMediaItemCount() != 0) {
                Log.e(TAG, "ja estem reproduint");
                if (!player.isPlaying())
                    player.play();

                EventBus.getDefault().post(new Utils.SendNewMediaIsPlaying(player.getCurrentMediaItem(), player.getCurrentMediaItemIndex()));
            }
        }
        else {
            // A sticky restart delivers a null intent
            Bundle b = intent != null ? intent.getExtras() : null;

            if(b != null) {
                Log.e(TAG, "Service With bundle");
                // Precondition: the extras must hold an ArrayMediaItems under the key "items".
                ArrayMediaItems items = (ArrayMediaItems) b.getSerializable("items");
                m_items = new ArrayList<>(items.getItems().size());
                // One MediaItem per Media, in the same order, so player indexes equal list
                // positions. The Media id goes into both the request query and mediaId. The Media
                // object is kept as the tag, and title, description and theme become displayTitle,
                // subtitle/description and albumTitle.
                for (Media m : items.getItems())
                    m_items.add(new MediaItem.Builder()
                            .setUri("https://media.example/webservice/WebService3.asmx/media_getMedia?media_id=" + m.id)
                            .setMediaId(String.valueOf(m.id))
                            .setTag(m)
                            .setMediaMetadata(new MediaMetadata.Builder()
                                .setAlbumTitle(m.theme)
                                .setSubtitle(m.description)
                                .setDisplayTitle(m.title)
                                .setArtist(getString(R.string.app_name))
                                .setAlbumArtist(getString(R.string.app_name))
                                .setIsPlayable(true)
                                .setDescription(m.description)
                                .setArtworkUri(Uri.parse("android.resource://" + App.getApplication().getPackageName() + "/" + R.drawable.icnapogeu2022))
                            .build())
                            .build());

                for(MediaItem mi : m_items)
                    Log.e(TAG, "MediaItem RECEIVED " + mi.mediaMetadata.displayTitle);
            }
            else
                Log.e(TAG, "Service WithOUT bundle");

            // Called with or without items. With none, a player is still built and then shut down
            // after a short delay.
            initializeData();
        }

        // START_STICKY lets the system recreate the service after it is killed and call this again
        // with a null intent, which the extras check above handles.
        return START_STICKY;
    }

    /**
     * On API 26 and later, builds an AudioFocusRequest for media/music that accepts a delayed
     * gain; older versions use the stream-based call. The result of the request is not checked, so
     * playback proceeds either way.
     */
    private void setAudioFocusChangeListener() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            audioManager.requestAudioFocus(audioFocusRequest);
        }
        else {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }


    /**
     * Swiping the app away from recents stops playback and ends the service instead of leaving it
     * running in the foreground.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        stopForeground(true);
        killExo();
        stopSelf();
    }

    /**
     * The null check makes repeat calls only log. Order: stop and release the player, detach it
     * from the notification manager, which removes the notification, release the session, then
     * null the player so every other handler treats playback as gone.
     */
    private void killExo() {
        if(player != null) {
            Log.e(TAG, "killExo()");
            player.stop();
            player.release();
            if (playerNotificationManager != null)
                playerNotificationManager.setPlayer(null);
            mediaSession.release();
            player = null;
        }
        else {
            Log.e(TAG, "killExo() en null");
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");

        // Listeners are told the media is gone before EventBus registration is dropped.
        EventBus.getDefault().post(new Utils.SendMediaKilled());

        // Gives up the focus requested in onCreate so no focus callbacks reach a destroyed
        // service.
        audioManager.abandonAudioFocus(this);

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Asynchronous: this returns at once, and the player is only built inside the nested token
     * callbacks. The service stops itself when no user is signed in or when either token request
     * fails.
     */
    public void initializeData() {
        //Initialize the ExoPlayer
        artwork = BitmapFactory.decodeResource(getResources(), R.drawable.artwork);//Always start with application artwork...

        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Passing true forces a token refresh, so the Authorization header starts with a
            // freshly issued token.
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(tokenResult -> {

                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(pushId -> {
                // A second start that came before these callbacks ran called initializeData
                // again. The first callback's player already loads the items that start left in
                // m_items, so no second player is built.
                if (player != null)
                    return;

                // Cross-protocol redirects let a request follow redirects between http and https.
                DefaultHttpDataSource.Factory defaultHttpDataSourceFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
                // The ID token and push id are captured when the player is built, so every request
                // made during this player's lifetime, one per created data source, carries the
                // same header values.
                DataSource.Factory dataSourceFactory = () -> {
                    HttpDataSource dataSource = defaultHttpDataSourceFactory.createDataSource();
                    // Set a custom authentication request header.
                    dataSource.setRequestProperty("Authorization", tokenResult.getToken());
                    dataSource.setRequestProperty("Content-Type", "audio/mpeg");//file extension format
                    dataSource.setRequestProperty("AppName", "icnp");//application code
                    dataSource.setRequestProperty("PushId", pushId);//PushId
                    dataSource.setRequestProperty("Type", "android");
                    dataSource.setRequestProperty("system", "android");
                    return dataSource;
                };

                // DefaultMediaSourceFactory uses the header-adding factory, so every item URI is
                // fetched with the headers above.
                player = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                    .build();

                // After the last item the queue wraps to the first, which arrives as a position
                // discontinuity rather than STATE_ENDED.
                player.setRepeatMode(Player.REPEAT_MODE_ALL);

                // Translates player callbacks into EventBus messages carrying the current item and
                // its index.
                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                        Log.e(TAG, "onPlayWhenReadyChanged " + playWhenReady + " reason: " + reason);

                        // playWhenReady false covers both user pauses and focus-loss pauses, and
                        // both are reported as stopped.
                        if (!playWhenReady)
                            EventBus.getDefault().post(new Utils.SendAllMediaIsStopped());
                        else
                            EventBus.getDefault().post(new Utils.SendNewMediaIsPlaying(player.getCurrentMediaItem(), player.getCurrentMediaItemIndex()));
                    }

                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        // BUFFERING and READY report the current item, while ENDED and IDLE both
                        // report that everything has stopped.
                        switch (playbackState) {
                            case Player.STATE_BUFFERING:
                                Log.e(TAG, "onPlaybackStateChanged Buffer " + playbackState);

                                EventBus.getDefault().post(new Utils.SendNewMediaIsBuffering(player.getCurrentMediaItem(), player.getCurrentMediaItemIndex()));
                                break;
                            case Player.STATE_READY:
                                Log.e(TAG, "onPlaybackStateChanged Ready " + playbackState);

                                EventBus.getDefault().post(new Utils.SendNewMediaIsPlaying(player.getCurrentMediaItem(), player.getCurrentMediaItemIndex()));
                                break;
                            case Player.STATE_ENDED:
                            case Player.STATE_IDLE:
                                Log.e(TAG, "onPlaybackStateChanged idle|ended" + playbackState);

                                EventBus.getDefault().post(new Utils.SendAllMediaIsStopped());
                                break;
                        }
                    }

                    @Override
                    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
                        // Only item changes matter: auto-advance, a seek to another index, or the
                        // repeat wrap. Seeks within one item keep the same index and are ignored.
                        if(oldPosition.mediaItemIndex != newPosition.mediaItemIndex) {
                            Log.e(TAG, "Canviem de " +  oldPosition.mediaItemIndex + " a " + newPosition.mediaItemIndex);

                            EventBus.getDefault().post(new Utils.SendNewMediaIsBuffering(player.getCurrentMediaItem(), newPosition.mediaItemIndex));

                            // Makes a switch to another item always play, even if the previous
                            // item was paused.
                            if(!player.isPlaying())
                                player.play();

                            EventBus.getDefault().post(new Utils.SendNewMediaIsPlaying(player.getCurrentMediaItem(), newPosition.mediaItemIndex));
                        }
                    }
                });

                // Must come after the player is created, because it hands the player to the
                // notification manager and session connector.
                initializeNotification();

                // Items are added before prepare so the renderers start on the first queued item,
                // and play then starts it.
                if(m_items != null && m_items.size() > 0) {
                    Log.e(TAG, "m_items > 0");
                    //Load all queue
                    player.addMediaItems(m_items);
                    //Prepare the player. This initializes the required renderers.
                    player.prepare();
                    //Start the playback
                    player.play();
                }
                else {
                    // Task success listeners run on the main thread by default, so this Handler
                    // posts to the main looper. The 1500 ms delay lets the freshly built
                    // notification and session settle before they are torn down.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //If we have no media, close the service
                            Log.e(TAG, "m_items null o 0");
                            // Releases the player, notification and session that were just built
                            // for the empty queue.
                            killExo();
                            Log.e(TAG, "killExo() done");
                            stopSelf();
                        }
                    }, 1500);
                }
            }).addOnFailureListener(new OnFailureListener() {//getToken
                @Override
                public void onFailure(@NonNull Exception e) {
                    // No player has been built on either failure path, so stopping the service is
                    // the only cleanup needed.
                    stopSelf();
                }
            });
            }).addOnFailureListener(new OnFailureListener() {//getIdToken
                @Override
                public void onFailure(@NonNull Exception e) {
                    stopSelf();
                }
            });
        }
        else
            stopSelf();
    }

    /**
     * Requires player to be non-null when called. It creates the channel, the player notification,
     * and a media session wired to the player.
     */
    public void initializeNotification() {
        //Initialize the player notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating a channel whose id already exists leaves its importance and light
            // settings as they were first set.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        playerNotificationManager = new PlayerNotificationManager.Builder(this, NOTIFICATION_ID, CHANNEL_ID)
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        Log.e(TAG, "onNotificationPosted");
                        // An ongoing notification (playing) promotes the service to the
                        // foreground. A non-ongoing one (paused) leaves foreground but keeps the
                        // notification, so the user can swipe it away.
                        if (!ongoing)
                            stopForeground(false);
                        else
                            startForeground(notificationId, notification);
                    }

                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        Log.e(TAG, "onNotificationCancelled");
                        // Dismissing the notification ends playback and the service.
                        killExo();
                        stopSelf();
                    }
                })
                .setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {
                    @NonNull
                    @Override
                    public CharSequence getCurrentSubText(Player player) {
                        // Subtitle, title and content text come from the MediaMetadata built in
                        // onStartCommand: the description, the title and the theme.
                        return player.getCurrentMediaItem().mediaMetadata.subtitle;
                    }

                    @NonNull
                    @Override
                    public CharSequence getCurrentContentTitle(Player player) {
                        return player.getCurrentMediaItem().mediaMetadata.displayTitle;
                    }

                    @Nullable
                    @Override
                    public CharSequence getCurrentContentText(Player player) {
                        return player.getCurrentMediaItem().mediaMetadata.albumTitle;
                    }

                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        // Returns the shared artwork directly, so the callback for loading an icon
                        // later is never used.
                        return artwork;
                    }

                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        // With no content intent, tapping the notification body opens nothing.
                        return null;
                    }
                })
                .build();

        //Set unselected color to notification
        playerNotificationManager.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));

        //Others
        playerNotificationManager.setColorized(false);
        playerNotificationManager.setDefaults(600);
        playerNotificationManager.setUseFastForwardActionInCompactView(true);
        playerNotificationManager.setUseFastForwardAction(true);
        playerNotificationManager.setUsePreviousAction(true);
        playerNotificationManager.setUseNextAction(true);
        playerNotificationManager.setUseRewindAction(true);
        playerNotificationManager.setUseStopAction(false);
        playerNotificationManager.setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            playerNotificationManager.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
        playerNotificationManager.setSmallIcon(R.mipmap.ic_launcher);
        playerNotificationManager.setUseChronometer(true);

        // The connector turns session transport controls into player calls, allowing only play,
        // pause, play/pause toggle and seek. Its queue navigator publishes one entry per player
        // item.
        mediaSession = new MediaSessionCompat(this, "MEDIA_SESSION");
        mediaSession.setActive(true);
        MediaSessionConnector connector = new MediaSessionConnector(mediaSession);
        // The actions are bit flags, combined with bitwise OR into one mask.
        connector.setEnabledPlaybackActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO);
        connector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                Log.e(TAG, "MediaDescription conn mediaId: " + player.getMediaItemAt(windowIndex).mediaId);
                Log.e(TAG, "MediaDescription conn displayTitle: " + player.getMediaItemAt(windowIndex).mediaMetadata.displayTitle);
                Log.e(TAG, "MediaDescription conn subtitle: " + player.getMediaItemAt(windowIndex).mediaMetadata.subtitle);
                Log.e(TAG, "MediaDescription conn description: " + player.getMediaItemAt(windowIndex).mediaMetadata.description);
                return new MediaDescriptionCompat.Builder()
                        .setMediaId(player.getMediaItemAt(windowIndex).mediaId)
                        .setTitle(player.getMediaItemAt(windowIndex).mediaMetadata.displayTitle)
                        .setIconBitmap(artwork)
                        .setSubtitle(player.getMediaItemAt(windowIndex).mediaMetadata.subtitle)
                        .setDescription(player.getMediaItemAt(windowIndex).mediaMetadata.description)
                        .build();
            }
        });
        connector.setPlayer(player);
        // Linking the session token lets the notification act as a media-style notification tied
        // to this session.
        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        playerNotificationManager.setPlayer(player);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus may change before the player exists or after it was released
        if(player == null)
            return;

        // Gain constants are positive and loss constants, including transient and duck, are
        // negative. So any gain calls play, and any loss pauses only if something is playing.
        if(focusChange>0) {//resume
            player.play();
        }
        else if(focusChange<=0) {//loss
            if(player.isPlaying())
                player.pause();
        }
    }
}
