// Stand-in for the Facebook SDK (a sign-in service that can't be had here): the token that a
// login gives.
package com.facebook;

public class AccessToken {
  private final String token;

  public AccessToken(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }
}
