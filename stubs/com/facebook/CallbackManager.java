// Stand-in for the Facebook SDK (a sign-in service that can't be had here): hands the login
// activity's result, and no other request's, to the callback registered for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  class Factory {
    public static CallbackManager create() {
      return new Callbacks();
    }
  }

  interface ResultHandler {
    void onActivityResult(int resultCode, Intent data);
  }

  class Callbacks implements CallbackManager {
    private final java.util.Map<Integer, ResultHandler> handlers = new java.util.HashMap<>();

    public void register(int requestCode, ResultHandler handler) {
      handlers.put(requestCode, handler);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      ResultHandler handler = handlers.get(requestCode);
      if (handler == null) {
        return false;
      }
      handler.onActivityResult(resultCode, data);
      return true;
    }
  }
}
