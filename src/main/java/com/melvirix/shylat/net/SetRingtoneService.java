package com.melvirix.shylat.net;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist item as ringtone, notification or alarm sound: copies it to the public sound
 * folder, adds it to the media store and makes it the default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.melvirix.shylat.net.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";
    private static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if ((item == null) || (item.uri == null)) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // A live stream never ends, so it cannot be copied.
        if (item.stream.isLive()) {
            sendError(getString(R.string.unable_to_set_live_stream, getString(soundName(type))));
            return;
        }
        try {
            final File file = copy(item, folder, type);
            final Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            final Intent done = new Intent(RINGTONE_SET);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra(RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        }
        catch (IOException | RuntimeException e) {
            sendError(String.valueOf(e.getMessage()));
        }
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        final File dir = Environment.getExternalStoragePublicDirectory(soundDirectory(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        HttpURLConnection connection = null;
        try {
            final InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(((folder != null) && !folder.isEmpty()) ? (folder + "/" + item.uri) : item.uri);
            }
            else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                final int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) {
        final String path = file.getAbsolutePath();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
            ((item.title != null) && !item.title.isEmpty()) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set earlier is replaced.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        final Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IllegalStateException("Cannot add " + path + " to the media store");
        }
        return uri;
    }

    private void sendError(String message) {
        final Intent error = new Intent(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    private static String soundDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static int soundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }
}
