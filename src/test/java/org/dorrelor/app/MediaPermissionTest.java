/*
 * Tests the page's capture requests from end to end: MediaPermissionPolicy's mapping, the dialog
 * shown when Android lacks a permission, and how Allow, Cancel and Android's answer settle the
 * page's request. PageRequest records what the activity did, and ask injects it through the
 * WebView's chrome client. click presses a dialog button, and answerPermissions plays Android's
 * reply from what the application currently holds.
 */
package org.dorrelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The page's camera and microphone requests: the policy, the dialog and Android's permissions. */
@RunWith(RobolectricTestRunner.class)
public class MediaPermissionTest {
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @After
    public void tearDown() { controller.destroy(); }

    /** What the page's request was answered. */
    private static final class PageRequest extends PermissionRequest {
        private final String[] resources;
        /**
         * Null until grant is called, then the resources that were granted.
         */
        String[] granted;
        boolean denied;

        PageRequest(String... resources) { this.resources = resources; }

        @Override public Uri getOrigin() { return Uri.parse(MainActivity.SITE); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private PageRequest ask(String... resources) {
        PageRequest request = new PageRequest(resources);
        // Calls the chrome client that the activity installed, as the WebView would.
        shadowOf(activity.web).getWebChromeClient().onPermissionRequest(request);
        // Lets the dialog appear and any posted work run.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    private static void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Both buttons close the dialog, because onPermissionDialogClick dismisses it first.
        assertFalse(dialog.isShowing());
    }

    /** Android's answer, as the system gives it once the test has granted or not. */
    private void answerPermissions() {
        // Replays the last requestPermissions call with results read from what the application now
        // holds. The activity acts only because the replayed request code is MEDIA_PERMISSIONS.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(asked.requestedPermissions[i]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    @Test
    public void policyMapsCaptureResourcesToPermissions() {
        // Null and empty inputs map to null. Duplicates collapse to one CAMERA and one
        // RECORD_AUDIO in that order. One unmapped resource, such as protected media ID, makes the
        // whole result null.
        assertNull(MediaPermissionPolicy.permissionsFor(null));
        assertNull(MediaPermissionPolicy.permissionsFor(new String[0]));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
            MediaPermissionPolicy.permissionsFor(new String[]{VIDEO, AUDIO, VIDEO}));
        assertNull(MediaPermissionPolicy.permissionsFor(new String[]{AUDIO, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID}));
    }

    @Test
    public void allowThenAndroidGrantsGrantsThePage() {
        PageRequest request = ask(VIDEO, AUDIO);
        click(AlertDialog.BUTTON_POSITIVE);
        // The grant comes after the click and before the result, in the order Android would give
        // it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        answerPermissions();

        assertArrayEquals(new String[]{VIDEO, AUDIO}, request.granted);
        // Once Android has granted them, a new request is granted with no dialog.
        ShadowDialog.reset();
        assertArrayEquals(new String[]{AUDIO}, ask(AUDIO).granted);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusalsDenyThePage() {
        // Three refusals follow: Android denies after Allow, the user presses Cancel, and an
        // unmapped MIDI sysex request is denied with no dialog.
        PageRequest refusedByAndroid = ask(VIDEO);
        click(AlertDialog.BUTTON_POSITIVE);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        answerPermissions();
        assertTrue(refusedByAndroid.denied);
        assertNull(refusedByAndroid.granted);

        PageRequest cancelled = ask(AUDIO);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.denied);

        ShadowDialog.reset();
        PageRequest other = ask(PermissionRequest.RESOURCE_MIDI_SYSEX);
        assertTrue(other.denied);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
