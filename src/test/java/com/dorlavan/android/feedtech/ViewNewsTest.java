/*
 * Tests the article screen: each test builds a fresh ViewNews through Robolectric from an intent
 * carrying the article URL and title, then drives its page client and its menu through Robolectric
 * shadows. The menu test depends on its click order, because each started intent is read back
 * before the next click.
 */
package com.dorlavan.android.feedtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.dorlavan.android.feedtech.Activities.ViewNews;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ViewNewsTest extends AppHost {

    private static final String URL = "http://www.theverge.com/2017/5/2/101/smart-speaker-newspaper";

    private static ViewNews open() {
        // The extras are keyed by plain strings, so these keys must stay the same as the ones
        // ViewNews reads for the first assertion to see URL loaded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewNews.class)
                .putExtra("NEWS_URL", URL).putExtra("NEWS_TITLE", "The smart speaker");
        // setup() carries the activity through create, start and resume, so the WebView has
        // already been asked to load when open() returns.
        return Robolectric.buildActivity(ViewNews.class, intent).setup().get();
    }

    @Test
    public void loadsItsUrlBehindTheSpinnerUntilThePageFinishes() {
        ViewNews screen = open();
        WebView page = (WebView) screen.findViewById(R.id.webview_container);
        View spinner = screen.findViewById(R.id.progress_wheel);
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, page.getVisibility());

        // Robolectric's WebView fetches nothing, so the test finishes the page itself by calling
        // the screen's own client.
        shadowOf(page).getWebViewClient().onPageFinished(page, URL);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void menuSharesCopiesOpensInTheBrowserAndGoesUp() {
        ViewNews screen = open();
        ShadowActivity shadow = shadowOf(screen);

        shadow.clickMenuItem(R.id.news_share);
        // getNextStartedActivity removes and returns the oldest intent started, so each click is
        // checked against the intent it started.
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/*", share.getType());
        assertEquals(URL, share.getStringExtra(Intent.EXTRA_TEXT));

        shadow.clickMenuItem(R.id.news_copy_link);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(screen.getString(R.string.news_link_copied), snackbarText(screen));

        shadow.clickMenuItem(R.id.news_open_in_browser);
        Intent browse = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse(URL), browse.getData());

        shadow.clickMenuItem(android.R.id.home);
        // The up button passes only if it makes the screen call finish().
        assertTrue(screen.isFinishing());
    }
}
