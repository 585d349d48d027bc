/*
 * Runs as an IntentService, so requests are handled off the main thread, one at a time. The
 * request names an AudioItem, the folder its asset path is built from, and a RingtoneManager sound
 * type that defaults to ringtone. The type picks both the public directory and the MediaStore flag
 * column. The track's bytes are streamed into that directory, and the copy is inserted as a
 * MediaStore row that becomes the type's default. An IOException anywhere turns the reply into
 * ERROR; a reply is broadcast locally in both cases.
 */
package com.om.kaltoum2019;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies it (an asset under the
 * playlist's folder, a file or a URL) to the public directory of that sound type, registers the
 * copy with the MediaStore and makes it RingtoneManager's default of the type. Answers with the
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra keys read from the request and the action of the reply broadcast.
     */
    private static final String PREFIX = "com.om.kaltoum2019.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than notification or alarm, including a missing extra, falls to the
        // ringtone branch of the switch below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            String directory;
            String column;
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    column = MediaStore.Audio.AudioColumns.IS_ALARM;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    break;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; if the directory is missing, the
            // FileOutputStream below throws FileNotFoundException, an IOException, and the reply
            // becomes ERROR.
            dir.mkdirs();
            // The copy takes the last path segment of the item's file. For example, a file ending
            // in audio/first.mp3 gives first.mp3 in the chosen directory, and FileOutputStream
            // overwrites any file already there.
            File copy = new File(dir, Uri.parse(item.file).getLastPathSegment());
            InputStream in;
            // Assets are opened through the AssetManager at the path the item builds from the
            // folder, streams over a plain URL connection, and anything else as a local file path.
            if (item.isAsset()) {
                in = getAssets().open(item.assetPath(folder));
            } else if (item.isStream()) {
                in = new URL(item.file).openStream();
            } else {
                in = new FileInputStream(item.file);
            }
            OutputStream out = new FileOutputStream(copy);
            // Copies in 16 KB chunks until read returns -1; the finally closes the streams even
            // when a read or write throws.
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            String mimeType = URLConnection.guessContentTypeFromName(copy.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(column, true);
            // getContentUriForPath chooses the MediaStore volume from the copy's path. A null row
            // URI becomes an IOException so it ends in the same ERROR reply as a failed copy.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The MediaStore took no " + copy);
            }
            // This runs only after the insert returned a row, so the copy becomes the default
            // sound of the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus RINGTONE_SET or ERROR. It carries the default category, so
        // only filters that list that category match it.
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
