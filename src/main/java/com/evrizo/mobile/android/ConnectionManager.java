/*
 * Signs in to the server with the stored login and ticket and remembers which server, login and
 * ticket combination last succeeded. Later calls skip the request until one of those stored values
 * changes or force is set. On success it marks the user's own presence row of type 999 as UPDATING
 * in ContactsProvider, whether that row existed before or not.
 */
package com.evrizo.mobile.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.evrizo.mobile.android.AccountManager2.AccountField;
import com.evrizo.mobile.android.providers.ContactsProvider;

/**
 * The sign-in to the app's server.
 */
public class ConnectionManager {
  private static final ConnectionManager instance = new ConnectionManager();
  /** The server, login and ticket of the current sign-in, or null. */
  private volatile String signedInAs;

  public static ConnectionManager getInstance() {
    return instance;
  }

  /**
   * Signs in unless signed in already with the stored account and not forced; on a background
   * thread when inBackground.
   */
  public void ensureConnected(boolean inBackground, boolean force) {
    final AccountManager2 account = AccountManager2.getInstance();
    final String login = account.getString(AccountField.UserLogin, "");
    final String ticket = account.getString(AccountField.Ticket, "");
    // The key joins the three values with spaces: for example, server srv, login mia and ticket t
    // give "srv mia t". Changing any one of them makes it differ from signedInAs.
    final String session = account.getString(AccountField.ServerAddress, "") + " " + login + " " + ticket;
    // A failed sign-in leaves signedInAs as it was, so the next call tries again.
    if (!force && session.equals(signedInAs))
      return;
    final Runnable signIn = new Runnable() {
      @Override
      public void run() {
        if (ServerRequest.send("GET", "/login?user=" + Uri.encode(login) + "&ticket=" + Uri.encode(ticket)) == null)
          return;
        // Set only after a 2xx answer, and to the session captured before the request rather than
        // to a fresh read.
        signedInAs = session;
        // The user's details are marked for refresh.
        final ContentResolver resolver = EvrizoApplication.getInstance().getContentResolver();
        final ContentValues values = new ContentValues();
        values.put("data1", ContactsProvider.SyncStatus.UPDATING.name());
        // Upserts: updates the row of type 999 when it exists, otherwise inserts one with that
        // type.
        if (resolver.update(ContactsProvider.PERSONAL_PRESENCE_URI, values, "type = ?", new String[] { "999" }) == 0) {
          values.put("type", 999);
          resolver.insert(ContactsProvider.PERSONAL_PRESENCE_URI, values);
        }
      }
    };
    // Without inBackground the caller's thread blocks on the request, for as long as
    // ServerRequest's timeouts allow.
    if (inBackground)
      new Thread(signIn, "SignIn").start();
    else
      signIn.run();
  }
}
