/*
 * Shows the ithome RSS feed as a list of titles and opens a tapped item in ViewNews. onStart fills
 * the list with a placeholder row and posts loadPage, which checks the active network against
 * LaunchActivity.sPref and then either starts DownloadXmlTask or adds an error row. The task
 * downloads and parses the feed off the main thread, and onPostExecute replaces mEntries and
 * rebuilds the adapters. The static LaunchActivity.refreshDisplay flag is written here, by
 * NetworkReceiver and by the activity, and it decides whether onStart reloads. Swiping down and
 * refreshContents also lead to loadPage.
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
import com.dorlavan.android.feedtech.Parsers.ithomeParser;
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

public class ithomeFragment extends Fragment{

    /**
     * Feed address that loadPage passes to DownloadXmlTask.execute.
     */
    private static final String URL = "http://www.ithome.com/rss/";

    /**
     * Rows behind the list; onPostExecute replaces the whole list, and click handling reads it by
     * layout position.
     */
    private List<Entry> mEntries = new ArrayList<>();

    private View FragmentView;
    /**
     * Registered in onResume and unregistered in onPause, so it only gets broadcasts while the
     * fragment is resumed.
     */
    private NetworkReceiver receiver = new NetworkReceiver();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * This wrapper around mAdapter is what gets set on the RecyclerView, so rows animate in with a
     * scale effect.
     */
    private ScaleInAnimationAdapter mAdapter2;
    /**
     * Static, so every instance of this fragment shares both flags; updateConnectedFlags rewrites
     * them before each load decision.
     */
    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;

    /**
     * Carries a row click from a ViewHolder to the fragment, with the row's layout position.
     */
    public interface MyViewHolderClicks {
        public void onClicksTask(View caller, int layoutPosition);
    }

    /**
     * Binds each Entry title into an inflated without_image row; every refresh builds a new
     * MyAdapter rather than notifying the old one.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<Entry> entries;

        public MyAdapter(List<Entry> input) {
            // Copies the input, so later changes to mEntries do not change what this adapter
            // counts or shows.
            entries = new ArrayList<>(input);
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.without_image, parent, false);

            ViewHolder vh = new ViewHolder(v, new MyViewHolderClicks() {
                @Override
                public void onClicksTask(View caller, int layoutPosition) {
                    // Placeholder and error rows are built with an empty link, so tapping them
                    // does nothing; the entry is read from mEntries at the clicked position.
                    if(!"".equals(mEntries.get(layoutPosition).link)) {
                        Intent intent = new Intent(getActivity(), ViewNews.class);
                        intent.putExtra("NEWS_URL", mEntries.get(layoutPosition).link);
                        intent.putExtra("NEWS_PIC", mEntries.get(layoutPosition).imageUrl);
                        intent.putExtra("NAME","ithome");
                        // Scene transition options need Lollipop (API 21) or later; older devices
                        // start ViewNews without them.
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
         * Holds the row view, forwards clicks to the MyViewHolderClicks given at creation, and
         * supplies the slide-and-fade animations that the recyclerview-animators library calls.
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
                // Position is read at click time so it matches the row as it is currently laid
                // out.
                position = getLayoutPosition();
                clicks.onClicksTask(v, position);
            }

            @Override
            public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
                // Slides the row up by 30% of its height while fading it out over 300 ms; the
                // listener tells the animator when it ends.
                ViewCompat.animate(itemView)
                        .translationY(-itemView.getHeight() * 0.3f)
                        .alpha(0)
                        .setDuration(300)
                        .setListener(listener)
                        .start();
            }

            @Override
            public void preAnimateAddImpl() {
                // Start state for adding: for a 100 px row, 30 px above its place and fully
                // transparent; animateAddImpl then moves it to 0 and alpha 1.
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
     * Only a newly created fragment sets the flag. onStart reloads a view it already filled only
     * while the flag is true, and every finished load or error page clears it, so a restarted
     * fragment keeps its list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes onStart display an updated set of news.
        LaunchActivity.refreshDisplay = true;
    }

    /**
     * Only wires the swipe gesture; the RecyclerView itself is looked up in onStart through
     * getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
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
        // Reloads when the flag is set, or when the RecyclerView in the current view differs from
        // the stored one, as after the view has been created again.
        if(LaunchActivity.refreshDisplay || mRecyclerView != getView().findViewById(R.id.recycler_view_container)) {
            // An empty list gets one placeholder row with an empty link; showErrorPage relies on a
            // size of 1 to put its message under this row.
            if (mEntries.isEmpty()) {
                mEntries.add(new Entry(getResources().getString(R.string.wait_or_swipe_down), "", "", ""));
            }
            mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(mAdapter2);
            // Posted to the layout's queue, so the spinner and the load start after onStart has
            // returned.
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
        // Must stay paired with the unregister in onPause; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * A connected Wi-Fi or mobile network sets exactly one flag; any other network type, or no
     * active network, leaves both false.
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
        // With sPref "Any", Wi-Fi or mobile allows a download; with "Wi-Fi", only Wi-Fi does. Any
        // other value always goes to showErrorPage. sPref must not be null, since equals is called
        // on it.
        if (((LaunchActivity.sPref.equals("Any")) && (wifiConnected || mobileConnected))
                || ((LaunchActivity.sPref.equals("Wi-Fi")) && (wifiConnected))) {
            new DownloadXmlTask().execute(URL);
        } else {
            showErrorPage();
        }
    }

    private void showErrorPage() {
        // Only a one-row list gets the error row: the placeholder alone becomes 2 rows, while a
        // loaded list of 20 rows or a list already showing the error is left as it is.
        if (mEntries.size() == 1) {
            mEntries.add(new Entry(getResources().getString(R.string.network_error), "", "", ""));
        }
        // Rebuilds the layout manager and adapters so the new row shows, then clears the flag and
        // stops the spinner, as onPostExecute does after a load.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MyAdapter(mEntries);
        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
        mRecyclerView.setAdapter(mAdapter2);
        LaunchActivity.refreshDisplay = false;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * An AsyncTask instance runs only once, so loadPage makes a new one for each load.
     */
    private class DownloadXmlTask extends AsyncTask<String, Void, List<Entry>> {
        // Copied when the task is made, on the main thread, so that a failed load adds its row to
        // this copy and never changes mEntries from the worker thread.
        private final List<Entry> mShownEntries = new ArrayList<>(mEntries);

        @Override
        protected List<Entry> doInBackground(String... urls) {
            try {
                // Runs off the main thread. On failure it appends a message to its copy of
                // mEntries and returns that copy, so the message appears below the rows already
                // shown.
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
            // After a failure, entries is the task's copy of mEntries, with the message appended.
            mEntries = new ArrayList<>(entries);
            // A fresh adapter over the new list replaces the old one; the old adapter kept its own
            // copy and would not see the change.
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
     * Opens the feed stream, hands it to ithomeParser and closes the stream in finally whether
     * parsing succeeds or throws; exceptions pass on to doInBackground.
     */
    private List<Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        ithomeParser ihParser = new ithomeParser();
        List<Entry> entries = null;

        try {
            stream = downloadUrl(urlString);
            entries = ihParser.parse(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return entries;
    }

    /**
     * Opens a GET connection with a 5 s connect timeout and a 3 s read timeout; a timeout surfaces
     * as an IOException, which doInBackground turns into an error row. The caller closes the
     * returned stream.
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
     * Shows a Snackbar on Wi-Fi when the preference is Wi-Fi, stays silent on any network when it
     * is "Any", and reports lost connection otherwise. Every branch clears
     * LaunchActivity.refreshDisplay, so the next onStart reloads only if the view changed.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            // networkInfo is checked for null before getType, and "Wi-Fi".equals tolerates a null
            // sPref.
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
     * Starts a load from outside the fragment by going through onContentsRefreshComplete.
     */
    void refreshContents() {
        onContentsRefreshComplete();
    }

    /**
     * loadPage returns as soon as the task starts, so the adapter built here uses mEntries from
     * before the download; onPostExecute sets the loaded list later, and the spinner stops at
     * once.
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
