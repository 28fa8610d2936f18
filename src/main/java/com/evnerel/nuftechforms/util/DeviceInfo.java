/*
 * Reports device and app details: an identifier for this installation, a readable device name, the
 * OS release with its SDK level, and the app's version name.
 */
package com.evnerel.nuftechforms.util;

import android.os.Build;

import com.evnerel.nuftechforms.RuggedApplication;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class DeviceInfo {

    public static String getUniqueId() {
        String installationId = SettingsUtil.GetStringPreference("installationId", "");

        // The first call with no stored id creates a random UUID and saves it, so later calls
        // return the same id for as long as that preference is kept.
        if (StringUtils.isBlank(installationId)) {
            installationId = UUID.randomUUID().toString();
            SettingsUtil.SavePreference("installationId", installationId);
        }

        return installationId;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A case-insensitive prefix check keeps the maker from appearing twice: maker 'Acme' with
        // model 'ACME X1' gives 'ACME X1', and with model 'X1' gives 'Acme X1'.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static String getOsVersion() {
        StringBuilder builder = new StringBuilder();
        builder.append(Build.VERSION.RELEASE);

        builder.append(" (SDK: ").append(Build.VERSION.SDK_INT).append(")");

        return builder.toString();
    }

    public static String getAppVersion() {
        return new VersionHelper(RuggedApplication.getAppContext()).getCurrentVersionName();
    }
}
