/*
 * Runs one request at a time on the IntentService worker thread: it opens the item's audio,
 * inserts a media store row with the type's flags and folder, copies the bytes into it, and then
 * sets it as the default for the type. Any IOException or SecurityException becomes an ERROR
 * broadcast instead of RINGTONE_SET.
 */
package com.ixritia.maha;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an item's audio the phone's ringtone, notification or alarm sound. The audio (an asset, a
 * local file or a remote file) is copied through the media store into the shared Ringtones,
 * Notifications or Alarms folder and set with RingtoneManager. The outcome is broadcast as
 * RINGTONE_SET or ERROR (with ERROR_MESSAGE); both carry RINGTONE_TYPE.
 *
 * Started with AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder) and
 * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.ixritia.maha.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.ixritia.maha.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.ixritia.maha.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.ixritia.maha.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.ixritia.maha.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "com.ixritia.maha.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing RINGTONE_TYPE extra means an ordinary ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            Uri uri = saveAudio(item, folder, type);
            // The default changes only after the copy succeeded, so a failed copy leaves the old
            // sound set.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            // SecurityException: the app may not write system settings.
            result = new Intent(ERROR);
            // getMessage can be null; it is put in the extra as it is.
            result.putExtra(ERROR_MESSAGE, e.getMessage());
        }
        result.putExtra(RINGTONE_TYPE, type);
        // Limited to this app's package, so only its own receivers get the result.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * Adds the audio to the media store, in the shared folder for the type and under the name its
     * URI ends with, and copies it there.
     *
     * @return the audio's media store URI.
     */
    private Uri saveAudio(AudioItem item, String folder, int type) throws IOException {
        // The file name is the URI's last path segment, e.g. a URI ending in /tones/bell.mp3 gives
        // bell.mp3.
        String name = Uri.parse(item.getUri()).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.getUri());
        }
        // The source is opened before the row is inserted, so a source that cannot be read adds
        // nothing to the media store.
        InputStream in = openAudio(item, folder);
        try {
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            // An extension that gives no guess falls back to audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only the flag matching the type is set; an unknown type sets none, yet its file
            // still goes to the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android Q the store places the file by relative path; before that the full file
            // path in DATA decides it, so the folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
                directory.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(directory, name).getAbsolutePath());
            }
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means no row was added; the source stream is still closed by the outer
            // finally.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            try {
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    // Copies in 8 KiB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A failed copy deletes the half-written row before the error is rethrown.
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        } finally {
            in.close();
        }
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        String uri = item.getUri();
        if (item.isAsset()) {
            // As the screens open assets: a non-empty folder is prepended.
            String assetName = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
            // For example, folder sounds and URI a.mp3 open the asset sounds/a.mp3; a null or
            // empty folder opens a.mp3.
            return getAssets().open(assetName);
        } else if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(uri).getPath());
        } else {
            // Anything else is read as a URL, over the network for remote files.
            return new URL(uri).openStream();
        }
    }

    /**
     * Any type other than notification or alarm maps to the Ringtones folder.
     */
    private static String getDirectoryName(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }
}
