/*
 * Shows the 36kr RSS feed as a list of titles and opens a tapped item in ViewNews. onStart puts in
 * a placeholder row and posts loadPage, which compares the active network with
 * LaunchActivity.sPref and either starts DownloadXmlTask or adds an error row. The task fetches
 * and parses the feed with krParser in the background, and onPostExecute swaps in the new list and
 * fresh adapters. The shared static LaunchActivity.refreshDisplay flag, also set by
 * NetworkReceiver and the activity, decides whether onStart reloads. A swipe and refreshContents
 * start loads too.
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
import com.dorlavan.android.feedtech.Parsers.krParser;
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

public class krFragment extends Fragment{

    /**
     * Feed address handed to DownloadXmlTask by loadPage.
     */
    private static final String URL = "http://www.36kr.com/feed";

    /**
     * Rows behind the list; replaced whole by onPostExecute and read by position when a row is
     * tapped.
     */
    private List<Entry> mEntries = new ArrayList<Entry>();

    private View FragmentView;
    /**
     * Lives only between onResume and onPause, when it is registered.
     */
    private NetworkReceiver receiver = new NetworkReceiver();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The RecyclerView is given this animating wrapper, not mAdapter itself.
     */
    private ScaleInAnimationAdapter mAdapter2;
    /**
     * Static, so all instances share these; they are recomputed before every load decision.
     */
    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;

    public interface MyViewHolderClicks {
        public void onClicksTask(View caller, int layoutPosition);
    }

    /**
     * Shows each Entry's title in a without_image row; each refresh creates a new MyAdapter
     * instead of notifying this one.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<Entry> entries;

        public MyAdapter(List<Entry> input) {
            // Takes its own copy, so it keeps the rows it was built with even when mEntries
            // changes.
            entries = new ArrayList<Entry>(input);
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.without_image, parent, false);

            ViewHolder vh = new ViewHolder(v, new MyViewHolderClicks() {
                @Override
                public void onClicksTask(View caller, int layoutPosition) {
                    // Rows with an empty link, such as the placeholder and error rows, open
                    // nothing; the tapped entry is taken from mEntries.
                    if(!"".equals(mEntries.get(layoutPosition).link)) {
                        Intent intent = new Intent(getActivity(), ViewNews.class);
                        intent.putExtra("NEWS_URL", mEntries.get(layoutPosition).link);
                        intent.putExtra("NEWS_PIC", mEntries.get(layoutPosition).imageUrl);
                        // The scene transition needs API 21 or later; older devices get a plain
                        // startActivity.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getActivity().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                        } else {
                            getActivity().startActivity(intent);
                        }
                    }
                }
            });
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ((TextView) holder.V.findViewById(R.id.news_title)).setText(entries.get(position).title);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        /**
         * Holds the row view, routes clicks to the given MyViewHolderClicks, and defines the
         * slide-and-fade that the animators library runs on add and remove.
         */
        public class ViewHolder extends AnimateViewHolder implements View.OnClickListener{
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
                // Taken when the click happens, so it matches the row's current layout position.
                position = getLayoutPosition();
                clicks.onClicksTask(v, position);
            }

            @Override
            public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
                // Moves the row up by 30% of its height and fades it to transparent over 300 ms.
                ViewCompat.animate(itemView)
                        .translationY(-itemView.getHeight() * 0.3f)
                        .alpha(0)
                        .setDuration(300)
                        .setListener(listener)
                        .start();
            }

            @Override
            public void preAnimateAddImpl() {
                // For a 200 px row this places it 60 px up and invisible; animateAddImpl brings it
                // back to 0 and alpha 1.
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
     * Only a newly created fragment sets the flag; every finished load or error page clears it, so
     * a restarted fragment keeps its rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes onStart display an updated set of news.
        LaunchActivity.refreshDisplay = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Only the swipe gesture is set up here; onStart finds the RecyclerView later.
        FragmentView = inflater.inflate(R.layout.recycler_view,container,false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) FragmentView.findViewById(R.id.swiperefresh);
        final SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Log.i("LogMessage:", "onRefresh called from SwipeRefreshLayout");
                loadPage();
            }
        };
        mSwipeRefreshLayout.setOnRefreshListener(listener);
        mSwipeRefreshLayout.setColorSchemeColors(Color.CYAN, Color.RED, Color.GREEN);
        return FragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads when the flag is set, or when the current view holds a RecyclerView other than
        // the stored one, as after the view is recreated.
        if(LaunchActivity.refreshDisplay || mRecyclerView != getView().findViewById(R.id.recycler_view_container)) {
            // The placeholder is added only to an empty list, which makes a size of 1 the case
            // where showErrorPage adds its message.
            if (mEntries.isEmpty()) {
                mEntries.add(new Entry(getResources().getString(R.string.wait_or_swipe_down), "", "", ""));
            }
            mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(mAdapter2);
            // Queued on the layout, so the spinner and the load run after onStart has returned.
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
        // Paired with onPause; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * At most one flag ends up true; a connected network that is neither Wi-Fi nor mobile, or none
     * at all, clears both.
     */
    private void updateConnectedFlags() {
        ConnectivityManager connMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            wifiConnected = activeInfo.getType() == connMgr.TYPE_WIFI;
            mobileConnected = (activeInfo.getType() == connMgr.TYPE_MOBILE);
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }

    private void loadPage() {
        updateConnectedFlags();
        // "Any" allows Wi-Fi or mobile, "Wi-Fi" allows only Wi-Fi, and any other value shows the
        // error page; sPref must not be null.
        if (((LaunchActivity.sPref.equals("Any")) && (wifiConnected || mobileConnected))
                || ((LaunchActivity.sPref.equals("Wi-Fi")) && (wifiConnected))) {
            new DownloadXmlTask().execute(URL);
        } else {
            showErrorPage();
        }
    }

    private void showErrorPage() {
        // The error row goes in only when the list holds exactly one row: a lone placeholder
        // becomes 2 rows, while 2 or more rows stay unchanged.
        if (mEntries.size() == 1) {
            mEntries.add(new Entry(getResources().getString(R.string.network_error), "", "", ""));
        }
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MyAdapter(mEntries);
        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
        mRecyclerView.setAdapter(mAdapter2);
        LaunchActivity.refreshDisplay = false;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * A new task is needed per load, because an AsyncTask instance can run only once.
     */
    private class DownloadXmlTask extends AsyncTask<String, Void, List<Entry>> {
        // Copied when the task is made, on the main thread, so that a failed load adds its row to
        // this copy and never changes mEntries from the worker thread.
        private final List<Entry> mShownEntries = new ArrayList<>(mEntries);

        @Override
        protected List<Entry> doInBackground(String... urls) {
            try {
                // Runs on a background thread. A failure appends a message to the task's copy of
                // mEntries and returns it, so the message shows under the current rows.
                return loadXmlFromNetwork(urls[0]);
            } catch (IOException e) {
                mShownEntries.add(new Entry("Error loading the news.It may be a network issue.", "","",""));
                return mShownEntries;
            } catch (XmlPullParserException e) {
                mShownEntries.add(new Entry("Error parsing the news.", "","",""));
                return mShownEntries;
            }
        }

        @Override
        protected void onPostExecute(List<Entry> entries) {
            Log.e("TEST","TEST");
            // When the download failed, entries is the task's copy of mEntries, which carries the
            // message.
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

    /**
     * The stream is closed in finally even when krParser throws; IOException and
     * XmlPullParserException reach doInBackground.
     */
    private List<Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        krParser kParser = new krParser();
        List<Entry> entries = null;

        try {
            stream = downloadUrl(urlString);
            entries = kParser.parse(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return entries;
    }

    /**
     * A GET with a 5 s connect timeout and a 3 s read timeout; a timeout ends as an IOException
     * and an error row. The caller must close the stream.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(3000 /* milliseconds */);
        conn.setConnectTimeout(5000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        InputStream stream = conn.getInputStream();
        return stream;
    }

    /**
     * Each branch clears LaunchActivity.refreshDisplay; a Snackbar appears on Wi-Fi with the Wi-Fi
     * preference and on loss of connection, while "Any" with a network stays quiet.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (("Wi-Fi".equals(LaunchActivity.sPref)) && (networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                // WiFi Connected
                LaunchActivity.refreshDisplay = false;
                Snackbar.make(getActivity().findViewById(R.id.recycler_view_container), R.string.wifi_connected, Snackbar.LENGTH_LONG).show();
            } else if (("Any".equals(LaunchActivity.sPref)) && ((networkInfo != null))) {
                // Network Connected
                LaunchActivity.refreshDisplay = false;
            } else {
                LaunchActivity.refreshDisplay = false;
                // Lost connection
                Snackbar.make(getActivity().findViewById(R.id.recycler_view_container), R.string.lost_connection, Snackbar.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Outside entry point for a reload; it goes through onContentsRefreshComplete.
     */
    void refreshContents() {
        onContentsRefreshComplete();
    }

    /**
     * The download is still running when loadPage returns, so this adapter shows the old mEntries
     * until onPostExecute replaces them; the spinner stops right away.
     */
    void onContentsRefreshComplete() {
        loadPage();
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);
        mAdapter = new MyAdapter(mEntries);
        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
        mRecyclerView.setAdapter(mAdapter2);
        mSwipeRefreshLayout.setRefreshing(false);
    }
}
