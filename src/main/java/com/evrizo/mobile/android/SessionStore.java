/*
 * Tells boot code whether to start. Both the user login and the Ticket must be non-empty in the
 * stored account; a null or empty value in either gives false.
 */
package com.evrizo.mobile.android;

import android.text.TextUtils;

import com.evrizo.mobile.android.AccountManager2.AccountField;

/**
 * The stored session: the user login and the ticket of the last sign-in.
 */
public class SessionStore {
  private static final SessionStore instance = new SessionStore();

  public static SessionStore getInstance() {
    return instance;
  }

  /** True while a session is stored. */
  public boolean shouldStartOnBoot() {
    final AccountManager2 account = AccountManager2.getInstance();
    return !TextUtils.isEmpty(account.getUserLogin()) && !TextUtils.isEmpty(account.getString(AccountField.Ticket, null));
  }
}
