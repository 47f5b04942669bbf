/*
 * Runs the login screen: a button press checks the email and password, asks for write-storage
 * permission if it is missing, and then posts the account to the login URL through the app-wide
 * Volley queue. A response body of exactly "yes" counts as success. On success the lock settings
 * are turned off, fingerprint use is switched on, the user is marked as logged in, a backup
 * starts, and the main screen opens in place of this one. A blocking progress dialog covers the
 * request until the response, an error, or the end of the activity. Each request carries the class
 * tag, so onDestroy can cancel it.
 */
package in.fenridex.diarybook.ui.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.task.BackupTask;
import in.fenridex.diarybook.helper.VolleySingleton;
import in.fenridex.diarybook.ui.main.ActivityMain;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.ToastHelper;

import java.util.HashMap;
import java.util.Map;

public class ActivityLogin extends AppCompatActivity {
    /**
     * The same tag goes on each login request and into cancelAll, so only this screen's requests
     * are dropped.
     */
    private final static String requestTag = ActivityLogin.class.getSimpleName();
    /**
     * Read once when the activity object is built; the second argument is the fallback handed to
     * LApplication.getString.
     */
    private final String loginUrl = LApplication.getString("login_url", "https://app.example/login");

    @BindView(R.id.et_email_id)
    EditText etEmailId;
    @BindView(R.id.et_password)
    EditText etPassword;

    private RequestQueue requestQueue;

    private InputMethodManager inputMethodManager;
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Taken through the application context rather than this activity, so the queue is not
        // tied to this screen's lifetime.
        requestQueue = VolleySingleton.getInstance(LApplication.getAppContext()).getRequestQueue();
    }

    @OnClick(R.id.btn_login)
    void onLoginClicked() {
        inputMethodManager.hideSoftInputFromWindow(etEmailId.getWindowToken(), 0);
        String emailId = etEmailId.getText().toString();
        String password = etPassword.getText().toString();

        String warningMsg = null;
        if (emailId.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailId).matches()) {
            warningMsg = "Please enter a valid Email ID";
        } else if (password.isEmpty()) {
            warningMsg = "Please enter the password";
        }
        if (warningMsg != null) {
            ToastHelper.showToast(warningMsg);
        } else {
            // Valid input does not go straight to the network; the request is sent either now or
            // from the permission callback.
            checkStoragePermission();
        }
    }

    private void sendLoginRequest() {
        // The fields are read again here, because after a permission dialog they hold whatever
        // text is current at that moment.
        final String emailId = etEmailId.getText().toString();
        final String password = etPassword.getText().toString();
        showProgressDialog("Please wait...");
        // The account goes in the form body of a POST, not in the URL, which logs keep.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, loginUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //If we are getting success from server
                        if (response.equals("yes")) {
                            onLoginSuccess();
                        } else {
                            ToastHelper.showToast("Invalid credentials");
                        }
                        hideProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any VolleyError ends up here, including timeouts and error status codes
                        // from the server, and all of them show the connection message.
                        ToastHelper.showToast("Please check your internet connection and try again.");
                        hideProgressDialog();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email_id", emailId);
                params.put("password", password);
                return params;
            }
        };

        stringRequest.setTag(requestTag);
        // A 7000 ms timeout with one retry; a multiplier of 1.0 makes the retry wait 7000 + 7000 ×
        // 1.0 = 14000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 1, 1.0f));
        //Adding request to the queue
        requestQueue.add(stringRequest);
    }

    private void onLoginSuccess() {
        LApplication.putBoolean("lock_set", false);
        LApplication.putBoolean("show_lock", false);
        LApplication.putBoolean("hide_path", false);

        // The fingerprint flag is stored in the default shared preferences, not through
        // LApplication like the other flags.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ActivityLogin.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("use_finger_print", true);
        editor.apply();
        LApplication.putBoolean("is_logged_in", true);


        ToastHelper.showSuccessToast("Welcome");
        // The backup is started before navigation, with this activity passed in even though the
        // activity finishes right after.
        startBackupTask();
        Intent intent = new Intent(ActivityLogin.this, ActivityMain.class);
        // CLEAR_TOP removes any screens above an existing main screen, and finish() removes this
        // login screen, so Back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void startBackupTask() {
        BackupTask task = new BackupTask(this, false);
        task.execute();
    }

    protected void showProgressDialog(String message) {
        // Each call makes a new dialog and overwrites the field, so hideProgressDialog can only
        // dismiss the most recent one.
        progressDialog = new ProgressDialog(ActivityLogin.this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        // With no cancel by Back or by touching outside, the dialog stays until a response, an
        // error, or onDestroy.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(ActivityLogin.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 101 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(ActivityLogin.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);

        } else {
            sendLoginRequest();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            // Login proceeds whether or not the permission was granted
            sendLoginRequest();
        }

    }

    protected void hideProgressDialog() {
        // The null check covers the case where the screen is destroyed before any login was tried.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A pending login is dropped with the screen, so its answer reaches no dead window.
        requestQueue.cancelAll(requestTag);
        // Dismissed before super.onDestroy, while the activity window still exists.
        hideProgressDialog();
        super.onDestroy();
    }

}
