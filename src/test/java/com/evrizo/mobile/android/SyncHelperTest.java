/*
 * Robolectric test of SyncHelper, covering how the sync account follows the login, how the
 * syncEnabled setting gates requests and how repeated requests are throttled. Requests are counted
 * through ShadowContentResolver's status for the contacts authority.
 */
package com.evrizo.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.provider.ContactsContract;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import synchelper.SyncHelper;

@RunWith(RobolectricTestRunner.class)
public class SyncHelperTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private int syncRequests(Account account) {
    // A null status means nothing was requested yet for this account and authority, so it counts
    // as zero.
    ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY);
    return status == null ? 0 : status.syncRequests;
  }

  @Test
  public void theSyncAccountFollowsTheLoginAndSyncsAreThrottled() throws Exception {
    SyncHelper helper = SyncHelper.getInstance();
    Fixtures.account("ann", "ticket", "");
    // Signing in as ann and then as mia must leave only mia's account of this type, so
    // ensureSyncAccount replaces the earlier login's account instead of adding one.
    helper.ensureSyncAccount(app);
    Fixtures.account("mia", "ticket", "");
    helper.ensureSyncAccount(app);
    Account mia = new Account("mia", Fixtures.ACCOUNT_TYPE);
    assertEquals(List.of(mia), List.of(AccountManager.get(app).getAccountsByType(Fixtures.ACCOUNT_TYPE)));
    assertTrue(helper.hasSyncAccount(app));

    // Sync turned off in the settings: no request.
    app.getSharedPreferences("com.evrizo.mobile.android.settings", 0).edit().putBoolean("syncEnabled", false).commit();
    helper.requestSync(app);
    // The fixed sleeps give a possibly asynchronous request time to arrive before a count is
    // checked, since no wait can prove that nothing arrived.
    Thread.sleep(300);
    assertEquals(0, syncRequests(mia));

    app.getSharedPreferences("com.evrizo.mobile.android.settings", 0).edit().putBoolean("syncEnabled", true).commit();
    helper.requestSync(app);
    // Fixtures.await waits for the first request to arrive. The pause after it lets that request
    // settle, so the next call falls inside the throttle window and must leave the count at 1.
    Fixtures.await(() -> syncRequests(mia) == 1);
    Thread.sleep(100);
    // Within ten minutes of the last one, a request is dropped.
    helper.requestSync(app);
    Thread.sleep(300);
    assertEquals(1, syncRequests(mia));

    // Removing the account must leave no account of the type, and hasSyncAccount must then report
    // false.
    helper.removeSyncAccount(app);
    assertEquals(0, AccountManager.get(app).getAccountsByType(Fixtures.ACCOUNT_TYPE).length);
    assertFalse(helper.hasSyncAccount(app));
  }
}
