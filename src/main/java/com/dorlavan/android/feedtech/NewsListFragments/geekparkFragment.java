/*
 * Shows the items of one RSS feed in a swipe-to-refresh RecyclerView, loading them only when the
 * active network matches the preference held in LaunchActivity.sPref. onStart and the swipe
 * gesture both call loadPage. loadPage either starts DownloadXmlTask or shows an error row. The
 * task downloads and parses the feed off the main thread, then onPostExecute replaces mEntries and
 * installs a new MyAdapter wrapped in a ScaleInAnimationAdapter. The static
 * LaunchActivity.refreshDisplay flag is shared state: onCreate sets it, and loads, error pages and
 * network broadcasts clear it. NetworkReceiver is registered in onResume and unregistered in
 * onPause, so it only runs while the fragment is resumed.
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
import com.dorlavan.android.feedtech.Parsers.geekparkParser;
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

public class geekparkFragment extends Fragment {
    private static final String URL = "http://www.geekpark.net/rss";
    /**
     * Static, so these flags are shared by every instance of this fragment; updateConnectedFlags
     * rewrites both just before loadPage reads them.
     */
    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;
    /**
     * Starts empty and gets a placeholder row in onStart; each completed load replaces it with a
     * new list rather than changing it in place.
     */
    private List<Entry> mEntries = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ScaleInAnimationAdapter mAdapter2;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View FragmentView;
    /**
     * One receiver per fragment, reused for each onResume/onPause register and unregister pair.
     */
    private NetworkReceiver receiver = new NetworkReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the flag here makes the first onStart after creation build the list and start a
        // load.
        LaunchActivity.refreshDisplay = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        FragmentView = inflater.inflate(R.layout.recycler_view, container,
                false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) FragmentView
                .findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("LogMessage:", "onRefresh called from SwipeRefreshLayout");
                // A swipe goes through the same network preference check as the automatic load in
                // onStart.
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
        // The list is rebuilt and the feed reloaded for a new view, and otherwise only while
        // refreshDisplay is true. Every completed load, error page and network broadcast clears
        // it, so a later onStart of the same view does nothing unless the flag is set true again.
        if (LaunchActivity.refreshDisplay || mRecyclerView != getView().findViewById(R.id.recycler_view_container)) {
            // The placeholder is added only to an empty list, so rebuilding after a successful
            // load keeps the downloaded entries.
            if (mEntries.isEmpty())
                mEntries.add(new Entry(getResources().getString(R.string.wait_or_swipe_down), "", "", ""));
            mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(mAdapter2);

            // Show the refresh indicator and load the feed once the layout is ready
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
        // Registering here and unregistering in onPause keeps the pair balanced; unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        getActivity().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * For example, an active Wi-Fi network gives wifiConnected true and mobileConnected false; no
     * network, or a disconnected one, clears both, as does any other connection type.
     */
    private void updateConnectedFlags() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            wifiConnected = (activeInfo.getType() == ConnectivityManager.TYPE_WIFI);
            mobileConnected = (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE);
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }

    private void loadPage() {
        updateConnectedFlags();
        // && binds tighter than ||, so this reads as (Any and Wi-Fi or mobile) or (Wi-Fi and Wi-Fi
        // connected); with sPref "Wi-Fi" on a mobile network neither side holds and the error page
        // is shown.
        if (LaunchActivity.sPref.equals("Any") && (wifiConnected || mobileConnected) || LaunchActivity.sPref.equals("Wi-Fi")
                && wifiConnected)
            new DownloadXmlTask().execute(URL);
        else {
            showErrorPage();
        }
    }

    private void showErrorPage() {
        // A size of one means only the placeholder is shown, so the error row is added once; a
        // second failed attempt finds two rows and adds nothing, and a list of downloaded entries
        // is left as it is.
        if (mEntries.size() == 1)
            mEntries.add(new Entry(getResources().getString(R.string.network_error), "", "", ""));
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MyAdapter(mEntries);
        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
        mRecyclerView.setAdapter(mAdapter2);
        // Clearing the flag stops the next onStart of the same view from loading again.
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
                // Only the first argument is used; loadPage always passes the single feed URL.
                return loadXmlFromNetwork(urls[0]);
            } catch (IOException e) {
                // Network and parse failures are not rethrown. They become a text row appended to
                // a copy of the current list, which is then shown like a normal result.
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
            // The result is copied into a new list. On the error path the result is the task's
            // copy of mEntries, so this leaves the fragment with a fresh list either way.
            mEntries = new ArrayList<>(entries);
            mLayoutManager = new LinearLayoutManager(getActivity());
            // A new layout manager and adapter are installed rather than notifying the old
            // adapter, so the whole list is redrawn with the scale-in animation.
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(mAdapter2);
            LaunchActivity.refreshDisplay = false;
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Runs on the AsyncTask worker thread. The finally block closes the stream whether parsing
     * succeeds or throws, and both exception types pass up to doInBackground, which turns them
     * into error rows.
     */
    private List<Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        geekparkParser gpParser = new geekparkParser();
        List<Entry> entries;
        try {
            stream = downloadUrl(urlString);
            entries = gpParser.parse(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return entries;
    }

    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Reads may stall for up to 3000 ms and connecting may take up to 5000 ms before an
        // IOException is thrown.
        conn.setReadTimeout(3000);
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        conn.connect();
        // An HTTP error status makes getInputStream throw an IOException, which reaches
        // doInBackground as a network error row; the caller owns the returned stream and closes
        // it.
        InputStream stream = conn.getInputStream();
        return stream;
    }

    void refreshContents() {
        onContentsRefreshComplete();
    }

    void onContentsRefreshComplete() {
        // loadPage only starts the download, so the lines below rebuild the list from mEntries as
        // they are now and stop the spinner at once; a later onPostExecute replaces the list again
        // when the task ends.
        loadPage();
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);
        mAdapter = new MyAdapter(mEntries);
        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
        mRecyclerView.setAdapter(mAdapter2);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Passes a click from a row's view holder to the adapter, with the row's layout position.
     */
    public interface MyViewHolderClicks {
        void onClicksTask(View caller, int position);
    }

    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            // Every branch clears refreshDisplay. A Wi-Fi preference on Wi-Fi shows the connected
            // message, and "Any" with an active network shows nothing. Any other case shows the
            // lost-connection message, including a Wi-Fi preference while on mobile data.
            if ("Wi-Fi".equals(LaunchActivity.sPref) && networkInfo != null
                    && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                LaunchActivity.refreshDisplay = false;
                Snackbar.make(getActivity().findViewById(R.id.recycler_view_container),
                        R.string.wifi_connected, Snackbar.LENGTH_LONG).show();
            } else if ("Any".equals(LaunchActivity.sPref) && networkInfo != null) {
                LaunchActivity.refreshDisplay = false;
            } else {
                LaunchActivity.refreshDisplay = false;
                Snackbar.make(getActivity().findViewById(R.id.recycler_view_container),
                        R.string.lost_connection, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Binding and the item count read this adapter's own copy of the list; the click callback
     * below reads the fragment's mEntries at the clicked position.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<Entry> entries;

        public class ViewHolder extends AnimateViewHolder implements View.OnClickListener {
            public View V;
            public MyViewHolderClicks clicks;
            public int position;

            public ViewHolder(View v, MyViewHolderClicks c) {
                super(v);
                V = v;
                clicks = c;
                V.setOnClickListener(this);//add the click event listener
            }

            @Override
            public void onClick(View v) {
                // use the holder's current position in the layout
                position = getLayoutPosition();
                clicks.onClicksTask(v, position);
            }

            @Override
            public void animateAddImpl(ViewPropertyAnimatorListener listener) {
                // Completes an add by moving the row from its raised, transparent start back to
                // its resting place at full opacity over 300 ms.
                ViewCompat.animate(itemView)
                        .translationY(0)
                        .alpha(1)
                        .setDuration(300)
                        .setListener(listener)
                        .start();
            }

            @Override
            public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
                // Removal is the reverse of an add: the row rises by 30 percent of its height and
                // fades out over 300 ms.
                ViewCompat.animate(itemView)
                        .translationY(- itemView.getHeight() * 0.3f)
                        .alpha(0)
                        .setDuration(300)
                        .setListener(listener)
                        .start();
            }

            @Override
            public void preAnimateAddImpl() {
                // Start state for an add: a 200 px tall row begins 60 px above its slot and fully
                // transparent, then animateAddImpl brings it down.
                ViewCompat.setTranslationY(itemView, -itemView.getHeight() * 0.3f);
                ViewCompat.setAlpha(itemView, 0);
            }
        }

        public MyAdapter(List<Entry> input) {
            entries = new ArrayList<>(input);
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.with_image, parent, false);

            ViewHolder vh = new ViewHolder(v, new MyViewHolderClicks() {
                @Override
                public void onClicksTask(View caller, int position) {
                    // Rows with an empty link do nothing when tapped.
                    if (!"".equals(mEntries.get(position).link)) {
                        Intent intent = new Intent(getActivity(), ViewNews.class);
                        intent.putExtra("NEWS_URL", mEntries.get(position).link);
                        intent.putExtra("NEWS_PIC", mEntries.get(position).imageUrl);
                        // From Lollipop on, the activity starts with a scene transition; older
                        // versions start it without options.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getActivity().startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                        } else
                            getActivity().startActivity(intent);
                    }
                }
            });

            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            SimpleDraweeView pictureView = (SimpleDraweeView) holder.V
                    .findViewById(R.id.news_picture);
            // The drawee view loads the image asynchronously from the parsed URI.
            pictureView.setImageURI(Uri.parse(entries.get(position).imageUrl));
            TextView titleView = (TextView) holder.V.findViewById(R.id.news_title);
            titleView.setText(entries.get(position).title);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
