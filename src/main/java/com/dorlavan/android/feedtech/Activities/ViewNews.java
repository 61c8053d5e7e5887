/*
 * Shows one news article in a WebView and offers actions on its link. onCreate reads the link from
 * the launching Intent into a field, hides the WebView behind a progress wheel until the page
 * finishes loading, then loads that link. The menu handlers share, copy or open the same stored
 * link. On API 21 and up the window enters and returns with a 400 ms explode transition; on API 19
 * and 20 the status bar is tinted instead.
 */
package com.dorlavan.android.feedtech.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlavan.android.feedtech.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class ViewNews extends AppCompatActivity {

    /**
     * Link from the NEWS_URL extra; loaded into the WebView in onCreate and reused by the share,
     * copy and open-in-browser actions.
     */
    String url;
    String title;
    WebView wb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content transitions must be requested before setContentView adds the content, or the
        // window rejects the feature.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_news);
        setupWindowAnimations();

        Intent intent = getIntent();
        url = intent.getStringExtra("NEWS_URL");
        title = intent.getStringExtra("NEWS_TITLE");

        String news_pic = intent.getStringExtra("NAME");

        Toolbar toolbar = (Toolbar) findViewById(R.id.view_news_toolbar);
        toolbar.setTitle(this.getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        // Tints the status bar only on API 19 and 20, below Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setTintColor(Color.parseColor("#00BCD4"));
        }

        wb = (WebView) findViewById(R.id.webview_container);

        // The wheel stays visible and the WebView hidden until onPageFinished swaps them, so a
        // half-loaded page is never shown.
        findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
        findViewById(R.id.webview_container).setVisibility(View.GONE);

        // With a WebViewClient set, links tapped inside the page load in this WebView rather than
        // being handed to another app.
        wb.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.progress_wheel).setVisibility(View.GONE);
                findViewById(R.id.webview_container).setVisibility(View.VISIBLE);
            }
        });

        wb.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_news, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            // The toolbar's back arrow closes this activity.
            case android.R.id.home:

                finish();
                break;

            case R.id.news_open_in_browser:

                onOpenInBrowser();
                break;

            case R.id.news_copy_link:

                onCopyNewsLink();
                break;

            case R.id.news_share:

                onShareNewsLink();
                break;

            default:
                // Items not handled here go to the superclass, whose answer is returned; handled
                // items return true.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Handle the Share button here, share the news link to other applications.
     */
    public void onShareNewsLink() {

        // share
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/*");
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(sendIntent);
    }

    /**
     * Handle the Copy button here, copy the news link to clipboard.
     */
    public void onCopyNewsLink() {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("sharedNewsLink", url);
        clipboard.setPrimaryClip(clip);

        // Anchored to the WebView container so the confirmation appears over the article.
        Snackbar.make(findViewById(R.id.webview_container), R.string.news_link_copied, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Handle the OpenInBrowser button here, open the news using browser
     */
    public void onOpenInBrowser() {

        // ACTION_VIEW on the parsed link lets the system pick the app to view it, normally a
        // browser.
        Uri news_uri = Uri.parse(url);
        Intent intent_open_in_browser = new Intent(Intent.ACTION_VIEW, news_uri);
        startActivity(intent_open_in_browser);
    }


    private void setupWindowAnimations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Explode explode = new Explode();
            // The same 400 ms explode runs when the activity enters and when it returns on close.
            explode.setDuration(400);
            getWindow().setEnterTransition(explode);
            getWindow().setReturnTransition(explode);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // On API 21 and up, the window is also asked to finish after its transition, so the
        // explode return can play.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition();
    }
}
