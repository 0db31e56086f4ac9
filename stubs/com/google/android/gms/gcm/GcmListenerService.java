// Stand-in for Google Play services' GcmListenerService (a device program with Google's push
// servers behind it, which can't be had here): each message delivered with the RECEIVE action is
// handed, with its sender ("from") and its data, to onMessageReceived on a background thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {
  /**
   * Every RECEIVE intent lands here, whereas Play services' class sends deleted-message and send
   * notices to their own callbacks.
   */
  public void onMessageReceived(String from, Bundle data) {
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
      final Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
      final String from = data.getString("from");
      data.remove("from");
      new Thread(new Runnable() {
        @Override
        public void run() {
          onMessageReceived(from, data);
          stopSelf(startId);
        }
      }).start();
    } else {
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
