/*
 * Decides whether an account may be created from the stored login alone. TextUtils.isEmpty treats
 * a missing (null) login and an empty one alike, and both give false.
 */
package com.evrizo.mobile.android;

import android.text.TextUtils;

/**
 * What the app's settings allow.
 */
public class AppSettings {
  private static final AppSettings instance = new AppSettings();

  public static AppSettings getInstance() {
    return instance;
  }

  /** An account is named after the user login, so one can be added only while a login is set. */
  public boolean canAddAccount() {
    return !TextUtils.isEmpty(AccountManager2.getInstance().getUserLogin());
  }
}
