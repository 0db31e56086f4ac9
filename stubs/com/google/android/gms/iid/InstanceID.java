// Stand-in for Google Play services' InstanceID (a device program with Google's push servers
// behind it, which can't be had here): an id made once per install and kept in the app's
// preferences; a token names that id and the entity it authorizes. Without Play services on the
// device no token can be had.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
  public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
  private final Context context;

  private InstanceID(Context context) {
    this.context = context.getApplicationContext();
  }

  public static InstanceID getInstance(Context context) {
    return new InstanceID(context);
  }

  private String getId() {
    SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    String id = preferences.getString("id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString("id", id).apply();
    }
    return id;
  }

  public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
      throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }
    // Built locally and never changing for the install; Play services' getToken asks Google's
    // servers and blocks, so it must not run on the main thread.
    return getId() + ":" + scope + ":" + authorizedEntity;
  }
}
