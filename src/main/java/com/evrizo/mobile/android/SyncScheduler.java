/*
 * Replaces one stored card with the server's JSON array of typed fields. Another contact's card
 * goes to VCARD_URI under its id, and that contact's vcardSync is then set to the current time.
 * When id equals the stored UserId, the card is the user's own and goes to PERSONAL_PRESENCE_URI.
 * Listeners of VCARD_URI are notified in both cases.
 */
package com.evrizo.mobile.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.evrizo.mobile.android.providers.ContactsProvider;

import logging.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches cards from the server: a contact's, or the user's own details.
 */
public class SyncScheduler {
  private static final SyncScheduler instance = new SyncScheduler();

  public static SyncScheduler getInstance() {
    return instance;
  }

  /** Replaces the stored card of id with the server's, then notifies VCARD_URI. */
  public void requestSync(String id) {
    final JSONArray card = ServerRequest.getArray("/vcards/" + Uri.encode(id));
    if (card == null)
      return;
    final ContentResolver resolver = EvrizoApplication.getInstance().getContentResolver();
    final boolean own = id.equals(AccountManager2.getInstance().getUserId());
    final Uri target = own ? ContactsProvider.PERSONAL_PRESENCE_URI : Uri.withAppendedPath(ContactsProvider.VCARD_URI, id);
    try {
      // For the user's own card the row of type 999, which ConnectionManager's sign-in writes, is
      // kept, and all other personal rows are replaced.
      if (own)
        resolver.delete(target, "type <> ?", new String[] { "999" });
      else
        resolver.delete(target, null, null);
      for (int i = 0; i < card.length(); i++) {
        final JSONObject field = card.getJSONObject(i);
        final ContentValues values = new ContentValues();
        // getInt throws JSONException when type is missing, which ends the loop with the earlier
        // fields already inserted. optString gives an empty string when data1 is missing.
        values.put("type", field.getInt("type"));
        values.put("data1", field.optString("data1"));
        if (!own)
          values.put("cid", id);
        resolver.insert(target, values);
      }
    } catch (JSONException e) {
      AppLogger.info("SyncScheduler", "requestSync: " + e);
    }
    // Replaces the UPDATING mark that ContactsManager sets with a millisecond timestamp.
    if (!own) {
      final ContentValues synced = new ContentValues();
      synced.put("vcardSync", System.currentTimeMillis());
      resolver.update(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, id), synced, null, null);
    }
    resolver.notifyChange(ContactsProvider.VCARD_URI, null);
  }
}
