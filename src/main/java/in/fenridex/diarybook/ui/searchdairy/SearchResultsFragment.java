/*
 * Shows diary entries in a RecyclerView whose EntryAdapter is filled by a DiaryDatabase that holds
 * the same adapter. search trims the query, resets the loader, sets the adapter's filter, then
 * either reads all entries (empty query) or searches for the text, newest first ("DESC"). A scroll
 * listener asks for the next page with the stored query when the end of the list comes into view.
 * onResume reloads and restores the scroll position saved in onPause when the "item_change" marker
 * is 1, 2 or 3. The hosting activity calls search and the empty-view and snackbar methods, and
 * reads adapter.detailOpen.
 */
package in.fenridex.diarybook.ui.searchdairy;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.EntryAdapter;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.decoration.DividerDecoration;
import in.fenridex.diarybook.decoration.EntrySpacingDecoration;
import in.fenridex.diarybook.util.LApplication;

public class SearchResultsFragment extends Fragment {

    private static final String TAG = "SearchResultsFragment";
    private RecyclerView resultsList;
    /**
     * Set to true in onCreateView; the scroll listener only requests more entries while it is
     * true.
     */
    private boolean loadMoreEnabled;
    private int totalItemCount;
    private int visibleItemCount;
    private int firstVisibleItem;
    /**
     * The last trimmed query. Both the scroll paging and the onResume reload reuse it, so they
     * keep the current filter.
     */
    private String query;
    private DiaryDatabase entryLoader;
    private EntrySpacingDecoration spacingDecoration;
    /**
     * First completely visible position captured in onPause and scrolled back to after a reload in
     * onResume.
     */
    private int savedScrollPosition;
    /**
     * Public so the activity can read and reset detailOpen for its lock decision.
     */
    public EntryAdapter adapter;
    private TextView emptyView;


    public void showEmptyView() {
        // The activity can call this before onActivityCreated has looked up the view, so a missing
        // view is skipped.
        if (null != emptyView) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void hideEmptyView() {
        if (null != emptyView) {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void showUndoDeleteSnackbar() {
        // Uses getView(), so it works only while the fragment's view exists.
        Snackbar.make(getView().findViewById(R.id.cl_dairy),
                       getString(R.string.message_entry_deleted),
                       Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.action_undo),
                           new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   // Undo asks the loader to bring back the deleted entry.
                                   entryLoader.restoreDeletedEntry();
                               }
                           })
                .setActionTextColor(LApplication.resolveColor(R.color.dark_theme_accent_color))
                .show();
    }


    public void search(final String query) {
        // Uses emptyView, entryLoader, resultsList and adapter, so it must only be called after
        // onActivityCreated has set them.
        emptyView.setVisibility(View.GONE);
        // Example: "  cat " becomes "cat", and whitespace-only input becomes "", which reads all
        // entries.
        final String q = query.trim();
        // The loader is reset and the list returns to the top before the new load, so results
        // start from the first page.
        entryLoader.reset();
        resultsList.scrollToPosition(0);
        this.query = q;
        adapter.setFilter(q);
        if (q.equals("")) {
            entryLoader.readEntries("DESC", 0);
        } else {
            entryLoader.searchEntries(q, "DESC");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starting with an empty query makes the first load and early paging read all entries.
        query = "";

        resultsList = (RecyclerView) getView().findViewById(R.id.rv_search_results);
        emptyView = (TextView) getView().findViewById(R.id.tv_no_results);
        LinearLayoutManager layoutManager;

        final DividerDecoration divider = new DividerDecoration.Builder(getActivity()).setHeight(R.dimen.default_divider_height)
                                                                                     .setPadding(R.dimen.default_divider_padding)
                                                                                     .setColor(R.color.default_header_color)
                                                                                     .build();
        resultsList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        resultsList.setLayoutManager(layoutManager);
        resultsList.addItemDecoration(divider);

        adapter = new EntryAdapter(getActivity());
        adapter.setHeadersEnabled(true);
        spacingDecoration = new EntrySpacingDecoration(adapter);


        // The loader gets the adapter to deliver results into; setPresenter at the end of this
        // method links the adapter back to the same loader.
        entryLoader = new DiaryDatabase(getActivity(), adapter);

        // The first page of all entries is requested before the adapter is attached to the list.
        entryLoader.readEntries("DESC", 0);
        resultsList.setAdapter(adapter);
        resultsList.addItemDecoration(spacingDecoration);


        // Loads the next page once the end of the list comes into view
        resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (dy > 0) are checked for paging.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if (loadMoreEnabled) {
                        // Example: 10 children visible from position 35 with 46 items gives 45 >=
                        // 45, so the next page is requested with the stored query.
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount - 1) {
                            if (query.equals("")) {
                                entryLoader.readEntries("DESC", 0);
                            } else {
                                entryLoader.searchEntries(query, "DESC");
                            }
                        }
                    } else {
                        if (firstVisibleItem >= visibleItemCount + totalItemCount) {
                            loadMoreEnabled = true;
                        }
                    }
                }
            }
        });

        adapter.setPresenter(entryLoader);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged: ");
        // The spacing decoration is replaced rather than kept, so spacing is computed again after
        // the configuration change.
        resultsList.removeItemDecoration(spacingDecoration);
        spacingDecoration = new EntrySpacingDecoration(adapter);
        resultsList.addItemDecoration(spacingDecoration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadMoreEnabled = true;
        return inflater.inflate(R.layout.fragment_search_dairy, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is taken on every pause and used by onResume only if a reload happens.
        savedScrollPosition = ((LinearLayoutManager) resultsList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload the results if entries were changed elsewhere
        int itemChange = LApplication.getInt("item_change", -1);
        // The decoration is rebuilt, then search(query) scrolls to the top, and only after that is
        // the saved position restored.
        if (itemChange == 1 || itemChange == 2 || itemChange == 3) {
            resultsList.removeItemDecoration(spacingDecoration);
            spacingDecoration = new EntrySpacingDecoration(adapter);
            resultsList.addItemDecoration(spacingDecoration);
            search(query);
            resultsList.scrollToPosition(savedScrollPosition);
        }

    }

}
