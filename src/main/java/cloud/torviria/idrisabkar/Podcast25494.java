package cloud.torviria.idrisabkar;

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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Receives row taps and context menu build requests from PlaylistAdapter, and button clicks from
 * the player controls, through the three listener interfaces it implements.
 */
public class Podcast25494 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The playlist shown in the list. It is replaced by the service's instance when the service
     * connects holding an equal playlist, and by the manager's playlist when a loaded or expanded
     * playlist is reported.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * the binding between onStop and onDestroy; callers null-check it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache binding connects and cleared in onStop after unbinding; while it is null,
     * cache actions are sent to the service as start intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi dataObserver;
    /**
     * cacheBindRequested is set before bindService and cacheBound on connection, so onStart does
     * not bind a second time while a connection is still pending.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the latest sync task so onStop can cancel it; starting a new sync overwrites the field
     * without cancelling an older task.
     */
    private PlaylistCacheTask playlistCacheTask;

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Refreshed from the podcast preferences each time the activity starts.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;

    private int lastPlayedPosition = -536870913;
    private int lastSeekPosition = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * serviceBinding marks a bind request in flight so onStart and playTrackAt do not bind again;
     * onStop resets both flags together when unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
 
    /**
     * These gate the ringtone, notification, alarm and share actions; a context action whose flag
     * is false does nothing.
     */
    private boolean ringtoneAllowed = false;
 
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean playlistExpandable;
    private boolean shareMenuVisible = false;

    // Toggled by the blink timer to show or hide the current time.
    private boolean timeBlinkVisible = false;

    // Posts work to the main thread.
    private final Handler mainHandler = new Handler();

    // Display rotation at creation time.
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
     * onServiceConnected or updateEpisodeList, whichever first has both a playlist and a service,
     * and reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played once the service and playlist are both ready; onCreate clears
     * it.
     */
    private boolean autoPlayPending;

    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once it finds the item. It is kept across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean refreshNeeded;

    private boolean configChanging;

    /**
     * Holds the toolbar color from onToolbarSwatchReady, which ignores the -1 value.
     */
    private int toolbarColor;
 
    /**
     * Static, so one value is shared by all instances; onBuildContextMenu adds the download
     * entries only when it is true.
     */
    private static boolean downloadMenuEnabled;

    private static final String PLAYLIST_PREFIX = "Podcast25494";
    /**
     * Evaluates to "Podcast25494_playlist.json", the file the playlist manager loads from and
     * saves to.
     */
    private static final String TRACK_LIST_JSON_FILENAME = PLAYLIST_PREFIX + "_playlist.json";

    /**
     * Ids for the managed dialogs that onCreateDialog creates and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the write-settings screen; it is distinct from the permission request codes
     * 1 to 3, which stand for ringtone, notification and alarm.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Menu group ids that name the action of each context menu entry; onContextItemSelected
     * switches on the group and reads the playlist index from the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Each run applies the current flag and then flips it, so successive runs alternate between
     * showing and hiding the current time; runs before the time view has been looked up do
     * nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time label, then reposts itself
     * one second later while the service is still playing, so it stops by itself once playback
     * stops. A position of -1 shows as 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast25494.this.seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Wraps the play intent in a service PendingIntent so the cache service can start playback
     * after a download. The caller supplies a distinct request code so separate pending intents
     * are not merged by the system.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int position, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, position, title), 0);
    }

    /**
     * Builds an AudioService PLAY intent for the given track index with player type 2. It adds the
     * playlist id when a playlist is given, the playlist manager's action prefix, and the title
     * when it is non-empty. It also nests a PendingIntent that asks the playlist manager to load
     * the saved playlist JSON, so the service can obtain the playlist without this activity.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String title) {
        Intent intent = new Intent("cloud.torviria.idrisabkar.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("cloud.torviria.idrisabkar.extra.TRACK_INDEX", position);
        intent.putExtra("cloud.torviria.idrisabkar.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            intent.putExtra("cloud.torviria.idrisabkar.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("cloud.torviria.idrisabkar.extra.PLAYLIST_MANAGER_PREFIX", Podcast25494_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty()) {
            intent.putExtra("cloud.torviria.idrisabkar.extra.TITLE", title);
        }
        Intent loadIntent = Podcast25494_PlaylistManager.createLoadIntent(context, TRACK_LIST_JSON_FILENAME);
        // A fresh request code keeps this load PendingIntent from matching an earlier one with an
        // equal intent, which the system would otherwise reuse instead of creating a new one.
        int code = RequestCodes.nextRequestCode();
        PendingIntent loadPending = PendingIntent.getService(context, code, loadIntent, 0);
        intent.putExtra("cloud.torviria.idrisabkar.extra.PLAYLIST_LOAD_INTENT", loadPending);
        return intent;
    }

    // Builds the "listening to" text for an item: title (artist, album, date) uri.
    private String describeTrack(AudioItem item) {
        // Example: title "Ep 1", no artist, album "Show", no date and uri "u" give "Ep 1 (Show)
        // u". With no title the text is just "u", and a null item leaves it empty; the result is
        // always wrapped by the listening_to string.
        String desc = "";
        if(item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                desc = title;
                // The parenthesis is added only when at least one of artist, album or date is
                // non-empty; each part after the first is joined with ", ", so no leading comma
                // appears.
                if (hasArtist || hasAlbum || hasDate) {
                    desc += " (";
                    Date releaseDate;
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) desc += ", " + album;
                        if (hasDate) {
                            releaseDate = DateParser.parse(date);
                            // The date string is parsed and then reformatted as an abbreviated
                            // locale date.
                            desc += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            desc += album;
                            if (hasDate) {
                                releaseDate = DateParser.parse(date);
                                desc += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasDate) {
                                releaseDate = DateParser.parse(date);
                                desc += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    desc += ")";
                }
                // Separates the description from the uri that follows.
                if (desc.length() > 0) desc += " ";
                desc += item.uri;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) desc = item.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Text for the track info dialog: showTrackInfo fills it, onPrepareDialog reads it, and it is
     * kept across recreation in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be on screen; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
    /**
     * Scroll offset of the dialog's description; onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * pendingTrackItem is the item whose info is being fetched and pendingTask the background
     * fetch; both are cleared when results arrive or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    LoadTask pendingTask;

    /**
     * Stores the request type (1 ringtone, 2 notification, 3 alarm) and the item index so the
     * result callback can finish the action. If the storage permission is missing it asks for it,
     * showing a rationale first when the platform says one is due; the request code is the type,
     * which onRequestPermissionsResult maps back. If the permission is already held, it sets the
     * sound at once.
     */
    private void handleStoragePermission(final int requestType, final int itemIndex) {
        pendingPermissionType = requestType;
        pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored type as the request code, because this
                                    // callback runs after the method has returned.
                                    ActivityCompat.requestPermissions(Podcast25494.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or cancelling the rationale drops the pending
                                    // request so a later result cannot act on it.
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            // Permission has already been granted
            switch(requestType) {
                // Type codes map to RingtoneManager types here and in onRequestPermissionsResult;
                // other values do nothing.
                case 1:          setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2:          setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:          setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
            }
            // The pending values are cleared once the action has run.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a saved copy no
     * older than age milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.action.LOAD", null, this, Podcast25494_PlaylistManager.class);
        intent.putExtra("cloud.torviria.idrisabkar.PlaylistManager.extra.FILENAME", TRACK_LIST_JSON_FILENAME);
        intent.putExtra("cloud.torviria.idrisabkar.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Called from the fetch tasks' listeners, so the dialog work is posted to the main thread.
     * Clearing pendingTask and pendingTrackItem first stops the progress dialog's cancel handler
     * from acting on a finished fetch and keeps the item out of the saved instance state.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if(mainHandler != null) mainHandler.post(new Runnable(){
            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so the next showDialog
                // call creates it afresh.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String line_separator = System.getProperty("line.separator");
                // Metadata counts only when it is neither null nor the shared empty instance;
                // otherwise the dialog shows the item title and no stream section.
                if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                    // Example: item title "Live" and song title "Song" give "Live", two line
                    // breaks, then "Song"; an empty song title leaves just "Live".
                    trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? item.title + line_separator + line_separator + trackMetadata.getSongTitle() : item.title;
                    // Builds the stream section, one value per line: online when status is
                    // non-zero, then current and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast =
                            getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                    + line_separator
                                    + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                                    + line_separator
                                    + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                                    + line_separator
                                    + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                                    + line_separator
                                    + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are cleared so onPrepareDialog hides those sections; only
                // the description comes from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A freshly filled dialog starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isDifferentFromLastBad(item.uri);
            }
        });
    }

    /**
     * The same click listener serves OK and Cancel, so it tells them apart by the button value;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The ringtone request that is waiting on a permission: type 1 to 3 and a playlist index, or
     * -1 when there is none. The handle methods set these, and they are read after the permission
     * result or the settings screen returns.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false.
     */
    private boolean isDifferentFromLastBad(final String url) {
        // This is intentionally available for any thread to call.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Volatile because the metadata listener writes it from the fetch while the main thread reads
     * it. It holds the html value passed to the listener when a fetch returned no metadata, and it
     * is kept across recreation in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Always shows the rationale first. On OK it opens the system screen where the user can let
     * this app modify system settings, and the pending values wait for onActivityResult, which
     * continues with the storage permission step.
     */
    private void handleWriteSettingsPermission(final int requestType, final int itemIndex) {
        pendingPermissionType = requestType;
        pendingPermissionItem = itemIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // launch activity to show the settings for this app
                            // and the user can flip it on
                            Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri targets this app's entry on that settings screen.
                            settings.setData(Uri.parse("package:cloud.torviria.idrisabkar"));
                            startActivityForResult(settings, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * Also stores the text in statusText so onSaveInstanceState can restore the title. The view is
     * looked up lazily because onStop and playTrackAt clear the cached reference.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if(titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * The view is looked up once and cached, so later calls skip findViewById; nothing happens if
     * the layout has no such view.
     */
    private void setCurrentTime(String value) {
        if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Marks the index as current in the playlist. Then, when the adapter has an item there and the
     * service is bound, it makes this playlist the service's active one and starts a PLAY intent
     * for the index. It relies on episodeList, which onCreate sets.
     */
    private void playTrackAt(int item_index) {
        if(playlist != null) playlist.setCurrentIndex(item_index);
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(item_index) : null;
        if (item != null && audioService != null) {
            // If there is a current playlist, this sets it as the
            // current active playlist in the service.
            audioService.setPlaylist(playlist);
            // Puts the service in player mode 2, the same value this activity passes as
            // PLAYER_TYPE in its intents.
            audioService.playerMode = 2;
            audioService.setAutoPlay(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("cloud.torviria.idrisabkar.extra.TRACK_INDEX", item_index);
            // resume from the saved position of the track, if any
            if(audioCacheService != null) {
                // The cache service returns the saved position for the uri; only non-negative
                // values are sent, so a track with no saved position starts from the beginning.
                int seekPos = audioCacheService.getProgress(item.uri);
                if(seekPos >= 0) intent.putExtra("cloud.torviria.idrisabkar.extra.SEEK_TO", seekPos);
            }
            startService(intent);
            // Drops the cached title view so the next setTrackTitle looks it up again.
            titleView = null;

            // Binding after startService covers a call made before the onStart binding has
            // connected, unless a bind is already pending.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone only, that the device can make calls; each
     * failed check shows its own toast. When all checks pass, SetRingtoneService receives the
     * item, the playlist folder and the ringtone type and does the work.
     */
    private void setAsRingtoneOrSound(int viewPosition, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(viewPosition) ? playlist.getItem(viewPosition) : null;
                if (item != null) {
                    if(item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone can only be set on a device with phone capability.
                        if(!isCallCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("cloud.torviria.idrisabkar.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("cloud.torviria.idrisabkar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("cloud.torviria.idrisabkar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types this activity uses; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);

        }
        return getString(id);
    }

    /**
     * Applies the mode to the service and to the activity's playlist, then stores its name under
     * REPEAT_MODE; commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // This preferences file is separate from the getPreferences file that holds the scroll
        // position.
        SharedPreferences preferences = getSharedPreferences("cloud.torviria.idrisabkar.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One toast is created and reused, so repeated taps replace its text rather than
            // queueing several toasts.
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
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to the JSON file. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING,
     * and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25494_PlaylistManager.class);
        // Sets an empty current playlist with the default key before expanding, with manual
        // advance and repeat off, so the manager starts from a blank playlist.
        setEmptyCurrentPlaylist(currentShuffleMode());
        intent.putExtra("cloud.torviria.idrisabkar.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25494_track_files);
        intent.putExtra("cloud.torviria.idrisabkar.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25494_track_titles);
        intent.putExtra("cloud.torviria.idrisabkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25494_track_descriptions);
        intent.putExtra("cloud.torviria.idrisabkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25494_track_types);
        intent.putExtra("cloud.torviria.idrisabkar.PlaylistManager.extra.FILENAME", TRACK_LIST_JSON_FILENAME);
        intent.putExtra("cloud.torviria.idrisabkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The new playlist has no items; only the manager's shared current playlist changes, not this
     * activity's field.
     */
    private void setEmptyCurrentPlaylist(Playlist.ShuffleMode shuffleMode) {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = DEFAULT_PLAYLIST_KEY;
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "cloud.torviria.idrisabkar.Podcast25494_Episode";
        Playlist newPlaylist = builder.build();
        Podcast25494_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    /**
     * Evaluates to "Podcast25494/podcast_playlist_0".
     */
    private static final String DEFAULT_PLAYLIST_KEY = PLAYLIST_PREFIX + "/" + "podcast_playlist_0";

    /**
     * Creates the adapter on the first call; later calls swap in the current playlist and cache
     * API. It then restores the saved scroll position and, when both a playlist and the service
     * are available, handles a pending autoplay request.
     */
    private void updateEpisodeList() {
        if(episodeList == null) return;
        if(episodeList.getAdapter() == null) {
            episodeList.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null) {
                    adapter.setCacheApi(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {

            // The request is acted on only when the service is preparing, or is paused on another
            // playlist, and it is consumed either way. Example: autoPlayTrack 3 with the service
            // paused on another playlist plays track 3 and resets the field to -1.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // There is no autoplay request, so nothing is left to reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    private String statusText;
    private TextView titleView;

    /**
     * Receives the audio service binding. On connection it settles which playlist object both
     * sides use, starts a cache sync and runs any autoplay request. On disconnection it only
     * clears serviceBound, and audioService keeps its reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            audioService = (AudioService) ((LocalBinder)binder).service.get();
            serviceBound = true;
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist with
                // autoplay on.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 2;
                    audioService.setAutoPlay(true);
                } else if(playlist.isSamePlaylist(serviceList)) {
                    // If the service has a playlist matching this activity,
                    // use that playlist in this activity.
                    playlist = serviceList;
                    audioService.playerMode = 2;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Synchronize the cache states with the playlist.
                playlistCacheTask = new PlaylistCacheTask();
                // Runs now because the service's current item is needed to mark the playing row.
                playlistCacheTask.execute();

                // if an item was requested for autoplay, tell the service to play it
                if(autoPlayTrack >= 0) {
                    // The service is now bound, so an autoplay request left from onCreate can be
                    // carried out.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track item reflects the bound
            // service.
            supportInvalidateOptionsMenu();
        }
 
        @Override
        public void onServiceDisconnected(ComponentName cn) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding. On connection it selects audio_cache.dat as the current
     * file, loads the per-podcast Podcast25494_cache.dat, gives the adapter the cache API and
     * starts a sync. On disconnection it takes the cache API away from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder)binder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Podcast25494_cache.dat");

            // When the service is already on this playlist, autoplay is turned on again.
            if(audioService != null && playlist != null) {
                if(playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if(adapter != null) {
                adapter.setCacheApi(audioCacheService);
            }
            // This sync can overlap one started by the audio connection; the field keeps only the
            // newer task.
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            dataObserver = null;
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if(adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };
 
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast25494_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Static, so all instances of this activity share one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){return true;}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    int themeColor = -1;
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int colorToUse) {
        // A -1 swatch color keeps the previous toolbar color.
        if(toolbarColor != -1) this.toolbarColor = toolbarColor;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {this.setContentView(R.layout.audio_main);}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
 
    /**
     * Restores the saved dialog, title and refresh state and reads the autoplay request from the
     * launching intent, then obtains the playlist. If the playlist manager is already loading, its
     * broadcast will deliver the playlist; if the playlist is expandable, the saved JSON is
     * loaded; otherwise the playlist is built here from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast25494_activity_title);

        episodeList = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip a
        // full relayout when items change.
        episodeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        if(themeColor == -1) themeColor = ThemeHelper.getThemeColor(this);

        boolean showingTrackInfo = false; // for holding state from the bundle
        boolean willShowTrackInfo = false; // for knowing if there is going to be a track info popup

        // The trackInfo values are restored so onPrepareDialog can refill the dialog; a saved
        // pendingTrackItem means a fetch was in progress.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) willShowTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) setTrackTitle(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // refreshNeeded determines whether the options menu includes the refresh item.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // True when the manager is not loading; a load already running will report back by
        // broadcast, so no second request is made.
        boolean needPlaylist = !Podcast25494_PlaylistManager.isLoading(this);
        if(!needPlaylist) {
            // On a fresh start the expandable check sets both flags; after recreation the saved
            // values from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner again if an expansion started before recreation is still running.
            if (Podcast25494_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 24 hours. When a track info dialog is
                // showing or about to show after a restore, 0 is passed instead.
                long age = !(showingTrackInfo || willShowTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                // Starts the asynchronous load; updateEpisodeList runs when PLAYLIST_LOADED
                // arrives.
                loadPlaylist(age);
            } else {
                // Builds a non-expandable playlist synchronously from four parallel resource
                // arrays, one entry per track.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = DEFAULT_PLAYLIST_KEY;
                builder.buildState = Playlist.Builder.BuildState.PENDING;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Podcast25494_track_files);
                String[] titles = res.getStringArray(R.array.Podcast25494_track_titles);
                String[] descrips = res.getStringArray(R.array.Podcast25494_track_descriptions);
                String[] types = res.getStringArray(R.array.Podcast25494_track_types);
                builder.items = null;
                builder.buildState = Playlist.Builder.BuildState.PENDING;
                // Items are built only when all four arrays exist and have the same length.
                // Otherwise items stays null, and the playlist is still marked complete with a
                // timestamp.
                buildItems: {
                    if (files != null && titles != null && descrips != null && types != null
                            && files.length == titles.length
                            && files.length == descrips.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<AudioItem>(files.length);
                        for (int i = 0, len = files.length; i < len; i++) {
                            // a cancelled build leaves the playlist incomplete
                            if(builder.buildState == Playlist.Builder.BuildState.CANCELLED) break buildItems;
                            String uri = files[i];
                            String trackType = types[i];
                            // valueOf throws IllegalArgumentException if a type string is not a
                            // TrackType name.
                            AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackType);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = uri;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descrips[i];
                            itemBuilder.type = type;
                            AudioItem episode = itemBuilder.build();
                            builder.items.add(episode);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.buildState = Playlist.Builder.BuildState.COMPLETE;
                }
                builder.advanceMode = Playlist.AdvanceMode.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.episodeClassName = "cloud.torviria.idrisabkar.Podcast25494_Episode";
                // Shown at once; the service is not bound yet, so any autoplay request waits for
                // onServiceConnected.
                playlist = builder.build();
                updateEpisodeList();
            }
        }
 
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
 
        ActivityCleanup.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation once, at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from bringing the
                                // dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the background fetch with interruption and removes the
                        // dialog so it is not reused.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView text;
                boolean available;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title string instead of a blank line.
                if (text != null)
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                // Each section has a heading, a divider and a text view, and all three are shown
                // or hidden together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                available = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (available) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                available = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (available) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                available = trackInfoYear != null && trackInfoYear.length() > 0;
                if (available) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                available = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (available) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                available = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (available) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the view is laid out.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posting defers the scroll until after layout, when the scroll view knows
                        // its content height.
                        if(scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, Podcast25494.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // There are three fetch paths: live streams get stream metadata from their uri, asset
            // items are read from the app's assets, and other items are fetched from their uri.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // A stream whose uri matches lastBadHtml skips the network and shows empty
                    // metadata at once.
                    if (isDifferentFromLastBad(item.uri)) { // if it was previously found to not be available don't bother
                        final AudioItem finalItem = item;
                        pendingTrackItem = finalItem;
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onMetadataFetched(TrackMetadata trackMetadata, String html) {
                                // An empty result records the html value so a repeat request can
                                // be compared against it.
                                if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                                    if (isDifferentFromLastBad(html)) lastBadHtml = html;
                                }
                                showTrackInfo(finalItem, trackMetadata);
                            }
                        };
                        pendingTask = new MetadataFetchTask(listener);
                        ((MetadataFetchTask) pendingTask).execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    final AudioItem finalItem = item;
                    pendingTrackItem = finalItem;
                    StreamingTrackMetadataListener audioListener = new StreamingTrackMetadataListener() {
                        @Override
                        public void onTrackMetadataFetched(TrackMetadata trackMetadata) {
                            showTrackInfo(finalItem, trackMetadata);
                        }
                    };
                    // An asset is read from the app's assets, anything else from its uri.
                    if (item.isAsset()) {
                        // Assets live under the playlist folder when one is set; for example,
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        pendingTask = new AssetFetchTask(audioListener);
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            if(folder != null && !"".equals(folder)) uri = folder + "/" + uri;
                            ((AssetFetchTask) pendingTask).execute(getAssets().openFd(uri));
                        } catch(IOException x) {
                            // A missing asset clears the pending state, removes the progress
                            // dialog on the main thread and shows the uri as the track title
                            // instead of a dialog.
                            x.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if(mainHandler != null) mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    if (finalItem != null) {
                                        setTrackTitle(finalItem.uri);
                                    }
                                }
                            });
                        }
                    } else {
                        pendingTask = new RemoteFetchTask(audioListener);
                        ((RemoteFetchTask)pendingTask).execute(item.uri);
                    }
                }
            } else {
                // There is nothing to fetch, so the progress dialog is removed straight away.
                if(mainHandler != null) mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Android 6.0; earlier versions are treated as
        // allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }

    private boolean isCallCapable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as call-capable; only PHONE_TYPE_NONE rules ringtones
        // out.
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
 
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // This intent goes only to the service's binding, not to its start command; playback
        // starts are sent separately with startService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("cloud.torviria.idrisabkar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("cloud.torviria.idrisabkar.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("cloud.torviria.idrisabkar.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // A service started with startService keeps running after onStop unbinds it, until it
            // stops itself or is stopped.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        } else if(cacheBound) {
            // Already bound, so the cache files are selected and loaded again, as on the first
            // connection.
            if(audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadFile("Podcast25494_cache.dat");
            }
        }

        // The cache receiver redraws rows on status changes and starts a sync after a cache file
        // loads.
        if(audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.idrisabkar.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.idrisabkar.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.idrisabkar.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.idrisabkar.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.idrisabkar.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.idrisabkar.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.idrisabkar.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        // The audio service receiver handles state, position and error updates, but only while the
        // service is on this playlist.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.idrisabkar.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.idrisabkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.idrisabkar.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.idrisabkar.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.idrisabkar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.idrisabkar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("cloud.torviria.idrisabkar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // The playlist manager receiver picks up loaded and expanded playlists and expansion
        // errors.
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }
 
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Replaces the refresh item's action view with a progress layout. If the menu item does not
     * exist yet, the flag makes onCreateOptionsMenu start the spinner later.
     */
    private void startRefreshAnimation() {
        boolean delayedStart = true;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            delayedStart = false;
        }
        startProgressWhenActionReady = delayedStart;
    }

    /**
     * Restores the plain refresh icon and clears the deferred start.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast25494_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // A started service is not destroyed by unbinding alone, so playback that was started with
        // startService is not ended here.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter stops using the cache service before the binding is released.
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if(adapter != null) {
            adapter.setCacheApi(null);
        }

        // The cache save is requested while the bound instance is still available.
        AudioCacheService.requestSave(this, audioCacheService);
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if(audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped and looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
 
    @Override
    public void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityCleanup.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoMenu = menu.findItem(R.id.goto_current_track);
        if(gotoMenu != null) {
            boolean gotoVisible = false;
            if(playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if(isSamePlaylist && currentTrackIndex != -1) {
                    gotoVisible = true;
                }
            }
            gotoMenu.setVisible(gotoVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(refreshNeeded) {
            // refreshMenuItem must be set before a spinner can be shown on it.
            refreshMenuItem = menu.findItem(R.id.refresh); // this is needed before the refresh animation can be started
            if(startProgressWhenActionReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and the menu to the base activity's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            } else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffleMode;
    }

    private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
 
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            try {
                boolean isSamePlaylist;
                int positionInPlaylist;
                if(playlist != null && audioService != null) {
                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    positionInPlaylist = playlist.getCurrentIndex();
                    // The exception jumps to the shared no_current_track toast in both failure
                    // cases.
                    if(!isSamePlaylist || positionInPlaylist == -1) {
                        throw new UnsupportedOperationException();
                    }
                } else {
                    throw new UnsupportedOperationException();
                }
                Intent intent = new Intent(this, Podcast25494_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", positionInPlaylist);
                // The episode activity reads this shared playlist, so it shows the same list and
                // index.
                Podcast25494_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            } catch(UnsupportedOperationException x) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            isHandled = true;
            break;
        case R.id.stop:
            // Sent with startService so the service receives the stop as a command.
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            isHandled = true;
            break;

            case R.id.share: {
                // The share text is the service's current title plus its current item's uri while
                // the service is active; otherwise it describes the playlist's current item. The
                // theme color name is the fallback.
                String title = "";
                if (audioService != null && audioService.isActive()) {
                    String currentTitle = audioService.getCurrentTitle();
                    // The placeholder no_track title is not shared.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(title.length() > 0) title += " ";
                        title += currentItem.uri;
                    }
                } else if(this.playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                if(title.length() == 0) {
                    title = getString(R.string.listening_to, ThemeHelper.getColorName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                isHandled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                isHandled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                isHandled = false;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                } else {
                    isHandled = false;
                }
                break;

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                isHandled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved so restoreScrollPosition can return to it when the
                // expanded list arrives.
                saveScrollPosition();
 
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
 
            default:
                isHandled = false;
                break;
        }
 
        // A false result from the switch lets the base class try the item.
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Stores the item and shows the progress dialog; the fetch itself starts in
        // onPrepareDialog.
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // When the app may not write system settings, the user first goes through the
                    // settings screen, and the storage permission is checked after returning; the
                    // notification and alarm groups follow the same path.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, itemId);
                    } else {
                        handleWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, itemId);
                    } else {
                        handleWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, itemId);
                    } else {
                        handleWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareAllowed) {
                    // Only entries with an item at the index are shared; a missing item or
                    // playlist shows a toast instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = describeTrack(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeHelper.getColorName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        // The cache service fires playIntent when the download finishes, so the
                        // track then plays from the cached file.
                        int requestCode = RequestCodes.nextRequestCode();
                        PendingIntent playIntent = buildPlayIntent(this, playlist, itemId, item.title, requestCode);
                        if (playIntent != null) {
                            // With the service bound, the download starts directly; otherwise the
                            // same request goes as a DOWNLOAD start intent carrying the uri, the
                            // autoplay flag and the pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("cloud.torviria.idrisabkar.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI", item.uri);
                                intent.putExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY", true);
                                intent.putExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        // Downloads without autoplay, through the bound service or a start intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("cloud.torviria.idrisabkar.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI", item.uri);
                            intent.putExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(item.uri, false);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case GROUP_STREAM:
            case GROUP_PLAY:
                // The stream and play entries both play the item through the service.
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                // Pause and stop act only when the service is on this playlist and is playing this
                // index.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                    audioService.playerMode = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                    audioService.playerMode = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the playing track the service seeks to 0 and the saved position is
                    // reset. For any other track only the saved position is reset, and that needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                        audioService.playerMode = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(itemId), 0);
                        rewound = true;
                    }
                    // The list is redrawn so the rewound position shows in the rows.
                    if (rewound) {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // Deletes the cached file through the bound service or through a DELETE
                        // start intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("cloud.torviria.idrisabkar.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }
 
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch(requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        // The pending request is cleared whatever the outcome, denial included.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if(canWriteSettings()) {
                    if(pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        handleStoragePermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
 
    @Override
    public void onClick(View v) {
        if (v != null) {
            int btnId = v.getId();
            if (btnId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("cloud.torviria.idrisabkar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("cloud.torviria.idrisabkar.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (btnId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (btnId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (btnId == R.id.prev) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    // After the local index moves, the list is redrawn so the new current row
                    // shows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (btnId == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(btnId == R.id.indicator_shuffle) {
                if(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if(btnId == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS and back, starting
                // from the value currentRepeatMode returns, and shows a toast for the new mode.
                switch(currentRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }
 
    @Override
    public void onEpisodeClick(int viewPosition) {
        int positionInPlaylist = viewPosition;
        // Negative positions do not name a row and are ignored.
        if(positionInPlaylist < 0) return;
        Intent intent = new Intent(this, Podcast25494_Episode.class);

        // Prevents launching another instance of the episode activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Tell the episode activity which track to display.
        intent.putExtra("TRACK_INDEX", positionInPlaylist);

        // Ensure that the instance of this episode's activity has the correct info.
        Podcast25494_PlaylistManager.setCurrentPlaylist(playlist);

        ActivityCleanup.runAfterAd(this, new EpisodeLauncher(this, intent));
    }

    @Override
    public void onBuildContextMenu(ContextMenu menu, int viewPosition) {
        int index = viewPosition;
        Playlist playlist = this.playlist;
        if(playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if(item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Playback and cache entries need the bound cache service; without it only share can
        // appear.
        if(audioCacheService != null) {
            boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isPlayingIndex(index);
            // This branch covers a downloadable remote item that is not cached; the other branch
            // covers local, cached and non-downloadable items.
            if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                // Offer to download it if it is not already queued, downloading, downloaded or playing.
                if (downloadMenuEnabled) {
                    // Download is offered only when the item is not queued, downloading,
                    // downloaded or playing, and download-and-play is also left out while the item
                    // is streaming.
                    CacheItem.Status status = audioCacheService.getStatus(item.uri);
                    if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
                        // it makes no sense to download AND play if it's currently streaming
                        if (audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                if (audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                CacheItem.Status streamStatus = audioCacheService.getStatus(item.uri);
                if (streamStatus != CacheItem.Status.STREAMING && streamStatus != CacheItem.Status.DOWNLOADING
                        && streamStatus != CacheItem.Status.DOWNLOADED && streamStatus != CacheItem.Status.PLAYING) {
                    menu.add(GROUP_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);
                }

                // Pause, stop and rewind for the current track follow the live service state.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                    if(audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if(audioCacheService.getProgress(item.uri) > 0) {
                    // A track that is not current can still be rewound when its saved position is
                    // above 0.
                    menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                // In this branch the entries follow the playlist's recorded player state rather
                // than querying the service.
                AudioService.State playerState = playlist.playerState;
                // Play is offered unless this is the current track and it is playing.
                if(!isCurrentTrack || playerState != AudioService.State.Playing) {
                    menu.add(GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                }
                if(isCurrentTrack) {
                    if(playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing) {
                        menu.add(GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if(playerState != AudioService.State.Stopped) {
                        menu.add(GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if(audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if(audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                // offer to delete the item from the cache if it is cached.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    // Only cached items can be deleted.
                    menu.add(GROUP_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added last and does not depend on the cache service.
        if(shareAllowed) {
            menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class PlaylistCacheTask extends AsyncTask {
        @Override
        protected void onCancelled() {

        }

        /**
         * Walks the playlist in the background, reconciles each item's cache record with the files
         * on storage and the service's playback state, and returns true when anything changed.
         * Retained items whose file is gone lose retained; DOWNLOADED items become retained when
         * the file exists and NONE when it does not. With the service bound it also resumes queued
         * downloads and resets stale playing states. The loop checks isCancelled on each item so
         * onStop can stop it early.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            // The services are read once: onStop clears the fields while a sync may still run.
            final AudioCacheService audioCacheService = Podcast25494.this.audioCacheService;
            final AudioService audioService = Podcast25494.this.audioService;
            if(playlist != null && audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Files count as present only when external storage is readable; otherwise every
                // retained or downloaded file is treated as missing.
                boolean externalFileReadable = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                // Queued downloads are resumed only when the network check allows access.
                boolean allowNetAccess = NetworkCheck.isAllowedNetwork();
                if(audioService != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as
                    // current. Every PLAYING or STREAMING record is then reset to STOPPED, and the
                    // live-state block below is skipped.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, len = playlist.size(); i < len && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item == null) continue;
                        String uri = item.uri;
                        boolean itemIsCurrentItem = item.isSame(currentItem);
                        if (audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.retained) {
                                boolean fileExists =
                                        externalFileReadable
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(audioCacheService.getFilePath(uri)).exists();
                                if (!fileExists) {
                                    audioCacheService.setRetained(uri, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // A downloaded file that exists gets the retained flag, and a
                                // missing one drops back to NONE; either way the list is redrawn.
                                boolean fileExists =
                                        externalFileReadable
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(audioCacheService.getFilePath(uri)).exists();
                                if (fileExists) {
                                    audioCacheService.setRetained(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                needsUpdate = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Only downloadable non-stream items are resumed from QUEUED.
                            if (allowNetAccess && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isStream()) {
                                    audioCacheService.downloadFile(item.uri, false);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!isPlayingCurrentPlaylist || !itemIsCurrentItem)) {
                                // It says it is playing but it isn't, so it goes back to stopped.
                                audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                needsUpdate = true;
                            }
                        }
                        // The service's current item takes its state from the live player:
                        // STREAMING or PLAYING while playing, PAUSED when paused. A stopped player
                        // leaves the record unchanged.
                        if(isPlayingCurrentPlaylist && itemIsCurrentItem) {
                            if(audioService.isPlaying()) {
                                if(audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                needsUpdate = true;
                            } else if(audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and playback states are left
                    // alone.
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item == null) continue;
                        String uri = item.uri;
                        if (audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.retained) {
                                boolean fileExists =
                                        externalFileReadable
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(audioCacheService.getFilePath(uri)).exists();
                                if (!fileExists) {
                                    audioCacheService.setRetained(uri, false);
                                    needsUpdate = true;
                                }
                            } else {
                                CacheItem.Status status = cacheItem.status;
                                if (status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists =
                                            externalFileReadable
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(audioCacheService.getFilePath(uri)).exists();
                                    if (fileExists) {
                                        audioCacheService.setRetained(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return needsUpdate;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only after a finished, uncancelled sync that changed something.
            if(!isCancelled() && ((Boolean)result).booleanValue()) {
                if(episodeList != null) {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if(!"cloud.torviria.idrisabkar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "cloud.torviria.idrisabkar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service is on this playlist, so broadcasts
     * about other playlists leave this list alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean isCurrentlyPlayingPlaylist = isPlayingCurrentPlaylist();

            if (!isCurrentlyPlayingPlaylist) return;

            if("cloud.torviria.idrisabkar.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("cloud.torviria.idrisabkar.extra.STATE");
                intent.getIntExtra("cloud.torviria.idrisabkar.extra.PLAYER_TYPE", 0);
                // A state change redraws all rows so the playing indicator moves.
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else if("cloud.torviria.idrisabkar.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while there is no seek bar; otherwise the position
                // sets the bar and is shown formatted in the time label.
                if(seekBar != null) {
                    int position = intent.getIntExtra("cloud.torviria.idrisabkar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if(currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if(currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if("cloud.torviria.idrisabkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if("cloud.torviria.idrisabkar.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("cloud.torviria.idrisabkar.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title.
                String errorMessage = intent.getStringExtra("cloud.torviria.idrisabkar.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service. Status changes redraw the rows, deletions of
     * items in this playlist show a toast, a finished cache file load starts a sync, and errors
     * are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if("cloud.torviria.idrisabkar.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("cloud.torviria.idrisabkar.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.torviria.idrisabkar.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(playlist != null) {
                        playlist.indexOfUri(url);
                    }
                }
            } else if("cloud.torviria.idrisabkar.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(playlist != null) {
                        // The toast appears only when the deleted uri belongs to this playlist.
                        if(playlist.indexOfUri(url) != -1) {
                            Toast.makeText(Podcast25494.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if("cloud.torviria.idrisabkar.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");
                // Only the two cache files this activity uses trigger a sync; loads of other files
                // are ignored.
                if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast25494_cache.dat"))) {
                    playlistCacheTask = new PlaylistCacheTask();
                    playlistCacheTask.execute();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if("cloud.torviria.idrisabkar.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if("cloud.torviria.idrisabkar.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("cloud.torviria.idrisabkar.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast25494.this, errorMessage,Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Takes the playlists the playlist manager produces. A loaded or expanded playlist replaces
     * the current one, a failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Whether the service should take the new playlist is decided before the field is
            // replaced, because isSamePlaylist compares against the old playlist; a service with
            // no playlist also qualifies.
            if("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only takes the new playlist if it has none or is using this one.
                boolean isCurrentlyPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast25494_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist and the service untouched.
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and player state over before the list is
                    // redrawn.
                    syncWithServicePlaylist(playlist);
                    updateEpisodeList();
                    // The loaded playlist is saved again with the repeat and shuffle modes just
                    // applied.
                    savePlaylist();
                    if(isCurrentlyPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist if the saved file wasn't found.
                expandPlaylist();
            } else if("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, except that the manager already saved the
                // expansion, and the spinner is stopped here.
                boolean isCurrentlyPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast25494_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateEpisodeList();
                    if (isCurrentlyPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("cloud.torviria.idrisabkar.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            ActivityCleanup.release();
            PlaylistStatus status = Podcast25494_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running, so onCreate treats a fetch as pending
        // only in that case.
        if(pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the previously stored value is kept.
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The manager saves the shared current playlist, so it is set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.action.SAVE", null, this, Podcast25494_PlaylistManager.class);
        intent.putExtra("cloud.torviria.idrisabkar.PlaylistManager.extra.FILENAME", TRACK_LIST_JSON_FILENAME);
        Podcast25494_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this one, whether or
     * not it is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isSamePlaylist = audioService != null && playlist != null;
        isSamePlaylist = isSamePlaylist && playlist.isSamePlaylist(audioService.getPlaylist());
        return isSamePlaylist;
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row (0 when no row is
     * fully visible) and the playlist's player state and current index.
     */
    private void saveScrollPosition() {
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, defaulting to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    // Carries the service's current track and player state over to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Acts only when the service is bound, and ends by giving the service the new playlist in
        // player mode 2 unless the early return below is taken.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean sameAsCurrent = true;
                // The service's list counts as matching the activity's list when they are one
                // object or when all listed fields are equal; a null activity playlist does not
                // match.
                if (current != serviceList) {
                    if (current instanceof Playlist) {
                        if (!EqualsHelper.areEqual(serviceList.title, current.title)
                                || !EqualsHelper.areEqual(serviceList.id, current.id)
                                || !EqualsHelper.areEqual(serviceList.source, current.source)
                                || !EqualsHelper.areEqual(serviceList.folder, current.folder)
                                || !EqualsHelper.areEqual(serviceList.shuffleMode, current.shuffleMode)
                                || !EqualsHelper.areEqual(serviceList.advanceMode, current.advanceMode)
                                || !EqualsHelper.areEqual(serviceList.repeatMode, current.repeatMode)
                                || !EqualsHelper.areEqual(serviceList.timestamp, current.timestamp)
                                || !EqualsHelper.areEqual(serviceList.items, current.items)
                                || !EqualsHelper.areEqual(serviceList.key, current.key)) {
                            sameAsCurrent = false;
                        }
                    } else {
                        sameAsCurrent = false;
                    }
                }
                // With a matching list the index fixup is skipped. Otherwise, if the new playlist
                // is not the service's playlist, the method returns without syncing it or handing
                // it to the service.
                if (!sameAsCurrent) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current item;
                    // otherwise the current item is looked up in the new playlist.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !serviceList.getItem(currentIndex).isSame(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = -1;
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    // An equal item is searched first and the uri second. Example:
                                    // the service reports index 2 while its current item sits at
                                    // index 4 of the new list, so 4 becomes current.
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found stays -1, which leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's player state so the rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerMode = 2;
        }
    }

}
