/*
 * Shows diary entries one per page in a swipeable pager, starting from the entry id in the saved
 * state or the intent. entryIds holds the ids being paged. populatePager seeds it with the current
 * id and asks the database for neighbours on both sides, and the page-change listener adds more
 * whenever the first or last page is selected. The pages are fragments that post an EventBus event
 * to open the editor, which this activity receives while registered between onStart and onStop. It
 * also loads banner and interstitial ads, and on pause it raises the shared show_lock flag unless
 * a skip flag marks the pause as caused by the app itself.
 */
package in.fenridex.diarybook.ui.viewentry;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.PicAdapter;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.event.OpenEntryEvent;
import in.fenridex.diarybook.event.PermissionGrantedEvent;
import in.fenridex.diarybook.ui.InterstitialAdActivity;
import in.fenridex.diarybook.ui.addentry.ActivityRichText;
import in.fenridex.diarybook.ui.addentry.ActivityRichTextDark;
import in.fenridex.diarybook.ui.addentry.ViewPagerFixed;
import in.fenridex.diarybook.ui.lock.ActivityUnlock;
import in.fenridex.diarybook.util.AppUtils;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Logger;
import in.fenridex.diarybook.util.ThemeHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;


public class ActivityViewEntry extends InterstitialAdActivity
{

    private static final String TAG = "ActivityViewEntry";
    @BindView(R.id.vp_content)
    ViewPagerFixed vpContent;
    @BindView(R.id.ll_ads)
    LinearLayout llAds;
    private Logger logger;
    /**
     * Ids in pager order; the adapter's count and pages come straight from this list, so every
     * change to it is followed by notifyDataSetChanged or setAdapter before the pager looks at it
     * again.
     */
    private ArrayList<Integer> entryIds;
    /**
     * Created at the end of onCreate; populatePager first runs from onStart, so it is always set
     * by the time it is used.
     */
    private DiaryDatabase entryLoader;
    private EntryPagerAdapter pagerAdapter;
    private AdView topAdView;
    private AdView bottomAdView;
    /**
     * Passed with every neighbour load to the database and to each page fragment, together with
     * isSearch.
     */
    private String searchText;
    private boolean isSearch;
    /**
     * Id of the entry on screen, -1 when none was supplied; updated on each page selection and
     * saved in onSaveInstanceState so a recreated activity reopens the same entry.
     */
    private int entryId;

    /**
     * Picks the light editor for theme mode 1 and the dark one otherwise, and passes entry_action
     * 2 as is; adShown is set first so the pause this launch causes does not raise the lock flag.
     */
    private void openEntry(boolean isDoubleTap)
    {
        Intent intent;
        if (1 == LApplication.getThemeMode())
        {
            intent = new Intent(this, ActivityRichText.class);
        } else
        {
            intent = new Intent(this, ActivityRichTextDark.class);
        }
        intent.putExtra("entry_action", 2);
        intent.putExtra("entry_id", entryId);
        intent.putExtra("is_double_tap", isDoubleTap);
        adShown = true;
        startActivity(intent);
    }

    /**
     * Rebuilds the list from scratch around entryId: after the two loads it holds the current id
     * with neighbours on each side. Setting the adapter again drops the old pages, then the pager
     * jumps to wherever the current id ended up. Runs on every onStart, so the list is reloaded
     * each time the activity becomes visible again.
     */
    private void populatePager()
    {
        entryIds.clear();
        entryIds.add(entryId);
        entryLoader.loadAdjacentEntries(entryIds, true, isSearch,
                searchText);
        entryLoader.loadAdjacentEntries(entryIds, false, isSearch,
                searchText);
        vpContent.setAdapter(pagerAdapter);
        vpContent.setCurrentItem(indexOfEntry());
    }

    /**
     * Linear search; id == entryId unboxes the Integer, so ids are compared by value. If the id is
     * absent the list size is returned, e.g. 3 for a three-id list, which setCurrentItem clamps to
     * the last page; an empty list gives 0.
     */
    private int indexOfEntry()
    {
        int index = 0;
        for (Integer id : entryIds)
        {
            if (id == entryId)
            {
                return index;
            }
            ++index;
        }
        return index;
    }

    /**
     * Loads the layout banner only when the stored value under this key is 1; with the default 2
     * or any other value, both banners are hidden instead. onAdLoaded makes the banner visible.
     */
    private void loadTopAd()
    {
        if (1 == LApplication.getInt("product_remove_ads_dairy_book_1", 2))
        {
            final AdRequest adRequest = AppUtils.buildAdRequest();
            topAdView.loadAd(adRequest);
            topAdView.setAdListener(new AdListener()
            {
                public void onAdLoaded()
                {
                    super.onAdLoaded();
                    topAdView.setVisibility(View.VISIBLE);
                }
            });
        } else
        {
            hideAds();
        }
    }

    /**
     * Builds a second banner in code, adds it to llAds hidden and shows it once it loads. Each
     * call adds a new view and replaces bottomAdView, so hideAds reaches only the latest one.
     */
    private void loadBottomAd()
    {
        if (1 == LApplication.getInt("product_remove_ads_dairy_book_1", 2))
        {
            AdRequest adRequest = AppUtils.buildAdRequest();
            bottomAdView = new AdView(this);
            bottomAdView.setVisibility(View.GONE);
            llAds.addView(bottomAdView);
            bottomAdView.setAdUnitId(getString(R.string.smart_ad_unit_id_view));
            bottomAdView.setAdSize(getBannerAdSize());
            bottomAdView.loadAd(adRequest);
            bottomAdView.setAdListener(new AdListener()
            {
                public void onAdLoaded()
                {
                    super.onAdLoaded();
                    bottomAdView.setVisibility(View.VISIBLE);
                }
            });
        } else
        {
            hideAds();
        }
    }

    /**
     * Returns early when the layout has no top banner or when the inherited adConfig is not
     * available; the two banner kinds are then switched separately by that configuration.
     */
    public void loadAds()
    {
        if (topAdView == null)
        {
            return;
        }
        if (adConfig == null)
        {
            return;
        }
        if (adConfig.shouldShowAdsInView())
        {
            loadTopAd();
        }
        if (adConfig.shouldShowSmartAdsView())
        {
            loadBottomAd();
        }
    }


    /**
     * Banners are only hidden, not removed; the null check covers calls made before onCreate looks
     * up the top banner.
     */
    public void hideAds()
    {
        if (topAdView == null)
        {
            return;
        }
        topAdView.setVisibility(View.GONE);
        if (bottomAdView != null)
        {
            bottomAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the exit as in-app so onPause leaves the lock flag alone, then gives the interstitial
     * a chance before finishing; the key is the same counter onCreate increments and passes to
     * loadInterstitialAd.
     */
    @Override
    public void onBackPressed()
    {
        adShown = true;
        FragmentViewEntry.skipLock = true;
        showInterstitialIfReady("ad_loaded_count_add_view");
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView, so it is in place when
        // the layout is inflated.
        LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_entry);
        ThemeHelper.applyTheme(this);
        // Binding needs the layout set above; vpContent and llAds are null until this call.
        ButterKnife.bind(this);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        // Saved state takes priority over the intent so a recreated activity keeps the entry that
        // was on screen. searchText defaults to an empty string in this branch, while a missing
        // intent extra leaves it null.
        if (savedInstanceState != null)
        {
            entryId = savedInstanceState.getInt("entry_id", -1);
            isSearch = savedInstanceState.getBoolean("is_search", false);
            searchText = savedInstanceState.getString("search_text", "");
        } else
        {
            entryId = getIntent().getIntExtra("entry_id", -1);
            isSearch = getIntent().getBooleanExtra("is_search", false);
            searchText = getIntent().getStringExtra("search_text");
        }
        // Empty until populatePager fills it in onStart.
        entryIds = new ArrayList<>();
        FragmentManager fragmentManager = getSupportFragmentManager();
        pagerAdapter = new EntryPagerAdapter(fragmentManager);
        vpContent.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // entryId must follow the selected page before any reload, because indexOfEntry
                // looks it up afterwards to find the page again.
                entryId = entryIds.get(position);
                // Load more entries once either end of the pager is reached
                if (position == 0)
                {
                    entryLoader.loadAdjacentEntries(entryIds, false, isSearch, searchText);
                } else if (position == entryIds.size() - 1)
                {
                    entryLoader.loadAdjacentEntries(entryIds, true,
                            isSearch, searchText);
                } else
                {
                    return;
                }

                // The count is refreshed before the jump. E.g. with [5,6,7] and position 0
                // selected, two ids added in front give [3,4,5,6,7]; indexOfEntry returns 2, and
                // jumping without animation keeps entry 5 on screen.
                pagerAdapter.notifyDataSetChanged();
                // Ids put in front move the current entry, so the pager follows it there.
                vpContent.setCurrentItem(indexOfEntry(), false);
            }
        });
        // Found by plain findViewById rather than bound; loadAds returns early if the layout has
        // no such view.
        topAdView = findViewById(R.id.ad_view);
        // Bumped once per creation; the same key is handed to the interstitial calls below and in
        // onBackPressed.
        int loadCount = LApplication.getInt("ad_loaded_count_add_view", 0);
        LApplication.putInt("ad_loaded_count_add_view", loadCount + 1);
        loadAds();
        loadInterstitialAd(getString(R.string.interstitial_full_screen_view_activity), "ad_loaded_count_add_view");
        ThemeHelper.applyWindowTheme(this);
        // Nothing above uses the database, and the pager is first filled in onStart.
        entryLoader = new DiaryDatabase(this, null);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so this runs after the posting fragment's
     * handler has returned; events arrive only while registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(OpenEntryEvent event)
    {
        openEntry(event.isDoubleTap());
    }

    /**
     * show_lock is raised only when none of the four flags marks the pause as app-made (ad or
     * editor, skipLock, an opened picture, suppressLock). suppressLock is then cleared regardless,
     * so it covers a single pause.
     */
    @Override
    protected void onPause()
    {
        if (!adShown)
        {
            if (!FragmentViewEntry.skipLock)
            {
                if (!PicAdapter.pictureOpened)
                {
                    if (!LApplication.suppressLock)
                    {
                        LApplication.putBoolean("show_lock", true);
                    }
                }
            }
        }
        LApplication.suppressLock = false;
        super.onPause();
    }

    /**
     * Request code 500 is the one the page fragment uses when asking for storage to export. An
     * empty grantResults, as when the request is cancelled, counts as denied; on a grant, each
     * registered page receives the event and checks whether it is the one on screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // write storage permission requested for exporting an entry
            case 500:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    EventBus.getDefault().post(new PermissionGrantedEvent());
                } else
                {
                    String message = getString(R.string.message_permission_denied_write);
                    a.a.a.b.d(this, message,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Clears every skip flag so the next pause is judged afresh, then opens the unlock screen when
     * the lock flag is up and a lock is set. invalidateOptionsMenu makes the pages rebuild their
     * menu items, such as the star.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        logger = new Logger(TAG);
        adShown = false;
        FragmentViewEntry.skipLock = false;
        PicAdapter.pictureOpened = false;
        invalidateOptionsMenu();
        boolean isLocked = LApplication.getBoolean("show_lock", false);
        if (isLocked && LApplication.getBoolean("lock_set", false))
        {
            startActivity(new Intent(this, ActivityUnlock.class));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Writes the three keys that onCreate reads back on recreation.
        outState.putInt("entry_id", entryId);
        outState.putBoolean("is_search", isSearch);
        outState.putString("search_text", searchText);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
        // Registration comes first, so the editor-opening event is received for pages built by the
        // new adapter.
        populatePager();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each page gets its entry id, the search flag and the search text as fragment arguments; the
     * count tracks entryIds directly.
     */
    class EntryPagerAdapter extends FragmentStatePagerAdapter
    {
        private EntryPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return FragmentViewEntry.newInstance(entryIds.get(position), isSearch, searchText);
        }

        @Override
        public int getCount()
        {
            return entryIds.size();
        }

        /**
         * Pages are rebuilt on every change, because ids put in front shift every position.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }
    }
}
