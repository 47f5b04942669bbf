/*
 * Stand-in for the sign-in screen of Google Sign-In (play-services-auth, not served here): it
 * shows nothing and at once returns the account that GoogleSignIn picks (RESULT_OK, the address
 * in the result), or RESULT_CANCELED when there is none. See GoogleSignIn for how a run or a test
 * sets the address.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = GoogleSignIn.accountToSignIn();
        if (email != null) {
            setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email));
        } else {
            setResult(RESULT_CANCELED, new Intent());
        }
        finish();
    }
}
