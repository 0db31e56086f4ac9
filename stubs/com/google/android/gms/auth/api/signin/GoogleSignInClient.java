// Stand-in for Google sign-in's client (a sign-in service that can't be had here): the sign-in
// screen is Play services' activity, started for a result; the stand-in keeps no session, so
// signing out has nothing to forget.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
  public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
  private final GoogleSignInOptions options;

  GoogleSignInClient(GoogleSignInOptions options) {
    this.options = options;
  }

  public Intent getSignInIntent() {
    return new Intent(ACTION_SIGN_IN)
        .setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)
        .putExtra("requestEmail", options.email)
        .putExtra("serverClientId", options.serverClientId);
  }

  public Task<Void> signOut() {
    return new Task<>(null, null);
  }
}
