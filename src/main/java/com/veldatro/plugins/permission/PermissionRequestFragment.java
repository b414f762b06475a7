/*
 * Runs one runtime-permission request for a single permission named in the fragment arguments,
 * then reports the outcome as JSON to the game object and function also named there, through
 * UnityController. onResume and each permission result both call showDialog. A granted permission
 * is reported at once, one that can still be asked gets an education dialog whose positive button
 * calls requestPermissions, and otherwise an app-settings dialog is shown. Declining either dialog
 * also reports the current state, and each report ends by removing the fragment by its tag. The
 * result handler stores the rationale flag and asked marker on the PermissionInfo before
 * showDialog re-evaluates.
 */
package com.veldatro.plugins.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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

import com.google.gson.Gson;
import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

import java.util.Arrays;

@RequiresApi(api = Build.VERSION_CODES.M)
public class PermissionRequestFragment extends Fragment {

    /**
     * removeFragment looks the fragment up by this tag, so it only finds the fragment if it was
     * added under this name.
     */
    static final String FRAGMENT_NAME = "PermissionRequestFragment";
    /**
     * Identifies this fragment's own request; results with another code skip the bookkeeping but
     * still re-run showDialog.
     */
    private static final int REQUEST_CODE  = 1234598966;

    /**
     * Name of the receiver and method passed to UnityController.sendMessageToUnity when reporting.
     */
    private String gameObjectName;
    private String functionName;

    /**
     * Both messages come from the arguments and are rendered as HTML in their dialogs.
     */
    private String educationMessage;
    private String appSettingsMessage;


    /**
     * Built from the permissionName argument; it stays null when there are no arguments.
     */
    private PermissionInfo permissionInfo;
    private AlertDialog educationDialog;
    private AlertDialog appSettingsDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();

        if(bundle != null){
            gameObjectName = bundle.getString("gameObject");
            functionName = bundle.getString("functionName");
            educationMessage = bundle.getString("educationalMessage");
            appSettingsMessage = bundle.getString("appSettingsMessage");

            final String permissionId = bundle.getString("permissionName");
            // Starts from the PermissionInfo constructor's state, so rationale and asked state are
            // read from that object and not from a shared map.
            permissionInfo = new PermissionInfo(permissionId);
        }else{
            printLog("Arguments are null, so cannot show permission dialog");
            // Without arguments, the report is sent from onCreate as a JSON-encoded empty string,
            // and the fragment is removed.
            sendPermissionStatusToUnity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        printLog("PermissionRequestFragment.onCreateView()");
        View viewFrag = new View(getActivity());
        viewFrag.setBackgroundColor(Color.TRANSPARENT);
        return viewFrag;
    }

    private void showDialog() {
        // Returns early while either dialog is visible, so a repeated resume or result does not
        // open another one.
        if((educationDialog != null && educationDialog.isShowing()) || (appSettingsDialog != null && appSettingsDialog.isShowing())) return;
        printLog("PermissionRequestFragment.showDialog()");

        // Example: after the user grants the permission from the settings page, the next onResume
        // reaches this branch and reports the granted state.
        if (isPermissionGranted(getActivity(), permissionInfo.getName())) {
            sendPermissionStatusToUnity();
        } else {
            if (canAskPermission(getActivity(), permissionInfo)) {
                if(educationDialog == null || !educationDialog.isShowing()){
                    showEducationDialog();
                }
            }else{
                if (appSettingsDialog != null && appSettingsDialog.isShowing()){
                    sendPermissionStatusToUnity();
                }else{
                    // The permission cannot be requested any more, so only the settings page can
                    // change it.
                    showAppSettingDialog();
                }
            }
        }
    }

    @Override
    public void onResume() {
        printLog("Called Resume: " + this.toString());
        super.onResume();
        // Every resume, including the return from the settings page, re-evaluates and either
        // reports or shows a dialog again.
        showDialog();
    }

    @Override
    public void onPause() {
        printLog("Called pause: " + this.toString());

        super.onPause();
        // Dialogs are dismissed on pause; showDialog rebuilds the one still needed on resume.
        if(educationDialog != null){
            educationDialog.dismiss();
        }

        if(appSettingsDialog != null){
            appSettingsDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        printLog("PermissionRequestFragment.onRequestPermissionsResult()->>called, Permissions: " + Arrays.toString(permissions));

        if (requestCode == REQUEST_CODE) {
            //Set if we can show Rational dialog for this permission
            permissionInfo.setCanShowRationalDialog(PermissionManager.canShowRationalDialog(getActivity(), permissionInfo.getName()));
            // Records the request so canAskPermission can tell a first request from a repeated
            // one.
            permissionInfo.setHasAskedAlready(getActivity());
        } else {
            printLog("Request Code is not matched: " + requestCode);
        }

        // Example: a plain denial leaves the rationale true, so the education dialog shows again;
        // a denial with "don't ask again" leaves it false and already asked, so the settings
        // dialog follows.
        showDialog();
    }

    private void sendPermissionStatusToUnity(){
        if (permissionInfo != null) {
            // The single PermissionInfo is wrapped in a one-element array, so Gson produces a JSON
            // array.
            PermissionInfo[] permissionInfoArr = new PermissionInfo[1];
            permissionInfoArr[0] = permissionInfo;

            printLog("Returning " + new Gson().toJson(permissionInfoArr));

            UnityController.sendMessageToUnity(gameObjectName, functionName,new Gson().toJson(permissionInfoArr));
        } else {
            printLog("Returning null");
            UnityController.sendMessageToUnity(gameObjectName, functionName, new Gson().toJson(""));
        }

        // Every report path ends here, so the fragment handles exactly one report.
        removeFragment();
    }

    protected static boolean isPermissionGranted(Context context, String permissionId) {
        // Compares the live self-check against PERMISSION_GRANTED.
        return ActivityCompat.checkSelfPermission(context, permissionId) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean canAskPermission(Activity context, PermissionInfo permissionInfo) {
        if (isPermissionGranted(context, permissionInfo.getName())) {
            return false;
        }
        // Askable while the platform still offers a rationale or the permission has never been
        // requested.
        return PermissionManager.canShowRationalDialog(context, permissionInfo.getName()) || !permissionInfo.isHasAskedAlready(context);
    }

    /**
     * Removes this fragment from the activity.
     */
    private void removeFragment(){
        // Finds the fragment by tag rather than using this; if nothing is found, nothing is
        // removed.
        final FragmentManager manager = getActivity().getFragmentManager();
        final Fragment frag = manager.findFragmentByTag(PermissionRequestFragment.FRAGMENT_NAME);
        if (frag != null) {
            // commit() schedules the removal for a later point on the main thread rather than
            // performing it immediately.
            manager.beginTransaction().remove(frag).commit();
        }
    }

    //region Permission Regulated UI
    private void askPermissions() {
        // Requests only this fragment's single permission.
        requestPermissions(new String[]{permissionInfo.getName()}, REQUEST_CODE);
    }

    private void showEducationDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        builder.setMessage(Html.fromHtml(educationMessage));
        builder.setCancelable(false);
        builder.setTitle(R.string.education_popup_title);
        // The positive button starts the system request, and the negative button reports the
        // current state without asking.
        builder.setPositiveButton(R.string.rg_proceed, new EducationPopupDialogListener());
        builder.setNegativeButton(R.string.rg_not_now, new EducationPopupDialogListener());


        educationDialog = builder.create();
        educationDialog.setOnKeyListener(getOnKeyListener());
        educationDialog.show();
    }

    private void showAppSettingDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        builder.setMessage(Html.fromHtml(appSettingsMessage));
        builder.setCancelable(false);
        builder.setTitle(R.string.app_settings_popup_title);
        builder.setPositiveButton(R.string.rg_app_settings, new AppSettingsPopupDialogListener());
        // The negative button reports the still-denied state and removes the fragment.
        builder.setNegativeButton(R.string.rg_not_now, new AppSettingsPopupDialogListener());

        appSettingsDialog = builder.create();
        appSettingsDialog.setOnKeyListener(getOnKeyListener());
        appSettingsDialog.show();
    }
    //endregion Permission Regulated UI

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private class AppSettingsPopupDialogListener implements DialogInterface.OnClickListener{

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                case AlertDialog.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    // No report is sent yet; it happens after the user returns and onResume calls
                    // showDialog.
                    dialog.dismiss();
                    Util.openAppSettings(getActivity());
                    break;

                case AlertDialog.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    // Dismisses first, then reports, which also removes the fragment.
                    sendPermissionStatusToUnity();
                    printLog("BUTTON_NEGATIVE Pressed");
                    break;

                case AlertDialog.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    dialog.dismiss();
                    break;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private class EducationPopupDialogListener implements DialogInterface.OnClickListener {

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                case AlertDialog.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    // The request is made before dismissing; the answer arrives in
                    // onRequestPermissionsResult.
                    askPermissions();
                    dialog.dismiss();
                    break;

                case AlertDialog.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    sendPermissionStatusToUnity();
                    printLog("BUTTON_NEGATIVE Pressed");
                    break;

                // Neither dialog sets a neutral button, so this case is only a fallback.
                case AlertDialog.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    dialog.dismiss();
                    break;
            }
        }
    }

    private static void printLog(String msg) {
        Log.d("RG_Permission", msg);
    }

    private DialogInterface.OnKeyListener getOnKeyListener(){
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    final String msg = "Sorry! " + "You Cannot Go Back At This Stage";
                    // Back shows a toast instead of closing the dialog.
                    Util.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
                }

                // Returns true for every key, so all key events are consumed while a dialog is
                // open.
                return true;
            }
        };
    }
}
