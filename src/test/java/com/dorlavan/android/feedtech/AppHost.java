package com.dorlavan.android.feedtech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorlavan.android.feedtech.Activities.LaunchActivity;
import com.dorlavan.android.feedtech.stubs.FeedSiteServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's host here: the feed-site stand-in serving its samples, a device on Wi-Fi with the
 * nativeLibraryDir that Fresco reads, and helpers that run the app and read what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    /**
     * Because this is static, it is shared by every test in the run.
     */
    protected static FeedSiteServer sites;

    @Before
    public void startHost() throws IOException {
        // The server starts only once; reset runs before every test.
        if (sites == null) {
            sites = new FeedSiteServer();
            sites.useAsProxy();
        }
        sites.reset();
        // The directory is made before it is set. mkdirs does nothing when it already exists.
        File nativeLibs = new File("target/native-libs");
        nativeLibs.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = nativeLibs.getAbsolutePath();
        // Each test starts on Wi-Fi, which both network settings allow.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The lists share these statics, which outlive one test's app.
        LaunchActivity.refreshDisplay = true;
        LaunchActivity.sPref = "Any";
    }

    /** Connects the device to a network of the given type, or to none when type is null. */
    protected static void setNetwork(Integer type) {
        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is marked available and CONNECTED. A null type leaves no active network at
        // all.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected static ActivityController<LaunchActivity> launch() {
        // setup runs create, start, postCreate, resume and visible, so the first list has begun
        // loading.
        return Robolectric.buildActivity(LaunchActivity.class).setup();
    }

    /** Taps the tab at position. */
    protected static void selectTab(Activity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
    }

    /** Runs the main looper, with time passing, until condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // This is a wall-clock deadline, because idleFor moves only the looper's clock.
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            // Each round runs what falls due within 50 ms of looper time. The short real sleep
            // gives work on other threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more, so one that turned true in the last round still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The list of the given class that the activity shows. */
    protected static Fragment list(Activity activity, Class<? extends Fragment> type) {
        // Only fragments the manager holds now are searched, so the list of a page not yet made
        // fails the test.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static RecyclerView recycler(Activity activity, Class<? extends Fragment> type) {
        return (RecyclerView) list(activity, type).getView().findViewById(R.id.recycler_view_container);
    }

    /** The titles of the rows that a list shows. */
    protected static List<String> rows(Activity activity, Class<? extends Fragment> type) {
        RecyclerView recycler = recycler(activity, type);
        List<String> titles = new ArrayList<>();
        // Only rows laid out as children are read, not every item in the adapter.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            titles.add(((TextView) row.findViewById(R.id.news_title)).getText().toString());
        }
        return titles;
    }

    /** The text of the Snackbar that the activity shows, or null when it shows none. */
    protected static String snackbarText(Activity activity) {
        // Idling first lets a posted Snackbar appear.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) activity.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text);
        // The result is null when no Snackbar is attached to the window.
        return text == null ? null : text.getText().toString();
    }
}
