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
import com.dorlavan.android.feedtech.Parsers.leiphoneParser;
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
 * Shows the leiphone feed in a RecyclerView. It loads on first start and on swipe-to-refresh,
 * subject to the network preference.
 */
public class leiphoneFragment extends Fragment{

    private static final String URL = "http://www.leiphone.com/feed";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private ScaleInAnimationAdapter mAdapter2;
    private RecyclerView.LayoutManager mLayoutManager;
    private View FragmentView;
    private NetworkReceiver receiver = new NetworkReceiver();
    private  List<Entry> mEntries= new ArrayList<>();
    // Whether there is a Wi-Fi connection.
    private static boolean wifiConnected = false;
    // Whether there is a mobile connection.
    private static boolean mobileConnected = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LaunchActivity.refreshDisplay = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        FragmentView = inflater.inflate(R.layout.recycler_view, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout)  FragmentView.findViewById(R.id.swiperefresh);


        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("LogMessage:", "onRefresh called from SwipeRefreshLayout");

                loadPage();
            }
        });

        mSwipeRefreshLayout.setColorSchemeColors(Color.CYAN, Color.RED, Color.GREEN);


        return FragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flag is set in onCreate and cleared once a load ends or a connectivity broadcast
        // arrives. A later onStart of the same view therefore keeps the current list instead of
        // downloading again; a new view is always filled and loaded.
        if (LaunchActivity.refreshDisplay || mRecyclerView != getView().findViewById(R.id.recycler_view_container))
        {

            // The placeholder is added only to an empty list, so entries already loaded survive a
            // restart of the fragment.
            if(mEntries.isEmpty()){
                mEntries.add(new Entry(getResources().getString(R.string.wait_or_swipe_down), "", "", ""));
            }

            mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(mAdapter2);


            // Posted so it runs after the layout pass. The spinner then shows on the first
            // automatic load as it does on a swipe.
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
    public void onResume(){
        super.onResume();
        getActivity().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause(){
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    private void updateConnectedFlags() {
        ConnectivityManager connMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            // Any other network type leaves both flags false, so loadPage shows the error page.
            wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }

    }
    private void loadPage() {
        updateConnectedFlags();
        // If the setting is ANY network and there is a network connection,
        // or if the setting is WIFI and there is a WIFI connection, then fetch data.
        if (((LaunchActivity.sPref.equals("Any")) && (wifiConnected || mobileConnected))
                ||(LaunchActivity.sPref.equals("Wi-Fi")) && (wifiConnected)) {

            new DownloadXmlTask().execute(URL);
        }
        // Otherwise, the app can't download content--either because there is no network
        // connection (mobile or WIFI), or because the pref setting is WIFI, and there
        // is no WIFI connection.
        else {
            showErrorPage();
        }

    }

    // Displays an error if the app is unable to load content.
    private void showErrorPage() {

        // The specified network connection is not available. Displays error message.
        if(mEntries.size() == 1)
        mEntries.add(new Entry(getResources().getString(R.string.network_error), "", "", ""));

        // A new adapter is needed because the old one holds a copy made before the error row was
        // added.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MyAdapter(mEntries);
        mAdapter2 = new ScaleInAnimationAdapter(mAdapter);

        mRecyclerView.setAdapter(mAdapter2);


        LaunchActivity.refreshDisplay = false;
        // Stops the spinner started by onStart or by a swipe.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    // Uses AsyncTask to download the XML feed from leiphone.
    private class DownloadXmlTask extends AsyncTask<String, Void, List<Entry>> {
        // Copied when the task is made, on the main thread, so that a failed load adds its row to
        // this copy and never changes mEntries from the worker thread.
        private final List<Entry> mShownEntries = new ArrayList<>(mEntries);

        @Override
        protected List<Entry> doInBackground(String... urls) {
            try {
                // Only the first URL is used.
                return loadXmlFromNetwork(urls[0]);
            } catch (IOException e) {
                // On failure a copy of the old list is returned with an error row appended, so the
                // placeholder or earlier news stays visible above the message.
                mShownEntries.add(new Entry("Error loading the news.It may be a network issue.", "", "", ""));
                return mShownEntries;
            } catch (XmlPullParserException e) {
                mShownEntries.add(new Entry("Error parsing the news.", "", "", ""));
                return mShownEntries;
            }
        }

        @Override
        protected void onPostExecute(List<Entry> entries) {

            Log.e("TEST", "TEST");

            // The adapter keeps its own copy of the list, so later changes to mEntries only show
            // once a new adapter is set, as is done just below.
            mEntries = new ArrayList<>(entries);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);
            mRecyclerView.setAdapter(mAdapter2);


            // Cleared so the next onStart does not start another download.
            LaunchActivity.refreshDisplay = false;
            mSwipeRefreshLayout.setRefreshing(false);
        }


    }


    // Downloads the feed and parses it into a list of entries.
    private List<Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        // Instantiate the parser
        leiphoneParser lParser = new leiphoneParser();
        List<Entry> myentries;

        try {
            stream = downloadUrl(urlString);
            myentries = lParser.parse(stream);
        } finally {
            if (stream != null) {
                // Closed in finally so the stream is released even when parsing throws.
                stream.close();
            }
        }
        return myentries;
    }

    // Given a string representation of a URL, sets up a connection and gets an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The read timeout applies to each blocking read, not to the whole download. A slow but
        // steady feed can take longer than 3 seconds in total.
        conn.setReadTimeout(3000 /* milliseconds */);
        conn.setConnectTimeout(5000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        // Starts the query
        conn.connect();
        InputStream stream = conn.getInputStream();
        return stream;
    }

    void refreshContents(){

        onContentsRefreshComplete();
    }

    void onContentsRefreshComplete(){


            // loadPage returns before the download finishes. The adapter set here shows mEntries
            // as they are now, and the downloaded list replaces it in onPostExecute.
            loadPage();

            mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view_container);
            mAdapter = new MyAdapter(mEntries);
            mAdapter2 = new ScaleInAnimationAdapter(mAdapter);

            mRecyclerView.setAdapter(mAdapter2);


        mSwipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Updates refreshDisplay and tells the user about connectivity changes according to the
     * network preference.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            // Checks the user prefs and the network connection.
            // If the userpref is Wi-Fi only, checks to see if the device has a Wi-Fi connection.
            if ("Wi-Fi".equals(LaunchActivity.sPref) && networkInfo != null
                    && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // Device has its Wi-Fi connection: clears refreshDisplay and notifies the user.
                LaunchActivity.refreshDisplay = false;
                // getActivity() must be non-null here, so the receiver should only run while the
                // fragment is attached.
                Snackbar.make(getActivity().findViewById(R.id.recycler_view_container),
                        R.string.wifi_connected, Snackbar.LENGTH_LONG)
                        .show();
            }
            // If the setting is ANY network and there is a network connection, clears refreshDisplay.
            else if ("Any".equals(LaunchActivity.sPref) && networkInfo != null) {
                LaunchActivity.refreshDisplay = false;
            }
            // Otherwise, the app can't download content--either because there is no network
            // connection (mobile or Wi-Fi), or because the pref setting is WIFI, and there
            // is no Wi-Fi connection.
            // Sets refreshDisplay to false.
            else {
                LaunchActivity.refreshDisplay = false;
                Snackbar.make(getActivity().findViewById(R.id.recycler_view_container),
                        R.string.lost_connection, Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    // Interface that asks for any on clicks action on the recycleview cards.
    public interface MyViewHolderClicks {
        void onClicksTask(View v, int position);
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{
        private List<Entry> entries;

        /**
         * Copies the input, so the adapter's size stays fixed until it is replaced.
         */
        public MyAdapter(List<Entry> input) {entries = new ArrayList<>(input);}

        public class ViewHolder extends AnimateViewHolder implements View.OnClickListener {
            public View V;
            public MyViewHolderClicks clicks;
            public int position;
            public ViewHolder(View v, MyViewHolderClicks c) {
                super(v);
                V=v;
                clicks = c;

                V.setOnClickListener(this);
            }

            public void onClick(View v){

                // Read at click time so the index reflects the current layout, not the one at bind
                // time.
                position = getLayoutPosition();

                clicks.onClicksTask(v, position);
            }

            @Override
            public void animateRemoveImpl(ViewPropertyAnimatorListener listener) {
                // Slides up by 30% of the row height while fading out over 300 ms. For example, a
                // 200 px row ends at -60 px.
                ViewCompat.animate(itemView)
                        .translationY(-itemView.getHeight() * 0.3f)
                        .alpha(0)

                        .setDuration(300)
                        .setListener(listener)
                        .start();
            }

            @Override
            public void preAnimateAddImpl() {
                // Start state for adding, with the same offset and zero alpha, so animateAddImpl
                // can bring the row back to 0 and full opacity.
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

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v =  LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.with_image, parent, false);

            ViewHolder vh = new ViewHolder(v, new MyViewHolderClicks() {
                @Override
                public void onClicksTask(View v, int position) {

                    // Rows with an empty link, such as the placeholder and error rows, do nothing
                    // on click. The position indexes mEntries, which matches the adapter's copy
                    // only while a new adapter has been set since mEntries last changed.
                    if(!"".equals(mEntries.get(position).link)){

                        Intent i = new Intent(getActivity(), ViewNews.class);
                        i.putExtra("NEWS_URL", mEntries.get(position).link);
                        i.putExtra("NEWS_PIC", mEntries.get(position).imageUrl);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ActivityOptions options = ActivityOptions
                                    .makeSceneTransitionAnimation(getActivity());

                            // start the new activity
                            getActivity().startActivity(i, options.toBundle());
                        } else {
                            // start the new activity
                            getActivity().startActivity(i);
                        }
                    }
                }

            });

            return vh;

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            SimpleDraweeView draweeView = (SimpleDraweeView) holder.V.findViewById(R.id.news_picture);
            Uri uri = Uri.parse(entries.get(position).imageUrl);
            draweeView.setImageURI(uri);

            ((TextView) holder.V.findViewById(R.id.news_title)).setText(entries.get(position).title.replace("\n", ""));

        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
