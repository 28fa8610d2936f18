/*
 * Reads the installed package's version code and name through PackageManager, and keeps the last
 * seen code in the default shared preferences. A caller checks hasVersionUpdated and later calls
 * updateSavedCurrentVersionNumber. After that, hasVersionUpdated returns false while the package's
 * code stays the same.
 */
package com.evnerel.nuftechforms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * Compares the package's version code with the one saved under PreferenceKeys.CURRENT_VERSION.
 * Nothing saved yet (-1) counts as an update.
 */
public class VersionHelper {

    private final Context mContext;

    public VersionHelper(Context context) {
        mContext = context;
    }

    public boolean hasVersionUpdated() {
        // If the package can't be read, the current code falls back to the same default as an
        // unsaved one. So with nothing saved, this returns false.
        return getSavedVersionCode() != getCurrentVersionCode();
    }

    public void updateSavedCurrentVersionNumber() {
        // commit writes synchronously, so the saved code is on disk when this returns.
        getPreferences().edit().putInt(PreferenceKeys.CURRENT_VERSION, getCurrentVersionCode()).commit();
    }

    /**
     * The package's version name, or "" when the package can't be read.
     */
    public String getCurrentVersionName() {
        PackageInfo info = getPackageInfo();
        if (info == null || info.versionName == null) {
            return "";
        }
        return info.versionName;
    }

    private int getSavedVersionCode() {
        return getPreferences().getInt(PreferenceKeys.CURRENT_VERSION, PreferenceKeys.CURRENT_VERSION_DEFAULT);
    }

    private int getCurrentVersionCode() {
        PackageInfo info = getPackageInfo();
        if (info == null) {
            return PreferenceKeys.CURRENT_VERSION_DEFAULT;
        }
        // The long code is narrowed to int, which keeps only its low 32 bits.
        return (int) PackageInfoCompat.getLongVersionCode(info);
    }

    private PackageInfo getPackageInfo() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.warning("VersionHelper", "Package not found: " + e.getMessage());
            return null;
        }
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }
}
