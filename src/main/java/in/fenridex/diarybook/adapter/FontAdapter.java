/*
 * Fills a font picker list from FormatOption.fontFamilies. Each bind labels a row with a name
 * built from the font's path, sets its typeface from a per-adapter cache, and gives the selected
 * drawable to the row at the index fixed at construction. Taps go straight to the
 * FontSelectListener. The highlight never moves inside this adapter, since selectedIndex is final
 * and nothing rebinds on a tap.
 */
package in.fenridex.diarybook.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.model.FontOption;
import in.fenridex.diarybook.dialog.FontSelectListener;
import in.fenridex.diarybook.ui.addentry.richedittext.FormatOption;

import java.util.Locale;

/**
 * One row per font of FormatOption.fontFamilies, each written in its own typeface. A tap reports
 * the row's index, which is the value stored as an entry's font style.
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontHolder> {

    private final FontSelectListener listener;
    private final Activity activity;
    private final int selectedIndex;
    /**
     * Cache indexed like fontFamilies and sized from it when the adapter is built. A typeface is
     * loaded on the first bind of its row and reused for every later bind.
     */
    private final Typeface[] typefaces = new Typeface[FormatOption.fontFamilies.length];

    public FontAdapter(FontSelectListener listener, Activity activity, int selectedIndex) {
        this.listener = listener;
        this.activity = activity;
        this.selectedIndex = selectedIndex;
    }

    private Typeface getTypeface(int position) {
        if (typefaces[position] == null) {
            FontOption font = FormatOption.fontFamilies[position];
            // Asset fonts are read by their path from the APK assets. The others are system family
            // names resolved by Typeface.create.
            if (font.isAsset()) {
                typefaces[position] = Typeface.createFromAsset(activity.getAssets(), font.getPath());
            } else {
                typefaces[position] = Typeface.create(font.getPath(), Typeface.NORMAL);
            }
        }
        return typefaces[position];
    }

    /**
     * "sans-serif-light" gives "Sans Serif Light", "formal.ttf" gives "Formal".
     */
    private static String getDisplayName(FontOption font) {
        String name = font.getPath();
        // Only a lowercase .ttf suffix is stripped; any other extension stays part of the
        // displayed name.
        if (name.endsWith(".ttf")) {
            name = name.substring(0, name.length() - 4);
        }
        StringBuilder builder = new StringBuilder();
        for (String word : name.split("-")) {
            // Skips the empty pieces that leading, trailing or doubled hyphens produce, so "a--b"
            // gives "A B". Without this, substring(0, 1) on an empty word would throw.
            if (word.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(word.substring(0, 1).toUpperCase(Locale.US)).append(word.substring(1));
        }
        return builder.toString();
    }

    @Override
    public FontHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_font, parent, false);
        return new FontHolder(view);
    }

    @Override
    public void onBindViewHolder(FontHolder holder, int position) {
        holder.tvFont.setText(getDisplayName(FormatOption.fontFamilies[position]));
        holder.tvFont.setTypeface(getTypeface(position));
        if (position == selectedIndex) {
            holder.tvFont.setBackgroundResource(R.drawable.bg_item_selected);
        } else {
            // Resource 0 clears the background, which a recycled holder may still carry from the
            // selected row.
            holder.tvFont.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return FormatOption.fontFamilies.length;
    }

    class FontHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView tvFont;

        FontHolder(View itemView) {
            super(itemView);
            tvFont = itemView.findViewById(R.id.tv_font);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the row is being removed or is not laid out yet; such a tap is
            // ignored.
            if (position != RecyclerView.NO_POSITION) {
                listener.onFontSelected(position);
            }
        }
    }
}
