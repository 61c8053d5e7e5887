/*
 * Downloads the Android Authority XML feed over HTTP and lists its entries in a RecyclerView with
 * swipe-to-refresh. A start or a swipe runs loadPage. When LaunchActivity.sPref allows the current
 * connection, loadPage starts an AsyncTask that fetches and parses on a worker thread and then
 * swaps in the new list in onPostExecute; otherwise it shows an error row. Every display change
 * builds a fresh MyAdapter, because the adapter copies the list when it is made, and wraps it in a
 * scale-in animation adapter. Tapping a row opens its link in ViewNews.
 */
package com.dorlavan.android.feedtech.NewsListFragments;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlavan.android.feedtech.Activities.LaunchActivity;
import com.dorlavan.android.feedtech.Activities.ViewNews;
import com.dorlavan.android.feedtech.Parsers.AndroidAuthorityParser;
import com.dorlavan.android.feedtech.R;
import com.dorlavan.android.feedtech.Utilities.Entry;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.adapters.ScaleInAnimationAdapter;
import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Shows the Android Authority feed. It reloads in onStart when its view is new, and otherwise only
 * while LaunchActivity.refreshDisplay is true. onCreate and preference changes set that flag; a
 * finished load or the error page clears it.
 */
public class AndroidAuthorityFragment extends Fragment {

    /**
     * Feed address passed to DownloadXmlTask by loadPage.
     */
    private static final String URL = "http://feed.androidauthority.com/";

    // Whether there is a Wi-Fi connection.
    private static boolean wifiConnected = false;
    // Whether there is a mobile connection.
    private static boolean mobileConnected = false;

    /**
     * Rows shown in the list. It is replaced by a new list in onPostExecute, and while no download
     * has succeeded it holds only the placeholder row and at most one error row.
     */
    private List<Entry> mEntries = new ArrayList<Entry>();

    private RecyclerView mRecyclerView;

    private RecyclerView.Adapter mAdapter;

    /**
     * Wraps mAdapter so rows scale in as they appear, and is the adapter actually set on the
     * RecyclerView.
     */
    private ScaleInAnimationAdapter mAdapter2;


    private RecyclerView.LayoutManager mLayoutManager;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private View FragmentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces the first onStart after creation to build the list and load the feed.
        LaunchActivity.refreshDisplay = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        FragmentView =  inflater.inflate(R.layout.recycler_view, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) FragmentView.findViewById(R.id.swiperefresh);
        // A swipe shows the refresh spinner by itself, so only the load needs starting here.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("LogMessage:", "onRefresh called from SwipeRefreshLayout");
                loadPage();
            }
        });
        mSwipeRefreshLayout.setColorSchemeColors(Color.CYAN,
                Color.RED, Color.GREEN);

        return FragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mRecyclerView differs from the view in the current layout when it is still null or the
        // fragment's view was rebuilt, so a new view always gets its adapter and a load.
        if (LaunchActivity.refreshDisplay || mRecyclerView != getView().findViewById(R.id.recycler_view_container)) {
            // Only an empty list gets the "wait or swipe" placeholder, so a list that already
            // holds rows keeps them while reloading.
            if(mEntries.isEmpty()) {
                mEntries.add(new Entry(getResources().getString(R.string.wait_or_swipe_down), "", "",""));
            }

            mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(mAdapter2);

            // Posted to run later on the main thread, after onStart returns, where setRefreshing
            // shows the spinner for this load that was not started by a swipe.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    loadPage();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void updateConnectedFlags() {
        // Both flags are static, so this result is shared by every instance of the fragment.
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // A connected network of any other type, such as Ethernet, leaves both flags false, just
        // as no network does.
        if (activeInfo != null && activeInfo.isConnected()) {
            wifiConnected = (activeInfo.getType() == ConnectivityManager.TYPE_WIFI);
            mobileConnected = (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE);
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }

    // Uses AsyncTask to download the XML feed.
    private void loadPage() {
        // Refreshes the static flags just before they are tested, since the network may have
        // changed since the last load.
        updateConnectedFlags();
        // Checks whether the user's network preference allows loading over the current connection.
        if (LaunchActivity.sPref.equals("Any") && (wifiConnected || mobileConnected)
                || LaunchActivity.sPref.equals("Wi-Fi") && wifiConnected) {
            // Example: with sPref "Wi-Fi" and only a mobile connection, neither branch holds and
            // the error page is shown instead of downloading.
            new DownloadXmlTask().execute(URL);
        }
        else {
            showErrorPage();
        }
    }

    // Displays an error if the app is unable to load content.
    private void showErrorPage() {
        // The size check keeps error rows from piling up: with just the placeholder (size 1) one
        // error row is added, and a second failure sees size 2 and adds nothing.
        if (mEntries.size() == 1) {
            mEntries.add(new Entry(getResources().getString(R.string.network_error), "", "",""));
        }
        // A new adapter is needed because MyAdapter copies the list when constructed, so the added
        // row would not appear through the old one.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MyAdapter(mEntries);
        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
        mRecyclerView.setAdapter(mAdapter2);
        // Clearing the flag stops the next onStart of this view from reloading until a preference
        // changes.
        LaunchActivity.refreshDisplay = false;

        // Stops the spinner started by onStart or by the swipe gesture.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    // Implementation of AsyncTask used to download the XML feed.
    private class DownloadXmlTask extends AsyncTask<String, Void, List<Entry>> {
        // Copied when the task is made, on the main thread, so that a failed load adds its row to
        // this copy and never changes mEntries from the worker thread.
        private final List<Entry> mShownEntries = new ArrayList<Entry>(mEntries);

        /**
         * Runs on a worker thread. Failures come back as a list too, so onPostExecute handles
         * success and error the same way.
         */
        @Override
        protected List<Entry> doInBackground(String... urls) {
            try {
                return loadXmlFromNetwork(urls[0]);
            } catch (IOException e) {
                // After a first failure the copy holds the placeholder followed by this error row.
                mShownEntries.add(new Entry("Error loading the news.It may be a network issue.", "", "",""));
                return mShownEntries;
            } catch (XmlPullParserException e) {
                mShownEntries.add(new Entry("Error parsing the news.", "", "",""));
                return mShownEntries;
            }
        }

        /**
         * Runs on the main thread, where it is safe to replace mEntries and touch the views.
         */
        @Override
        protected void onPostExecute(List<Entry> entries) {
            Log.e("TEST", "TEST");
            // Replaces the whole list, so on success the placeholder and any error rows disappear.
            mEntries = new ArrayList<Entry>(entries);

            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(mAdapter2);

            // Loaded, so later starts of this same view do not reload until a preference changes.
            LaunchActivity.refreshDisplay = false;

            // Stops the spinner whether the load succeeded or failed.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    // Downloads the XML feed and parses it into a list of entries.
    private List<Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {

        InputStream stream = null;
        // Instantiate the parser
        AndroidAuthorityParser atParser = new AndroidAuthorityParser();
        List<Entry> entries;

        try {
            stream = downloadUrl(urlString);
            entries = atParser.parse(stream);

        } finally {
            // The stream stays null when downloadUrl throws; otherwise it is closed whether
            // parsing succeeds or throws.
            if (stream != null) {
                stream.close();
            }
        }

        return entries;
    }

    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {

        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A 3 s read timeout and a 5 s connect timeout both surface as IOException, which becomes
        // the network error row.
        conn.setReadTimeout(3000);
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        // For an HTTP error status getInputStream throws IOException rather than returning a
        // stream.
        InputStream stream = conn.getInputStream();
        return stream;
    }

    /**
     * Callback the ViewHolder uses to pass its row view and position at the moment of the click.
     */
    public interface MyViewHolderClicks {
        public void onClicksTask(View V,int position);
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        private List<Entry> entries;

        public MyAdapter(List<Entry> input) {
            // Copies the input so this adapter's rows never change under it; new data needs a new
            // adapter.
            entries = new ArrayList<Entry>(input);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.with_image, parent, false);
            ViewHolder vh = new ViewHolder(v, new MyViewHolderClicks() {
                @Override
                public void onClicksTask(View v, int position) {

                    // The clicked position indexes the fragment's current mEntries, and the row's
                    // link, image URL and title go to ViewNews as extras.
                    if(mEntries.get(position).link!="") {
                        Intent intent = new Intent(getActivity(), ViewNews.class);
                        intent.putExtra("NEWS_URL", mEntries.get(position).link);
                        intent.putExtra("NEWS_PIC", mEntries.get(position).imageUrl);
                        intent.putExtra("NEWS_TITLE", mEntries.get(position).title);

                        // On API 21 and up the launch uses a scene transition, which lets the
                        // explode transition set up in ViewNews play.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            getActivity().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                        else
                            getActivity().startActivity(intent);
                    }
                }
            });
            return vh;
        }

        /**
         * The picture loads from the entry's image URL through the Fresco view, and the title is
         * set as text.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position){
            ((SimpleDraweeView)holder.V.findViewById(R.id.news_picture)).setImageURI(Uri.parse(entries.get(position).imageUrl));
            ((TextView)(holder.V.findViewById(R.id.news_title))).setText(entries.get(position).title);
        }

        @Override
        public int getItemCount() {
            // Counts the adapter's own copy, not mEntries.
            return entries.size();
        }

        public class ViewHolder extends AnimateViewHolder implements View.OnClickListener {

            public View V;
            public int position;
            public MyViewHolderClicks clicks;

            public ViewHolder(View v, MyViewHolderClicks c) {
                super(v);
                V = v;
                clicks = c;
                // The whole row view is the click target, and the holder handles the click itself.
                V.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position is read when the click happens, because a recycled holder can sit
                // at a different row than when it was bound.
                position = this.getLayoutPosition();
                clicks.onClicksTask(v,position);
            }

            @Override
            public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
                // Removal slides the row up by 30% of its height while fading it out over 300 ms;
                // the listener tells the animator when it is done.
                ViewCompat.animate(itemView)
                        .translationY(-itemView.getHeight() * 0.3f)
                        .alpha(0)
                        .setDuration(300)
                        .setListener(listener)
                        .start();
            }

            @Override
            public void preAnimateAddImpl() {
                // Start state for an add: for a 200 px row, 60 px up and fully transparent.
                ViewCompat.setTranslationY(itemView, -itemView.getHeight() * 0.3f);
                ViewCompat.setAlpha(itemView, 0);
            }

            @Override
            public void animateAddImpl(ViewPropertyAnimatorListener listener) {
                // Moves the row back to its resting place and full opacity over 300 ms, reversing
                // preAnimateAddImpl.
                ViewCompat.animate(itemView)
                        .translationY(0)
                        .alpha(1)
                        .setDuration(300)
                        .setListener(listener)
                        .start();
            }
        }
    }
}
