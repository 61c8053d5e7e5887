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
import com.dorlavan.android.feedtech.Parsers.EngadgetParser;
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
 * Shows the Engadget feed as a list of image-and-title rows. The list is reloaded on first start
 * and whenever the user swipes down.
 */
public class EngadgetFragment extends Fragment {
    private static final String URL = "http://feeds.feedburner.com/engadget/Jlqa";

    private List<Entry> mEntries = new ArrayList<>();
    /**
     * These flags are static, so every instance shares them. loadPage rewrites them from the
     * active network just before reading them.
     */
    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;

    private View FragmentView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private ScaleInAnimationAdapter mAdapter2;

    public interface MyViewHolderClicks {
        void onClicksTask(View v, int position);
    }

/*
        This Custom Recycler View Adapter shows the given entries
        Then we have an inner class which implements a Listener for what to do if a user clicked on a view
*/
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<Entry> entries;

        /**
         * The adapter keeps its own copy of the list, so later changes to mEntries only show up
         * once a new adapter is built. That is why every load result rebuilds the adapter.
         */
        public MyAdapter(List<Entry> input) {
            entries = new ArrayList<>(input);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.with_image, parent, false);
            ViewHolder vh = new ViewHolder(v, new MyViewHolderClicks() {
                @Override
                public void onClicksTask(View v, int p) {
                    // Placeholder and error rows are created with an empty link, so tapping them
                    // does nothing. Only parsed feed entries open ViewNews.
                    if (!"".equals(mEntries.get(p).link)) {
                        Intent intent = new Intent(getActivity(), ViewNews.class);
                        intent.putExtra("NEWS_URL", mEntries.get(p).link);
                        intent.putExtra("NEWS_PIC", mEntries.get(p).imageUrl);
                        intent.putExtra("NEWS_TITLE", mEntries.get(p).title);
                        // makeSceneTransitionAnimation exists only from API 21. Older devices
                        // start ViewNews without the shared transition.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            getActivity().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                        else
                            getActivity().startActivity(intent);
                    }
                }
            });
            return vh;
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            SimpleDraweeView draweeView = (SimpleDraweeView) holder.V.findViewById(R.id.news_picture);
            draweeView.setImageURI(Uri.parse(entries.get(position).imageUrl));
            ((TextView)holder.V.findViewById(R.id.news_title)).setText(entries.get(position).title);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends AnimateViewHolder implements View.OnClickListener {
            public View V;
            public int position;
            public MyViewHolderClicks clicks;

            public ViewHolder(View v, MyViewHolderClicks c) {
                super(v);
                V = v;
                clicks = c;
                V.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the row was bound, because
                // rows can move between binding and the tap.
                position = getLayoutPosition();
                clicks.onClicksTask(v, position);
            }

            @Override
            public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
                // On removal the row slides up by 30% of its height while fading out over 300 ms.
                // For example, a 200 px row ends at -60 px.
                ViewCompat.animate(itemView)
                        .translationY(-itemView.getHeight() * 0.3f)
                        .alpha(0)
                        .setDuration(300)
                        .setListener(listener)
                        .start();
            }

            @Override
            public void preAnimateAddImpl() {
                // The start state for additions matches the end state of removals, so new rows
                // slide down into place from the same offset.
                ViewCompat.setTranslationY(itemView, -itemView.getHeight() * 0.3f);
                ViewCompat.setAlpha(itemView, 0);
            }

            @Override
            public void animateAddImpl(ViewPropertyAnimatorListener listener) {
                ViewCompat.animate(itemView)
                        .translationY(0)
                        .alpha(1)
                        .setDuration(300)
                        .setListener(listener)
                        .start();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This static flag lets onStart build the list and start a load. It is set back to false
        // once a load finishes or fails. Because it lives on LaunchActivity, a fragment that
        // clears it also stops the reload here, unless this fragment's view is new.
        LaunchActivity.refreshDisplay = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get member variables
        FragmentView = inflater.inflate(R.layout.recycler_view, container, false);

        // SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) FragmentView.findViewById(R.id.swiperefresh);
        // The spinner started by the swipe is stopped by showErrorPage or by onPostExecute.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("LogMessage:", "onRefresh called from SwipeRefreshLayout");

// This method performs the actual data-refresh operation.
// The method calls setRefreshing(false) when it's finished.
                loadPage();
            }
        });
        // Configure the refreshing colors
        mSwipeRefreshLayout.setColorSchemeColors(Color.CYAN, Color.RED, Color.GREEN);
        return FragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (LaunchActivity.refreshDisplay || mRecyclerView != getView().findViewById(R.id.recycler_view_container)) {
            // The placeholder is added only to an empty list, so restarting the fragment never
            // adds it twice.
            if (mEntries.isEmpty())
                mEntries.add(new Entry(getResources().getString(R.string.wait_or_swipe_down), "", "", ""));

            mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);

            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);


            // Set CustomAdapter as the adapter for RecyclerView.
            mAdapter = new MyAdapter(mEntries);

            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);

            mRecyclerView.setAdapter(mAdapter2);


            // SwipeRefreshLayout
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    // This runs as a posted Runnable after the layout is attached, so the spinner
                    // shows while the first load runs.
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


    // Checks the network connection and sets the wifiConnected and mobileConnected variables accordingly.
    private void updateConnectedFlags() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }

    // Uses AsyncTask to download the Engadget XML feed.
    private void loadPage() {

        updateConnectedFlags();
        // "Any" accepts Wi-Fi or mobile data, and "Wi-Fi" accepts only Wi-Fi. Any other preference
        // value, or no connection, goes to the error page.
        if (((LaunchActivity.sPref.equals("Any")) && (wifiConnected || mobileConnected)) || ((LaunchActivity.sPref.equals("Wi-Fi")) && (wifiConnected))) {
            new DownloadXmlTask().execute(URL);
        } else {
            showErrorPage();
        }
    }

    // Displays an error if the app is unable to load content.
    private void showErrorPage() {
        // The network error is appended only when the list holds just the placeholder. Repeated
        // failed swipes therefore never stack more error rows.
        if (mEntries.size() == 1) {
            mEntries.add(new Entry(getResources().getString(R.string.network_error), "", "", ""));
        }

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Set CustomAdapter as the adapter for RecyclerView.
        mAdapter = new MyAdapter(mEntries);

        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);

        mRecyclerView.setAdapter(mAdapter2);

        // Clearing the flag stops onStart from reloading on the next start of this view. After
        // that, only a swipe or a new view refreshes the list.
        LaunchActivity.refreshDisplay = false;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private class DownloadXmlTask extends AsyncTask<String, Void, List<Entry>> {
        // Copied when the task is made, on the main thread, so that a failed load adds its row to
        // this copy and never changes mEntries from the worker thread.
        private final List<Entry> mShownEntries = new ArrayList<>(mEntries);

        @Override
        protected List<Entry> doInBackground(String... urls) {
            try {
                // Only the first URL passed to execute is used.
                return loadXmlFromNetwork(urls[0]);
            } catch (IOException e) {
                // On failure the list returned is a copy of mEntries with an error row added. The
                // existing rows, such as the placeholder, stay above the error.
                mShownEntries.add(new Entry("Error loading the news.It may be a network issue.", "", "", ""));
                return mShownEntries;
            } catch (XmlPullParserException e) {
                mShownEntries.add(new Entry("Error parsing the news.", "", "", ""));
                return mShownEntries;
            }
        }

        @Override
        protected void onPostExecute(List<Entry> entries) {
            Log.e("TEST","TEST");
            // A successful parse replaces the whole list, which drops the placeholder and any
            // earlier error rows.
            mEntries = new ArrayList<>(entries);
            //=========
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            mAdapter = new MyAdapter(mEntries);

            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);

            mRecyclerView.setAdapter(mAdapter2);
            //=========

            LaunchActivity.refreshDisplay = false;

            mSwipeRefreshLayout.setRefreshing(false);

        }
    }

    // Downloads the XML feed, parses it and returns the list of entries.

    private List<Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        // Instantiate the parser
        EngadgetParser egParser = new EngadgetParser();
        List<Entry> e;


        try {
            stream = downloadUrl(urlString);
            // The finally block closes the stream even when parsing throws. The stream stays null
            // if downloadUrl itself threw.
            e = egParser.parse(stream);
        } finally {
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (stream != null) {
                stream.close();
            }
        }
        return e;
    }

    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A stalled read fails after 3 s and a stalled connect after 5 s. Both throw an
        // IOException, which becomes the "Error loading" row.
        conn.setReadTimeout(3000 /* milliseconds */);
        conn.setConnectTimeout(5000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        // HttpURLConnection throws an IOException here for an HTTP error status.
        InputStream stream = conn.getInputStream();
        return stream;
    }

}
