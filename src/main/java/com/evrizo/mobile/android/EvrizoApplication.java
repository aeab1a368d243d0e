/*
 * Keeps the process-wide Application in a static field set in onCreate. The singletons use it to
 * reach SharedPreferences and the ContentResolver, and getInstance returns null before onCreate.
 */
package com.evrizo.mobile.android;

import android.app.Application;

/**
 * The app's Application: the one instance, set when the host creates it, and its controller.
 */
public class EvrizoApplication extends Application {
  private static EvrizoApplication instance;
  private final AppController appController = new AppController();

  public static EvrizoApplication getInstance() {
    return instance;
  }

  public AppController getAppController() {
    return appController;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }
}
