/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onCreate gets the playlist in one of two ways: it
 * builds it directly from resource arrays, or it asks the Audio600912_PlaylistManager service to
 * load or expand it, and that result comes back to PlaylistManagerReceiver. onStart binds both
 * services and registers four local receivers, and onStop saves the playlist and undoes that work.
 * Row clicks, buttons and menu choices become intents sent to the services, while the receivers,
 * progressUpdater and refreshControls keep the seek bar, time labels, title and play/pause buttons
 * in step. Shuffle and repeat modes live in SharedPreferences, and track-info dialog state travels
 * through the instance bundle. Setting a sound needs the write-settings permission and then the
 * storage permission, and pendingRequestCode and pendingRequestArg carry the request across the
 * dialogs and result callbacks.
 */
package com.mivorio.dev905094.app1038528;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio600912 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Receivers are created and registered in onStart, then unregistered and set back to null in
     * onStop. A null field means the receiver is not registered, and onStart uses that to avoid
     * registering a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Every use is null-checked
     * or guarded by isPlayingThisPlaylist, because the field stays null until the asynchronous
     * bind completes.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Menu actions call it directly when it is non-null and
     * otherwise fall back to sending a startService intent with the same request.
     */
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list on screen. It can be built in onCreate, replaced by the playlist the manager loaded
     * or expanded, or swapped for the service's own instance in onServiceConnected when both
     * describe the same list. In that last case the activity and the service share one object.
     */
    private Playlist playlist;

    /**
     * Toggled by the blinker on each tick so the current-time label flashes while playback is
     * paused.
     */
    private boolean titleVisible = false;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;

    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog copies them into the dialog
     * views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG and then looked up by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * serviceBinding is set just before bindService so that onStart and playTrack do not issue a
     * second bind while the first is still pending. serviceBound becomes true on connection and
     * gates unbindService in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    /**
     * True when the playlist comes from the manager service (load, expand, save) rather than being
     * built directly from resource arrays. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    private CacheStatusListener trackInfoRequest;

    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, and a pending
     * value at creation makes onCreate reload the playlist with a max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is non-null from the track-info menu choice until
     * showTrackInfo runs or the progress dialog is cancelled, and it is saved so a recreated
     * progress dialog can restart the lookup.
     */
    AudioItem gettingInfoItem;
    /**
     * URI of the last live stream whose lookup returned no info. PROGRESS_DIALOG skips a new
     * network lookup for that same URI and shows the dialog without stream data.
     */
    volatile String lastBadHtml;
    /**
     * Loader currently fetching track info. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * At most one cache reconciliation per visit. It stays non-null after finishing, so
     * startCacheRefresh does not run again until onStop cancels it and clears the field.
     */
    private CacheRefreshTask cacheTask;

    /**
     * When true, track 0 is started once both the service and the playlist are ready; see
     * onServiceConnected and refreshPlaylistAdapter. onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
     * at most once by whichever of onServiceConnected or refreshPlaylistAdapter handles it first.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * One reused Toast, so a quick series of mode changes replaces the text on screen instead of
     * queuing separate toasts.
     */
    private Toast toast = null;

    /**
     * Resource id of the app name, resolved lazily in onCreate. It supplies the fallback share
     * text when a track has no description.
     */
    int appNameId = -1;
    /**
     * selectedColor tints active controls and normalColor tints inactive mode indicators. Both are
     * recomputed by applyThemeColors.
     */
    private int selectedColor = -536870913;
    private int normalColor = -536870913;
    /**
     * Toolbar swatch colour, also used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";

    private static final String PLAYLIST_MANAGER_FILENAME = "Audio600912_playlist.json";
    private static final String PREFS_NAME = "com.mivorio.dev905094.app1038528.AudioActivity";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // for track info dialog
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    /**
     * Broadcasts sent by the playlist manager. PlaylistManagerReceiver only sees actions whose
     * string equals one of these, because the IntentFilter in onStart matches exact action names.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev905094.app1038528.Audio600912.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev905094.app1038528.Audio600912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev905094.app1038528.Audio600912.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev905094.app1038528.Audio600912.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev905094.app1038528.Audio600912.PlaylistManager.broadcast.ERROR";

    /**
     * Actions sent to Audio600912_PlaylistManager by loadPlaylist, savePlaylist and
     * expandPlaylist.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev905094.app1038528.Audio600912.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev905094.app1038528.Audio600912.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev905094.app1038528.Audio600912.PlaylistManager.action.EXPAND";

    /**
     * Broadcasts from AudioService, handled by AudioServiceReceiver.
     */
    private static final String ACTION_AUDIO_STATE_CHANGED_BROADCAST = "com.mivorio.dev905094.app1038528.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.mivorio.dev905094.app1038528.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED_BROADCAST = "com.mivorio.dev905094.app1038528.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED_BROADCAST = "com.mivorio.dev905094.app1038528.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR_BROADCAST = "com.mivorio.dev905094.app1038528.broadcast.ERROR";

    /**
     * Outcome broadcasts from SetRingtoneService after setRingtoneOfType starts it.
     */
    private static final String ACTION_RINGTONE_SET =
            "com.mivorio.dev905094.app1038528.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR =
            "com.mivorio.dev905094.app1038528.SetRingtoneService.ERROR";


    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;
    /**
     * Context menu group ids. Each group id names the action, and each item id carries the row
     * position. MENU_GROUP_RINGTONE, MENU_GROUP_NOTIFICATION and MENU_GROUP_ALARM also serve as
     * permission request codes, so onRequestPermissionsResult can tell which sound type was asked
     * for.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESET_POSITION = 18;
    private static final int MENU_ITEM_DELETE_DOWNLOAD = 19;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_QUEUE_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_START_PLAYING = 14;
    private static final int MENU_ITEM_PLAY_AND_STOP_OTHERS = 15;
    /**
     * Activity request code for the system write-settings screen. It has to differ from the menu
     * group ids because both arrive through result callbacks.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Request waiting on a permission. The code is a sound menu group and the arg is the playlist
     * position. Both are -1 when nothing is pending, and every path that finishes or abandons a
     * request resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Set while the activity is retaining state for a configuration change and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh item of the options menu. It is null before the menu exists or when the item has
     * been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can show it then. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches that decide which context and options menu entries are offered and acted
     * on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Shared by all instances; used by isParentReachable to test the active theme.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * On API 23 and later, writing system settings needs a runtime grant that the user gives in
     * Settings. Earlier versions grant it at install time, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of the sound-setting chain when write-settings access is missing. It records the
     * request, asks the user, and on OK opens the system screen for this package; onActivityResult
     * later continues with ensureStoragePermission.
     */
    private void ensureWriteSettingsPermission(int requestCode, int which) {
        pendingRequestCode = requestCode;
        pendingRequestArg = which;

        // Ask before sending the user to the write-settings screen.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly
                                // instead of the full list of apps.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev905094.app1038528"));
                                startActivityForResult(permissionIntent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            // showConfirmDialog gives the same listener to both buttons, so this
                            // branch covers Cancel and drops the pending request.
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Re-checks canWriteSettings instead of trusting resultCode, because the write-settings screen
     * is left with the back key whether or not access was granted. For example, a user who picks
     * the alarm item on row 5 stores code 3 and arg 5, grants access, and
     * ensureStoragePermission(3, 5) runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle WRITE_SETTINGS permission
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Permission granted. Now need to ask for WRITE_EXTERNAL_STORAGE if we don't
                // already have it.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // User canceled or denied permission, so reset our request.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        // Passed on for every request code so the base activity can handle results of its own
        // requests.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the sound-setting chain. There are three paths: explain and then request,
     * request directly, or apply the sound at once when storage access is already granted.
     * Requests finish in onRequestPermissionsResult, keyed by the menu group used as the request
     * code.
     */
    private void ensureStoragePermission(int requestCode, int which) {
        // Save these in case we need to ask for permission
        this.pendingRequestCode = requestCode;
        pendingRequestArg = which;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Need to ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Need to display a rationale for the permission and then ask again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio600912.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                Audio600912.this.pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        Audio600912.this.pendingRequestCode = -1;
                                        Audio600912.this.pendingRequestArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio600912.this.pendingRequestCode = -1;
                                Audio600912.this.pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio600912.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already granted, so set the sound right away
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setRingtoneOfType(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtoneOfType(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setRingtoneOfType(which, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Request codes are the sound menu groups, and the row comes from pendingRequestArg. An empty
     * grantResults array, which the platform returns when a request is interrupted, counts as a
     * denial. Pending state is cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Returns false only when TelephonyManager reports PHONE_TYPE_NONE. When no TelephonyManager
     * is available, the device is treated as a phone. The result hides the ringtone menu item and
     * blocks ringtones on devices without a radio.
     */
    private boolean hasPhoneRadio() {
        boolean isPhone = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    /**
     * The pause button shows only when the service is playing and the list it plays is this one.
     * The play button shows in every other case, so the two buttons are never both visible. Views
     * are looked up lazily because the controls may be inflated after the fields are first read.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean nowPlaying = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                nowPlaying = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for null input and for the URI stored in lastBadHtml; any other value returns
     * true. For example, while lastBadHtml is still null, any non-null URI counts as changed.
     */
    private boolean hasChangedHtml(String html) {
        boolean changed = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Both buttons share buttonListener, so callers tell them apart by checking which ==
     * BUTTON_POSITIVE. cancelListener covers dismissal with back or an outside tap.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use and reused
     * afterwards, so a new message replaces the one on screen.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * A color of -1 means no accent was supplied, so the primary text colour of the toolbar theme
     * becomes selectedColor. If that theme attribute resolves to 0, the previous selectedColor is
     * kept. normalColor is derived from selectedColor as the theme's secondary text colour, or
     * equals selectedColor when there is no theme. Called from onCreate with -1 and again from
     * onToolbarSwatchReady with the accent.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            // If no accent color specified get it from attr
            int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.themedContext(this,
                        theme));
                selectedColor = color;
            }
        } else {
            selectedColor = color;
        }
        // Starts equal to selectedColor, so without a toolbar theme the indicators use the same
        // tint as the other controls.
        normalColor = selectedColor;
        int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            normalColor = ThemeAttrs.getSecondaryTextColor
                    (ThemeAttrs.themedContext(this, theme), selectedColor);
        }

        ImageView btn;
        btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get the dimmer normal tint here. updateShuffleIcon and
        // updateRepeatIcon recolour them later to match the current modes.
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and, for ringtones only, a phone radio. Each failure shows a long toast. On success
     * the item, playlist folder and RingtoneManager type go to SetRingtoneService, whose outcome
     * broadcast reaches SetRingtoneReceiver. getSoundTypeName throws for any type other than the
     * three constants.
     */
    private void setRingtoneOfType(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;

            if (playlist != null) {

                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            String msg = getString                                                          (R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev905094.app1038528.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev905094.app1038528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev905094.app1038528.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor to the row, hands this playlist to the service and sends a play
     * intent carrying the index. If the service is null, nothing plays. The track is read through
     * the adapter, so the adapter must hold the same playlist for the index to match.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev905094.app1038528.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached view makes the next refreshControls rewrite the title from
                // the service's now-playing text, because that update runs when trackTitleView is
                // null.
                trackTitleView = null;
                // When unbound, the bind both starts the connection and, in onServiceConnected,
                // runs refreshControls. When already bound, the controls are refreshed
                // immediately.
                if (!serviceBound) {
                    // Does BIND_AUTO_CREATE
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Builds the share text. For example, title "Song", album "A" and artist "B" give "Song (A,
     * B)", and a remote item adds " " plus its URI. Without a title the URI alone is used; with
     * neither the text is empty.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String trackInfo = track.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String shoutcast = track.shoutcast;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                // Parts join with ", " in the order album, artist, stream text, and only the parts
                // present are used. For example, title "Song" with only artist "B" and stream text
                // "S" gives "Song (B, S)".
                if (hasAlbum || hasArtist || hasShoutcast) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasShoutcast) {
                            trackInfo += ", " + shoutcast;
                        }
                    } else {
                        if (hasArtist) {
                            trackInfo += artist;
                            if (hasShoutcast) {
                                trackInfo += ", " + shoutcast;
                            }
                        } else {
                            if (hasShoutcast) {
                                trackInfo += shoutcast;
                            }
                        }
                    }
                    trackInfo += ")";
                }
                // The title is non-empty on this branch, so trackInfo is never empty here and the
                // separating space is always added before the URI.
                if (track.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += track.uri;
                }
                description = trackInfo;
            } else {
                if (track.uri != null) {
                    if (track.uri.length() > 0) {
                        description = track.uri;
                    }
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string. An empty result stays
        // empty, so callers can substitute the app name instead.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneRadio()) {
                    contextMenu.add(MENU_GROUP_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
            contextMenu.add(MENU_ITEM_DOWNLOAD_AND_PLAY, position, 0,
                    R.string.audio_context_menu_download_and_play);
            contextMenu.add(MENU_ITEM_QUEUE_DOWNLOAD, position, 0,
                    R.string.audio_context_menu_queue_download);
            contextMenu.add(MENU_ITEM_CANCEL_DOWNLOAD, position, 0,
                    R.string.audio_context_menu_cancel_download);
            contextMenu.add(MENU_ITEM_START_PLAYING, position, 0,
                    R.string.audio_context_menu_start_playing);
            contextMenu.add(MENU_ITEM_PLAY_AND_STOP_OTHERS, position, 0,
                    R.string.audio_context_menu_play_and_stop_others);
            contextMenu.add(MENU_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
            contextMenu.add(MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
            contextMenu.add(MENU_ITEM_RESET_POSITION, position, 0,
                    R.string.audio_context_menu_reset_position);
            contextMenu.add(MENU_ITEM_DELETE_DOWNLOAD, position, 0,
                    R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public final void onItemClick(int clickedPosition) {
        // Negative positions, such as RecyclerView's -1 for a row without a position, are ignored.
        if (clickedPosition < 0) {
            return;
        }

        // Always play if clicked on a row
        playTrack(clickedPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextPosition = item.getItemId();

        if (contextPosition == -1) {
            // Not one of our context menu items.
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // Sound choices walk the permission chain: write-settings access first, on API 23 and
            // later, then storage. Each step may wait for the user and resume from a callback with
            // the stored group and row.
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_GROUP_RINGTONE, contextPosition);
                    } else {
                        ensureWriteSettingsPermission(MENU_GROUP_RINGTONE, contextPosition);
                    }
                }
                return true;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_GROUP_NOTIFICATION, contextPosition);
                    } else {
                        ensureWriteSettingsPermission(MENU_GROUP_NOTIFICATION, contextPosition);
                    }
                }
                return true;
            }
            case MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_GROUP_ALARM, contextPosition);
                    } else {
                        ensureWriteSettingsPermission(MENU_GROUP_ALARM, contextPosition);
                    }
                }
                return true;
            }
            // The share text comes from describeTrack. When that is empty it falls back to the
            // listening_to text with the app name, and it goes out as a plain-text ACTION_SEND.
            case MENU_GROUP_SHARE: {
                if (shareContextEnabled) {
                    AudioItem selectedItem = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(contextPosition);
                        if (selectedItem != null) {
                            String description = describeTrack(selectedItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            String msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Only records the item and shows the progress dialog. The lookup itself starts in
            // onPrepareDialog(PROGRESS_DIALOG), which picks a loader for the item's type.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem itemToGetInfoFor = playlist.getItem(contextPosition);
                    if (itemToGetInfoFor != null) {
                        itemToGetInfoFor.type.isLiveStream();
                        gettingInfoItem = itemToGetInfoFor;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            }
            // Only downloadable, non-live items are accepted. A PLAY intent for AudioService is
            // wrapped in a PendingIntent and given to the cache service to fire once the download
            // completes. It carries the row, playlist id, manager prefix, title, and a
            // PendingIntent that reloads the playlist from the manager file.
            case MENU_ITEM_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(contextPosition);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // PendingIntent matching ignores extras. Separate request codes from
                        // IdGenerator therefore keep each new PendingIntent from reusing an
                        // earlier one that has other extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlistToPlayFrom = playlist;
                        String title = selectedItem.title;

                        Intent actionIntent = new Intent("com.mivorio.dev905094.app1038528.audio.action.PLAY",
                                null, this, AudioService.class);
                        actionIntent.putExtra("com.mivorio.dev905094.app1038528.extra.TRACK_INDEX", contextPosition);
                        actionIntent.putExtra("com.mivorio.dev905094.app1038528.extra.PLAYER_TYPE", 0);
                        if (playlistToPlayFrom != null) {
                            actionIntent.putExtra("com.mivorio.dev905094.app1038528.extra.PLAYLIST_ID",
                                    playlistToPlayFrom.id);
                        }
                        actionIntent.putExtra("com.mivorio.dev905094.app1038528.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio600912_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            actionIntent.putExtra("com.mivorio.dev905094.app1038528.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio600912_PlaylistManager.createLoadIntent
                                (this, PLAYLIST_MANAGER_FILENAME);
                        int loadRequestCode = IdGenerator.nextId();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                loadRequestCode, loadIntent, 0);
                        actionIntent.putExtra("com.mivorio.dev905094.app1038528.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent afterDownloadIntent = PendingIntent.getService(this,
                                requestCode, actionIntent, 0);
                        if (afterDownloadIntent != null) {
                            // When bound, the download is requested directly. Otherwise the same
                            // request, with autoplay on, goes to the cache service as a DOWNLOAD
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true,
                                        afterDownloadIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev905094.app1038528.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev905094.app1038528.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev905094.app1038528.extra.AUTOPLAY_INTENT",
                                        afterDownloadIntent);
                                startService(intent);
                            }
                            // Leaves the switch for the shared tail. The toast below shows only
                            // when PendingIntent.getService returned null.
                            break;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            // Same item checks as download-and-play, but the file is downloaded without playback
            // afterwards.
            case MENU_ITEM_QUEUE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(contextPosition);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev905094.app1038528.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev905094.app1038528.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case MENU_ITEM_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(contextPosition);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }
            // Both entries start the row in the same way, then break out of the switch to the
            // shared tail.
            case MENU_ITEM_START_PLAYING:
            case MENU_ITEM_PLAY_AND_STOP_OTHERS: {
                playTrack(contextPosition);
                break;
            }
            // Pause and stop act only when the row is the service's current track in this same
            // playlist. Choosing them on another row does nothing.
            case MENU_ITEM_PAUSE: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(contextPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                return true;
            }
            case MENU_ITEM_STOP: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(contextPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                return true;
            }
            // Requires the audio service even for rows that are not playing. On the current track
            // it seeks to 0 and clears the cached progress. On other rows it clears only the
            // cached progress, which needs the cache service. The list is redrawn when a progress
            // value changed.
            case MENU_ITEM_RESET_POSITION: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean refreshAdapter = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(contextPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress
                                        (playlist.getItemUri(contextPosition), 0);
                            }
                            refreshAdapter = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(contextPosition), 0);
                                refreshAdapter = true;
                            }
                        }

                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            }
            case MENU_ITEM_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(contextPosition);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev905094.app1038528.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev905094.app1038528.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }


        // Reached only by the cases that break out of the switch.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * When a freshly loaded playlist replaces the shown one, this carries the service's current
     * track and player state into it and then installs it in the service. If the service is
     * playing a list that is neither the shown one nor the same as the new one, it returns early
     * and leaves the service alone.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves the new playlist's cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * for the file inside the cache service's directory.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.cache.getDirectory(), fileName).exists();
    }

    /**
     * On connection it stores the service, refreshes the controls, and starts blinking if this
     * list is paused. It then reconciles playlists: the activity adopts the service's non-empty
     * list when it is the same list, or hands its own list to an empty service. Deferred autoplay
     * then runs: autoPlayTrack first, otherwise refreshPending starts track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshControls();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // Start blinking if paused
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's instance means index and state changes made
                            // by the service show up directly in this list and its adapter.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else {
                        if (refreshPending) {
                            playTrack(0);
                            refreshPending = false;
                        }
                    }
                }
            }

            // Icons are redrawn after connecting because normalColor and selectedColor, and the
            // modes, may have changed since onCreate.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Clears the bound flag so onStop does not try to unbind a lost connection.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection it selects the cache data files and starts the reconciliation task. That task
     * also needs a playlist, so if none exists yet it starts later from refreshPlaylistAdapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.prefetch("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio600912_cache.dat");
            startCacheRefresh();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoRequest = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * playback pauses, and stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label. It posts itself again after
     * one second only while the service is playing, so the loop ends by itself when playback
     * stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created during construction on the main thread, so runnables posted from loader callbacks
     * run on the UI thread where the dialogs and views can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Called from loader callbacks and from onPrepareDialog. Request state is cleared at once,
     * then the work moves to the UI thread to close the progress dialog and fill the dialog
     * fields. Artist, album and year are always blank here, so onPrepareDialog hides those
     * sections.
     */
    void showTrackInfo(final AudioItem item, final MediaTrack info) {
        gettingInfoItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String ls = System.getProperty("line.separator");
                    // MediaTrack.none() marks a lookup that was skipped, and null marks a failed
                    // one. Both show only the item title, but only null records the URI as
                    // lastBadHtml below.
                    if (info != null && info != MediaTrack.none()) {
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio" with song "Tune" gives "Radio", a blank
                            // line, then "Tune".
                            trackInfoTitle = item.title + ls + ls + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds one line each for online status, current and unique listeners,
                        // peak, maximum and bitrate, separated by the platform line separator. A
                        // status of 0 reads as offline.
                        String shoutcastText = getString(info.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) + ls;
                        shoutcastText +=
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + ls;
                        shoutcastText +=
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + ls;
                        shoutcastText +=
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + ls;
                        shoutcastText +=
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    // A live stream whose lookup found nothing is not queried again.
                    if (info == null && item.type.isLiveStream() && hasChangedHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Looks up the seek bar again on every call, because onStop drops the reference. The full path
     * runs only when the service is playing this playlist; otherwise everything resets to "no
     * track", blinking stops and the list is redrawn.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared, its duration and position are not read, and the
                // bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no view is cached yet, no status exists, or
                    // the status still reads no_track. A more specific text, such as an error
                    // message from a broadcast, is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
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
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep the position display updating while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every refresh. Only changes made by the user are handled, so the
                // updater's own setProgress calls do not seek. The time label follows a drag even
                // when the service is playing another list, but it seeks only for this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime
                                    (TimeFormatter.format(progress));
                        }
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // This list is handed to the service first, so play starts this list even if
                    // the service held another. The index is the playlist's current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev905094.app1038528.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev905094.app1038528.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist returns true only when audioService is non-null, so the
                // service can be dereferenced here.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Compares the shown list with the service's list using isSameAs. Returns false when either
     * side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                return playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls into their stub and wires the buttons, then sets up the list. It
        // restores dialog and menu state from a saved bundle, chooses where the playlist comes
        // from, and applies theme colours last, once every control exists.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio600912_activity_title);

        ViewStub layoutSpecificInfo = (ViewStub)
                findViewById(R.id.music_controls);
        if (layoutSpecificInfo != null) {
            layoutSpecificInfo.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout's root declares, so onToolbarSwatchReady
            // can still find it as R.id.music_controls.
            layoutSpecificInfo.setInflatedId(View.NO_ID);
            View descriptionView = layoutSpecificInfo.inflate();

            if (descriptionView == null) {
                // Nothing to do but hide the viewstub
                layoutSpecificInfo.setVisibility(View.GONE);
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
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The content layout must contain R.id.recycler. It is used without a null check here and
        // in several other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNameHelper.getAppNameId(this);
        }

        // True when the track-info dialog was open, or a lookup was in flight, when the state was
        // saved.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            // The framework re-creates managed dialogs after recreation. When PROGRESS_DIALOG is
            // prepared again, onPrepareDialog restarts the lookup for this restored item.
            gettingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. A row given here is played once the service and
            // playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // If the manager is still loading or expanding from an earlier visit, no new request is
        // made; its broadcast will deliver the list. On a fresh start it still decides whether the
        // refresh item is shown, and the spinner appears if an expansion is running.
        if (Audio600912_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio600912_track_types, R.array.Audio600912_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio600912_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else {
            // For expandable lists, the saved copy is loaded if it is at most one day old.
            // Non-expandable lists are built straight from the resource arrays with the stored
            // modes and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio600912_track_types,
                    R.array.Audio600912_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    // Reload right away while track info is being shown
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio600912/playlist_1038528_905094_600912";
                expander = expander.loadTracks(this,
                        R.array.Audio600912_track_files, R.array.Audio600912_track_titles,
                        R.array.Audio600912_track_descriptions, R.array.Audio600912_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);


        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
        // supplies an accent.
        applyThemeColors(-1);
    }

    /**
     * The track-info dialog's content is filled in onPrepareDialog, and both its OK and cancel
     * handlers clear showingTrackInfo so it is not restored later. Cancelling the progress dialog
     * aborts the running loader and removes the dialog, so the next showDialog builds a new one;
     * this happens only while a loader exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. Refresh is kept only
     * when needRefreshAction is set, and a spinner requested before the menu existed is applied
     * now through updateRefreshMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater lowerInflater = this.getMenuInflater();
        lowerInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(lowerInflater, menu, false);
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens. Repeat OFF and any unlisted mode check the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int radioItem = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    radioItem = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(radioItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int radioItem = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        radioItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        radioItem = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                item = subMenu.findItem(radioItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.share) {
            Intent intent;

            String description = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null) {
                    if (title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                }
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null) {
                    if (playingItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += playingItem.uri;
                    }
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to,
                        AppNameHelper.getAppName(this, appNameId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            result = true;
        } else if (itemId == R.id.refresh) {
            // Stores the scroll position and current track first, so refreshPlaylistAdapter can
            // return to them after the expanded list arrives.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent
                        (audioService.getStopAction(), null,
                                this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = super.onOptionsItemSelected(item);
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = super.onOptionsItemSelected(item);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
        } else {
            // Let superclass try
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (gettingInfoItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, gettingInfoItem);
        }
        state.putString(LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView !=
                        null) {
                    // If the dialog is showing, save its current scroll Y so we can
                    // restore it when we recreate it.
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * The preference is read first, with OFF as its default. The playlist, the service, and
     * finally OFF are consulted only when no mode could be read from preferences. Enum.valueOf
     * throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedModeName = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Named file shared by the mode getters and setters. It is separate from the activity's own
     * getPreferences file, which holds the scroll position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
     * name and current index. refreshPlaylistAdapter reads listIndex back. commit writes
     * synchronously before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            // Save index of first visible view and current playing track.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio600912_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    /**
     * Binding here and unbinding in onStop keep the service connection limited to the time the
     * screen is visible. The four local receivers follow the same pairing and are null-checked so
     * they are never registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference changed elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent only binds; playback itself is started later through startService with
        // play actions.
        if (!serviceBound && !serviceBinding) {
            // Does BIND_AUTO_CREATE
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev905094.app1038528.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev905094.app1038528.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_AUDIO_STATE_CHANGED_BROADCAST);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            intentFilter.addAction(ACTION_POSITION_CHANGED_BROADCAST);
            intentFilter.addAction(ACTION_TRACK_CHANGED_BROADCAST);
            intentFilter.addAction(ACTION_ERROR_BROADCAST);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev905094.app1038528.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Runs before the connections complete, so the controls first show their no-service state
        // and are refreshed again in onServiceConnected.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio600912_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleString;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleString = trackInfoTitle;
                        } else {
                            titleString = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(titleString);
                    }

                    View artistHeader =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artist =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    // The same three variables are reused for the album, year, stream and
                    // description sections below.
                    artistHeader =
                            trackInfoView.findViewById(R.id.album_heading);
                    artistLine =
                            trackInfoView.findViewById(R.id.album_line);
                    artist =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoAlbum);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    artistHeader =
                            trackInfoView.findViewById(R.id.year_heading);
                    artistLine =
                            trackInfoView.findViewById(R.id.year_line);
                    artist =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoYear);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    artistHeader =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    artistLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    artist =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoShoutcast);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    artistHeader =
                            trackInfoView.findViewById(R.id.description_heading);
                    artistLine =
                            trackInfoView.findViewById(R.id.description_line);
                    artist = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoDescription);
                            artist.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out.
                            // ScrollView clamps scrollTo to the content height, so scrolling
                            // before layout would lose the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            final AudioItem item = gettingInfoItem;
            if (item != null) {
                // A live stream whose URI equals lastBadHtml is not queried again; it goes
                // straight to showTrackInfo with MediaTrack.none().
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {
                        gettingInfoItem = item;
                        UrlTrackInfoLoader.Listener listener = new
                                UrlTrackInfoLoader.Listener() {
                                    @Override
                                    public void onTrackInfoLoaded(MediaTrack info) {
                                        if (info != null && info != MediaTrack.none()) {
                                            showTrackInfo(item, info);
                                        } else {
                                            showTrackInfo(item, null);
                                        }
                                    }
                                };
                        UrlTrackInfoLoader loader = new UrlTrackInfoLoader(listener);
                        infoTask = loader;
                        loader.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, MediaTrack.none());
                    }
                } else {
                    gettingInfoItem = item;
                    UrlTrackInfoLoader.Listener listener = new
                            UrlTrackInfoLoader.Listener() {
                                @Override
                                public void onTrackInfoLoaded(MediaTrack info) {
                                    if (info != null && info != MediaTrack.none()) {
                                        showTrackInfo(item, info);
                                    } else {
                                        showTrackInfo(item, null);
                                    }
                                }
                            };
                    if (item.isAsset()) {
                        AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
                        infoTask = loader;
                        try {
                            String assetFile = item.uri;
                            // A non-empty playlist folder is prefixed to the asset name. For
                            // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            loader.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingInfoItem = null;
                            // When the asset cannot be opened, the dialog is closed after prepare
                            // finishes and the track info shows the title and description only.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoLoader loader = new StreamTrackInfoLoader(listener);
                        infoTask = loader;
                        loader.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Removing the dialog is posted so it happens after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600912_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent is reachable only under the "material" theme, as reported by themeHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Puts a ProgressBar in the refresh item. If the menu does not exist yet, it sets
     * startProgressWhenReady instead. For example, a call from onCreate sets the flag, and
     * onCreateOptionsMenu calls again, shows the spinner and clears the flag.
     */
    private void updateRefreshMenu() {
        boolean scheduleStart = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        } else {
            // Menu not created yet; start once it is
            scheduleStart = true;
        }
        startProgressWhenReady = scheduleStart;
    }

    /**
     * Removes the spinner and clears any spinner still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The mode goes to the service and the playlist, the icon is redrawn, and the mode is stored
     * in preferences so getRepeatMode returns it later. A null message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE_PREF, mode.name());
                ed.commit();
            }
        }

        if (message != null) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local list. Switching to SEQUENTIAL only changes the
     * mode and leaves the current order as it is. The mode is stored for getShuffleMode, and a
     * null message skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Only reshuffle the service's list if it wasn't just shuffled as our own list
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE_PREF, mode.name());
                ed.commit();
            }
        }

        if (message != null) {
            showToast(message);
        }
    }

    /**
     * maxAge is in milliseconds. The manager answers with a LOADED or NOT_LOADED broadcast, and
     * NOT_LOADED makes PlaylistManagerReceiver expand the list instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio600912_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the service starts,
     * because the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio600912_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        Audio600912_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist with path, modes and owner but no tracks loaded, and sends the resource
     * array ids for the manager to fill it. The manager saves the result afterwards, and the
     * spinner stays until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                ACTION_EXPAND_PLAYLIST, null,
                getApplicationContext(), Audio600912_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio600912/playlist_1038528_905094_600912";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio600912_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600912_track_files);
        intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600912_track_titles);
        intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600912_track_descriptions);
        intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600912_track_types);
        intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the selected tint; the other modes
     * reset the drawable and use the normal tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = normalColor;
                    break;
                case SHUFFLE:
                    color = selectedColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS and OFF use the plain repeat
     * drawable. Active modes end with the selected tint and OFF with the normal tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = normalColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = selectedColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = selectedColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view skips the update.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and the title
     * checks still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until the current-time view has been found. After stopping, the label is left
     * visible whatever the last blink was.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then starts cache
     * reconciliation, scrolls to the saved row, and handles deferred autoplay when the service is
     * available.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio600912));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheRefresh();

        // Start where we left off.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int adapterIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(adapterIndex);
            }
        }

        // A deferred play starts only when the service is stopped, or paused on a different list,
        // so it does not interrupt playback that is running. autoPlayTrack is consumed even when
        // nothing starts.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Start the new playlist if the player is stopped, or paused on
                //  a different playlist
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Start the new playlist if the player is stopped, or paused on
                //  a different playlist
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay nor a refresh is pending, so refreshPending needs no reset.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Runs once a visit, when both the cache service and a playlist are there.
     */
    private void startCacheRefresh() {
        // Needs both the bound cache service and a playlist. A finished task stays in cacheTask,
        // which blocks reruns until onStop clears it.
        if (cacheTask == null && audioCacheService != null && playlist != null) {
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Any cache status change redraws every row, so download and progress markers stay current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist. The STATE extra must
     * name an AudioService.State, since valueOf rejects null and unknown names. Stopping clears a
     * real title, pausing starts the blinker, and playing refreshes all controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if (ACTION_AUDIO_STATE_CHANGED_BROADCAST.equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev905094.app1038528.extra.PLAYER_TYPE", 0);
                    AudioService.State audioState = AudioService.State.valueOf(state);
                    switch (audioState) {
                        case Preparing:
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
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            refreshControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Make sure the play/pause icons update
                        adapter.notifyDataSetChanged();
                    }
                } else if (ACTION_POSITION_CHANGED_BROADCAST.equals(action)) {
                    // Position updates arrive in the same units as the seek bar's maximum, the
                    // duration set in refreshControls.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra
                                ("com.mivorio.dev905094.app1038528.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if (ACTION_NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
                    String trackText = intent.getStringExtra("com.mivorio.dev905094.app1038528.extra.NOW_PLAYING_TEXT");
                    if (trackText != null && trackText.length() != 0) {
                        // Clear the title if playback has stopped while a track title is shown
                        if (audioService != null) {
                            AudioService.State state = audioService.getState();
                            if (state == AudioService.State.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        trackText = "";
                                    }
                                }
                            }
                        }
                    } else {
                        // An empty or missing now-playing text shows no_track.
                        trackText = getString(R.string.no_track);
                    }
                    setTrackTitle(trackText);
                } else if (ACTION_ERROR_BROADCAST.equals(action)) {
                    String errorMessage = intent.getStringExtra
                            ("com.mivorio.dev905094.app1038528.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist with the stored modes, sync it with
     * the service and redraw. LOADED also writes the list back through savePlaylist and refreshes
     * the controls, while EXPANDED hides the spinner even when no playlist came back. NOT_LOADED
     * falls back to expanding, and of the errors only ERROR_EXPANDING changes the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before the field is replaced. It asks whether the service had no list
                // or was on the old version of this list, in which case the new version is handed
                // to it below.
                boolean queueRefreshedPlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio600912_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (queueRefreshedPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // Start blinking if paused
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean queueRefreshedPlayback = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio600912_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (queueRefreshedPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev905094.app1038528.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome broadcasts of SetRingtoneService without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and the player's state, on a
     * background thread, reading the activity's fields through the activity reference. It returns
     * whether any entry changed, and onPostExecute redraws the list only then. Cancellation is
     * checked between items so onStop can end it early.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio600912 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            String uri;
            boolean isCurrentSeriesItem;
            boolean cacheEnabled;
            boolean prefetchPreference;
            AudioItem item;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            int i;
            int count;
            if ((playlist != null) && (cacheService != null)) {

                cacheEnabled = CacheSettings.isCacheEnabled();
                prefetchPreference = CacheSettings.isPrefetchEnabled();

                // With the service bound, per-item states are also corrected. A row still marked
                // playing or streaming that the player has left becomes STOPPED, and the player's
                // current row gets PLAYING, STREAMING or PAUSED.
                if (activity.audioService != null) {
                    // Also reflect the state of the item that's currently playing
                    boolean isCurrentPlaylist = activity.playlist.isSameAs
                            (activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the player
                    // item for the comparisons below.
                    AudioItem playerItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isCurrentSeriesItem = item.isSameAs(playerItem);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem playlistItem = cacheService.getItem(uri);
                                // An error entry is cleared unless caching is on and its file
                                // exists locally.
                                if (playlistItem.hasError) {
                                    // Clear the error unless a local file exists
                                    if (!(cacheEnabled && activity.cachedFileExists(playlistItem.fileName))) {
                                        cacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (playlistItem.state ==
                                        CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(playlistItem.fileName)) {
                                        cacheService.setCacheFlag(uri, true);
                                    } else {
                                        // The downloaded file has vanished
                                        cacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.READY);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus state = playlistItem.state;
                                // With prefetching on, a QUEUED downloadable non-live item starts
                                // downloading. This does not count as a change because the status
                                // broadcast redraws the list later.
                                if (prefetchPreference &&
                                        state == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemStatus.PLAYING
                                        || state == CacheItem.CacheItemStatus.STREAMING) && (!isCurrentPlaylist
                                        || !isCurrentSeriesItem)) {
                                    // Playback moved on, so this item is no longer playing
                                    cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentSeriesItem) {
                                // It's the current item - update based on state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus
                                                (uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(uri,
                                            CacheItem.CacheItemStatus.PAUSED);
                                } else {
                                    // A stopped or preparing current item leaves its status alone
                                    // and skips the changed flag for this row.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Just check the cached items
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem playlistItem = cacheService.getItem(uri);
                                if (playlistItem.hasError) {
                                    if (cacheEnabled && activity.cachedFileExists(playlistItem.fileName)) {
                                        // We have a cached file. Nothing to do here
                                        continue;
                                    }
                                    cacheService.setCacheFlag(uri, false);
                                } else {
                                    if (playlistItem.state != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        // Not downloaded or marked as an error, so nothing to do
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(playlistItem.fileName)) {
                                        cacheService.setCacheFlag(uri, true);
                                    } else {
                                        // The downloaded file has vanished
                                        cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.READY);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result reaches onPostExecute, which redraws only when it is true and the
            // task was not cancelled.
            return new Boolean(changed);
        }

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
