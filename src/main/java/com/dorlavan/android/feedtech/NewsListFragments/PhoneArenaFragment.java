package com.dorlavan.android.feedtech.NewsListFragments;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.dorlavan.android.feedtech.Parsers.PhoneArenaParser;
import com.dorlavan.android.feedtech.R;
import com.dorlavan.android.feedtech.Utilities.Entry;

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
 * Shows the PhoneArena feed as a list of title-only rows. The list is reloaded on first start and
 * whenever the user swipes down.
 */
public class PhoneArenaFragment extends Fragment {
    private static final String URL = "http://feeds.feedburner.com/phonearena/ySoL?format=xml";

    private List<Entry> mEntries = new ArrayList<>();
    /**
     * These flags are static and shared by every instance. loadPage sets them from the active
     * network right before testing them.
     */
    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;

    private View FragmentView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private ScaleInAnimationAdapter mAdapter2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This static flag allows onStart to build the list and start a load. It is cleared once a
        // load completes or fails. Because it is shared on LaunchActivity, another fragment
        // clearing it also suppresses this reload, unless this fragment's view is new.
        LaunchActivity.refreshDisplay = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get member variables
        FragmentView = inflater.inflate(R.layout.recycler_view, container, false);

        // SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) FragmentView.findViewById(R.id.swiperefresh);
        // Once the swipe has triggered loadPage, showErrorPage or onPostExecute turns the spinner
        // off.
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
            // The placeholder is added only to an empty list, so it appears once however often
            // onStart runs.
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
                    // Running this from the posted Runnable shows the spinner after the layout is
                    // attached, covering the first load.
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

    // Uses AsyncTask to download the PhoneArena XML feed.
    private void loadPage() {

        updateConnectedFlags();
        // "Any" needs Wi-Fi or mobile data, and "Wi-Fi" needs Wi-Fi. Any other preference value,
        // or no connection, shows the error page.
        if (((LaunchActivity.sPref.equals("Any")) && (wifiConnected || mobileConnected)) || ((LaunchActivity.sPref.equals("Wi-Fi")) && (wifiConnected))) {
            new DownloadXmlTask().execute(URL);
        } else {
            showErrorPage();
        }
    }

    // Displays an error if the app is unable to load content.
    private void showErrorPage() {

        // The network error is added only while the list holds just the placeholder, so failed
        // swipes add it at most once.
        if (mEntries.size() == 1) {
            mEntries.add(new Entry(getResources().getString(R.string.network_error), "", "", ""));
        }

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Set CustomAdapter as the adapter for RecyclerView.
        mAdapter = new MyAdapter(mEntries);

        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);

        mRecyclerView.setAdapter(mAdapter2);

        // With the flag cleared, later starts of this view keep the current list. Only a swipe or
        // a new view reloads it.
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
                // Only the first URL given to execute is read.
                return loadXmlFromNetwork(urls[0]);
            } catch (IOException e) {
                // The list returned on failure is a copy of mEntries with an error row appended.
                // The rows already shown stay above the error.
                mShownEntries.add(new Entry("Error loading the news.It may be a network issue.", "", "", ""));
                return mShownEntries;
            } catch (XmlPullParserException e) {
                mShownEntries.add(new Entry("Error parsing the news.", "", "", ""));
                return mShownEntries;
            }
        }

        @Override
        protected void onPostExecute(List<Entry> entries) {
            // A successful parse replaces the list entirely, dropping the placeholder and any old
            // error rows.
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
        PhoneArenaParser paParser = new PhoneArenaParser();
        List<Entry> e;

        try {
            stream = downloadUrl(urlString);
            // The finally block closes the stream whether or not parse throws. The stream is null
            // if the download failed first.
            e = paParser.parse(stream);
        } finally {
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (stream != null) {
                stream.close();
            }
        }
        return e;
    }

    public interface MyViewHolderClicks {
        void onClicksTask(View v, int position);
    }

    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Reads give up after 3 s and connects after 5 s. Each throws an IOException, which
        // becomes the "Error loading" row.
        conn.setReadTimeout(3000 /* milliseconds */);
        conn.setConnectTimeout(5000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        // For an HTTP error status, HttpURLConnection throws an IOException from this call.
        InputStream stream = conn.getInputStream();
        return stream;
    }


    /*
        This Custom Recycler View Adapter shows the given entries
        Then we have an inner class which implements a Listener for what to do if a user clicked on a view
*/
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<Entry> entries;

        public MyAdapter(List<Entry> input) {
            Log.e("","");
            // The adapter holds a copy, so later changes to mEntries reach the screen only through
            // a new adapter.
            entries = new ArrayList<>(input);
            Log.e("","");
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.without_image, parent, false);
            ViewHolder vh = new ViewHolder(v, new MyViewHolderClicks() {
                @Override
                public void onClicksTask(View v, int p) {
                    // Placeholder and error rows have an empty link, so tapping them does nothing.
                    if (!"".equals(mEntries.get(p).link)) {
                        Intent intent = new Intent(getActivity(), ViewNews.class);
                        intent.putExtra("NEWS_URL", mEntries.get(p).link);
                        intent.putExtra("NEWS_PIC", mEntries.get(p).imageUrl);
                        intent.putExtra("NEWS_TITLE", mEntries.get(p).title);
                        // makeSceneTransitionAnimation requires API 21. Earlier versions open
                        // ViewNews without the transition.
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
            ((TextView) holder.V.findViewById(R.id.news_title)).setText(entries.get(position).title);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }


        /*
            An Inner class which extends RecyclerView's VH in order to add the Items which is in an item view
            Here the ViewHolder is the view of the custom view which is returned in the onCreateViewHolderMethod
        */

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
                // The position is taken at tap time, because rows can move after binding.
                position = getLayoutPosition();
                clicks.onClicksTask(v, position);
            }

            @Override
            public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
                // The row rises by 30% of its height and fades over 300 ms. For example, a 150 px
                // row ends at -45 px.
                ViewCompat.animate(itemView)
                        .translationY(-itemView.getHeight() * 0.3f)
                        .alpha(0)
                        .setDuration(300)
                        .setListener(listener)
                        .start();
            }

            @Override
            public void preAnimateAddImpl() {
                // Additions start from the same offset that removals end at, then slide down into
                // place.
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

}
