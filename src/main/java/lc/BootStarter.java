/*
 * After boot, makes sure the sync account exists and then requests a contacts sync for it, in that
 * order, through the shared SyncHelper.
 */
package lc;

import android.content.Context;

import synchelper.SyncHelper;

/**
 * Sets the contacts sync going after boot.
 */
public final class BootStarter {
  private BootStarter() {
  }

  public static void start(Context context) {
    SyncHelper.getInstance().ensureSyncAccount(context);
    SyncHelper.getInstance().requestSync(context);
  }
}
