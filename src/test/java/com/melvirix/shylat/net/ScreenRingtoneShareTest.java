/*
 * Runs once per screen class, each launched through the harness. The ringtone test walks each
 * sound type through the screen's whole permission path. A dialog about writing settings leads to
 * the system settings page; after that the screen requests storage permission, and the test
 * answers by hand. The default sound for that type must then point into the media store's external
 * audio. The share test checks that a row's context menu and the options menu for the playing
 * track send the same text.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7 on every screen: set a row as a sound through both permission steps, share a row and the current track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenRingtoneShareTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHarness.screens();
    }

    private final Class<? extends Activity> screen;
    private AppHarness harness;
    private Activity activity;
    private RecyclerView list;

    public ScreenRingtoneShareTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws Exception {
        harness = new AppHarness();
        activity = harness.launch(screen, 3); // rows: asset, remote, live
        list = activity.findViewById(R.id.recycler);
    }

    @After
    public void close() {
        harness.destroy();
    }

    /** Selects the entry with the given title in the row's context menu. */
    private void select(int row, int title) {
        // Calls onContextItemSelected directly with the item whose title matches the resource;
        // contentEquals is needed because a menu title is a CharSequence. Idling the looper then
        // runs what the selection posted.
        activity.onContextItemSelected(AppHarness.rowMenuItem(activity, list.getChildAt(row),
                item -> activity.getString(title).contentEquals(item.getTitle())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's switch on the write-settings page: the app op that Settings.System.canWrite reads. */
    private void canWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the op read as denied and MODE_ALLOWED as granted, for the app's own
        // uid and package that the screen checks.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsARowAsEachSoundAfterBothPermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity screenShadow = shadowOf(activity);
        // Each pair is a context-menu title resource and the RingtoneManager type whose default
        // must change.
        int[][] kinds = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        for (int[] kind : kinds) {
            // Both rights are withdrawn at the start of every round, so each sound type passes
            // through both steps.
            canWriteSettings(false);
            shadowOf(harness.app).denyPermissions(STORAGE);
            select(0, kind[0]);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.write_settings_permission_request),
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = screenShadow.getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

            canWriteSettings(true);
            // Returning from the settings page with the right now granted must make the screen
            // move on to the storage request.
            screenShadow.receiveResult(settings, Activity.RESULT_OK, null);
            // The framework asks the permission controller and answers through the activity result.
            ShadowActivity.IntentForResult request = screenShadow.getNextStartedActivityForResult();
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertArrayEquals(new String[] {STORAGE}, names);
            shadowOf(harness.app).grantPermissions(STORAGE);
            // The permission answer goes through the activity-result path with the who string
            // Activity uses for permission requests, which routes it to the screen's permission
            // callback; the extras describe a grant.
            screenShadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
            // Waits up to 10 s for the new default; the message names the sound type that failed.
            assertTrue(activity.getString(kind[0]), harness.settle(() -> String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(
                    harness.app, kind[1])).startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()), 10000));
        }
        // With both rights held a live row goes no further than the screen's refusal.
        select(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowAndThePlayingTrack() throws Exception {
        // Expected text: the listening_to format filled with row 1's title and its file URL on the
        // local server.
        String text = activity.getString(R.string.listening_to, "Tone A http://127.0.0.1:8765/files/tone-b.wav");
        select(1, R.string.audio_context_menu_share);
        assertEquals(text, sharedText());

        // Once row 1 is playing, the options-menu share must send the same text as the row's menu.
        list.getChildAt(1).performClick();
        assertTrue(harness.settle(() -> harness.service(AudioService.class).hasTrack(), 5000));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(text, sharedText());
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next share;
        // a chooser is unwrapped to its inner ACTION_SEND intent.
        Intent sent = shadowOf(harness.app).getNextStartedActivity();
        assertNotNull(sent);
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}

