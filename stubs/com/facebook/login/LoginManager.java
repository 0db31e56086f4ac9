// Stand-in for the Facebook SDK's LoginManager (a sign-in service that can't be had here): the
// login is the Facebook app's activity, started for a result with the asked permissions; it
// answers RESULT_OK with an "access_token" extra, RESULT_OK with an "error" extra, or
// RESULT_CANCELED.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
  public static final String ACTION_LOGIN = "com.facebook.platform.PLATFORM_ACTIVITY";
  public static final int LOGIN_REQUEST_CODE = 64206;
  private static final LoginManager instance = new LoginManager();

  public static LoginManager getInstance() {
    return instance;
  }

  public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
    ((CallbackManager.Callbacks) callbackManager).register(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
      @Override
      public void onActivityResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
          callback.onCancel();
        } else if (data.getStringExtra("access_token") != null) {
          callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"))));
        } else {
          callback.onError(new FacebookException(data.getStringExtra("error")));
        }
      }
    });
  }

  public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
    // With no activity for this action, startActivityForResult throws here, whereas the SDK falls
    // back to its own web login when the Facebook app is missing.
    activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
  }
}
