/*
 * Shows the items of one RSS feed as a list of image-and-title rows, with swipe-to-refresh and a
 * tap that opens an item in another activity. onStart builds the list from mEntries and calls
 * loadPage, which checks the current network against the preference in LaunchActivity.sPref and
 * then either runs DownloadXmlTask or shows an error row. The task downloads and parses the feed
 * off the main thread, then onPostExecute replaces mEntries and installs a fresh adapter.
 * MyAdapter copies its list, so every change to mEntries is shown by building a new adapter rather
 * than by notifying the old one. The static LaunchActivity.refreshDisplay flag, also written by
 * NetworkReceiver, decides whether onStart reloads.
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
import com.dorlavan.android.feedtech.Parsers.sspaiParser;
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

public class sspaiFragment extends Fragment {

    /**
     * Feed address that loadPage passes to DownloadXmlTask.execute.
     */
    private static final String URL = "http://sspai.com/feed";
    /**
     * Static, so the flags written by updateConnectedFlags are shared by every instance of this
     * fragment; loadPage reads them right after refreshing them.
     */
    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Rows currently shown: empty at first, given a placeholder row in onStart, and replaced as a
     * whole in onPostExecute.
     */
    private List<Entry> mEntries = new ArrayList<Entry>();
    private RecyclerView.Adapter mAdapter;
    /**
     * Wraps mAdapter so rows scale in as they appear; the RecyclerView holds this wrapper, not
     * mAdapter.
     */
    private ScaleInAnimationAdapter mAdapter2;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View FragmentView;
    /**
     * Registered in onResume and unregistered in onPause; the two calls must stay paired, as
     * unregisterReceiver throws for a receiver that is not registered.
     */
    private NetworkReceiver receiver = new NetworkReceiver();

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public sspaiFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the first onStart after creation build the list and start a load.
        LaunchActivity.refreshDisplay = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // false leaves attaching the view to the container to the fragment manager.
        FragmentView = inflater.inflate(R.layout.recycler_view, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout)FragmentView.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                Log.i("LogMessage:", "onRefresh called from SwipeRefreshLayout");
                // The spinner started by the swipe is stopped by showErrorPage or onPostExecute,
                // whichever path loadPage takes.
                loadPage();
            }
        });
        mSwipeRefreshLayout.setColorSchemeColors(Color.CYAN, Color.RED, Color.GREEN);
        return FragmentView;
    }

    @Override
    public void onStart(){
        // Besides the flag, the reload also runs on the first start, when mRecyclerView is still
        // null, and after onCreateView has made a new view whose RecyclerView is a different
        // object.
        super.onStart();
        // refreshDisplay is set in onCreate and cleared once a load or error page finishes, so a
        // later onStart of the same view does not reload unless something sets it again.
        if (LaunchActivity.refreshDisplay || mRecyclerView != getView().findViewById(R.id.recycler_view_container)){
            // The placeholder row is added only to an empty list, so a restart that already has
            // loaded entries keeps them.
            if (mEntries.isEmpty()){
                mEntries.add(new Entry(getResources().getString(R.string.wait_or_swipe_down), "", "", ""));
            }
            mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(mAdapter2);
            // Posted to the view's message queue, so the spinner is shown and the load starts
            // after onStart returns rather than inside it.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    loadPage();
                }
            });
        };
    }

    @Override
    public void onResume(){
        super.onResume();
        getActivity().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause(){
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Only the active network counts: when it is connected, at most one flag becomes true,
     * depending on its type, and any other type leaves both false; no active network clears both.
     */
    private void updateConnectedFlags() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }

    private void loadPage(){
        updateConnectedFlags();
        // Example: with sPref "Wi-Fi" on mobile data, wifiConnected is false and mobileConnected
        // is true, so neither test holds and the error page is shown. Any preference other than
        // these two strings also leads to the error page.
        if (((LaunchActivity.sPref.equals("Any")) && (wifiConnected || mobileConnected))
                || ((LaunchActivity.sPref.equals("Wi-Fi")) && (wifiConnected))) {
            // A new task is made on every call, because an AsyncTask can be executed only once.
            new DownloadXmlTask().execute(URL);
        } else {
            showErrorPage();
        }
    }

    private void showErrorPage(){
        // With only the placeholder present the list has one entry, so the error row is appended;
        // on a second failure the list has two entries and nothing is added. A longer list of
        // loaded entries is left unchanged.
        if (mEntries.size() == 1){
            mEntries.add(new Entry(getResources().getString(R.string.network_error), "", "", ""));
        };
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MyAdapter(mEntries);
        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
        mRecyclerView.setAdapter(mAdapter2);
        // Clearing the flag stops the next onStart from reloading while the same view is shown.
        LaunchActivity.refreshDisplay = false;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    // Uses AsyncTask to download and parse the XML feed.
    private class DownloadXmlTask extends AsyncTask<String, Void, List<Entry>> {
        // Copied when the task is made, on the main thread, so that a failed load adds its row to
        // this copy and never changes mEntries from the worker thread.
        private final List<Entry> mShownEntries = new ArrayList<Entry>(mEntries);

        @Override
        protected List<Entry> doInBackground(String... urls) {
            try {
                return loadXmlFromNetwork(urls[0]);
            } catch (IOException e) {
                mShownEntries.add(new Entry("Error loading the news.It may be a network issue.", "", "", ""));
                // On failure the task returns a copy of mEntries with an error row appended, so
                // rows already shown stay and the error row follows them.
                return mShownEntries;
            } catch (XmlPullParserException e) {
                mShownEntries.add(new Entry("Error parsing the news.", "", "", ""));
                return mShownEntries;
            }
        }

        @Override
        protected void onPostExecute(List<Entry> entries){
            Log.e("TEST","TEST");
            // The result, whether parsed entries or the list with an error row, replaces mEntries
            // as a whole; this method runs on the main thread, so it can touch the views.
            mEntries = new ArrayList<Entry>(entries);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(mAdapter2);
            LaunchActivity.refreshDisplay = false;
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    // Downloads the XML feed, parses it and returns the list of entries.
    private List<Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        // Starts as null so the finally block can tell whether downloadUrl returned a stream.
        InputStream stream = null;
        // Instantiate the parser
        sspaiParser ssParser = new sspaiParser();
        List<Entry> entries;
        try{
            stream = downloadUrl(urlString);
            entries = ssParser.parse(stream);
        }finally {
            if(stream != null){
                // Closed in finally so the stream is released even when parse throws; the
                // exception still reaches doInBackground.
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
        // A stalled read fails after 3 s and a stalled connect after 5 s, each with an
        // IOException, which doInBackground turns into an error row.
        conn.setReadTimeout(3000 /* milliseconds */);
        conn.setConnectTimeout(5000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        // The stream is returned open; loadXmlFromNetwork owns it and closes it.
        InputStream stream = conn.getInputStream();
        return stream;
    }

    /**
     * Package-private trigger for a reload; it only delegates to onContentsRefreshComplete.
     */
    void refreshContents(){
        onContentsRefreshComplete();
    }

    void onContentsRefreshComplete() {
        // When loadPage starts a task it returns at once, so the adapter built below still shows
        // the old mEntries until onPostExecute swaps in the new list. On the error path
        // showErrorPage has already run, and its row is included.
        loadPage();
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);
        mAdapter = new MyAdapter(mEntries);
        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
        mRecyclerView.setAdapter(mAdapter2);
        // Stops the spinner now, even while a started task is still loading.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Lets a row's view holder pass a click, with the row's layout position, to code that can
     * reach the fragment's entries.
     */
    public interface MyViewHolderClicks  {
        public void onClicksTask(View caller, int position);
    }

    // Adapter that shows the news entries
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{
        /**
         * A private copy made in the constructor, so later changes to mEntries do not reach an
         * adapter that is already shown.
         */
        private List<Entry> entries;

        public MyAdapter(List<Entry> input){
            entries = new ArrayList<>(input);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType){
            // Create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.with_image, parent, false);
            ViewHolder vh = new ViewHolder(v, new MyViewHolderClicks() {
                @Override
                public void onClicksTask(View caller, int position) {
                    // Looks up the tapped row in the fragment's mEntries, not in this adapter's
                    // copy; a row with an empty link opens nothing.
                    if (!"".equals(mEntries.get(position).link)){
                        Intent intent = new Intent(getActivity(),ViewNews.class);
                        intent.putExtra("NEWS_URL",mEntries.get(position).link);
                        intent.putExtra("NEWS_PIC",mEntries.get(position).imageUrl);
                        // Scene transition animations exist from Lollipop on; older versions start
                        // the activity without one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getActivity().startActivity(intent, ActivityOptions
                                    .makeSceneTransitionAnimation(getActivity()).toBundle());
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
            SimpleDraweeView holderImage = (SimpleDraweeView) holder.V.findViewById(R.id.news_picture);
            // The image view loads the picture itself from the entry's image URL.
            holderImage.setImageURI(Uri.parse(entries.get(position).imageUrl));

            TextView holderText = (TextView) holder.V.findViewById(R.id.news_title);
            // sets the text data from the data item at the given position
            holderText.setText(entries.get(position).title);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        public class ViewHolder extends AnimateViewHolder implements View.OnClickListener {
            public View V;
            public int position;
            public MyViewHolderClicks clicks;

            //for initializing views
            public ViewHolder(View v, MyViewHolderClicks c) {
                super(v);
                V = v;
                this.clicks = c;
                V.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Read at click time, so the position matches the row's current place in the
                // layout.
                position = this.getLayoutPosition();
                clicks.onClicksTask(v, position);
            }

            @Override
            public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
                // Removal slides the row up by 30% of its height while it fades out over 300 ms; a
                // 200 px row moves to -60 px.
                ViewCompat.animate(itemView)
                        .translationY(-itemView.getHeight() * 0.3f)
                        .alpha(0)
                        .setDuration(300)
                        .setListener(listener)
                        .start();
            }

            @Override
            public void preAnimateAddImpl() {
                // Sets the start state of an add: 30% of the height up and fully transparent, the
                // same place where a removed row ends.
                ViewCompat.setTranslationY(itemView, -itemView.getHeight() * 0.3f);
                ViewCompat.setAlpha(itemView, 0);
            }

            @Override
            public void animateAddImpl(ViewPropertyAnimatorListener listener) {
                // Moves the row back to its resting place at full opacity over 300 ms.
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
     * Every branch clears refreshDisplay, so a connectivity change never makes the next onStart
     * reload; the branches differ only in the message shown.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // A Wi-Fi preference with the active network on Wi-Fi reports the connection, and an
            // "Any" preference with any active network stays silent. Every other case, including a
            // Wi-Fi preference on mobile data or no active network, reports the connection as
            // lost.
            if (("Wi-Fi".equals(LaunchActivity.sPref)) && (networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)){
                LaunchActivity.refreshDisplay = false;
                Snackbar.make(getActivity().findViewById(R.id.recycler_view_container), R.string.wifi_connected, Snackbar.LENGTH_LONG).show();
            } else if (("Any".equals(LaunchActivity.sPref)) && (networkInfo != null)) {
                LaunchActivity.refreshDisplay = false;
            } else {
                LaunchActivity.refreshDisplay = false;
                Snackbar.make(getActivity().findViewById(R.id.recycler_view_container), R.string.lost_connection, Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
