/*
 * Implements SyncHelper by keeping one system account of this app's type named after the current
 * login, and by driving contacts syncs for it. ensureSyncAccount finds or creates that account,
 * removes one left from another login, and registers it for automatic and 24-hourly sync.
 * requestSync and forceLocalSync throttle requests to one per ten minutes and hand each request to
 * a fresh Timer, whose thread asks the framework for an expedited manual sync. The cached account
 * field is refreshed by ensureSyncAccount and hasSyncAccount and cleared by removeSyncAccount.
 * lastSyncTime is written on the timer thread and read by callers.
 */
package com.evrizo.mobile.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.evrizo.mobile.android.AccountManager2;
import com.evrizo.mobile.android.AccountManager2.AccountField;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import config.SyncSettings;

import logging.AppLogger;

import synchelper.SyncHelper;

/**
 * Keeps an account of type "com.evrizo.mobile.android.alltelea3" named after the current login and
 * drives ContactsContract syncs for it.
 */
public class SyncHelperApi5 extends SyncHelper {
  /**
   * Cached account: null until found or created, and reset to null by removeSyncAccount.
   */
  private Account       account = null;
  private Timer         timer = new Timer();
  public SyncHelperApi5() {
  }
  /**
   * 24 hours is 86,400 seconds; addPeriodicSync takes its period in seconds.
   */
  private static final long     syncIntervalSeconds  = TimeUnit.HOURS.toSeconds(24);
  /**
   * 10 minutes is 600,000 ms, the shortest gap forceLocalSync allows between syncs unless told to
   * ignore it.
   */
  private final long            minSyncIntervalMillis = TimeUnit.MINUTES.toMillis(10);
  /**
   * Volatile because the timer thread writes it and the calling thread reads it. Starting at 0
   * means the first call is never throttled, since now minus 0 is far more than 600,000 ms.
   */
  private volatile long         lastSyncTime = 0;

  @Override
  public void ensureSyncAccount(Context context) {
    final AccountManager am = AccountManager.get(context.getApplicationContext());
    // The account manager is searched only when nothing is cached; if several accounts match the
    // login, the last one wins.
    if (account == null) {
      final Account allAccounts[] = am.getAccountsByType("com.evrizo.mobile.android.alltelea3");
      for (Account acct : allAccounts) {
        if (acct.name.equals(AccountManager2.getInstance().getUserLogin()))
          account = acct;
      }
    }
    if ( account != null && account.name.equals(AccountManager2.getInstance().getUserLogin()) ) {
      // nothing to do
    } else {
      // A cached account with another login is removed without waiting for the result, and the
      // wizard flag is reset.
      if (account != null) {
        am.removeAccount(account, null, null);
        account = null;

        final SharedPreferences wizardPrefs = context.getSharedPreferences("com.evrizo.mobile.android.wizard", Context.MODE_PRIVATE);
        // "show" is set to true only when the key already exists; if it was never written, it
        // stays absent.
        if (wizardPrefs.contains("show")) {
          AppLogger.info("SyncHelperApi5", "show wizard");
          final SharedPreferences.Editor editor = context.getSharedPreferences("com.evrizo.mobile.android.wizard", Context.MODE_PRIVATE).edit();
          editor.putBoolean("show", true);
          editor.apply();
        }
      }

      final Account acct = new Account(AccountManager2.getInstance().getUserLogin(), "com.evrizo.mobile.android.alltelea3");
      final Bundle options = new Bundle();
      options.putString(AccountField.UserDomain.name(), AccountManager2.getInstance().getString(AccountField.UserDomain, ""));
      options.putString(AccountField.ServerAddress.name(), AccountManager2.getInstance().getString(AccountField.ServerAddress, ""));
      options.putString(AccountField.Ticket.name(), AccountManager2.getInstance().getString(AccountField.Ticket, ""));
      options.putString(AccountField.UserName.name(), AccountManager2.getInstance().getString(AccountField.UserName, ""));

      // The result of addAccountExplicitly is not checked: the account is cached and set up for
      // sync even if it already existed.
      am.addAccountExplicitly(acct, null, options);
      account = acct;

      // Makes the account syncable for contacts, syncs it on change, and adds the 24-hour periodic
      // sync with empty extras.
      ContentResolver.setIsSyncable(acct, ContactsContract.AUTHORITY, 1);
      ContentResolver.setSyncAutomatically(acct, ContactsContract.AUTHORITY, true);
      ContentResolver.addPeriodicSync(acct, ContactsContract.AUTHORITY, new Bundle(), syncIntervalSeconds);
    }
  }

  @Override
  public void requestSync(Context context) {
    if (hasSyncAccount(context) == true) {
      // Goes through the ten-minute throttle, since ignoreInterval is false.
      forceLocalSync(context, false);
    }
  }

  @Override
  public boolean hasSyncAccount(Context context) {
    AccountManager accountManager = AccountManager.get(context.getApplicationContext());
    final Account[] accounts = accountManager.getAccountsByType("com.evrizo.mobile.android.alltelea3");
    for (Account acc : accounts) {
      if ( acc.name.equals(AccountManager2.getInstance().getUserLogin()) ) {
        // Besides answering, this replaces the cached account with the match it finds, so calling
        // it before ensureSyncAccount can make that method do nothing.
        account = acc;
        return true;
      }
    }
    return false;
  }

  @Override
  public void removeSyncAccount(Context context) {
    AccountManager am = AccountManager.get(context.getApplicationContext());
    // Every account of this type is removed, whatever its name, and its contacts sync is cancelled
    // and made non-syncable.
    final Account[] accounts = am.getAccounts();
    for ( Account acct: accounts ) {
      if ( acct.type.equals("com.evrizo.mobile.android.alltelea3")) {
        AppLogger.info("SyncHelperApi5", "removeSyncAccount -> " + acct.type);
        am.removeAccountExplicitly(acct);
        ContentResolver.cancelSync(acct, ContactsContract.AUTHORITY);
        ContentResolver.setIsSyncable(acct, ContactsContract.AUTHORITY, 0);
      }
    }
    account = null;
  }

  public void forceLocalSync(Context context, boolean ignoreInterval) {
    // Disabled sync returns before the throttle check, so lastSyncTime is left as it was.
    if (!SyncSettings.INSTANCE.isSyncEnabled()) return;

    final long now = System.currentTimeMillis();
    // Example: lastSyncTime 1,000,000 and now 1,300,000 give 300,000 < 600,000, so the call
    // returns; with ignoreInterval true it goes on. lastSyncTime is set only when the task finds
    // an account, so a pass without one does not start a new window.
    if (!ignoreInterval && (now - lastSyncTime) < minSyncIntervalMillis) {
      return;
    }

    AppLogger.debug("SyncHelperApi5", "forceLocalSync...start timer!");
    try {
      // A weak reference, so a pending task does not keep the caller's context alive.
      final WeakReference<Context> contextRef = new WeakReference<Context>(context);

      if (timer != null) {
        // Cancelling drops any task still pending and ends the old timer's thread; a cancelled
        // Timer cannot schedule again, so a new one is built.
        timer.cancel();
        timer.purge();
      }
      timer = new Timer();
      // A delay of 0 runs the task at once on the new timer's own thread.
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          AppLogger.debug("SyncHelperApi5", "forceLocalSync...Start sync now!!!");
  
          AccountManager accountManager = AccountManager.get(contextRef.get());
          final Account[] accounts = accountManager.getAccountsByType("com.evrizo.mobile.android.alltelea3");
          if (accounts.length > 0) {
            // If no account name matches the login, the first account of the type is used.
            Account acc = accounts[0];
            for (Account tmp : accounts) {
              if ( tmp.name.equals(AccountManager2.getInstance().getUserLogin()) ) {
                acc = tmp;
              }
            }
  
            ContentResolver.setIsSyncable(acc, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(acc, ContactsContract.AUTHORITY, true);
            Bundle settings = new Bundle();
            // Manual and expedited extras ask the framework to run the sync now instead of waiting
            // for its own schedule.
            settings.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(acc, ContactsContract.AUTHORITY, settings);
            lastSyncTime = System.currentTimeMillis();
          }
        }
      }, 0);
    } catch (Exception e) {
      AppLogger.info("SyncHelperApi5", "forceLocalSync..." + e);
      e.printStackTrace();
    }
  }
}
