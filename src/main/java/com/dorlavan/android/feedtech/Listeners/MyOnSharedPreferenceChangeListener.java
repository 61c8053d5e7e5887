/*
 * Sets the shared LaunchActivity.refreshDisplay flag on every preference change, whatever the key,
 * so the feed list reloads at its next start.
 */
package com.dorlavan.android.feedtech.Listeners;

import android.content.SharedPreferences;

import com.dorlavan.android.feedtech.Activities.LaunchActivity;

public class MyOnSharedPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        LaunchActivity.refreshDisplay = true;

    }
}
