/*
 * The whole state is one int, selectedPosition. It is set from a mood name by a linear search over
 * MoodUtils.MOODS (on construction or through setSelectedMood), or from the adapter position on a
 * tap. Each change redraws every cell, so the old mark is cleared and the new one drawn in one
 * pass.
 */
package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.util.MoodUtils;

/**
 * The mood dialog's grid: every mood of MoodUtils in its order, the tapped one marked. The
 * selected position is the one MoodUtils.getMoodAt turns back into the mood's name.
 */
public class MoodAdapter extends RecyclerView.Adapter<MoodAdapter.MoodHolder> {

    private int selectedPosition;

    public MoodAdapter(Context context, String mood) {
        selectedPosition = indexOf(mood);
    }

    private static int indexOf(String mood) {
        for (int i = 0; i < MoodUtils.MOODS.length; i++) {
            // equals is called on the name from getMoodAt, so a null mood matches nothing and
            // yields -1.
            if (MoodUtils.getMoodAt(i).equals(mood)) {
                return i;
            }
        }
        // -1 equals no adapter position, so no cell gets the selected background.
        return -1;
    }

    /**
     * An empty or unknown mood selects nothing.
     */
    public void setSelectedMood(String mood) {
        selectedPosition = indexOf(mood);
        notifyDataSetChanged();
    }

    /**
     * -1 when no mood is selected.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public MoodHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mood, parent, false);
        return new MoodHolder(view);
    }

    @Override
    public void onBindViewHolder(MoodHolder holder, int position) {
        holder.ivMood.setImageResource(MoodUtils.getMoodIcon(MoodUtils.getMoodAt(position)));
        if (position == selectedPosition) {
            holder.ivMood.setBackgroundResource(R.drawable.bg_item_selected);
        } else {
            // Resource 0 removes a background left on a recycled holder.
            holder.ivMood.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return MoodUtils.MOODS.length;
    }

    class MoodHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView ivMood;

        MoodHolder(View itemView) {
            super(itemView);
            ivMood = itemView.findViewById(R.id.iv_mood);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Nothing is reported to a listener here; the choice is only available later through
            // getSelectedPosition.
            selectedPosition = position;
            // The whole grid is redrawn because the previously marked position is not kept
            // anywhere.
            notifyDataSetChanged();
        }
    }
}
