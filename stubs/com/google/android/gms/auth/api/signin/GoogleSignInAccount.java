// Stand-in for Google sign-in's account (a sign-in service that can't be had here): the signed-in
// user's id token.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
  private final String idToken;

  GoogleSignInAccount(String idToken) {
    this.idToken = idToken;
  }

  public String getIdToken() {
    return idToken;
  }
}
