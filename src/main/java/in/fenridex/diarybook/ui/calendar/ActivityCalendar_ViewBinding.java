/*
 * Connects ActivityCalendar's view fields and arrow click handlers to a view tree, and undoes this
 * in unbind. The constructor looks up each required id in source, casts it to the field's type and
 * stores it on target. The two arrow views also get click listeners that call onLeftArrowClicked
 * and onRightArrowClicked, and they are kept here so unbind can detach them. unbind clears every
 * bound field and both listeners, and a second call throws IllegalStateException.
 */
package in.fenridex.diarybook.ui.calendar;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import in.fenridex.dairybook.R;

public class ActivityCalendar_ViewBinding implements Unbinder {

    private ActivityCalendar target;

    private View viewArrowLeft;

    private View viewArrowRight;

    public ActivityCalendar_ViewBinding(final ActivityCalendar target, View source) {
        this.target = target;

        View view;
        // The description string goes into the error raised when the id is missing from source,
        // naming the field and method that needed it.
        view = Utils.findRequiredView(source, R.id.iv_arrow_left, "field 'ivArrowLeft' and method 'onLeftArrowClicked'");
        target.ivArrowLeft = Utils.castView(view, R.id.iv_arrow_left, "field 'ivArrowLeft'", ImageView.class);
        this.viewArrowLeft = view;
        // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a double
        // tap does not scroll twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onLeftArrowClicked();
            }
        });

        view = Utils.findRequiredView(source, R.id.iv_arrow_right, "field 'ivArrowRight' and method 'onRightArrowClicked'");
        target.ivArrowRight = Utils.castView(view, R.id.iv_arrow_right, "field 'ivArrowRight'", ImageView.class);
        this.viewArrowRight = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onRightArrowClicked();
            }
        });

        target.tvMonthYear = Utils.findRequiredViewAsType(source, R.id.tv_month_year, "field 'tvMonthYear'", TextView.class);
        target.rvEntries = Utils.findRequiredViewAsType(source, R.id.rv_entries, "field 'rvEntries'", RecyclerView.class);
        target.tvEmpty = Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'tvEmpty'", TextView.class);
    }

    @Override
    public void unbind() {
        ActivityCalendar target = this.target;
        // target also serves as the bound-state flag: it is non-null until the first unbind.
        if (target != null) {
            this.target = null;
            target.ivArrowLeft = null;
            target.ivArrowRight = null;
            target.tvMonthYear = null;
            target.rvEntries = null;
            target.tvEmpty = null;
            this.viewArrowLeft.setOnClickListener(null);
            this.viewArrowLeft = null;
            this.viewArrowRight.setOnClickListener(null);
            this.viewArrowRight = null;
            return;
        } else {
            throw new IllegalStateException("Bindings already cleared.");
        }
    }
}
