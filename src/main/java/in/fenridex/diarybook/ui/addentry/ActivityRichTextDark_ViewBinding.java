/*
 * Fills ActivityRichTextDark's view fields from the source view and wires four click listeners.
 * The tag text and tag icon call onAddTagClicked, and the mood text and mood icon call
 * onSelectMoodClicked. unbind reverses all of it by nulling the fields, detaching the listeners
 * and dropping the target. A second unbind throws.
 */
package in.fenridex.diarybook.ui.addentry;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.SpinnerColors;

/**
 * Butterknife generated view binder for ActivityRichTextDark.
 */
public class ActivityRichTextDark_ViewBinding implements Unbinder {
    /**
     * Becomes null in unbind, which is how a repeated unbind is detected.
     */
    private ActivityRichTextDark target;

    /**
     * Clickable views are kept here so unbind can remove their listeners.
     */
    private View tvAddTagView;
    private View tvSelectMoodView;
    private View ivMoodView;
    private View ivAddTagView;

    public ActivityRichTextDark_ViewBinding(final ActivityRichTextDark target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has a different type. The quoted
        // text names the field in that error.
        target.ivBold = Utils.findRequiredViewAsType(source, R.id.iv_bold, "field 'ivBold'", ImageView.class);
        target.ivItalic = Utils.findRequiredViewAsType(source, R.id.iv_italic, "field 'ivItalic'", ImageView.class);
        target.ivStrike = Utils.findRequiredViewAsType(source, R.id.iv_strike, "field 'ivStrike'", ImageView.class);
        target.ivFontSize = Utils.findRequiredViewAsType(source, R.id.iv_font_size, "field 'ivFontSize'", ImageView.class);
        target.ivFontColor = Utils.findRequiredViewAsType(source, R.id.iv_font_color, "field 'ivFontColor'", ImageView.class);
        target.ivBgColor = Utils.findRequiredViewAsType(source, R.id.iv_bg_color, "field 'ivBgColor'", ImageView.class);
        target.ivUndo = Utils.findRequiredViewAsType(source, R.id.iv_undo, "field 'ivUndo'", ImageView.class);
        target.ivRedo = Utils.findRequiredViewAsType(source, R.id.iv_redo, "field 'ivRedo'", ImageView.class);
        target.spFontColor = Utils.findRequiredViewAsType(source, R.id.sp_font_color, "field 'spFontColor'", SpinnerColors.class);
        target.spBgColor = Utils.findRequiredViewAsType(source, R.id.sp_bg_color, "field 'spBgColor'", SpinnerColors.class);
        target.rvPic = Utils.findRequiredViewAsType(source, R.id.rv_pic, "field 'rvPic'", RecyclerView.class);
        target.etTitle = Utils.findRequiredViewAsType(source, R.id.et_title, "field 'etTitle'", EditText.class);
        // A view that is both a field and a click target is looked up once and then cast, so the
        // field and the listener share the same instance.
        View view = Utils.findRequiredView(source, R.id.tv_add_tag, "field 'tvAddTag' and method 'onAddTagClicked'");
        target.tvAddTag = Utils.castView(view, R.id.tv_add_tag, "field 'tvAddTag'", TextView.class);
        tvAddTagView = view;
        // The debouncing listener suppresses rapid repeated clicks, so one burst of taps triggers
        // onAddTagClicked only once.
        tvAddTagView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddTagClicked();
            }
        });
        target.rvTags = Utils.findRequiredViewAsType(source, R.id.rv_tags, "field 'rvTags'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.tv_select_mood, "field 'tvSelectMood' and method 'onSelectMoodClicked'");
        target.tvSelectMood = Utils.castView(view, R.id.tv_select_mood, "field 'tvSelectMood'", TextView.class);
        tvSelectMoodView = view;
        tvSelectMoodView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSelectMoodClicked();
            }
        });
        // The mood icon and the mood text trigger the same handler, so either one opens mood
        // selection.
        view = Utils.findRequiredView(source, R.id.iv_mood, "field 'ivMood' and method 'onSelectMoodClicked'");
        target.ivMood = Utils.castView(view, R.id.iv_mood, "field 'ivMood'", ImageView.class);
        ivMoodView = view;
        ivMoodView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSelectMoodClicked();
            }
        });
        // The tag icon is bound only for its click and gets no field. It gives a second entry
        // point to onAddTagClicked.
        view = Utils.findRequiredView(source, R.id.iv_add_tag, "method 'onAddTagClicked'");
        ivAddTagView = view;
        ivAddTagView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddTagClicked();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        // The target is copied to a local variable and the field is cleared first, so any second
        // call hits the null check and throws.
        ActivityRichTextDark target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this point the activity must not touch these views, because every bound field is
        // null.
        target.ivBold = null;
        target.ivItalic = null;
        target.ivStrike = null;
        target.ivFontSize = null;
        target.ivFontColor = null;
        target.ivBgColor = null;
        target.ivUndo = null;
        target.ivRedo = null;
        target.spFontColor = null;
        target.spBgColor = null;
        target.rvPic = null;
        target.etTitle = null;
        target.tvAddTag = null;
        target.rvTags = null;
        target.tvSelectMood = null;
        target.ivMood = null;

        // Detaching the listeners stops the views from holding anonymous objects that still
        // reference the activity.
        tvAddTagView.setOnClickListener(null);
        tvAddTagView = null;
        tvSelectMoodView.setOnClickListener(null);
        tvSelectMoodView = null;
        ivMoodView.setOnClickListener(null);
        ivMoodView = null;
        ivAddTagView.setOnClickListener(null);
        ivAddTagView = null;
    }
}
