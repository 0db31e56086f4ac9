/*
 * Turns each incoming GCM message into a system notification. onMessageReceived reads the message,
 * title and three link fields from the bundle and passes them to showNotification, which treats an
 * empty string as absent. Tapping the notification opens SplashActivity with the url as its intent
 * data. On Jelly Bean and later, downloadBitmap fetches the large icon and the big picture before
 * the notification is posted. Every notification uses id 1, so each new message replaces the one
 * before.
 */
package com.evsavia.www;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.evsavia.www.kbgamezone.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyGcmListenerService extends GcmListenerService {
  private void showNotification(String title, String message, String url, String imgurl, String iconurl) {

    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    Intent intent = new Intent(this, SplashActivity.class);
    // Start the splash screen in a fresh task, which then opens the url
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // An empty url leaves the data null, so SplashActivity.getTargetUrl falls back to its default
    // address.
    intent.setData(url.isEmpty() ? null : Uri.parse(url));
    // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is updated
    // instead of a second one being created.
    PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    // Below Jelly Bean only the plain builder is used, so no images are downloaded and no priority
    // or style is set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
          .setSmallIcon(R.mipmap.icon)
          .setContentTitle(title)
          .setContentText(message)
          .setContentIntent(pIntent)
          .setAutoCancel(true)
          .setSound(defaultSoundUri)
          .setPriority(NotificationCompat.PRIORITY_MAX)
          .setVibrate(new long[]{0, 1000});
      if (!iconurl.isEmpty()) {
        // Blocks until the download ends and gets null if the fetch or the decode fails.
        Bitmap bitmap = downloadBitmap(iconurl);
        builder.setLargeIcon(bitmap);
      }
      if (!imgurl.isEmpty()) {
        Bitmap bitmap = downloadBitmap(imgurl);
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
        style.setSummaryText(message);
        builder.setStyle(style).setPriority(NotificationCompat.PRIORITY_MAX);
      }
      manager.notify(1, builder.build());
    } else {
      Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.mipmap.icon)
          .setContentTitle(title)
          .setContentText(message)
          .setContentIntent(pIntent)
          .setAutoCancel(true)
          .setSound(defaultSoundUri)
          .setVibrate(new long[]{0, 1000});

      // getNotification is the pre-API-16 counterpart of build().
      manager.notify(1, builder.getNotification());
    }
  }


  /**
   * Called when message is received.
   *
   * @param from SenderID of the sender.
   * @param data Data bundle containing message data as key/value pairs.
   *             For Set of keys use data.keySet().
   */
  @Override
  public void onMessageReceived(String from, Bundle data) {
    String message = data.getString("message");
    String title = data.getString("title");
    String url = data.getString("url");
    String imgurl = data.getString("imgurl");
    String iconurl = data.getString("iconurl");
    // Only the three link fields are turned from null into empty strings, because showNotification
    // calls isEmpty on them; title and message are passed on unchanged.
    if (url == null) {
      url = "";
    }
    if (imgurl == null) {
      imgurl = "";
    }
    if (iconurl == null) {
      iconurl = "";
    }
    showNotification(title, message, url, imgurl, iconurl);
  }

  /**
   * Opens an HttpURLConnection and decodes the response body with BitmapFactory. It returns null
   * when an IOException occurs or the stream is not a decodable image. The connection is
   * disconnected in finally on every path.
   */
  public Bitmap downloadBitmap(String https_url) {
    Bitmap bitmap = null;
    HttpURLConnection con = null;
    try {
      URL url = new URL(https_url);
      con = (HttpURLConnection) url.openConnection();
      con.setDoInput(true);
      con.connect();
      InputStream input = con.getInputStream();
      bitmap = BitmapFactory.decodeStream(input);
      input.close();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (con != null) {
        con.disconnect();
      }
    }
    return bitmap;
  }

}
