package com.melviren;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen opened by the Param button of DrawView. Each change is written to the default
 * shared preferences, where DisplayActivity's listener picks it up.
 */
@SuppressWarnings("deprecation")
public class PrefActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
