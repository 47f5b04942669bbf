/*
 * Connects ActivityLogin to its layout: the constructor finds both text fields and the login
 * button, stores the fields in the activity, and routes button clicks to onLoginClicked. unbind
 * reverses this and may run only once.
 */
package in.fenridex.diarybook.ui.login;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import in.fenridex.dairybook.R;

public class ActivityLogin_ViewBinding implements Unbinder {
    private ActivityLogin target;

    private View btnLoginView;

    public ActivityLogin_ViewBinding(final ActivityLogin target, View source) {
        this.target = target;

        View view;
        target.etEmailId = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.et_email_id, "field 'etEmailId'", EditText.class);
        target.etPassword = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
        view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_login, "method 'onLoginClicked'");
        btnLoginView = view;
        // The debouncing listener drops a click that comes right after another one, so a double
        // tap does not start two logins.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onLoginClicked();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        ActivityLogin target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etEmailId = null;
        target.etPassword = null;

        btnLoginView.setOnClickListener(null);
        btnLoginView = null;

    }
}
