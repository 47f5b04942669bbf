package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.ThemeOption;

/**
 * Grid cells of the theme dialog: one circle per ThemeOption in its primary colour. The cell at
 * the stored theme id shows the color_selected tick; the dialog moves the tick on taps itself.
 */
public class ColorPaletteAdapter extends BaseAdapter {

    private final Context context;

    public ColorPaletteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return ThemeOption.THEMES.size();
    }

    @Override
    public Object getItem(int position) {
        return ThemeOption.THEMES.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_color_palette, parent, false);
        }
        GradientDrawable circle = (GradientDrawable) convertView.findViewById(R.id.v_color).getBackground().mutate();
        circle.setColor(ThemeOption.THEMES.get(position).primaryColor);
        // The same key and default the dialog seeds its selection with.
        boolean selected = position == LApplication.getInt("theme_id", 9);
        convertView.findViewById(R.id.color_selected).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
