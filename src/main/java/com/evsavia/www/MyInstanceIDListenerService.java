/*
 * When the platform reports that the Instance ID token has changed, starts
 * RegistrationIntentService, which fetches the new token and posts it to the server.
 */
package com.evsavia.www;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

  /**
   * Called if InstanceID token is updated.
   */
  @Override
  public void onTokenRefresh() {
    // Fetch the updated Instance ID token and send it to the server.
    Intent intent = new Intent(this, RegistrationIntentService.class);
    startService(intent);
  }


}
