package com.dorlavan.android.feedtech.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.dorlavan.android.feedtech.Listeners.MyOnSharedPreferenceChangeListener;
import com.dorlavan.android.feedtech.NewsListFragments.AndroidAuthorityFragment;
import com.dorlavan.android.feedtech.NewsListFragments.EngadgetFragment;
import com.dorlavan.android.feedtech.NewsListFragments.PhoneArenaFragment;
import com.dorlavan.android.feedtech.NewsListFragments.geekparkFragment;
import com.dorlavan.android.feedtech.NewsListFragments.ithomeFragment;
import com.dorlavan.android.feedtech.NewsListFragments.krFragment;
import com.dorlavan.android.feedtech.NewsListFragments.leiphoneFragment;
import com.dorlavan.android.feedtech.NewsListFragments.sspaiFragment;
import com.dorlavan.android.feedtech.NewsListFragments.theVergeFragment;
import com.dorlavan.android.feedtech.R;
import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The start: the nine news lists in tabs. It holds the state that the lists share: whether they
 * rebuild and reload in onStart, and which network the setting lets them load on.
 */
public class LaunchActivity extends AppCompatActivity {

    // The key of the network setting in the default SharedPreferences.
    public static final String NETWORK_PREFERENCE = "listPref";

    // Set when a list is created or a preference changes; cleared when a load ends or the
    // connectivity changes.
    public static boolean refreshDisplay = true;
    // The network setting: "Wi-Fi" or "Any".
    public static String sPref = "Any";

    // SharedPreferences holds its listeners weakly, so this field keeps the listener alive.
    private MyOnSharedPreferenceChangeListener mPreferenceListener;

    /**
     * Fresco is set up, the page adapter made and the preference listener registered once per
     * activity; onStart only re-reads the network setting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, which may restore lists whose rows hold SimpleDraweeViews.
        Fresco.initialize(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        Toolbar toolbar = (Toolbar) findViewById(R.id.launch_toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The tab count and titles come from R.array.news_sites, so its order must match the
        // positions in getItem.
        pager.setAdapter(new NewsPagerAdapter(getSupportFragmentManager(),
                getResources().getStringArray(R.array.news_sites)));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        // This is registered in onCreate, not onStart, so a setting changed while SettingsActivity
        // covers this activity still reaches the lists.
        mPreferenceListener = new MyOnSharedPreferenceChangeListener();
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(mPreferenceListener);
    }

    @Override
    protected void onStart() {
        // Read before super.onStart, which starts the lists.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This is re-read on every start, so a changed setting applies on return. It is "Any" when
        // the setting was never saved.
        sPref = preferences.getString(NETWORK_PREFERENCE, "Any");
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_launch, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes a new list for each page it shows: a list fills a new view, and reloads an old one only
     * while refreshDisplay is true, which a new list's onCreate sets.
     */
    private static class NewsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * One title per tab. Its length is the number of pages.
         */
        private final String[] mTitles;

        NewsPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            mTitles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 7 each name a site. Every other position, 8 included, gets an sspai
            // list, so a titles array longer than nine repeats that tab.
            switch (position) {
                case 0: return new AndroidAuthorityFragment();
                case 1: return new EngadgetFragment();
                case 2: return new PhoneArenaFragment();
                case 3: return new theVergeFragment();
                case 4: return new geekparkFragment();
                case 5: return new ithomeFragment();
                case 6: return new krFragment();
                case 7: return new leiphoneFragment();
                default: return new sspaiFragment();
            }
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }
    }
}
