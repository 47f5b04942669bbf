/*
 * Binds FragmentViewEntry's four annotated views: the constructor finds each id under the inflated
 * root and casts it, throwing when one is missing or has another type. unbind nulls the four
 * fields so the views can be released, and throws if it is called a second time.
 */
package in.fenridex.diarybook.ui.viewentry;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import in.fenridex.dairybook.R;

public class FragmentViewEntry_ViewBinding implements Unbinder
{
    private FragmentViewEntry target;

    public FragmentViewEntry_ViewBinding(FragmentViewEntry target, View source)
    {
        // The target is kept only so that unbind can reach it; unbind sets it to null to mark the
        // bindings as cleared.
        this.target = target;
        target.rvPic = Utils.findRequiredViewAsType(source, R.id.rv_pic, "field 'rvPic'", RecyclerView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.rvTags = Utils.findRequiredViewAsType(source, R.id.rv_tags, "field 'rvTags'", RecyclerView.class);
        target.ivMood = Utils.findRequiredViewAsType(source, R.id.iv_mood, "field 'ivMood'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind()
    {
        FragmentViewEntry target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvPic = null;
        target.tvTitle = null;
        target.rvTags = null;
        target.ivMood = null;
    }
}
