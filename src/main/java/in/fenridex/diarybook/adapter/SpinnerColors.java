package in.fenridex.diarybook.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A colour spinner that reports a pick of the already selected colour too, once. The editor
 * applies a colour in its listener, and after the cursor moves the same colour may have to be
 * applied again to new text; a plain Spinner stays silent when the position does not change.
 */
public class SpinnerColors extends AppCompatSpinner {

    // Whether the listener heard of the selection being made
    private boolean reported;

    public SpinnerColors(Context context) {
        super(context);
    }

    public SpinnerColors(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerColors(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reported = true;
                listener.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    @Override
    public void setSelection(int position) {
        boolean unchanged = position == getSelectedItemPosition();
        reported = false;
        super.setSelection(position);
        if (unchanged) {
            reportSelection(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean unchanged = position == getSelectedItemPosition();
        reported = false;
        super.setSelection(position, animate);
        if (unchanged) {
            reportSelection(position);
        }
    }

    private void reportSelection(int position) {
        if (!reported && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
