package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.model.FontOption;
import in.fenridex.diarybook.model.Entry;
import in.fenridex.diarybook.model.MonthHeader;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.listener.EntryChangeListener;
import in.fenridex.diarybook.listener.ExportListener;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.ui.addentry.richedittext.FormatOption;
import in.fenridex.diarybook.ui.addentry.richedittext.RichTextConverter;
import in.fenridex.diarybook.ui.viewentry.ActivityViewEntry;
import in.fenridex.diarybook.util.AppUtils;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.MoodUtils;

import java.util.ArrayList;

/**
 * The entry list of the main, search and calendar screens. DiaryDatabase pages month headers and
 * entry rows into it (the calendar sets one day's rows at once). Row taps open the entry; the star
 * and delete marks act through the database set with setPresenter and are reported to the host
 * activity, which implements EntryChangeListener and ExportListener. The host's undo goes through
 * the same database, which then calls onEntryRestored.
 */
public class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ENTRY = 1;

    private final Context context;
    private final EntryChangeListener changeListener;
    private final ExportListener exportListener;
    // MonthHeader and Entry rows in list order
    private final ArrayList<Object> items = new ArrayList<>();
    private final Typeface[] typefaces = new Typeface[FormatOption.fontFamilies.length];
    private final int thumbnailSize;
    private DiaryDatabase presenter;
    private boolean headersEnabled = true;
    private int filterId;
    private String filter = "";

    // The row of the last deletion, where it stood, and the header that went with it, for undo
    private Entry deletedEntry;
    private int deletedPosition;
    private MonthHeader deletedHeader;

    /**
     * Set just before a row opens the entry screen, so the host does not ask for the lock on that
     * pause. The host clears it on resume.
     */
    public boolean detailOpen;

    public EntryAdapter(Context context) {
        this.context = context;
        changeListener = context instanceof EntryChangeListener ? (EntryChangeListener) context : null;
        exportListener = context instanceof ExportListener ? (ExportListener) context : null;
        thumbnailSize = (int) (56 * context.getResources().getDisplayMetrics().density);
    }

    public Context getContext() {
        return context;
    }

    public boolean isHeader(int position) {
        return items.get(position) instanceof MonthHeader;
    }

    public void setPresenter(DiaryDatabase presenter) {
        this.presenter = presenter;
    }

    public void setHeadersEnabled(boolean headersEnabled) {
        this.headersEnabled = headersEnabled;
    }

    /**
     * The starred filter the list was read with: 0 lists every entry, any other value only starred
     * ones, so un-starring a row there takes it off the list.
     */
    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    /**
     * The search text the rows were found with; it is highlighted in them and handed on to the
     * entry screen. Set before the rows are read, so an empty result shows once they are in.
     */
    public void setFilter(String query) {
        filter = query.trim();
        if (filter.isEmpty() && changeListener != null) {
            changeListener.onSearchCleared();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (items.isEmpty() && changeListener != null) {
                    changeListener.onEmptyResults();
                }
            }
        });
    }

    public void addHeader(MonthHeader header) {
        if (headersEnabled) {
            items.add(header);
            notifyItemInserted(items.size() - 1);
        }
    }

    public void addEntry(Entry entry) {
        items.add(entry);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Replaces the rows with one day's entries (no headers).
     */
    public void setEntries(ArrayList<Entry> entries) {
        items.clear();
        items.addAll(entries);
        deletedEntry = null;
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        deletedEntry = null;
        notifyDataSetChanged();
    }

    /**
     * Called by the database after every insert through it, which for a list is only the undo of
     * a deletion; onEntryRestored follows with the row's new id.
     */
    public void onEntryInserted() {
    }

    /**
     * Puts the last deleted row back where it was, under its new id. Nothing happens when the
     * list was reloaded since the deletion.
     */
    public void onEntryRestored(int newId) {
        if (deletedEntry == null) {
            return;
        }
        deletedEntry.setId(newId);
        if (deletedHeader != null) {
            items.add(deletedPosition, deletedHeader);
            items.add(deletedPosition + 1, deletedEntry);
            notifyItemRangeInserted(deletedPosition, 2);
        } else {
            items.add(deletedPosition, deletedEntry);
            notifyItemInserted(deletedPosition);
        }
        deletedEntry = null;
        if (changeListener != null) {
            changeListener.onEntryEdited();
        }
    }

    /**
     * Removes the entry row at position, and its month header when no row of that month is left.
     * Returns the removed header, or null.
     */
    private MonthHeader removeRow(int position) {
        boolean headerAbove = position > 0 && items.get(position - 1) instanceof MonthHeader;
        boolean entryBelow = position + 1 < items.size() && items.get(position + 1) instanceof Entry;
        if (headerAbove && !entryBelow) {
            MonthHeader header = (MonthHeader) items.remove(position - 1);
            items.remove(position - 1);
            notifyItemRangeRemoved(position - 1, 2);
            return header;
        }
        items.remove(position);
        notifyItemRemoved(position);
        return null;
    }

    private void notifyIfEmpty() {
        if (items.isEmpty() && changeListener != null) {
            changeListener.onEmptyResults();
        }
    }

    private void deleteEntry(int position) {
        Entry entry = (Entry) items.get(position);
        // The images stay on disk until the undo offer is over, so a restore still finds them.
        presenter.deleteEntry(entry.getId(), false);
        deletedEntry = entry;
        deletedHeader = removeRow(position);
        deletedPosition = deletedHeader != null ? position - 1 : position;
        if (changeListener != null) {
            changeListener.onEntryDeleted();
        }
        notifyIfEmpty();
    }

    private void toggleStar(int position) {
        Entry entry = (Entry) items.get(position);
        int starred = entry.getStarred() == 1 ? 0 : 1;
        presenter.setStarredLevel(entry.getId(), starred);
        entry.setStarred(starred);
        if (filterId != 0 && starred == 0) {
            removeRow(position);
        } else {
            notifyItemChanged(position);
        }
        if (changeListener != null) {
            changeListener.onEntryModified();
        }
        notifyIfEmpty();
    }

    private void openEntry(int position) {
        Entry entry = (Entry) items.get(position);
        Intent intent = new Intent(context, ActivityViewEntry.class);
        intent.putExtra("entry_id", entry.getId());
        intent.putExtra("is_search", !filter.isEmpty());
        intent.putExtra("search_text", filter);
        detailOpen = true;
        if (changeListener != null) {
            changeListener.onEntryOpened();
        }
        context.startActivity(intent);
    }

    /**
     * Offers the formats of R.array.save_as (0 text, else PDF) and hands the entry to the host.
     */
    private void showSaveAsDialog(int position) {
        final int entryId = ((Entry) items.get(position)).getId();
        int style = 1 == LApplication.getThemeMode() ? R.style.AlertDialogLight : R.style.AlertDialogDark;
        new AlertDialog.Builder(context, style)
                .setItems(R.array.save_as, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DiaryEntry entry = presenter.getEntry(entryId);
                        if (entry != null) {
                            exportListener.exportEntry(entry, which);
                        }
                    }
                })
                .show();
    }

    private Typeface getTypeface(int fontStyle) {
        if (typefaces[fontStyle] == null) {
            FontOption font = FormatOption.fontFamilies[fontStyle];
            if (font.isAsset()) {
                typefaces[fontStyle] = Typeface.createFromAsset(context.getAssets(), font.getPath());
            } else {
                typefaces[fontStyle] = Typeface.create(font.getPath(), Typeface.NORMAL);
            }
        }
        return typefaces[fontStyle];
    }

    /**
     * Version-2 previews are HTML and go through the same parsing as the entry screen; older ones
     * are plain text.
     */
    private SpannableString getPreviewText(Entry entry) {
        String text = entry.getShortDescription() == null ? "" : entry.getShortDescription();
        if (2 == entry.getDbVersion()) {
            String html = "&zwj;" + text.replaceAll("<span style=\"background-color:#([a-fA-F0-9]{6}).*?>(.*?)</span>", "<_$1>$2</_$1>");
            return new SpannableString(AppUtils.fromHtml(html, new RichTextConverter()));
        }
        return new SpannableString(text);
    }

    private SpannableString highlight(SpannableString text) {
        if (!filter.isEmpty()) {
            AppUtils.highlightSearch(filter, text.toString(), text);
        }
        return text;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ENTRY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.item_entry_header, parent, false));
        }
        return new EntryHolder(inflater.inflate(R.layout.item_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof HeaderHolder) {
            MonthHeader header = (MonthHeader) items.get(position);
            ((HeaderHolder) viewHolder).tvMonth.setText(
                    AppUtils.localize(context, header.getMonthName()) + " " + header.getYear());
            return;
        }
        EntryHolder holder = (EntryHolder) viewHolder;
        Entry entry = (Entry) items.get(position);
        Typeface typeface = getTypeface(entry.getFontStyle());

        holder.tvDate.setText(String.valueOf(entry.getDate()));
        holder.tvDay.setText(AppUtils.localize(context, entry.getDay()));
        holder.tvTime.setText(AppUtils.formatTime(entry.getHour(), entry.getMin()));

        if (AppUtils.isNotEmpty(entry.getTitle())) {
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(highlight(new SpannableString(entry.getTitle())));
            holder.tvTitle.setTypeface(typeface, Typeface.BOLD);
        } else {
            holder.tvTitle.setVisibility(View.GONE);
        }
        holder.tvPreview.setText(highlight(getPreviewText(entry)));
        holder.tvPreview.setTypeface(typeface);

        if (AppUtils.isNotEmpty(entry.getMood())) {
            holder.ivMood.setVisibility(View.VISIBLE);
            holder.ivMood.setImageResource(MoodUtils.getMoodIcon(entry.getMood()));
        } else {
            holder.ivMood.setVisibility(View.GONE);
        }

        if (entry.isImageExists() && AppUtils.isNotEmpty(entry.getPreviewImage())) {
            holder.ivPreview.setVisibility(View.VISIBLE);
            Thumbnails.load(holder.ivPreview, entry.getPreviewImage(), thumbnailSize);
        } else {
            holder.ivPreview.setVisibility(View.GONE);
            holder.ivPreview.setImageDrawable(null);
        }

        holder.ivStar.setImageResource(entry.getStarred() == 1
                ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_border_white_24dp);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView tvMonth;

        HeaderHolder(View itemView) {
            super(itemView);
            tvMonth = itemView.findViewById(R.id.tv_month);
        }
    }

    class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView tvDate;
        final TextView tvDay;
        final TextView tvTitle;
        final TextView tvPreview;
        final TextView tvTime;
        final ImageView ivMood;
        final ImageView ivPreview;
        final ImageView ivStar;
        final TextView tvDelete;

        EntryHolder(View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvDay = itemView.findViewById(R.id.tv_day);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvPreview = itemView.findViewById(R.id.tv_preview);
            tvTime = itemView.findViewById(R.id.tv_time);
            ivMood = itemView.findViewById(R.id.iv_mood);
            ivPreview = itemView.findViewById(R.id.iv_preview);
            ivStar = itemView.findViewById(R.id.iv_star);
            tvDelete = itemView.findViewById(R.id.tv_delete);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            ivStar.setOnClickListener(this);
            tvDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (v == ivStar) {
                toggleStar(position);
            } else if (v == tvDelete) {
                deleteEntry(position);
            } else {
                openEntry(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || exportListener == null) {
                return false;
            }
            showSaveAsDialog(position);
            return true;
        }
    }
}
