/*
 * Reads two comma-separated permission lists, required and optional, from the app's manifest
 * meta-data. It keeps only the permissions the manifest actually requests and that have a display
 * name, and caches them as PermissionInfo entries in a static map. isAllRequiredPermissionsGranted
 * checks the required entries against the current grant state. askPermissions and
 * askSelectivePermission add fragments to the activity's content view to do the asking, and
 * sendGameLaunchAckToUnity removes the start fragment and tells Unity to start the game. Each
 * entry point that touches fragments casts its Context to Activity, so it must be given an
 * Activity.
 */
package com.veldatro.plugins.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.UnityController;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionManager{

    /**
     * Keyed by the permission string; null until first built, and after that it is never rebuilt,
     * so later grant changes are read live but the list itself stays fixed.
     */
    private static HashMap<String, PermissionInfo> permissionsMap;

    /**
     * Meta-data keys whose string values hold the comma-separated permission lists.
     */
    private static final String KEY_REQUIRED_PERMISSIONS = "rg_permissions_required";
    private static final String KEY_OPTIONAL_PERMISSIONS = "rg_permissions_optional";

    /**
     * *********************** Public APIs *******************************
     *
     */

    public static boolean isAllRequiredPermissionsGranted(Context context) {
        // Before API 23 nothing has to be asked at runtime, so every permission is reported as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (permissionsMap == null) {
            permissionsMap = getPermissionsMap(context);
        }
        if (permissionsMap == null) {
            printLog("Permission Map is Null, So cannot check Permissions");
            return true;
        }
        // Optional entries are skipped, so an empty map or one with only optional permissions
        // returns true.
        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            if (permissionInfo.isRequired() && !isPermissionGranted(context, permissionInfo.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The fragment is added under PermissionOnStartFragment.FRAGMENT_NAME;
     * sendGameLaunchAckToUnity later finds it by that same tag.
     */
    public static void askPermissions(final Context context) {
        FragmentTransaction transaction = ((Activity) context).getFragmentManager()
                .beginTransaction();
        transaction.add(android.R.id.content, new PermissionOnStartFragment(), PermissionOnStartFragment.FRAGMENT_NAME).commit();
    }
    /**
     * Same as above, but passes args to the fragment as its arguments.
     */
    public static void askPermissions(final Context context, Bundle args) {
        PermissionOnStartFragment permissionOnStartFragment = new PermissionOnStartFragment();
        permissionOnStartFragment.setArguments(args);
        FragmentTransaction transaction = ((Activity) context).getFragmentManager()
                .beginTransaction();
        transaction.add(android.R.id.content, permissionOnStartFragment, PermissionOnStartFragment.FRAGMENT_NAME).commit();
    }

    public static void askSelectivePermission(final Context context,
                                        String gameObject, String functionName,
                                        String educationalMessage, String gotoSettingsMessage,
                                        String permissionName) {
        // The Unity callback target, the method name and both messages reach
        // PermissionRequestFragment only through these bundle keys.
        Bundle args = new Bundle();
        args.putString("permissionName", permissionName);
        args.putString("gameObject", gameObject);
        args.putString("functionName", functionName);
        args.putString("educationalMessage", educationalMessage);
        args.putString("appSettingsMessage", gotoSettingsMessage);

        Fragment fragment = new PermissionRequestFragment();
        fragment.setArguments(args);

        FragmentTransaction transaction = ((Activity) context).getFragmentManager()
                .beginTransaction();
        transaction.add(android.R.id.content, fragment, PermissionRequestFragment.FRAGMENT_NAME).commit();
    }

    /**
     * Checks the current grant state only and never shows a dialog.
     */
    protected static boolean isPermissionGranted(Context context, String permissionName) {
        return (ActivityCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Expects the fragment added by askPermissions to still be attached, since it looks it up by
     * the same tag before removing it and notifying Unity.
     */
    protected static void sendGameLaunchAckToUnity(final Context context) {
        FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(PermissionOnStartFragment.FRAGMENT_NAME);
        fragmentManager.beginTransaction().remove(fragment).commit();
        UnityController.sendMessageToUnity("RGPermissionPluginObject", "OnAllRequiredPermissionGrantedCallback", "StartGameFromAndroid");
        printLog("Send Game Launch message to unity");
    }

    /**
     * Builds the map on first use; every later call returns the same cached instance.
     */
    protected static HashMap<String, PermissionInfo> getPermissionsMap(Context context) {
        if (permissionsMap == null) {
            permissionsMap = parseAllPermissionsFromManifest(context);
        }
        return permissionsMap;
    }

    /**
     * Required entries go in first and optional entries second, so a permission listed in both
     * keeps the optional entry: putAll overwrites it, and isRequired becomes false.
     */
    private static HashMap<String, PermissionInfo> parseAllPermissionsFromManifest(Context context) {
        String necessaryPermissionsString = getMetaData(context, KEY_REQUIRED_PERMISSIONS);
        String optionalPermissionString = getMetaData(context, KEY_OPTIONAL_PERMISSIONS);

        HashMap<String, PermissionInfo> necessaryPermissions = parsePermissions(context, necessaryPermissionsString, true);
        HashMap<String, PermissionInfo> optionalPermissions = parsePermissions(context, optionalPermissionString, false);

        permissionsMap = new HashMap<>();
        permissionsMap.putAll(necessaryPermissions);
        permissionsMap.putAll(optionalPermissions);
        return permissionsMap;
    }

    /**
     * Returns null when the key is absent or the lookup throws; an app with no meta-data at all
     * has a null metaData bundle, and the resulting exception is caught and logged here.
     */
    private static String getMetaData(Context context, String key) {
        String value = null;
        try {
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            printLog("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (Exception e) {
            printLog("Failed to load meta-data, Message: " + e.getMessage());
        } catch (Error e) {
            printLog("Failed to load meta-data, Message: " + e.getMessage());
        }
        return value;
    }

    /**
     * Strips all spaces and newlines, then splits on commas, so "
     * android.permission.CAMERA,\nandroid.permission.RECORD_AUDIO" yields two names. A null input
     * gives an empty map, while an empty string yields one empty name that fails the manifest
     * check and is only logged.
     */
    private static HashMap<String, PermissionInfo> parsePermissions(Context context, String rawPermissionData, boolean isRequired) {
        HashMap<String, PermissionInfo> permissionHashMap = new HashMap<>();
        if (rawPermissionData == null) {
            return permissionHashMap;
        }
        String permissionString = rawPermissionData.replaceAll(" ", "").replaceAll("\n", "");
        String[] permissionArray = permissionString.split(",");
        if (permissionArray != null) {
            for (String permissionName : permissionArray) {
                // An entry is kept only if the manifest requests it and getPermissionName knows a
                // title for it; otherwise it is logged and dropped.
                if (isPermissionExistInManifest(context, permissionName)) {
                    String permissionTitle = getPermissionName(context, permissionName);
                    String permissionDescription = getPermissionDescription(context, permissionName);
                    if (permissionTitle != null) {
                        PermissionInfo permissionInfo = new PermissionInfo(permissionName, permissionTitle, permissionDescription, isRequired);
                        // Records PermissionInfo's own asked-already state at parse time, so the
                        // map starts out matching what was stored earlier.
                        permissionInfo.setHasAskedAlready(permissionInfo.isHasAskedAlready(context));
                        permissionHashMap.put(permissionName, permissionInfo);
                    }else{
                        printLog("Permission description is not exist in Plugin, Please add in Jar file");
                    }
                }else{
                    printLog("Permission is not declared in manifest, Permission: "+permissionName);
                }
            }
        }
        return permissionHashMap;
    }

    /**
     * Linear scan over the permissions the package requests; any failure to read package info
     * gives false.
     */
    public static boolean isPermissionExistInManifest(Context context, String permissionName) {
        boolean isExist = false;
        try {
            PackageInfo info = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (p.equals(permissionName)) {
                        isExist = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExist;
    }

    /**
     * Already granted gives false. Otherwise asking is still possible when the system would show a
     * rationale, or when PermissionInfo has no record of an earlier ask. For example, a
     * never-asked permission has no rationale but is not yet recorded, so this returns true; a
     * permission denied with rationale suppressed and already recorded as asked returns false.
     */
    public static boolean canAskPermission(Context context, String permissionName){
        PermissionInfo permissionInfo = new PermissionInfo(permissionName);
        if(isPermissionGranted(context, permissionInfo.getName())){
            return false;
        }
        return canShowRationalDialog((Activity) context, permissionInfo.getName()) || !permissionInfo.isHasAskedAlready(context);
    }

    /**
     * Requires an Activity; the system answers true only when an earlier request was denied
     * without being blocked from asking again.
     */
    public static boolean canShowRationalDialog(Activity context, String permissionName) {
        return ActivityCompat.shouldShowRequestPermissionRationale(context, permissionName);
    }


    /**
     * Returns null for any permission outside these cases; fine and coarse location share one
     * text.
     */
    private static String getPermissionDescription(Context context, String permissionName) {
        String description;
        switch (permissionName) {
            case Manifest.permission.READ_PHONE_STATE:
                description = context.getString(R.string.rg_perm_desc_read_phone_state);
                break;
            case Manifest.permission.CAMERA:
                description = context.getString(R.string.rg_perm_desc_camera);
                break;
            case Manifest.permission.RECORD_AUDIO:
                description = context.getString(R.string.rg_perm_desc_record_audio);
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                description = context.getString(R.string.rg_perm_desc_write_external_storage);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                description = context.getString(R.string.rg_perm_desc_access_location);
                break;
            case Manifest.permission.GET_ACCOUNTS:
                description = context.getString(R.string.rg_perm_desc_get_accounts);
                break;
            case Manifest.permission.BLUETOOTH:
                description = context.getString(R.string.rg_perm_desc_bluetooth);
                break;
            default:
                description = null;
                break;
        }
        return description;
    }

    /**
     * A null result here is what parsePermissions uses to drop a permission, so supporting a new
     * permission needs a case here as well as in getPermissionDescription.
     */
    private static String getPermissionName(Context context, String permissionName) {
        String name;
        switch (permissionName) {
            case Manifest.permission.READ_PHONE_STATE:
                name = context.getString(R.string.rg_perm_name_read_phone_state);
                break;
            case Manifest.permission.CAMERA:
                name = context.getString(R.string.rg_perm_name_camera);
                break;
            case Manifest.permission.RECORD_AUDIO:
                name = context.getString(R.string.rg_perm_name_record_audio);
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                name = context.getString(R.string.rg_perm_name_write_external_storage);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                name = context.getString(R.string.rg_perm_name_access_location);
                break;
            case Manifest.permission.GET_ACCOUNTS:
                name = context.getString(R.string.rg_perm_name_get_accounts);
                break;
            case Manifest.permission.BLUETOOTH:
                name = context.getString(R.string.rg_perm_name_bluetooth);
                break;
            default:
                name = null;
                break;
        }
        return name;
    }

    /**
     * Uses the fixed tag RG_Permission at debug level.
     */
    private static void printLog(String message) {
        Log.d("RG_Permission", message);
    }

}
