/*
 * Robolectric tests of PermissionManager's two flows. The start gate, askPermissions, shows an
 * education dialog and requests every permission through a fragment tagged
 * RGPermissionManagerFragment. It then either reports to Unity and removes the fragment, or shows
 * a retry-or-quit dialog or an app-settings dialog. The selective flow, askSelectivePermission,
 * does the same for one permission through a fragment tagged PermissionRequestFragment, and
 * reports JSON to the object and method it is given. No system dialog runs here, so tests set
 * grant state on the shadow and call the fragment's onRequestPermissionsResult themselves with the
 * manager's request code.
 */
package com.veldatro.plugins.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.veldatro.plugins.R;
import com.veldatro.plugins.UnityMessages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * One result per permission in the start gate's two-name request, location then camera.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    private Activity activity;
    private ShadowApplication application;
    private ShadowPackageManager packageManager;

    @Before
    public void setUp() {
        // The permission map is static and would otherwise carry one test's state into the next.
        ReflectionHelpers.setStaticField(PermissionManager.class, "permissionsMap", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        application = shadowOf(activity.getApplication());
        packageManager = shadowOf(activity.getPackageManager());
    }

    /**
     * Dialogs appear through posted tasks, so the looper is idled before taking the latest
     * AlertDialog and checking that it is on screen.
     */
    private AlertDialog showingDialog() {
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Idling after the click lets the work the button posts, such as a request or the next dialog,
     * run before the test checks it.
     */
    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Gives null once the manager has removed the fragment, which the tests use to check cleanup.
     */
    private Fragment fragment(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void startGateAsksEveryPermissionAndLetsTheGameStartOnceRequiredOnesAreGranted() {
        PermissionManager.askPermissions(activity);

        AlertDialog education = showingDialog();
        assertTrue(message(education).contains("Location: " + activity.getString(R.string.rg_perm_desc_access_location)));
        assertTrue(message(education).contains("Camera: "));
        press(education, DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric records requestPermissions as an activity started for result. Two names in
        // it show that both permissions go out in one request.
        assertEquals(2, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).length);

        application.grantPermissions(LOCATION);
        // Location granted and camera denied still starts the game, so only location is required.
        // The shadow grant makes the later isAllRequiredPermissionsGranted check true.
        fragment("RGPermissionManagerFragment").onRequestPermissionsResult(12345698, new String[]{LOCATION, CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();

        assertEquals(Collections.singletonList("StartGameFromAndroid"),
                UnityMessages.to("RGPermissionPluginObject", "OnAllRequiredPermissionGrantedCallback"));
        assertNull(fragment("RGPermissionManagerFragment"));
        assertTrue(PermissionManager.isAllRequiredPermissionsGranted(activity));
    }

    @Test
    public void deniedRequiredPermissionOffersRetryOrQuit() {
        PermissionManager.askPermissions(activity);
        press(showingDialog(), DialogInterface.BUTTON_POSITIVE);
        application.grantPermissions(CAMERA);
        // Allowing a rationale for location means it can still be asked, which selects the retry
        // dialog rather than the settings one.
        packageManager.setShouldShowRequestPermissionRationale(LOCATION, true);

        // Both results say denied, yet camera is granted on the shadow and the dialog leaves
        // Camera out. The dialog is therefore expected to list missing permissions from the
        // current grant state, not from this array.
        fragment("RGPermissionManagerFragment").onRequestPermissionsResult(12345698, new String[]{LOCATION, CAMERA}, DENIED);

        assertFalse(PermissionManager.isAllRequiredPermissionsGranted(activity));
        AlertDialog retry = showingDialog();
        assertEquals("Quit", retry.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(message(retry).contains("Camera"));
        // Back is swallowed with a toast and the dialog stays open; Quit finishes the activity.
        retry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Sorry! You Cannot Go Back At This Stage", ShadowToast.getTextOfLatestToast());
        assertTrue(retry.isShowing());
        press(retry, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionThatCanNoLongerBeAskedSendsThePlayerToAppSettings() {
        PermissionManager.askPermissions(activity);
        press(showingDialog(), DialogInterface.BUTTON_POSITIVE);

        // No rationale is allowed after the first ask, so location counts as permanently denied
        // and the settings dialog shows.
        fragment("RGPermissionManagerFragment").onRequestPermissionsResult(12345698, new String[]{LOCATION, CAMERA}, DENIED);

        AlertDialog settings = showingDialog();
        assertEquals("App Settings", settings.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(settings, DialogInterface.BUTTON_POSITIVE);
        // App Settings opens this app's details page through a package: URI, and no start message
        // is sent.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
        assertTrue(UnityMessages.to("RGPermissionPluginObject", "OnAllRequiredPermissionGrantedCallback").isEmpty());
    }

    @Test
    public void selectivePermissionReportsItsOutcomeToTheGivenObject() throws Exception {
        // The education text is shown verbatim. The settings text is used only once the permission
        // can no longer be asked.
        PermissionManager.askSelectivePermission(activity, "Profile", "OnCamera",
                "We need the camera for your photo", "Allow the camera in settings", CAMERA);

        AlertDialog education = showingDialog();
        assertEquals("We need the camera for your photo", message(education));
        press(education, DialogInterface.BUTTON_POSITIVE);
        application.grantPermissions(CAMERA);
        // The selective flow uses its own request code, distinct from the start gate's 12345698.
        fragment("PermissionRequestFragment").onRequestPermissionsResult(1234598966, new String[]{CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();

        // The outcome is a JSON array whose first object names the permission. After a request,
        // hasAskedAlready is true.
        JSONObject outcome = new JSONArray(UnityMessages.last("Profile", "OnCamera")).getJSONObject(0);
        assertEquals(CAMERA, outcome.getString("name"));
        assertTrue(outcome.getBoolean("hasAskedAlready"));
        assertNull(fragment("PermissionRequestFragment"));
    }

    @Test
    public void selectivePermissionDeclinedOrPermanentlyDeniedReportsItUngranted() throws Exception {
        PermissionManager.askSelectivePermission(activity, "Profile", "OnCamera", "edu", "Allow the camera in settings", CAMERA);
        // Declining the education dialog sends the outcome at once, without any request.
        press(showingDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, UnityMessages.to("Profile", "OnCamera").size());

        // Marking camera as asked while the rationale stays false makes it permanently denied. The
        // next ask therefore skips education and shows the settings text.
        new PermissionInfo(CAMERA).setHasAskedAlready(activity);
        PermissionManager.askSelectivePermission(activity, "Profile", "OnCamera", "edu", "Allow the camera in settings", CAMERA);
        AlertDialog settings = showingDialog();
        assertEquals("Allow the camera in settings", message(settings));
        // Declining the settings dialog sends a second outcome naming camera and removes the
        // fragment.
        press(settings, DialogInterface.BUTTON_NEGATIVE);

        assertEquals(2, UnityMessages.to("Profile", "OnCamera").size());
        assertEquals(CAMERA, new JSONArray(UnityMessages.last("Profile", "OnCamera")).getJSONObject(0).getString("name"));
        assertNull(fragment("PermissionRequestFragment"));
    }

    @Test
    public void permissionCanBeAskedUntilItIsGrantedOrPermanentlyDenied() {
        // Never asked: can ask. Asked without rationale: permanently denied, so neither. Rationale
        // allowed: both. Granted: nothing left to ask.
        assertTrue(PermissionManager.canAskPermission(activity, CAMERA));

        new PermissionInfo(CAMERA).setHasAskedAlready(activity);
        assertFalse(PermissionManager.canShowRationalDialog(activity, CAMERA));
        assertFalse(PermissionManager.canAskPermission(activity, CAMERA));

        packageManager.setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(PermissionManager.canShowRationalDialog(activity, CAMERA));
        assertTrue(PermissionManager.canAskPermission(activity, CAMERA));

        application.grantPermissions(CAMERA);
        assertFalse(PermissionManager.canAskPermission(activity, CAMERA));
    }

    @Test
    public void onlyRequiredPermissionsDeclaredInTheManifestCount() {
        // The required set holds location only: granting it alone makes the check pass while
        // camera stays ungranted.
        assertFalse(PermissionManager.isAllRequiredPermissionsGranted(activity));
        application.grantPermissions(LOCATION);
        assertTrue(PermissionManager.isAllRequiredPermissionsGranted(activity));

        // The test manifest declares camera but not RECORD_AUDIO.
        assertTrue(PermissionManager.isPermissionExistInManifest(activity, CAMERA));
        assertFalse(PermissionManager.isPermissionExistInManifest(activity, Manifest.permission.RECORD_AUDIO));
    }
}
