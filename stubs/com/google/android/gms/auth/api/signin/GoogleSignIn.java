// Stand-in for Google sign-in (a sign-in service that can't be had here): the sign-in activity
// answers with the account's id token in its result's "idToken" extra, or without it and with a
// "statusCode" when the sign-in failed.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
  public static final int SIGN_IN_CANCELLED = 12501;

  public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
    return new GoogleSignInClient(options);
  }

  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    String idToken = data == null ? null : data.getStringExtra("idToken");
    if (idToken == null) {
      int statusCode = data == null ? SIGN_IN_CANCELLED : data.getIntExtra("statusCode", SIGN_IN_CANCELLED);
      return new Task<>(null, new ApiException(statusCode, statusCode == SIGN_IN_CANCELLED ? "Sign in cancelled" : "Sign in failed"));
    }
    return new Task<>(new GoogleSignInAccount(idToken), null);
  }
}
