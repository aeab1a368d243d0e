/*
 * Reads the signed-in account from private SharedPreferences, one key per AccountField under its
 * enum name. Each getter looks the key up again on every call, so a value written later is seen at
 * once. The login and id getters give null when the key is absent.
 */
package com.evrizo.mobile.android;

import android.content.Context;

/**
 * The signed-in user's account, kept in SharedPreferences "com.evrizo.mobile.android.account" under
 * the AccountField names; the sign-in screen that writes them is not part of this app.
 */
public class AccountManager2 {
  public static enum AccountField { UserLogin, UserId, UserName, UserDomain, ServerAddress, Ticket }

  private static final AccountManager2 instance = new AccountManager2();

  public static AccountManager2 getInstance() {
    return instance;
  }

  public String getString(AccountField field, String defaultValue) {
    // Needs EvrizoApplication.onCreate to have run, because getInstance returns null until then.
    return EvrizoApplication.getInstance()
        .getSharedPreferences("com.evrizo.mobile.android.account", Context.MODE_PRIVATE)
        .getString(field.name(), defaultValue);
  }

  public String getUserLogin() {
    return getString(AccountField.UserLogin, null);
  }

  public String getUserId() {
    return getString(AccountField.UserId, null);
  }
}
