/*
 * Keeps tags as a list of strings and shows them as chips in one of three modes: removable,
 * addable or plain. When both flags are set, removable wins for the label and both allow removal
 * on tap. The constructor parses the stored ";"-ended string, and getTagsString writes the same
 * form back. setTags replaces the list and sorts it, while addTag appends to the end. A tap on a
 * removable or addable chip removes the row first and only then calls the listener, so the host
 * sees the list without that tag.
 */
package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.fenridex.dairybook.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Tag chips. Tags are stored as one string in which every tag ends in ";", e.g. "home;work;".
 * A removable or addable chip leaves this list when it is tapped; the listener is told after.
 */
public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagHolder> {

    /**
     * Every method has an empty default, because each host overrides only the ones it needs.
     */
    public interface TagAdapterListener {
        default void onTagClicked(String tag) {
        }

        /**
         * Called after each tap that removes a chip, but not after addTag or setTags.
         */
        default void onDataChanged() {
        }

        /**
         * Called only when a tap removes the last chip, not when setTags is given an empty
         * collection.
         */
        default void onAllTagsRemoved() {
        }
    }

    private TagAdapterListener listener;
    private final boolean removable;
    /**
     * Unlike removable, this can change after construction through setAddable, which rebinds every
     * row so the "+ " labels appear or disappear.
     */
    private boolean addable;
    private final ArrayList<String> tags = new ArrayList<>();

    /**
     * tagsString may be null or empty (entries without tags store NULL).
     */
    public TagAdapter(Context context, TagAdapterListener listener, boolean removable, String tagsString) {
        this.listener = listener;
        this.removable = removable;
        if (tagsString != null) {
            // split drops trailing empty pieces but keeps leading and middle ones, so the isEmpty
            // check is needed. For example, ";home;;work;" splits to "", "home", "", "work" and
            // gives [home, work]. Repeated tags in the string are kept.
            for (String tag : tagsString.split(";")) {
                if (!tag.isEmpty()) {
                    tags.add(tag);
                }
            }
        }
    }

    /**
     * Copies the given tags, sorted, so later changes to the caller's set do not reach this list.
     */
    public void setTags(Collection<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
        // Sorting applies only here. Tags added later by addTag stay at the end, and duplicates in
        // newTags are not removed.
        Collections.sort(tags);
        notifyDataSetChanged();
    }

    public void setAddable(boolean addable) {
        this.addable = addable;
        notifyDataSetChanged();
    }

    public void setListener(TagAdapterListener listener) {
        this.listener = listener;
    }

    public void addTag(String tag) {
        // A tag already present is ignored, so addTag never creates a duplicate chip.
        if (tags.contains(tag)) {
            return;
        }
        tags.add(tag);
        notifyItemInserted(tags.size() - 1);
    }

    public String getTagsString() {
        // Every tag is followed by ";". For example, [home, work] gives "home;work;", and an empty
        // list gives "" rather than null.
        StringBuilder builder = new StringBuilder();
        for (String tag : tags) {
            builder.append(tag).append(";");
        }
        return builder.toString();
    }

    @Override
    public TagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false);
        return new TagHolder(view);
    }

    @Override
    public void onBindViewHolder(TagHolder holder, int position) {
        String tag = tags.get(position);
        if (removable) {
            holder.tvTag.setText(tag + "  \u2715");
        } else if (addable) {
            holder.tvTag.setText("+ " + tag);
        } else {
            holder.tvTag.setText(tag);
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    class TagHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView tvTag;

        TagHolder(View itemView) {
            super(itemView);
            tvTag = itemView.findViewById(R.id.tv_tag);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            String tag = tags.get(position);
            // Plain chips only report the tap and stay in the list.
            if (!removable && !addable) {
                if (listener != null) {
                    listener.onTagClicked(tag);
                }
                return;
            }
            // The row is removed before the listener runs, so onDataChanged and a getTagsString
            // call made from it already reflect the removal.
            tags.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onTagClicked(tag);
                listener.onDataChanged();
                if (tags.isEmpty()) {
                    listener.onAllTagsRemoved();
                }
            }
        }
    }
}
