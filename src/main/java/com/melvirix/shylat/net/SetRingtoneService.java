/*
 * Worker that turns one playlist item into the device's default ringtone, notification or alarm
 * sound. onHandleIntent reads the item, its asset folder and the sound type from the intent and
 * rejects a missing or live item. It then has save copy the bytes that open yields into the folder
 * soundDirectory picks and register them in the media store. The returned entry becomes the
 * default for that type. The outcome goes out only as a local broadcast: RINGTONE_SET carrying the
 * type, or ERROR carrying a message. IntentService handles requests one at a time on its worker
 * thread, so the network read and file copy stay off the main thread.
 */
package com.melvirix.shylat.net;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
    /**
     * Both reply broadcasts add CATEGORY_DEFAULT, so a receiver's filter must list that category
     * to match them.
     */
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
        // A missing extra falls back to TYPE_RINGTONE. Any other unknown value is treated as a
        // ringtone by soundDirectory and soundName but still reaches RingtoneManager unchanged.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // A null item or uri ends the request with an error broadcast before anything is opened or
        // downloaded.
        if ((item == null) || (item.uri == null)) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // A live stream never ends, so it cannot be copied.
        if (item.type.isLive()) {
            // The message names the sound kind, e.g. R.string.alarm_sound for TYPE_ALARM.
            sendError(getString(R.string.unable_to_set_live_stream, getString(soundName(type))));
            return;
        }
        try {
            final Uri uri = save(item, folder, type);
            // Reached only when save returned an entry; if save threw, the current default is left
            // as it was.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            final Intent done = new Intent(RINGTONE_SET);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra(RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        }
        catch (IOException | RuntimeException e) {
            // I/O and runtime failures both become one ERROR broadcast; String.valueOf turns a
            // null message into the text "null" rather than a null extra.
            sendError(String.valueOf(e.getMessage()));
        }
    }

    /** Copies the item into the public sound folder of the type and returns its media store entry. */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // The last segment of the item's uri names the copy and gives the extension for the mime
        // type, e.g. "songs/bell.mp3" gives "bell.mp3".
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final String directory = soundDirectory(type);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(name));
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && !item.title.isEmpty()) ? item.title : name);
        // A missing or unknown extension falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true for the three known types; any other type sets
        // none, and IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The input stream is closed when save returns or throws, in both the Q and the older
        // branch.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store names the file and writes it through the returned entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH puts the entry in the type's public folder, e.g. "Ringtones/" for
                // a ringtone.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                final Uri uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("Cannot add " + name + " to the media store");
                }
                // copy closes the entry's output stream itself.
                copy(in, resolver.openOutputStream(uri));
                return uri;
            }
            // Before Q the file is written directly into the public directory, which is created
            // when it does not exist yet.
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            final File file = new File(dir, name);
            // A file of the same name already in the folder is overwritten.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A copy set earlier is replaced.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            final Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("Cannot add " + file + " to the media store");
            }
            return uri;
        }
    }

    /** The item's bytes: an asset under the playlist folder, else a download. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // With a folder, e.g. "sounds" and uri "bell.mp3", the asset "sounds/bell.mp3" is opened;
        // a null or empty folder opens the uri as it is.
        if (item.isAsset()) {
            return getAssets().open(((folder != null) && !folder.isEmpty()) ? (folder + "/" + item.uri) : item.uri);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // getResponseCode sends the request; any final status other than 200 fails before a body
        // is read.
        final int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + item.uri);
        }
        // The caller owns this stream and closes it through its try-with-resources.
        return connection.getInputStream();
    }

    /** Copies and closes the output. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Only the output is closed here; the input stays open for the caller to close.
        try (OutputStream output = out) {
            final byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at end of stream; each round writes just the n bytes read, so a
            // short last read is not padded.
            while ((n = in.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        }
    }

    private void sendError(String message) {
        final Intent error = new Intent(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    /**
     * Unknown types fall back to the ringtones folder, the same default soundName uses.
     */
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

    /**
     * Returns a string resource id, not text; the caller passes it through getString.
     */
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
