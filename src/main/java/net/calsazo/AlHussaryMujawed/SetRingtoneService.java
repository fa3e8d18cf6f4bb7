/*
 * Runs on the IntentService worker thread. It reads the item, asset folder and sound type from
 * extras, opens the track as an asset, a local file or a URL stream, and writes it into the shared
 * folder for that type using the media store path suited to the API level. It then sets the copy
 * as the system default and reports RINGTONE_SET, or ERROR with a message, through a local
 * broadcast. This method owns the input stream and closes it in finally, while copy closes the
 * output.
 */
package net.calsazo.AlHussaryMujawed;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers it with the media
 * store and makes it the default sound of that kind.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the extra names and of both result actions; senders and receivers must use the
     * same strings.
     */
    private static final String PREFIX = "net.calsazo.AlHussaryMujawed.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        InputStream in = null;
        try {
            // Notification and alarm map to their own public folders; any other type, ringtone
            // included, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last segment of the item's uri, e.g. sounds/a.mp3 gives a.mp3.
            // The same name serves as title when the item has none.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            // Each flag is true only for its own type, and IS_MUSIC is always false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            in = openTrack(item, folder);
            // From API 29 the media store creates the file and this code writes through it. Older
            // versions write the file directly and then register its path.
            Uri ringtoneUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? insertAndCopy(in, directory, name, values)
                    : copyAndRegister(in, directory, name, values);
            // Reached only after the copy and registration succeeded. A RuntimeException thrown
            // here, e.g. when the app may not write system settings, becomes an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is never
            // null.
            result.putExtra("net.calsazo.AlHussaryMujawed.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // the copy is done or failed already
                }
            }
        }
        // Every category on a broadcast intent must appear in a receiver's filter, so receivers of
        // these results have to declare DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** API 29+: the media store names the file in the public folder; the track is written through it. */
    private Uri insertAndCopy(InputStream in, String directory, String name, ContentValues values)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        // DISPLAY_NAME and RELATIVE_PATH make the media store place the file in the public folder,
        // e.g. Ringtones/ followed by the name.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri means no row was created, so nothing is written.
        if (uri == null)
            throw new IOException("Media store refused " + name);
        OutputStream out = resolver.openOutputStream(uri);
        if (out == null)
            throw new IOException("Cannot write " + uri);
        // copy closes the output stream whether or not it succeeds.
        copy(in, out);
        return uri;
    }

    /** Before API 29: the file is copied to the public folder, then registered by its path. */
    private Uri copyAndRegister(InputStream in, String directory, String name, ContentValues values)
            throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The folder is created only when it is missing; if it still does not exist, the whole
        // operation fails with an IOException.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        File file = new File(dir, name);
        // FileOutputStream overwrites an existing file of the same name.
        copy(in, new FileOutputStream(file));
        // The absolute path is the key both for the lookup below and for a new row.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A copy registered before is updated, not added twice
        Cursor cursor = resolver.query(contentUri, new String[] { BaseColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
        if (cursor != null) {
            try {
                // Only the first match is updated, and its id appended to the content uri is the
                // result.
                if (cursor.moveToFirst()) {
                    Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                    resolver.update(uri, values, null, null);
                    return uri;
                }
            } finally {
                cursor.close();
            }
        }
        // No row exists for this path yet, so a new one is inserted with the same values.
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null)
            throw new IOException("Media store refused " + file);
        return uri;
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Assets resolve under the optional folder, e.g. folder audio and uri a.mp3 open
        // audio/a.mp3. An empty or null folder opens the uri as given.
        if (item.isAsset())
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        if (item.isLocalFile())
            return new FileInputStream(item.uri);
        // Anything that is neither an asset nor a local file is opened as a URL. A malformed uri
        // throws an IOException and so becomes an ERROR broadcast.
        return new URL(item.uri).openStream();
    }

    /**
     * Copies in 8 KB chunks until end of stream. The output is closed even when a read or write
     * throws, but the input is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }
}
