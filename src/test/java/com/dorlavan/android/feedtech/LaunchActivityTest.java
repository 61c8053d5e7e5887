/*
 * Runs LaunchActivity against the served sample feeds and checks what the lists show: the wait row
 * while a feed is held, each tab's first story, the story a tapped row opens, and a reload after a
 * swipe, a recreated view or a new network setting. It also checks the rows shown for a refused
 * network and for load and parse errors. Each test begins from AppHost's startHost, and a feed
 * changed with sites.put stays changed for the rest of that test.
 */
package com.dorlavan.android.feedtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorlavan.android.feedtech.Activities.LaunchActivity;
import com.dorlavan.android.feedtech.Activities.SettingsActivity;
import com.dorlavan.android.feedtech.Activities.ViewNews;
import com.dorlavan.android.feedtech.NewsListFragments.AndroidAuthorityFragment;
import com.dorlavan.android.feedtech.NewsListFragments.EngadgetFragment;
import com.dorlavan.android.feedtech.NewsListFragments.PhoneArenaFragment;
import com.dorlavan.android.feedtech.NewsListFragments.geekparkFragment;
import com.dorlavan.android.feedtech.NewsListFragments.ithomeFragment;
import com.dorlavan.android.feedtech.NewsListFragments.krFragment;
import com.dorlavan.android.feedtech.NewsListFragments.leiphoneFragment;
import com.dorlavan.android.feedtech.NewsListFragments.sspaiFragment;
import com.dorlavan.android.feedtech.NewsListFragments.theVergeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class LaunchActivityTest extends AppHost {

    private static final String AA_URL = "http://feed.androidauthority.com/";
    private static final List<String> AA_TITLES = Arrays.asList(
            "Five battery settings worth changing today", "The best budget tablets of the year");
    /**
     * One item with a title and a link and no image or summary, served in place of the sample so
     * that a reload shows as a single "Fresh story" row.
     */
    private static final byte[] NEW_AA_FEED = ("<rss version=\"2.0\"><channel><item><title>Fresh story</title>"
            + "<link>http://www.androidauthority.com/fresh-story/</link></item></channel></rss>")
            .getBytes(StandardCharsets.UTF_8);

    @Test
    public void everyTabShowsItsSitesRowsAfterTheWaitRow() {
        // Listed in tab order, matching the positions that LaunchActivity's adapter gives each
        // list; firstTitles runs in parallel, holding the first title of each site's sample feed.
        List<Class<? extends Fragment>> lists = Arrays.asList(AndroidAuthorityFragment.class,
                EngadgetFragment.class, PhoneArenaFragment.class, theVergeFragment.class,
                geekparkFragment.class, ithomeFragment.class, krFragment.class,
                leiphoneFragment.class, sspaiFragment.class);
        List<String> firstTitles = Arrays.asList(AA_TITLES.get(0),
                "A folding laptop that fits in a coat pocket",
                "Which phones get the next system update first",
                "The smart speaker that reads the morning paper", "一款能折叠的电动自行车",
                "新款笔记本电脑开始预售", "一家做无人配送的公司完成新一轮融资", "语音助手学会了方言",
                "用快捷指令整理照片");
        // Holding the responses keeps the first list on its wait row long enough to read it.
        sites.hold();
        LaunchActivity activity = launch().get();
        assertEquals(Arrays.asList(activity.getString(R.string.wait_or_swipe_down)),
                rows(activity, AndroidAuthorityFragment.class));
        sites.release();
        for (int i = 0; i < lists.size(); i++) {
            selectTab(activity, i);
            Class<? extends Fragment> list = lists.get(i);
            String title = firstTitles.get(i);
            // The check is indexOf == 0 rather than equals, since a feed may give more rows than
            // the one checked; waitFor keeps looping until the selected tab's list has loaded.
            waitFor(() -> rows(activity, list).indexOf(title) == 0);
        }
    }

    @Test
    public void tappingARowOpensItsStoryAndThePlaceholderOpensNothing() {
        LaunchActivity activity = launch().get();
        waitFor(() -> rows(activity, AndroidAuthorityFragment.class).equals(AA_TITLES));
        // Row 1 is the second story, and its link becomes the NEWS_URL extra of the ViewNews
        // intent.
        row(activity, AndroidAuthorityFragment.class, 1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewNews.class.getName(), started.getComponent().getClassName());
        assertEquals("http://www.androidauthority.com/best-budget-tablets-102/", started.getStringExtra("NEWS_URL"));

        setNetwork(null);
        // A second activity, launched with no network: its list shows two rows, the wait row and
        // the refusal row, and tapping the wait row starts nothing.
        LaunchActivity offline = launch().get();
        waitFor(() -> rows(offline, AndroidAuthorityFragment.class).size() == 2);
        row(offline, AndroidAuthorityFragment.class, 0).performClick();
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    @Test
    public void swipingDownReloadsTheList() throws ReflectiveOperationException {
        LaunchActivity activity = launch().get();
        waitFor(() -> rows(activity, AndroidAuthorityFragment.class).equals(AA_TITLES));
        // The feed is swapped before the drag, so only a reload can show "Fresh story".
        sites.put(AA_URL, NEW_AA_FEED);
        View swipe = list(activity, AndroidAuthorityFragment.class).getView();
        long down = SystemClock.uptimeMillis();
        // A straight drag down on the list's root view: down at y 50, moves every 30 px from 60 to
        // 630 with the time advancing by y ms, and up at 650, about 600 px in all.
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 650; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, 100, 650, 0));
        // The drag alone does not bring the new rows; the spinner's animation end has to be
        // delivered as well.
        endViewAnimations((ViewGroup) swipe);
        waitFor(() -> rows(activity, AndroidAuthorityFragment.class).equals(Arrays.asList("Fresh story")));
    }

    @Test
    public void aListWhoseViewIsMadeAgainShowsItsNewsThere() {
        LaunchActivity activity = launch().get();
        waitFor(() -> rows(activity, AndroidAuthorityFragment.class).equals(AA_TITLES));
        Fragment list = list(activity, AndroidAuthorityFragment.class);
        sites.put(AA_URL, NEW_AA_FEED);
        // Detaching and then attaching destroys and recreates the list's view while the fragment
        // stays the same; commitNow applies each step at once.
        activity.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        waitFor(() -> rows(activity, AndroidAuthorityFragment.class).equals(Arrays.asList("Fresh story")));
    }

    @Test
    public void networkRulesAndLoadErrorsShowTheirRows() {
        String waiting = RuntimeEnvironment.getApplication().getString(R.string.wait_or_swipe_down);
        List<String> refused = Arrays.asList(waiting,
                RuntimeEnvironment.getApplication().getString(R.string.network_error));

        // A Wi-Fi-only setting on a mobile network: the list should show the wait row and then the
        // network-error row.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(LaunchActivity.NETWORK_PREFERENCE, "Wi-Fi").commit();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        LaunchActivity onMobile = launch().get();
        waitFor(() -> rows(onMobile, AndroidAuthorityFragment.class).equals(refused));

        setNetwork(null);
        LaunchActivity offline = launch().get();
        waitFor(() -> rows(offline, AndroidAuthorityFragment.class).equals(refused));
        // Neither refused launch reached the server, so no URL was requested.
        assertEquals(Arrays.asList(), sites.requested());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // With null as the AA feed, loading fails and the list shows the load-error text, which
        // has no space after its first full stop.
        sites.put(AA_URL, null);
        LaunchActivity notFound = launch().get();
        waitFor(() -> rows(notFound, AndroidAuthorityFragment.class).equals(Arrays.asList(waiting,
                "Error loading the news.It may be a network issue.")));

        // The item and its title never close, so the list shows the parse-error row.
        sites.put(AA_URL, "<rss><channel><item><title>Cut".getBytes(StandardCharsets.UTF_8));
        LaunchActivity malformed = launch().get();
        waitFor(() -> rows(malformed, AndroidAuthorityFragment.class).equals(Arrays.asList(waiting,
                "Error parsing the news.")));
    }

    @Test
    public void choosingANetworkInTheSettingsReloadsTheLists() {
        ActivityController<LaunchActivity> controller = launch();
        LaunchActivity activity = controller.get();
        waitFor(() -> rows(activity, AndroidAuthorityFragment.class).equals(AA_TITLES));
        // The finished first load has cleared the flag, so a true value later can only come from
        // the settings change.
        assertFalse(LaunchActivity.refreshDisplay);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        // Pausing and stopping as when SettingsActivity covers the launch screen means the restart
        // below runs onStart again.
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // Position 0 is the network preference; clicking it opens its choices dialog, and choice 0
        // is the value that onStart later reads as "Wi-Fi".
        settings.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The flag was set when the choice was saved.
        assertTrue(LaunchActivity.refreshDisplay);

        sites.put(AA_URL, NEW_AA_FEED);
        controller.restart().resume();
        // onStart has reread the setting; the device is still on Wi-Fi, so the reload goes ahead
        // and shows the swapped feed.
        assertEquals("Wi-Fi", LaunchActivity.sPref);
        waitFor(() -> rows(activity, AndroidAuthorityFragment.class).equals(Arrays.asList("Fresh story")));
    }

    /**
     * Robolectric draws no frames, so no view hears that its animation ended, which is when
     * SwipeRefreshLayout calls its listener: lets the spinner's animation run, then ends it as a
     * frame would.
     */
    private static void endViewAnimations(ViewGroup parent) throws ReflectiveOperationException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // onAnimationEnd is protected in View, so it is reached by reflection.
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Only direct children that have an animation get the call; deeper views are not
            // visited.
            if (!shadowOf(parent.getChildAt(i)).getAnimations().isEmpty()) {
                onAnimationEnd.invoke(parent.getChildAt(i));
            }
        }
    }

    private static View row(LaunchActivity activity, Class<? extends Fragment> list, int position) {
        // position indexes the laid-out child views, which match row positions from the top of a
        // list that has not been scrolled.
        return recycler(activity, list).getChildAt(position);
    }
}
