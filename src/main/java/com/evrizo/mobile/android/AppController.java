/*
 * Starts a named thread after boot that makes a blocking, unforced sign-in call through
 * ConnectionManager, then runs the optional callback on that same thread.
 */
package com.evrizo.mobile.android;

/**
 * Drives the app's start-up work.
 */
public class AppController {

  /**
   * Signs the user in after boot, on a background thread, then runs done there when it is not null.
   */
  public void onBootCompleted(final Runnable done) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        ConnectionManager.getInstance().ensureConnected(false, false);
        if (done != null)
          done.run();
      }
    }, "BootCompleted").start();
  }
}
