/*
 * Looks up vp_content as a ViewPagerFixed into ActivityViewImage.vpContent, and the lookup throws
 * if the view is missing or has another type. unbind nulls that field and the stored target, and a
 * second unbind throws IllegalStateException.
 */
package in.fenridex.diarybook.ui.addentry;

import android.view.View;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import in.fenridex.dairybook.R;

/**
 * Butterknife generated view binder.
 */

public class ActivityViewImage_ViewBinding implements Unbinder {
    private ActivityViewImage target;

    public ActivityViewImage_ViewBinding(ActivityViewImage target, View source) {
        this.target = target;

        target.vpContent = Utils.findRequiredViewAsType(source, R.id.vp_content, "field 'vpContent'", ViewPagerFixed.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        // Clearing the target first is what makes a repeated unbind hit the exception.
        ActivityViewImage target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.vpContent = null;
    }
}
