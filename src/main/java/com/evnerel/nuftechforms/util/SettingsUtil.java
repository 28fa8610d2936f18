/*
 * Static wrappers over the default SharedPreferences of the application context, fetched afresh on
 * every call. Writes use commit, which blocks until the value is stored. The dev-mode helpers
 * build a toggle on top of the boolean getter and setter.
 */
package com.evnerel.nuftechforms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evnerel.nuftechforms.RuggedApplication;

import org.apache.commons.lang3.StringUtils;

public class SettingsUtil {

    public static void SavePreference(String settingName, String newValue) {
        SavePreference(settingName, newValue, "");
    }

    /**
     * A null or blank value is replaced by defaultValue, so through the two-argument overload a
     * value of "   " is stored as an empty string.
     */
    public static void SavePreference(String settingName, String newValue, String defaultValue) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        SharedPreferences.Editor writer = sharedPref.edit();

        newValue = newValue == null || StringUtils.isBlank(newValue) ? defaultValue : newValue;
        writer.putString(settingName, newValue);

        writer.commit();
    }

    public static void SavePreference(String settingName, int newValue) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        SharedPreferences.Editor writer = sharedPref.edit();

        writer.putInt(settingName, newValue);

        writer.commit();
    }

    public static void SavePreference(String settingName, boolean newValue) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        SharedPreferences.Editor writer = sharedPref.edit();

        writer.putBoolean(settingName, newValue);

        writer.commit();
    }

    public static String GetStringPreference(String settingName, String defaultValue) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        return sharedPref.getString(settingName, defaultValue);
    }

    public static int GetIntPreference(String settingName, int defaultValue) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        return sharedPref.getInt(settingName, defaultValue);
    }

    public static boolean GetBooleanPreference(String settingName, boolean defaultValue) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        return sharedPref.getBoolean(settingName, defaultValue);
    }

    /**
     * The int default is widened to long. As with the other getters, SharedPreferences throws
     * ClassCastException if the key holds a value of another type.
     */
    public static Long GetLongPreference(String settingName, int defaultValue) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        return sharedPref.getLong(settingName, defaultValue);
    }

    /**
     * Every access goes through the application context, so these helpers need no activity but
     * rely on RuggedApplication.getAppContext returning one.
     */
    private static Context getContext() {
        return RuggedApplication.getAppContext();
    }

    public static void ToggleDevMode() {

        // A missing key reads as false, so the first toggle turns dev mode on.
        Boolean currentSetting = GetBooleanPreference(PreferenceKeys.PREF_NAME_DEV_MODE, false);

        SetDevMode(!currentSetting);
    }

    public static void SetDevMode(Boolean enableDevMode) {

        SettingsUtil.SavePreference(PreferenceKeys.PREF_NAME_DEV_MODE, enableDevMode);
    }
}
