/*
 * Builds the settings screen by inflating the layout and binding each switch to one preference
 * key. Each switch starts from the stored value and writes straight back to it whenever it is
 * toggled.
 */
package com.evnerel.nuftechforms.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.evnerel.nuftechforms.R;
import com.evnerel.nuftechforms.util.PreferenceKeys;

/**
 * The two settings the app reads, as switches over the default SharedPreferences.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        bindSwitch(prefs, R.id.settings_show_draft_switch, PreferenceKeys.PREF_NAME_SHOW_DRAFT);
        bindSwitch(prefs, R.id.settings_save_photos_switch, PreferenceKeys.PREF_NAME_SAVE_PHOTOS_TO_DEVICE);
    }

    private void bindSwitch(SharedPreferences prefs, int switchId, String key) {
        SwitchCompat switchView = findViewById(switchId);
        // A key that has never been set shows as off.
        switchView.setChecked(prefs.getBoolean(key, false));
        // The listener is attached after setChecked, so showing the stored state does not write it
        // back. After that, each toggle saves with apply, which does not block the UI thread.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
    }
}
