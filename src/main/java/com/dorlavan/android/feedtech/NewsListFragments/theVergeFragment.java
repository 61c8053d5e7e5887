/*
 * Shows headlines from an RSS feed in a swipe-to-refresh list, downloads and parses the feed off
 * the main thread, and opens a tapped story in the ViewNews activity. onStart builds the list and
 * starts the first load, and a swipe or refreshContents starts another. loadPage checks the
 * network choice in LaunchActivity.sPref against the current connection, then either launches
 * DownloadXmlTask or adds an error row. Each path that changes the rows builds a new MyAdapter
 * inside a scale-in animation adapter, because the adapter keeps its own copy of the list. The
 * connectivity receiver is active only between onResume and onPause.
 */
package com.dorlavan.android.feedtech.NewsListFragments;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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
import com.dorlavan.android.feedtech.Parsers.theVergeParser;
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

public class theVergeFragment extends Fragment {

    /**
     * Feed address handed to DownloadXmlTask by loadPage.
     */
    private static final String URL = "http://www.theverge.com/rss/index.xml";

    // Whether there is a Wi-Fi connection.
    private static boolean wifiConnected = false;
    // Whether there is a mobile connection.
    private static boolean mobileConnected = false;

    private View FragmentView;
    /**
     * The same instance must be passed to both registerReceiver in onResume and unregisterReceiver
     * in onPause.
     */
    private NetworkReceiver receiver = new NetworkReceiver();
    /**
     * Rows the fragment treats as current; onStart seeds it with one placeholder row, and
     * onPostExecute replaces it with a copy of each task result.
     */
    private List<Entry> mEntries = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Wraps mAdapter so rows play a scale-in animation as they first appear.
     */
    private ScaleInAnimationAdapter mAdapter2;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the fragment as fresh so that onStart builds the list and starts a load.
        LaunchActivity.refreshDisplay = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentView = inflater.inflate(R.layout.recycler_view, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) FragmentView.findViewById(R.id.swiperefresh);
        // A pull gesture reruns loadPage; the spinner is turned off later by onPostExecute or
        // showErrorPage.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i("LogMessage:", "onRefresh called from SwipeRefreshLayout");
                        loadPage();
                    }
                }
        );
        mSwipeRefreshLayout.setColorSchemeColors(Color.CYAN, Color.RED, Color.GREEN);
        return FragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // refreshDisplay is set in onCreate and cleared after a load, an error or a connectivity
        // broadcast, so this block runs only on a fresh fragment or a new view.
        if (LaunchActivity.refreshDisplay || mRecyclerView != getView().findViewById(R.id.recycler_view_container)) {
            if (mEntries.isEmpty()) {
                // Gives the list a row while the first download runs; a successful load replaces
                // the whole list.
                mEntries.add(new Entry(getResources().getString(R.string.wait_or_swipe_down),"","",""));
            }
            mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(mAdapter2);
            // Posting queues the work on the UI thread, so the spinner is turned on and the load
            // starts after onStart returns.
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
        getActivity().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * If there is no active connected network, both static flags become false; otherwise each flag
     * is true only for its own network type, so a type such as Ethernet leaves both false.
     */
    private void updateConnectedFlags() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }

    private void loadPage() {
        updateConnectedFlags();
        // Example: with sPref "Wi-Fi" on mobile data, wifiConnected is false and the error page is
        // shown; with sPref "Any" on the same network, mobileConnected is true and the download
        // starts. Any other sPref value always leads to the error page.
        if (((LaunchActivity.sPref.equals("Any")) && (wifiConnected || mobileConnected))
                || ((LaunchActivity.sPref.equals("Wi-Fi")) && wifiConnected)) {
            new DownloadXmlTask().execute(URL);
        } else {
            showErrorPage();
        }
    }

    private void showErrorPage() {
        // The error row is added only when the list holds exactly one row. For example,
        // [placeholder] becomes [placeholder, network error], and a second failed swipe sees size
        // 2 and adds nothing, so errors never stack.
        if(mEntries.size()==1){
            mEntries.add(new Entry(getResources().getString(R.string.network_error),"","",""));
        }
        // A new adapter is needed here because MyAdapter copies the list when it is built.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MyAdapter(mEntries);
        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
        mRecyclerView.setAdapter(mAdapter2);
        LaunchActivity.refreshDisplay = false;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Download and parse exceptions pass up to doInBackground, and the finally block closes the
     * stream whether parsing succeeds or fails.
     */
    private List<Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        theVergeParser vParser = new theVergeParser();
        List<Entry> entries;
        try {
            stream = downloadUrl(urlString);
            entries = vParser.parse(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return entries;
    }

    /**
     * Connecting may take up to 5 seconds and each read may wait up to 3 seconds. A failure,
     * including an HTTP error status reported by getInputStream, surfaces as IOException. The
     * caller owns the returned stream and must close it.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(3000 /* milliseconds */);
        conn.setConnectTimeout(5000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        InputStream stream = conn.getInputStream();
        return stream;
    }

    void refreshContents() {
        onContentsRefreshComplete();
    }

    /**
     * loadPage only starts the background task or shows the error page, so the adapter built here
     * uses the rows held at this moment; downloaded rows arrive later through onPostExecute, which
     * rebuilds the adapter again.
     */
    void onContentsRefreshComplete() {
        loadPage();
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);
        mAdapter = new MyAdapter(mEntries);
        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
        mRecyclerView.setAdapter(mAdapter2);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Lets a ViewHolder pass a click and its row position back to the code that created it.
     */
    public interface MyViewHolderClicks {
        void onClicksTask(View v, int position);
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        private List<Entry> entries;

        /**
         * Because of the copy, later changes to mEntries leave the rows already shown untouched;
         * new data needs a new adapter.
         */
        public MyAdapter(List<Entry> input) {
            entries = new ArrayList<>(input);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.with_image, parent, false);
            ViewHolder vh = new ViewHolder(v, new MyViewHolderClicks() {
                @Override
                public void onClicksTask(View v, final int position) {
                    // The position indexes the fragment's mEntries field, not this adapter's copy.
                    // Placeholder and error rows are built with empty strings, so a tap on them
                    // opens nothing. From Lollipop on, the activity opens with a scene transition.
                    if (!"".equals(mEntries.get(position).link)) {
                        Intent intent = new Intent(getActivity(), ViewNews.class);
                        intent.putExtra("NEWS_URL", mEntries.get(position).link);
                        intent.putExtra("NEWS_PIC", mEntries.get(position).imageUrl);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            getActivity().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                        else getActivity().startActivity(intent);
                    }
                }
            });
            return vh;
        }

        /**
         * Views are looked up on each bind. Placeholder and error rows pass an empty string to
         * Uri.parse for their image.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ((SimpleDraweeView) holder.V.findViewById(R.id.news_picture)).setImageURI(Uri.parse(entries.get(position).imageUrl));
            ((TextView) holder.V.findViewById(R.id.news_title)).setText(entries.get(position).title);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        public class ViewHolder extends AnimateViewHolder implements View.OnClickListener {
            public View V;
            public MyViewHolderClicks clicks;
            public int position;

            public ViewHolder(View itemView, MyViewHolderClicks holderClicks) {
                super(itemView);
                V = itemView;
                clicks = holderClicks;
                V.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Reads the row's position as currently laid out at the moment of the click, not a
                // value saved at bind time.
                position = getLayoutPosition();
                clicks.onClicksTask(v, position);
            }

            @Override
            public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
                // Example: a row 200 px tall slides up 60 px while fading out over 300 ms; the
                // listener tells the item animator when the animation ends.
                ViewCompat.animate(itemView)
                        .translationY(-itemView.getHeight() * 0.3f)
                        .alpha(0)
                        .setDuration(300)
                        .setListener(listener)
                        .start();
            }

            @Override
            public void preAnimateAddImpl() {
                // The start state matches the end of the removal animation, so animateAddImpl
                // moves the row down to 0 and fades it in to full opacity.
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

    /**
     * Every branch clears LaunchActivity.refreshDisplay, and none starts a load.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Example: with sPref "Wi-Fi" and a Wi-Fi active network, the wifi_connected snackbar
            // shows. With sPref "Any" and any active network, nothing shows. Every other case,
            // including no active network, shows lost_connection.
            if ("Wi-Fi".equals(LaunchActivity.sPref) && networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                LaunchActivity.refreshDisplay = false;
                Snackbar.make(getActivity().findViewById(R.id.recycler_view_container), R.string.wifi_connected, Snackbar.LENGTH_LONG).show();
            } else if ("Any".equals(LaunchActivity.sPref) && networkInfo != null) {
                LaunchActivity.refreshDisplay = false;
            } else {
                LaunchActivity.refreshDisplay = false;
                Snackbar.make(getActivity().findViewById(R.id.recycler_view_container), R.string.lost_connection, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Parses on a background thread and delivers the list, or the copy with an error row, to
     * onPostExecute on the main thread.
     */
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
                // On failure the message is appended to a copy of the current list, so rows
                // already shown stay visible alongside the error.
                mShownEntries.add(new Entry("Error loading the news.It may be a network issue.","","",""));
                return mShownEntries;
            } catch (XmlPullParserException e) {
                mShownEntries.add(new Entry("Error parsing the news.","","",""));
                return mShownEntries;
            }
        }

        @Override
        protected void onPostExecute(List<Entry> entries) {
            Log.e("TEST","TEST");
            // On success the list becomes just the parsed entries, so the placeholder and any
            // earlier error rows disappear.
            mEntries = new ArrayList<>(entries);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(mAdapter2);
            LaunchActivity.refreshDisplay = false;
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
