/*
 * Fills ActivityRichText's view fields from the source view and attaches debounced click handlers.
 * onAddTagClicked is reached from the tag text and the tag icon, and onSelectMoodClicked from the
 * mood text and the mood icon. unbind clears those fields and listeners and releases the target.
 * Only one unbind is allowed, and a repeat throws IllegalStateException.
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
 * Butterknife generated view binder for ActivityRichText.
 */
public class ActivityRichText_ViewBinding implements Unbinder {
    /**
     * Cleared in unbind. A null value here means the bindings are already gone.
     */
    private ActivityRichText target;

    /**
     * The four views that carry listeners are kept only so unbind can remove them.
     */
    private View tvAddTagView;
    private View tvSelectMoodView;
    private View ivMoodView;
    private View ivAddTagView;

    public ActivityRichText_ViewBinding(final ActivityRichText target, View source) {
        this.target = target;

        // A missing id or a wrong view type makes the lookup throw, and the quoted field
        // description appears in that error.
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
        // The lookup and cast are done as two steps so the one view found serves both as the
        // tvAddTag field and as the click source.
        View view = Utils.findRequiredView(source, R.id.tv_add_tag, "field 'tvAddTag' and method 'onAddTagClicked'");
        target.tvAddTag = Utils.castView(view, R.id.tv_add_tag, "field 'tvAddTag'", TextView.class);
        tvAddTagView = view;
        // The debouncing wrapper drops a click that arrives while a previous one is still pending,
        // which guards against double taps.
        tvAddTagView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddTagClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_select_mood, "field 'tvSelectMood' and method 'onSelectMoodClicked'");
        target.tvSelectMood = Utils.castView(view, R.id.tv_select_mood, "field 'tvSelectMood'", TextView.class);
        tvSelectMoodView = view;
        tvSelectMoodView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSelectMoodClicked();
            }
        });
        // Tapping the mood icon does the same as tapping the mood text.
        view = Utils.findRequiredView(source, R.id.iv_mood, "field 'ivMood' and method 'onSelectMoodClicked'");
        target.ivMood = Utils.castView(view, R.id.iv_mood, "field 'ivMood'", ImageView.class);
        ivMoodView = view;
        ivMoodView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSelectMoodClicked();
            }
        });
        target.rvTags = Utils.findRequiredViewAsType(source, R.id.rv_tags, "field 'rvTags'", RecyclerView.class);
        // No field receives the tag icon. Its only role is a second click path to onAddTagClicked.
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
        // Clearing this.target before the field work means a repeated unbind fails fast at the
        // null check.
        ActivityRichText target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every bound field becomes null, so the activity must not use them after unbinding.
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
        target.tvSelectMood = null;
        target.ivMood = null;
        target.rvTags = null;

        // The listeners are removed so these views no longer keep references to the activity.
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
