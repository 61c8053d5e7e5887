package com.dorlavan.android.feedtech;

import android.support.design.widget.TabLayout;

import com.dorlavan.android.feedtech.Activities.LaunchActivity;
import com.dorlavan.android.feedtech.NewsListFragments.AndroidAuthorityFragment;

import org.junit.Test;

import java.util.List;

/**
 * The start: runs LaunchActivity under Robolectric, its host here, and prints the tab titles and
 * the titles that the first list shows after loading. Left out of the default test run; the
 * README's start command runs it.
 */
public class StartApp extends AppHost {

    @Test
    public void start() {
        LaunchActivity activity = launch().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }
        // The list shows this text while its feed is loading, so the wait ends only once real
        // titles have replaced it.
        String waiting = activity.getString(R.string.wait_or_swipe_down);
        waitFor(() -> {
            List<String> rows = rows(activity, AndroidAuthorityFragment.class);
            return !rows.isEmpty() && !rows.contains(waiting);
        });
        // The rows are read again after the wait instead of reusing the condition's last list.
        for (String title : rows(activity, AndroidAuthorityFragment.class)) {
            System.out.println("News: " + title);
        }
    }
}
