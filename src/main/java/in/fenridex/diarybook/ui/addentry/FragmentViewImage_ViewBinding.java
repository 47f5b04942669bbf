/*
 * Looks up the iv_pic view as a PhotoView and stores it in FragmentViewImage.imageView, and the
 * lookup throws if the view is absent or has another type. unbind nulls the field and drops the
 * target. Calling unbind again throws IllegalStateException.
 */
package in.fenridex.diarybook.ui.addentry;

import android.view.View;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.chrisbanes.photoview.PhotoView;

import in.fenridex.dairybook.R;

/**
 * Butterknife generated view binder.
 */

public class FragmentViewImage_ViewBinding implements Unbinder {
    private FragmentViewImage target;

    public FragmentViewImage_ViewBinding(FragmentViewImage target, View source) {
        this.target = target;

        target.imageView = Utils.findRequiredViewAsType(source, R.id.iv_pic, "field 'imageView'", PhotoView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        // The target is copied to a local and then cleared, so the null check catches any second
        // call.
        FragmentViewImage target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imageView = null;
    }
}
