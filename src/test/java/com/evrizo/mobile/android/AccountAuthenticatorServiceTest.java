/*
 * Robolectric test of the account authenticator service. The service binds only for the
 * authenticator intent, and addAccount returns nothing until a login is stored. After that it
 * creates an account named after the login, with the stored Ticket, ServerAddress and UserDomain
 * as user data.
 */
package com.evrizo.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.evrizo.mobile.android.auth.AccountAuthenticatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorServiceTest {

  @Test
  public void addAccountFromTheAccountSettingsCreatesTheUsersAccount() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Granted so that the service may use AccountManager under Robolectric.
    Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
    AccountAuthenticatorService service = Robolectric.setupService(AccountAuthenticatorService.class);
    // Any other intent action gets no binder.
    assertNull(service.onBind(new Intent(Intent.ACTION_VIEW)));
    IBinder binder = service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
    IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);
    Bundle[] result = new Bundle[1];
    // Keeps the result bundle in an array, because the anonymous class can only write through a
    // final reference; errors and continuations are ignored.
    IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
      @Override
      public void onResult(Bundle value) {
        result[0] = value;
      }

      @Override
      public void onRequestContinued() {
      }

      @Override
      public void onError(int errorCode, String errorMessage) {
      }
    };

    // No user logged in: no account.
    authenticator.addAccount(response, Fixtures.ACCOUNT_TYPE, null, null, new Bundle());
    // With no stored login, onResult is never called.
    assertNull(result[0]);
    assertEquals(0, AccountManager.get(app).getAccountsByType(Fixtures.ACCOUNT_TYPE).length);

    Fixtures.account("mia", "ticket", "http://127.0.0.1:1");
    authenticator.addAccount(response, Fixtures.ACCOUNT_TYPE, null, null, new Bundle());
    assertEquals("mia", result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
    Account account = new Account("mia", Fixtures.ACCOUNT_TYPE);
    assertEquals("ticket", AccountManager.get(app).getUserData(account, "Ticket"));
    assertEquals("http://127.0.0.1:1", AccountManager.get(app).getUserData(account, "ServerAddress"));
    // UserDomain was never stored, so it comes through as an empty string rather than null.
    assertEquals("", AccountManager.get(app).getUserData(account, "UserDomain"));
  }
}
