/*
 * Robolectric tests that the boot broadcast starts work only when a full session is stored. With
 * one stored, a wake lock is held, the sync account for the login is created and one contacts sync
 * is requested. Sign-in also marks the user's own details row UPDATING. With an empty Ticket none
 * of this happens.
 */
package com.evrizo.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.DirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private void boot() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Runs the broadcast's receivers on the main looper before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void bootWithAStoredSessionSignsInAndStartsTheContactsSync() throws Exception {
    // Port 0 lets the server pick a free port, which port() then reports.
    DirectoryServer server = new DirectoryServer(0, Fixtures.sample());
    try {
      Fixtures.account("mia", "ticket", "http://127.0.0.1:" + server.port());
      boot();

      assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
      Account account = new Account("mia", Fixtures.ACCOUNT_TYPE);
      assertEquals(List.of(account), List.of(AccountManager.get(app).getAccountsByType(Fixtures.ACCOUNT_TYPE)));
      // Sign-in and the sync request run off the main thread, so the test polls instead of
      // asserting at once.
      Fixtures.await(() -> {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY);
        return status != null && status.syncRequests == 1;
      });
      // Signed in: the user's details are marked for refresh.
      Fixtures.await(() -> List.of("UPDATING").equals(Fixtures.strings(
          app.getContentResolver().query(ContactsProvider.PERSONAL_PRESENCE_URI, null, "type = 999", null, null), "data1")));
    } finally {
      server.stop();
    }
  }

  @Test
  public void bootWithoutASessionStartsNothing() {
    // An empty Ticket makes shouldStartOnBoot false.
    Fixtures.account("mia", "", "http://127.0.0.1:1");
    boot();

    assertNull(ShadowPowerManager.getLatestWakeLock());
    assertEquals(0, AccountManager.get(app).getAccountsByType(Fixtures.ACCOUNT_TYPE).length);
  }
}
