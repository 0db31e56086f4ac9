// Stand-in for Google Play services' GoogleCloudMessaging (a device program with Google's push
// servers behind it, which can't be had here): registration gets the InstanceID token for the
// sender.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {
  private final Context context;

  private GoogleCloudMessaging(Context context) {
    this.context = context;
  }

  public static GoogleCloudMessaging getInstance(Context context) {
    return new GoogleCloudMessaging(context);
  }

  public String register(String... senderIds) throws IOException {
    return InstanceID.getInstance(context).getToken(String.join(",", senderIds), "GCM", null);
  }
}
