/*
 * Holds one permission's name, dialog texts and whether it is required, plus two flags set from
 * outside: whether a rationale dialog may be shown and whether it has been asked. The asked state
 * is stored in private shared preferences keyed by the permission name, so all instances with the
 * same name share it. isHasAskedAlready(Context) reads only that store, while the hasAskedAlready
 * field is read in this class only by toString.
 */
package com.veldatro.plugins.permission;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One permission as the dialogs show it and as Unity receives it. Whether it has been asked is
 * also kept in the app's shared preferences, so it outlives the process.
 */
public class PermissionInfo {

    private static final String PREFERENCES_NAME = "RGPermissionPreferences";

    private String name;
    private String displayableName;
    private String educationMessage;
    private boolean isRequired;
    private boolean canShowRationalDialog;
    private boolean hasAskedAlready;

    /**
     * With only a name, both texts stay null and isRequired is false.
     */
    public PermissionInfo(String name) {
        this.name = name;
    }

    public PermissionInfo(String name, String displayableName, String educationMessage, boolean isRequired) {
        this.name = name;
        this.displayableName = displayableName;
        this.educationMessage = educationMessage;
        this.isRequired = isRequired;
    }

    public String getName() {
        return name;
    }

    public String getDisplayableName() {
        return displayableName;
    }

    public String getEducationMessage() {
        return educationMessage;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public boolean isCanShowRationalDialog() {
        return canShowRationalDialog;
    }

    public void setCanShowRationalDialog(boolean canShowRationalDialog) {
        this.canShowRationalDialog = canShowRationalDialog;
    }

    /**
     * Reads the preference, not the field, so a name never recorded gives false even after
     * setHasAskedAlready(true).
     */
    public boolean isHasAskedAlready(Context context) {
        return getPreferences(context).getBoolean(name, false);
    }

    /**
     * Records that the permission has been asked.
     */
    public void setHasAskedAlready(Context context) {
        // apply writes to disk in the background, but the next read through getSharedPreferences
        // already sees true.
        getPreferences(context).edit().putBoolean(name, true).apply();
        hasAskedAlready = true;
    }

    /**
     * Sets the field only; nothing is stored in the preferences.
     */
    public void setHasAskedAlready(boolean hasAskedAlready) {
        this.hasAskedAlready = hasAskedAlready;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String toString() {
        return "PermissionInfo{name=" + name + ", isRequired=" + isRequired
                + ", canShowRationalDialog=" + canShowRationalDialog + ", hasAskedAlready=" + hasAskedAlready + "}";
    }
}
