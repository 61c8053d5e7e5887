/*
 * Checks what the lists do on a connectivity broadcast: the flag refreshDisplay is cleared. With
 * the setting at Wi-Fi, a Snackbar reports a Wi-Fi connection or a lost one; with the setting at
 * Any on Wi-Fi, no Snackbar shows.
 */
package com.dorlavan.android.feedtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.dorlavan.android.feedtech.Activities.LaunchActivity;
import com.dorlavan.android.feedtech.NewsListFragments.AndroidAuthorityFragment;
import com.dorlavan.android.feedtech.NewsListFragments.geekparkFragment;
import com.dorlavan.android.feedtech.NewsListFragments.ithomeFragment;
import com.dorlavan.android.feedtech.NewsListFragments.theVergeFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NetworkReceiverTest extends AppHost {

    @Test
    public void connectivityChangeClearsTheFlagAndTellsWhatTheSettingAllows() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wifi_connected),
                snackbarAfterConnectivityChange("Wi-Fi", ConnectivityManager.TYPE_WIFI));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lost_connection),
                snackbarAfterConnectivityChange("Wi-Fi", null));
        assertNull(snackbarAfterConnectivityChange("Any", ConnectivityManager.TYPE_WIFI));
    }

    /** Loads the lists that have a receiver on a Wi-Fi network, then moves to network. */
    private static String snackbarAfterConnectivityChange(String setting, Integer network) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(LaunchActivity.NETWORK_PREFERENCE, setting).commit();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        LaunchActivity activity = launch().get();
        waitFor(() -> loaded(activity, AndroidAuthorityFragment.class));
        // Selecting tab 4 makes the pager also create pages 3 and 5, by ViewPager's default of one
        // page on each side, so the theVerge, geekpark and ithome lists all load.
        selectTab(activity, 4);
        waitFor(() -> loaded(activity, theVergeFragment.class) && loaded(activity, geekparkFragment.class)
                && loaded(activity, ithomeFragment.class));

        setNetwork(network);
        // Set just before the broadcast, so the assertFalse below passes only if handling the
        // broadcast cleared it.
        LaunchActivity.refreshDisplay = true;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String snackbar = snackbarText(activity);
        assertFalse(LaunchActivity.refreshDisplay);
        return snackbar;
    }

    private static boolean loaded(LaunchActivity activity, Class<? extends Fragment> list) {
        // Loaded here means at least one row and no wait row, so an error row also counts as
        // loaded.
        return !rows(activity, list).isEmpty()
                && !rows(activity, list).contains(activity.getString(R.string.wait_or_swipe_down));
    }
}
