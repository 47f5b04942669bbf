/*
 * Shows the diary's entry list in a RecyclerView, with a horizontal strip of the selected tags
 * above it and up to two banner ads. A DiaryDatabase built around the EntryAdapter does the
 * reading: the list comes either from paged reads with the current sort order and filter, or from
 * a tag search when ActivityMain.selectedTags is not empty. onCreateView sets the sort order and
 * paging flag, and onActivityCreated binds the views and creates the adapter and presenter, so the
 * public methods that touch views or the presenter need onActivityCreated to have run first. When
 * the fragment comes back from the editor, onResume checks the shared "item_change" value, reloads
 * the list and scrolls to the position saved in onPause.
 */
package in.fenridex.diarybook.ui.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.EntryAdapter;
import in.fenridex.diarybook.adapter.model.FontOption;
import in.fenridex.diarybook.adapter.TagAdapter;
import in.fenridex.diarybook.listener.TagFilterListener;
import in.fenridex.diarybook.decoration.EntrySpacingDecoration;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.ui.addentry.ActivityRichText;
import in.fenridex.diarybook.ui.addentry.ActivityRichTextDark;
import in.fenridex.diarybook.ui.addentry.richedittext.FormatOption;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.RemoteConfig;
import in.fenridex.diarybook.util.AppUtils;

import java.io.File;

/**
 * A Fragment for diary list that is responsible for interaction with database / database presenter
 */
public class EntryListFragment extends Fragment {

    /*
     * UI Declarations
     * */
    private RecyclerView entryList;
    private TextView emptyMessageView;
    private ImageView addEntryIcon;
    private FloatingActionButton addEntryFab;
    private AdView primaryAdView, secondaryAdView;
    private LinearLayout adContainer;
    public EntryAdapter entryAdapter;
    /**
     * Built in onActivityCreated with the adapter it reads entries for; undo, image cleanup,
     * counts and paging all go through it.
     */
    private DiaryDatabase entryPresenter;
    private RecyclerView tagList;
    /**
     * Remote settings that decide whether each ad slot is shown at all and how many entries the
     * bottom ad needs.
     */
    private RemoteConfig adVisibilityChecker;
    /*
     * Variables
     * */
    public boolean isReturningFromEditor;
    /**
     * Guards the undo action so one deletion snackbar restores at most once.
     */
    private boolean entryRestored;
    /**
     * Holds "ASC" or "DESC" and is passed to every untagged read.
     */
    private String sortOrder;
    /**
     * Stays 0 until applySort changes it, because onCreateView does not set it.
     */
    private int filterId;
    /**
     * Checked by the paging scroll listener before it calls loadMore; onCreateView sets it to
     * true.
     */
    private boolean loadMoreEnabled;
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    /**
     * Time of the last add-button tap in elapsedRealtime milliseconds, used to ignore double taps.
     */
    private long lastClickTime;
    /**
     * When true, the next onPause saves position 0 instead of the current scroll position.
     */
    private boolean resetScrollOnResume;
    private int scrollPosition;
    private static final String TAG = "EntryListFragment";
    private TagAdapter tagAdapter;
    /**
     * Replaced, never stacked: each rebuild first removes the old instance so spacing is not
     * applied twice.
     */
    private EntrySpacingDecoration itemDecoration;


    /**
     * Always uses the first entry of FormatOption.fontFamilies, and must run after
     * emptyMessageView is bound.
     */
    private void applyFontFromSettings() {
        FontOption fontOption = FormatOption.fontFamilies[0];
        Typeface typeface;
        if (fontOption.isAsset()) {
            typeface = Typeface.createFromAsset(this.getActivity().getAssets(), fontOption.getPath());
        } else {
            // Non-asset options are treated as a system font family name and loaded in normal
            // style.
            typeface = Typeface.create(fontOption.getPath(), Typeface.NORMAL);
        }
        emptyMessageView.setTypeface(typeface);
    }

    /**
     * Open up editor for user to write a new entry
     */
    private void openEditor() {
        Intent intent;
        // Theme mode 1 opens the light editor and any other value opens the dark one.
        if (1 == LApplication.getThemeMode()) {
            intent = new Intent(getContext(), ActivityRichText.class);
        } else {
            intent = new Intent(getContext(), ActivityRichTextDark.class);
        }

        intent.putExtra("entry_action", 1);
        isReturningFromEditor = true;
        // Together with resetScrollOnResume, this makes onPause keep position 0, so the refresh in
        // onResume scrolls the list to the top.
        scrollPosition = 0;
        resetScrollOnResume = true;
        startActivity(intent);
    }

    /**
     * Resets searched tags
     */
    private void showAllEntries() {
        ((TagFilterListener) this.getActivity()).resetSearchTags();
    }

    /**
     * Checks if ad needs to be displayed and loads ad if necessary
     */
    private void loadTopAd() {
        // Ads run only when the stored value is exactly 1; if the key is missing, the default of 2
        // hides them.
        if (1 == LApplication.getInt("product_remove_ads_dairy_book_1", 2)) {
            final AdRequest adRequest = AppUtils.buildAdRequest();

            primaryAdView.loadAd(adRequest);
            // The view stays in its layout state until an ad actually arrives, and only then
            // becomes visible.
            primaryAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    primaryAdView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            this.hideAds();
        }
    }

    /**
     * Checks if ad needs to be displayed and loads ad if necessary
     */
    private void loadBottomAd() {
        // The bottom ad also needs AppUtils.shouldShowBottomAd to approve the current entry count
        // against the remote minimum.
        if (1 == LApplication.getInt("product_remove_ads_dairy_book_1", 2)
                && AppUtils.shouldShowBottomAd(entryPresenter.getEntryCount(), adVisibilityChecker.getMinEntriesCountForAds())) {
            final AdRequest adRequest = AppUtils.buildAdRequest();
            // This view is created at runtime rather than taken from the layout, so
            // secondaryAdView stays null until this branch runs; that is why pause, resume and
            // hide all null-check it.
            secondaryAdView = new AdView(this.getActivity());
            secondaryAdView.setVisibility(View.GONE);
            adContainer.addView(secondaryAdView);
            secondaryAdView.setAdUnitId(getString(R.string.smart_ad_unit_id_main));

            // The ad's width must be set before loadAd is called.
            secondaryAdView.setAdSize(getAdSize());

            secondaryAdView.loadAd(adRequest);
            secondaryAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    secondaryAdView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            this.hideAds();
        }
    }

    /**
     * Calculates AdSize Smart Banner
     *
     * @return AdSIze
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Converts the screen width from pixels to dp, e.g. 1080 px at density 2.75 gives 392.7,
        // truncated to 392 dp.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    /**
     * Copies the activity's selected tags into the strip, hides the strip when there are none, and
     * reloads the list so it matches the new tag set.
     */
    public void updateTagVisibility() {
        tagAdapter.setTags(ActivityMain.selectedTags);

        if (tagAdapter.getItemCount() == 0) {
            tagList.setVisibility(View.GONE);
        } else {
            tagList.setVisibility(View.VISIBLE);
        }
        refreshEntries();
    }

    /**
     * Applies sort based on selected criteria
     *
     * @param sortValue      ASC/DESC value
     * @param filterId       0 lists every entry, 1 only starred ones
     */
    public void applySort(int sortValue, int filterId) {
        // A sortValue of 2 gives ascending order and any other value gives descending; e.g.
        // applySort(2, 1) stores "ASC" and filter 1. Nothing is reloaded here, so a later
        // refreshEntries or read picks up the change.
        this.sortOrder = 2 == sortValue ? "ASC" : "DESC";
        this.filterId = filterId;

        // Before onActivityCreated the adapter is null; the stored filterId is applied to it there
        // instead.
        if (null != entryAdapter) {
            entryAdapter.setFilterId(filterId);
        }
    }

    /**
     * Shows a snackbar to the user with open option
     *
     * @param path        location of exported file
     * @param extensionId extension id to select mimetype
     */
    public void showExportSnackbar(final String path, final int extensionId) {
        String message = getString(R.string.pdf_exported);

        String mimeType;

        // Extension id 0 opens as plain text and any other id as PDF, while the message text is
        // the same for both.
        if (extensionId == 0) {
            mimeType = "text/plain";
        } else {
            mimeType = "application/pdf";
        }
        Snackbar.make(getView().findViewById(R.id.cl_dairy), message, Snackbar.LENGTH_LONG).setAction(getString(R.string.action_open), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(path);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Read permission lets the viewing app open the URI from LApplication.getFileUri,
                // and NO_HISTORY keeps that viewer out of the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(LApplication.getFileUri(file), mimeType);
                startActivity(intent);
                isReturningFromEditor = true;
            }
        }).setActionTextColor(LApplication.resolveColor(R.color.dark_theme_accent_color)).show();

    }

    /**
     * Shows the empty view message based on selected tags and existing entries
     *
     * @param hasEntries whether entries exist outside the current tag search
     */
    public void updateEmptyState(boolean hasEntries) {
        // Returns quietly if called before onActivityCreated has bound the views.
        if (null == emptyMessageView) {
            return;
        }
        // With tags selected, only the text changes; the click listener and the add icon keep
        // whatever state they had before.
        if (!ActivityMain.selectedTags.isEmpty()) {
            emptyMessageView.setText(getString(R.string.message_no_results));
        } else {
            if (hasEntries) {
                emptyMessageView.setText(getString(R.string.message_show_all));
                // Tapping here clears the tag search through the host activity, which must
                // implement TagFilterListener or the cast in showAllEntries fails.
                emptyMessageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAllEntries();
                    }
                });
                addEntryIcon.setVisibility(View.GONE);
            } else {
                // With no entries at all, both the message and the icon lead to the editor.
                emptyMessageView.setText(getString(R.string.message_add_entry));

                emptyMessageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openEditor();
                    }
                });
                addEntryIcon.setVisibility(View.VISIBLE);
            }
        }
        emptyMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads more entries on scroll event
     * Called by the scroll listener set in {@link #onActivityCreated(Bundle)}
     */
    public void loadMore() {
        // Only the untagged list is paged. Tag results come from readByTags in
        // refreshEntries.
        if (ActivityMain.selectedTags.isEmpty()) {
            // Requests another batch with the current sort order and filter; a fresh start only
            // happens through reset() in refreshEntries.
            entryPresenter.readEntries(sortOrder, filterId);
        }
    }


    /**
     * Shows a deleted snackbar to the user with undo option
     */
    public void showDeletedSnackbar() {
        // Cleared for each new snackbar, so one undo is allowed per deletion.
        entryRestored = false;
        Snackbar.make(getView().findViewById(R.id.cl_dairy), getString(R.string.message_entry_deleted), Snackbar.LENGTH_LONG).setAction(getString(R.string.action_undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps before dismissal restore only once.
                if (!entryRestored) {
                    entryPresenter.restoreDeletedEntry();
                    entryRestored = true;
                }
            }
        }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // Only a timeout commits the pending deletion. Other dismissals, such as the undo
                // action, a swipe or a newer snackbar, do not call deleteImageFiles here.
                if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) {
                    entryPresenter.deleteImageFiles();
                }
            }
        }).setActionTextColor(LApplication.resolveColor(R.color.dark_theme_accent_color)).show();
    }

    public void hideEmptyState() {
        // Both views are bound together in onActivityCreated, so checking only the message view is
        // enough before it is bound.
        if (null != emptyMessageView) {
            emptyMessageView.setVisibility(View.GONE);
            addEntryIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Refresh entry list, reloading entries with the current sort order or for the selected tags
     */
    public void refreshEntries() {
        // The decoration is rebuilt from the adapter before every reload, and the presenter is
        // reset so the read starts over instead of adding to what is already loaded.
        entryList.removeItemDecoration(itemDecoration);
        itemDecoration = new EntrySpacingDecoration(entryAdapter);
        entryList.addItemDecoration(itemDecoration);
        entryPresenter.reset();
        if (ActivityMain.selectedTags.isEmpty()) {
            entryPresenter.readEntries(sortOrder, filterId);
        } else {
            entryPresenter.readByTags();
        }
    }

    /**
     * Public method to reload ads
     */
    public void refreshAds() {
        // Does nothing until onActivityCreated has bound the top ad view and created the remote
        // config.
        if (primaryAdView == null) return;
        if (null == adVisibilityChecker) return;
        // Each slot is gated separately by remote config; each loader then checks the purchase
        // flag again and hides ads if it is not 1.
        if (adVisibilityChecker.shouldShowAdsInHome()) {
            loadTopAd();
        }

        if (adVisibilityChecker.shouldShowSmartAdsHome()) {
            loadBottomAd();
        }
    }

    /**
     * hide ads
     */
    public void hideAds() {
        // Also safe to call before the views are bound; the bottom view is hidden only if it has
        // been created.
        if (primaryAdView == null) return;
        primaryAdView.setVisibility(View.GONE);
        if (null != secondaryAdView) {
            secondaryAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /*
         * Initialize layout managers for both recycler views
         * Set Adapters accordingly
         * Set scroll listeners
         */
        adVisibilityChecker = new RemoteConfig(this.getActivity());
        // The remote config fetch starts first so the ad checks in refreshAds can use it later.
        adVisibilityChecker.fetchConfig();
        entryList = (RecyclerView) getView().findViewById(R.id.rv_dairy_list);
        tagList = (RecyclerView) getView().findViewById(R.id.rv_tags);

        emptyMessageView = (TextView) getView().findViewById(R.id.tv_add_new_entry);
        addEntryIcon = (ImageView) getView().findViewById(R.id.iv_add_new_entry);
        adContainer = (LinearLayout) getView().findViewById(R.id.ll_ads);
        applyFontFromSettings();

        entryList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        entryList.setLayoutManager(layoutManager);
        // Hides the add button while scrolling down, or while scrolling up if it is still shown,
        // and shows it again when scrolling stops.
        entryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    addEntryFab.show();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0 || (dy < 0 && addEntryFab.isShown())) {
                    addEntryFab.hide();
                }
            }
        });

        // The adapter is created first because both the spacing decoration and the presenter are
        // built with it.
        entryAdapter = new EntryAdapter(getActivity());
        itemDecoration = new EntrySpacingDecoration(entryAdapter);
        entryPresenter = new DiaryDatabase(getActivity(), entryAdapter);
        addEntryFab = (FloatingActionButton) getView().findViewById(R.id.fab_add_new);
        primaryAdView = (AdView) getView().findViewById(R.id.ad_view);
        addEntryFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounces taps with a 300 ms window, e.g. taps at 1000 and 1200 ms give a gap of
                // 200, so the second is ignored; lastClickTime updates even on ignored taps, so a
                // burst of taps opens the editor once.
                if (SystemClock.elapsedRealtime() - lastClickTime > 300) {
                    openEditor();
                }
                lastClickTime = SystemClock.elapsedRealtime();
            }
        });
        // This first read runs before the adapter is attached to the list.
        entryPresenter.readEntries(sortOrder, filterId);

        entryAdapter.setFilterId(filterId);
        entryList.setAdapter(entryAdapter);
        entryList.addItemDecoration(itemDecoration);
        /*
         * Add scroll listeners to load more entries on scrolling / scrolled down
         */
        entryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // These values are recomputed on every scroll callback from the shared layout
                // manager.
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();

                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (loadMoreEnabled) {
                    // Pages when the visible window reaches the second-to-last item, e.g. 8
                    // visible starting at position 12 with 21 items gives 20 >= 20, so loadMore
                    // runs.
                    if ((visibleItemCount + firstVisibleItem) >= (totalItemCount - 1)) {
                        loadMore();
                    }
                } else {
                    if ((firstVisibleItem) >= (visibleItemCount + totalItemCount)) {
                        loadMoreEnabled = true;
                    }
                }

            }
        });
        // Passes the presenter to the adapter.
        entryAdapter.setPresenter(entryPresenter);
        // add click listeners
        addEntryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
            }
        });

        // Default action; updateEmptyState may later replace this listener with one that clears
        // the tag search.
        emptyMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
            }
        });

        // Initial empty state uses the total entry count, without regard to any tag selection.
        if (entryPresenter.getEntryCount() == 0) {
            emptyMessageView.setVisibility(View.VISIBLE);
            addEntryIcon.setVisibility(View.VISIBLE);
        }

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        tagList.setLayoutManager(llm);
        // Built without tags; updateTagVisibility fills it from ActivityMain.selectedTags on the
        // next line.
        tagAdapter = new TagAdapter(getActivity(), null, false, null);
        tagList.setAdapter(tagAdapter);
        // Besides updating the strip, this calls refreshEntries, so the list is reset and read
        // again right after the first read above.
        updateTagVisibility();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged: ");
        // The spacing decoration is rebuilt the same way as in refreshEntries when the
        // configuration changes.
        entryList.removeItemDecoration(itemDecoration);
        itemDecoration = new EntrySpacingDecoration(entryAdapter);
        entryList.addItemDecoration(itemDecoration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paging starts enabled and the sort defaults to descending unless the arguments supply
        // "sort_order".
        loadMoreEnabled = true;
        sortOrder = "DESC";
        if (getArguments() != null) {
            sortOrder = getArguments().getString("sort_order", "DESC");
        }
        scrollPosition = 0;
        return inflater.inflate(R.layout.fragment_dairy, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the change marker so a stale value is not acted on by a later onResume.
        LApplication.putInt("item_change", -1);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Assumes onActivityCreated has bound the top ad view.
        primaryAdView.pause();
        if (null != secondaryAdView) {
            secondaryAdView.pause();
        }
        // A pending reset from openEditor wins once and is then cleared; otherwise the first fully
        // visible row is saved for the refresh on return.
        if (resetScrollOnResume) {
            scrollPosition = 0;
            resetScrollOnResume = false;
        } else {
            scrollPosition = ((LinearLayoutManager) entryList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        primaryAdView.resume();
        if (null != secondaryAdView) {
            secondaryAdView.resume();
        }
        /*
         * if entry added / edited / deleted ==> result of this operation is entry deletion / update / addition
         * needs to be represented in the list
         * */

        int itemType = LApplication.getInt("item_change", -1);

        // Only values 1, 2 and 3 trigger a reload; the default -1 and any other value leave the
        // list as it is.
        if (itemType == 1 || itemType == 2 || itemType == 3) {
            refreshEntries();

            // The scroll is restored after the reload request, using the position saved in
            // onPause.
            entryList.scrollToPosition(scrollPosition);
            // Cleared after use so the next resume does not reload again.
            LApplication.putInt("item_change", -1);
        }
    }
}
