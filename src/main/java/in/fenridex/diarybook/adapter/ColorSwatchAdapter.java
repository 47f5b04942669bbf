package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import in.fenridex.dairybook.R;

/**
 * Colour list of a SpinnerColors. The spinner itself stays out of sight and is opened from a
 * toolbar icon, so only the drop-down rows show anything: a swatch per colour resource, with a
 * tick on the selected one.
 */
public class ColorSwatchAdapter extends BaseAdapter {

    private final Context context;
    private final Integer[] colorIds;
    private int selectedIndex;

    public ColorSwatchAdapter(Context context, Integer[] colorIds) {
        this.context = context;
        this.colorIds = colorIds;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return colorIds.length;
    }

    @Override
    public Object getItem(int position) {
        return colorIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new View(context);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_color_swatch, parent, false);
        }
        int color = ContextCompat.getColor(context, colorIds[position]);
        ((GradientDrawable) convertView.findViewById(R.id.v_swatch).getBackground().mutate()).setColor(color);
        ImageView ivSelected = convertView.findViewById(R.id.iv_selected);
        // The tick is drawn dark on light colours (white, light highlights) and light on the rest.
        ivSelected.setColorFilter(ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE);
        ivSelected.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
