/*
 * All work runs on the IntentService worker thread. onHandleIntent reads the track, its asset
 * folder and the sound type, and copy streams the bytes into storage and inserts the MediaStore
 * row. The content URI that copy returns then becomes the system default for that type. The result
 * is sent as a local broadcast, so only receivers registered with LocalBroadcastManager in this
 * process receive it.
 */
package com.mivorio.dev905094.app1038528;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of its playlist folder, or a remote file) into the public folder of a
 * sound type, registers it with MediaStore and makes it the default ringtone, notification or alarm
 * sound. Answers RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev905094.app1038528.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev905094.app1038528.extra.ERROR_MESSAGE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the extra is missing, the ringtone type is used. That one int chooses the public
        // folder, the three IS_ flags and which default gets replaced.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // An intent's categories must all appear in a receiver's filter, so listeners for both
        // RINGTONE_SET and ERROR need CATEGORY_DEFAULT in their filter.
        Intent result = new Intent(RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT);
        try {
            Uri uri = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The type is echoed back only on success; an ERROR intent carries only the message.
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            // Runtime failures are caught as well, so a missing item or a MediaStore insert that
            // throws becomes an ERROR broadcast. String.valueOf turns a null message into the text
            // "null" instead of leaving the extra out.
            result.setAction(ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** From Android 10 on, MediaStore places the copy in the folder; before, the app does. */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification each get their own public folder. Every other type value,
        // including the ringtone default, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        InputStream in;
        String name;
        // An asset is opened under its playlist folder when one is given, otherwise at the asset
        // root. For example, folder "tones" and uri "a.mp3" open "tones/a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
            name = new File(item.uri).getName();
        } else {
            in = new URL(item.uri).openStream();
            // A remote file's name is taken from the URL by the platform's guess, and its
            // extension then drives the MIME lookup.
            name = URLUtil.guessFileName(item.uri, null, null);
        }
        // The type is guessed from the file name's extension only. An unknown extension gives
        // null, and audio/mpeg is stored in that case.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true for the alarm, notification and ringtone types;
        // any other type value leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        OutputStream out;
        try {
            // On this path, insert returns the new row's URI, and openOutputStream writes into the
            // file that MediaStore created for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // The app creates the folder itself and records the absolute file path in DATA, so
                // MediaStore links the row to the file written below.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File target = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // The content URI is chosen by path, between the internal and the external audio
                // tables.
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                out = new FileOutputStream(target);
            }
        } catch (IOException | RuntimeException e) {
            // The input stream is already open at this point, so it is closed before rethrowing;
            // otherwise a failed insert or open would leave it open.
            in.close();
            throw e;
        }
        try {
            // Copies in chunks of 8 KiB until read returns -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when a read or write fails, and the failure still
            // reaches onHandleIntent.
            out.close();
            in.close();
        }
        return uri;
    }
}
