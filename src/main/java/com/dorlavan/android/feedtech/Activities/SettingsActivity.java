package com.dorlavan.android.feedtech.Activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dorlavan.android.feedtech.R;

/**
 * The settings screen: which network may load the news. A change reaches the lists through the
 * listener that LaunchActivity registers.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These preferences are stored in the default SharedPreferences, where LaunchActivity
        // reads NETWORK_PREFERENCE.
        addPreferencesFromResource(R.xml.preferences);
    }
}
