/*
 * Drives the track menu's "Set as ..." items under Robolectric and checks where the sound ends up.
 * A sound that is set must leave three things: a copy under the public directory for its type, a
 * row in a fake MediaStore provider, and the system default URI for that type pointing at that
 * row. Each test gets a fresh LocalWeb, Host and provider in setUp, and external storage starts
 * mounted. A test first grants or withholds the write-settings app-op and the storage permission,
 * then picks a menu item through Screen. It runs host.idle() so queued work finishes before
 * assertSet reads the results.
 */
package com.om.kaltoum2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private LocalWeb web;
    private Host host;
    /**
     * The provider instance the tests inspect directly; a row's position in its list, plus one, is
     * the id that ends the URIs it hands out.
     */
    private MediaStoreProvider media;

    /**
     * The device's MediaStore: keeps what is inserted and knows its MIME types.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order and never removed, so the first insert gets id 1, the
         * second id 2, and so on.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new size of the list, so the third insert returns the given URI with 3
            // appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Only ids from 1 to rows.size() map to a row; any other id gives null instead of an
            // index error.
            int id = (int) ContentUris.parseId(uri);
            return id > 0 && id <= rows.size() ? rows.get(id - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No cursor is offered, so the tests read the rows list directly rather than querying.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        web = new LocalWeb();
        host = new Host();
        // Registering under the authority "media", which is MediaStore's authority, routes the
        // app's MediaStore inserts and type lookups to this provider.
        media = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        // Storage starts mounted and writable; the refusal test switches it to read-only and back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        web.close();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this process's uid and the app's package; with it denied,
     * the app shows the rationale dialog instead of setting a sound.
     */
    private void canWriteSettings(boolean granted) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Reads the bundled asset fully, so assertions can compare it byte for byte with the copy the
     * app wrote.
     */
    private byte[] sampleTone() throws Exception {
        try (InputStream asset = host.app.getAssets().open("sample_tone.wav")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream and may fill fewer than 4096 bytes, so only
            // the first n bytes of each chunk are written.
            for (int n; (n = asset.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Checks that the track was copied to the type's directory and its MediaStore entry is the
     * default sound of the type.
     */
    private void assertSet(int type, String directory, String column, String name, byte[] content) throws Exception {
        // The expected copy is the asset's file name inside the public directory for the type, for
        // example Ringtones/sample_tone.wav for a ringtone.
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertTrue("no default sound of type " + type, uri != null);
        // The default URI must end in an id this provider handed out; id 1 reads rows.get(0), and
        // any other URI fails here with an index error.
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // The type's flag column must be true; if it is absent, getAsBoolean gives null and the
        // unboxing fails the test.
        assertTrue(row.getAsBoolean(column));
    }

    @Test
    public void setAsRingtoneAfterTheWriteSettingsGrant() throws Exception {
        // Storage is granted at once so that only the write-settings check stands between the menu
        // pick and the sound being set.
        canWriteSettings(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio538218 screen = Screen.open(host).get();
        Screen.trackMenu(screen, 0, "Set as ringtone", host);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, allow this app to modify system settings.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // The click's work is posted, so the main looper is idled before the started activity is
        // read.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.om.kaltoum2019"), settings.intent.getData());
        // Nothing may be set while the app still waits for the user to come back from settings.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // The grant comes before the result is delivered, so the app's check on return finds it
        // allowed and goes on to copy and register the tone.
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.idle();
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, "sample_tone.wav",
                sampleTone());
    }

    @Test
    public void storagePermissionIsAskedAndItsGrantSetsTheRingtone() throws Exception {
        Audio538218 screen = Screen.open(host).get();
        Screen.trackMenu(screen, 0, "Set as ringtone", host);
        // With storage not yet granted, picking the item must only ask for WRITE_EXTERNAL_STORAGE
        // and set nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded on the shadow application first, so a check made while handling
        // the result also sees it granted.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.idle();
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, "sample_tone.wav",
                sampleTone());
    }

    @Test
    public void notificationFromAnAssetAndAlarmFromAUrlGoToTheirOwnPlaceAndType() throws Exception {
        byte[] talk = "talk".getBytes(StandardCharsets.UTF_8);
        // Track 1 is expected to come from this page, so its copy must be named evening_talk.mp3
        // and hold exactly these bytes.
        web.page("/audio/evening_talk.mp3", "audio/mpeg", talk);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio538218 screen = Screen.open(host).get();
        Screen.trackMenu(screen, 0, "Set as notification sound", host);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                "sample_tone.wav", sampleTone());
        // Setting the notification sound must not touch the alarm default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        Screen.trackMenu(screen, 1, "Set as alarm sound", host);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, "evening_talk.mp3", talk);
        // Checking the notification sound again shows that setting the alarm neither replaced it
        // nor its row.
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                "sample_tone.wav", sampleTone());
        // The ringtone default stays unset because neither pick was a ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamNoStorageAndNoTelephonyAreRefused() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio538218 screen = Screen.open(host).get();
        // Track 2 is the live stream, which has no file to copy.
        Screen.trackMenu(screen, 2, "Set as alarm sound", host);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // Read-only storage counts as no storage, so the notification sound is refused with a
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        Screen.trackMenu(screen, 0, "Set as notification sound", host);
        assertEquals("There is no storage to save the notification sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // the menu was built while the phone could still make calls
        android.app.AlertDialog menu = Screen.trackMenu(screen, 0);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The item is clicked on the stale menu, so the app has to check telephony again when the
        // item is picked, not only when it builds the menu.
        shadowOf(menu).clickOnItem(Screen.position(menu, "Set as ringtone"));
        host.idle();
        assertEquals("This device can't make calls, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        // A menu built now must leave out the ringtone item, so position returns -1.
        assertEquals("a phone without calls offers no ringtone", -1, Screen.position(Screen.trackMenu(screen, 0), "Set as ringtone"));
        // None of the three refusals may start the service or insert a MediaStore row.
        assertNull(host.service(SetRingtoneService.class));
        assertTrue(media.rows.isEmpty());
    }
}
