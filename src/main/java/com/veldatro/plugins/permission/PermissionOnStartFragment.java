/*
 * Holds start-up behind an invisible fragment until every permission PermissionManager marks as
 * required is granted, then sends the launch acknowledgement through PermissionManager. Each
 * onResume checks the grant state. If some permission can still be asked, it shows an education
 * dialog whose positive button calls requestPermissions. Otherwise it shows a dialog that opens
 * the app's settings page or finishes the activity. onRequestPermissionsResult records, for each
 * answered permission, the rationale flag and that it was asked, then repeats the same check with
 * isErrorInPermission set, which turns the education dialog into its retry/quit form.
 */
package com.veldatro.plugins.permission;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RequiresApi(api = Build.VERSION_CODES.M)
public class PermissionOnStartFragment extends Fragment {

    //region Others variables
    static final String FRAGMENT_NAME = "RGPermissionManagerFragment";
    /**
     * Marks this fragment's own requests; results with any other code skip the per-permission
     * bookkeeping but still run the grant check below.
     */
    private static final int REQUEST_CODE  = 12345698;
    //endregion Others variables

    //region Views/Popups
    private AlertDialog educationDialog;
    private AlertDialog appSettingsDialog;
    //endregion Views/Popups

    private HashMap<String, PermissionInfo> permissionsMap;
    /**
     * Set once a request round ends with a required permission still missing and never cleared
     * here, so every later education dialog uses the app-settings text with retry and quit
     * buttons.
     */
    private boolean isErrorInPermission = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once per fragment creation; the same PermissionInfo objects carry the rationale
        // and asked state between rounds.
        permissionsMap = PermissionManager.getPermissionsMap(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // An empty transparent View gives the fragment a view without drawing anything behind the
        // dialogs.
        View viewFrag = new View(getActivity());
        viewFrag.setBackgroundColor(Color.TRANSPARENT);
        return viewFrag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the settings page opened by the settings
        // dialog, so a permission granted there is picked up here.
        if (!PermissionManager.isAllRequiredPermissionsGranted(getActivity())) {
            if (canAskPermissions(permissionsMap)) {
                // Avoids stacking a second dialog on one that is still visible.
                if(educationDialog == null || !educationDialog.isShowing()){
                    showEducationDialog();
                }
            }else{
                if(appSettingsDialog == null || !appSettingsDialog.isShowing()){
                    showAppSettingsDialog();
                }
            }
        } else {
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        }
    }

    @Override
    public void onPause() {
        printLog("Called pause");
        super.onPause();
        // Both dialogs are dismissed when the fragment pauses; the next onResume rebuilds
        // whichever one still applies.
        if(appSettingsDialog != null){
            appSettingsDialog.dismiss();
        }

        if(educationDialog != null){
            educationDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        printLog("onRequestPermissionsResult()->>called, Permissions: " + Arrays.toString(permissions));

        // Only results for REQUEST_CODE update the stored rationale flag and asked marker.
        if (requestCode == REQUEST_CODE) {
            for (String permission : permissions) {
                PermissionInfo permissionInfo = permissionsMap.get(permission);

                //Set if we can show Rational dialog for this permission
                permissionInfo.setCanShowRationalDialog(canShowRationalDialog(permissionInfo.getName()));
                // canAskPermission later reads this marker back through isHasAskedAlready.
                permissionInfo.setHasAskedAlready(getActivity());
            }
        } else {
            printLog("Request Code is not matched: " + requestCode);
        }

        // Logs the state of every known permission, not only the ones just answered.
        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            printLog("Permission Check: " + permissionInfo.toString());
        }

        //Now check are all required permission been granted
        boolean isAllRequiredPermissionsGranted = PermissionManager.isAllRequiredPermissionsGranted(getActivity());
        if (isAllRequiredPermissionsGranted) {
            printLog("All Required Permissions Granted, Allowing game to Procees");
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        } else {
            // A required permission is still missing after a round, so the next education dialog
            // switches to its error form.
            isErrorInPermission = true;
            // Example: a required permission denied once still reports a rationale, so
            // canAskPermission is true and the retry dialog appears; if it was denied with "don't
            // ask again", the rationale is false and it was already asked, so unless an optional
            // permission is still unasked, the settings dialog is shown.
            if (canAskPermissions(permissionsMap))
                showEducationDialog();
            else {
                printLog("Show App settings dialog");
                showAppSettingsDialog();
            }
        }
    }

    private void askPermissions() {
        // Builds the request list fresh from the current grant state each time the positive button
        // is pressed.
        final String[] permissionsToAsk = getPermissionsToAsk();

        //Ask permission
        if (permissionsToAsk.length > 0) {
            requestPermissions(permissionsToAsk, REQUEST_CODE);
        } else {
            // Nothing is left to request, so the launch acknowledgement is sent without calling
            // the system prompt.
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        }
    }

    private String[] getPermissionsToAsk() {
        final ArrayList<String> permissionsList = new ArrayList<>();

        // Required permissions that are not granted are always requested; optional ones are
        // requested only if no rationale flag was stored and they were never asked. Example: an
        // optional permission denied once is left out on the next round.
        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            if (PermissionManager.isPermissionGranted(getActivity(), permissionInfo.getName()))
                continue;
            else if (permissionInfo.isRequired()) {
                permissionsList.add(permissionInfo.getName());
            } else { // Which are not required
                if (permissionInfo.isCanShowRationalDialog())
                    continue;
                if (permissionInfo.isHasAskedAlready(getActivity()))
                    continue;
                else
                    permissionsList.add(permissionInfo.getName());
            }
        }

        // Converts the collected names into the array that requestPermissions expects; the array
        // may be empty.
        return permissionsList.toArray(new String[permissionsList.size()]);
    }

    /**
     * Return true if there is at least one permission, we are eligible to ask
     */
    private boolean canAskPermissions(HashMap<String, PermissionInfo> permissionsMap) {

        // Returns true as soon as one permission qualifies; an empty map yields false.
        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            if (canAskPermission(permissionInfo))
                return true;
        }

        return false;
    }

    private boolean canAskPermission(PermissionInfo permissionInfo) {
        // A granted permission never counts as askable.
        if (PermissionManager.isPermissionGranted(getActivity(), permissionInfo.getName())) {
            return false;
        }

        if (permissionInfo.isRequired()){
            // The live rationale check is used here rather than the stored flag.
            return canShowRationalDialog(permissionInfo.getName()) || !permissionInfo.isHasAskedAlready(getActivity());
        }else{ // Which are not required
            // An optional permission counts only until it has been asked once.
            return !permissionInfo.isHasAskedAlready(getActivity());
        }
    }

    private boolean canShowRationalDialog(String permissionName) {
        // The platform returns true after a plain denial and false both before the first request
        // and after "don't ask again", which is why callers pair it with the asked marker.
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionName);
    }

    private void showEducationDialog(){
        String message = null;
        // Both branches append the same list of missing permissions; only the leading text
        // differs.
        if(isErrorInPermission) {
            message = getString(R.string.app_settings_popup_message) + prepareTextForEducationPopup(permissionsMap);
        }else{
            message = getString(R.string.education_popup_message) + prepareTextForEducationPopup(permissionsMap);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        // Html.fromHtml renders the <br/> and <b> tags built by prepareTextForEducationPopup.
        builder.setMessage(Html.fromHtml(message));
        // Non-cancelable, so neither outside touches nor the back key dismiss the dialog; only its
        // buttons do.
        builder.setCancelable(false);

        if(isErrorInPermission) {
            builder.setTitle(R.string.app_settings_popup_title);
            // The retry button leads to askPermissions again, and quit finishes the activity.
            builder.setPositiveButton(R.string.rg_retry, new EducationPopupDialogListener());
            builder.setNegativeButton(R.string.rg_quit, new EducationPopupDialogListener());
        }else {
            builder.setTitle(R.string.education_popup_title);
            builder.setPositiveButton(android.R.string.ok, new EducationPopupDialogListener());
        }

        // Kept in a field so onResume can test isShowing and onPause can dismiss it.
        educationDialog = builder.create();
        educationDialog.setOnKeyListener(getOnKeyListener());
        educationDialog.show();
    }

    private void showAppSettingsDialog(){
        // Always uses the app-settings text followed by the list of missing permissions.
        String message = getString(R.string.app_settings_popup_message) + prepareTextForEducationPopup(permissionsMap);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        builder.setTitle(R.string.app_settings_popup_title);
        builder.setMessage(Html.fromHtml(message));
        // The positive button opens the settings page and the negative button finishes the
        // activity.
        builder.setPositiveButton(R.string.rg_app_settings, new AppSettingsPopupDialogListener());
        builder.setNegativeButton(R.string.rg_quit, new AppSettingsPopupDialogListener());
        builder.setCancelable(false);

        appSettingsDialog = builder.create();
        appSettingsDialog.setOnKeyListener(getOnKeyListener());
        appSettingsDialog.show();
    }

    //region Preparing Details
    private String prepareTextForEducationPopup(HashMap<String, PermissionInfo> permissionsMap) {

        // Two builders, so all required entries appear before any optional ones regardless of map
        // order.
        final StringBuilder requiredPermissionText = new StringBuilder();
        final StringBuilder notRequiredPermissionText = new StringBuilder();


        if (permissionsMap != null) {
            for (PermissionInfo permissionInfo : permissionsMap.values()) {
                // Granted permissions are left out of the text.
                if (PermissionManager.isPermissionGranted(getActivity(), permissionInfo.getName()))
                    continue;
                else if (permissionInfo.isRequired()) {
                    requiredPermissionText.append("<br/><b>" + permissionInfo.getDisplayableName() + "</b>: ");
                    requiredPermissionText.append(permissionInfo.getEducationMessage());
                } else {
                    // Which are not required
                    if (permissionInfo.isHasAskedAlready(getContext()))
                        continue;
                    else {
                        // Optional permissions appear only while they have never been asked,
                        // matching canAskPermission.
                        notRequiredPermissionText.append("<br/><b>" + permissionInfo.getDisplayableName() + "</b>: ");
                        notRequiredPermissionText.append(permissionInfo.getEducationMessage());
                    }
                }
            }
        }
        // With nothing missing, both parts are empty and the dialog shows only its leading text.
        return requiredPermissionText.toString() + notRequiredPermissionText.toString();
    }
    //endregion Preparing Details

    @RequiresApi(api = Build.VERSION_CODES.M)
    private class AppSettingsPopupDialogListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                case AlertDialog.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    // Leaving for the settings page pauses the fragment; the onResume that runs on
                    // return repeats the check.
                    Util.openAppSettings(((AlertDialog) dialog).getContext());
                    dialog.dismiss();
                    break;

                case AlertDialog.BUTTON_NEGATIVE:
                    printLog("BUTTON_NEGATIVE Pressed");
                    // Quit finishes the hosting activity.
                    closeGame();
                    break;

                // Neither dialog sets a neutral button, so this case only logs.
                case AlertDialog.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    break;
            }
        }
    }

    private void closeGame(){
        getActivity().finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private class EducationPopupDialogListener implements DialogInterface.OnClickListener {

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                case AlertDialog.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    // Starts the request before dismissing; the answer arrives later in
                    // onRequestPermissionsResult.
                    askPermissions();
                    dialog.dismiss();
                    break;

                case AlertDialog.BUTTON_NEGATIVE:
                    closeGame();
                    printLog("BUTTON_NEGATIVE Pressed");
                    break;

                case AlertDialog.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    break;
            }
        }
    }

    private static void printLog(String msg) {
        // Shares the RG_Permission log tag with PermissionRequestFragment.
        Log.d("RG_Permission", msg);
    }

    private DialogInterface.OnKeyListener getOnKeyListener()
    {
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back shows a toast instead of closing the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    final String msg = "Sorry! " + "You Cannot Go Back At This Stage";
                    Util.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
                }

                // Returns true for every key, so all key events are consumed while either dialog
                // is open.
                return true;
            }
        };
    }

}
