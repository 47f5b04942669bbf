/*
 * Stand-in for GoogleSignIn of Google Sign-In (play-services-auth, not served here): no network
 * and no Google account. The sign-in screen that getSignInIntent() starts (SignInHubActivity)
 * signs in the e-mail address held in the system property "signin.email": a run sets it with
 * -Dsignin.email=someone@example.com, a test with System.setProperty("signin.email", ...). With
 * no address set, sign-in fails: the screen returns RESULT_CANCELED, and
 * getSignedInAccountFromIntent fails with an ApiException (SIGN_IN_REQUIRED) for a result that
 * holds no account. Once an account is signed in, the sign-in screen gives it back again, the way
 * the real one reuses the signed-in account, until GoogleSignInClient.signOut().
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** The system property that holds the address the sign-in screen signs in. */
    public static final String ACCOUNT_PROPERTY = "signin.email";

    /** The result extra of the sign-in screen that holds the signed-in address. */
    static final String EXTRA_EMAIL = "signin_email";

    private static String signedInEmail;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        signedInEmail = email;
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    /**
     * The address the sign-in screen signs in: the account signed in already, else the one set
     * in the system property; null when there is neither.
     */
    static String accountToSignIn() {
        return signedInEmail != null ? signedInEmail : System.getProperty(ACCOUNT_PROPERTY);
    }

    static void signOut() {
        signedInEmail = null;
    }
}
