/*
 * Binds ActivityViewEntry's two annotated views: the constructor looks each id up under source and
 * casts it, throwing when it is missing or of another type. unbind nulls both fields and may run
 * once; a second call throws because target is already cleared.
 */
package in.fenridex.diarybook.ui.viewentry;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.ui.addentry.ViewPagerFixed;

public class ActivityViewEntry_ViewBinding implements Unbinder
{
    private ActivityViewEntry target;

    public ActivityViewEntry_ViewBinding(ActivityViewEntry target, View source)
    {
        this.target = target;
        target.vpContent = Utils.findRequiredViewAsType(source, R.id.vp_content, "field 'vpContent'", ViewPagerFixed.class);
        target.llAds = Utils.findRequiredViewAsType(source, R.id.ll_ads, "field 'llAds'", LinearLayout.class);
    }

    @CallSuper
    @Override
    public void unbind()
    {
        ActivityViewEntry target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.vpContent = null;
        target.llAds = null;
    }
}
