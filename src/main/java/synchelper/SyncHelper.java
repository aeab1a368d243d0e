/*
 * Puts the sync-account operations behind a lazily created singleton. getInstance is synchronized,
 * so concurrent first calls create only one SyncHelperApi5, the only implementation it ever
 * returns.
 */
package synchelper;

import android.content.Context;

import com.evrizo.mobile.android.sync.SyncHelperApi5;

/**
 * Keeps the sync account of the current login and requests contacts syncs for it.
 */
public abstract class SyncHelper {
  private static SyncHelper instance;

  /** The one helper of the app. */
  public static synchronized SyncHelper getInstance() {
    if (instance == null)
      instance = new SyncHelperApi5();
    return instance;
  }

  public abstract void ensureSyncAccount(Context context);

  public abstract void requestSync(Context context);

  public abstract boolean hasSyncAccount(Context context);

  public abstract void removeSyncAccount(Context context);
}
