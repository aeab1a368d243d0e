/*
 * Mirrors the server's contact list into ContactsProvider. refreshContacts copies every JSON field
 * of each contact into a row as text and sets inlist. Where the stored card or image version
 * differs from the incoming one, it also sets vcardSync or imgSync to UPDATING. removeContact
 * deletes on the server first and removes the local row only after a 2xx answer.
 */
package com.evrizo.mobile.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.Iterator;

import logging.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's contact list on the server, mirrored into the contacts table.
 */
public class ContactsManager {
  private static final ContactsManager instance = new ContactsManager();

  public static ContactsManager getInstance() {
    return instance;
  }

  /**
   * Fetches the contacts that hold filter and upserts each by id, in the list. A new contact, or one
   * whose card or image version changed, is marked for its card or image to be fetched.
   */
  public void refreshContacts(String filter) {
    // A failed request, or a body that is not a JSON array, returns here and changes nothing.
    final JSONArray contacts = ServerRequest.getArray("/contacts?filter=" + Uri.encode(filter));
    if (contacts == null)
      return;
    final ContentResolver resolver = EvrizoApplication.getInstance().getContentResolver();
    try {
      for (int i = 0; i < contacts.length(); i++) {
        final JSONObject contact = contacts.getJSONObject(i);
        final String id = contact.getString("id");
        final ContentValues values = new ContentValues();
        for (Iterator<String> keys = contact.keys(); keys.hasNext();) {
          final String key = keys.next();
          // Every JSON key becomes the column of the same name, so the server's field names must
          // match contacts columns. JSON null stays SQL NULL, and numbers or booleans are stored
          // as their text.
          values.put(key, contact.isNull(key) ? null : contact.get(key).toString());
        }
        values.put("inlist", 1);
        // Reads the stored versions by id to compare them with the incoming ones.
        final Cursor stored = resolver.query(ContactsProvider.RAW_CONTACTS_URI, new String[] { "vcaver", "imgver" }, "id = ?", new String[] { id }, null);
        try {
          final boolean known = stored.moveToFirst();
          // TextUtils.equals counts two nulls as equal, so a known contact with no vcaver either
          // stored or incoming is not flagged. Stored vcaver 3 with incoming 4 flags the card.
          if (!known || !TextUtils.equals(stored.getString(0), values.getAsString("vcaver")))
            values.put("vcardSync", ContactsProvider.SyncStatus.UPDATING.name());
          if (!known || !TextUtils.equals(stored.getString(1), values.getAsString("imgver")))
            values.put("imgSync", ContactsProvider.SyncStatus.UPDATING.name());
        } finally {
          stored.close();
        }
        // Updates by id first and inserts only when no row matched, keeping one row per id.
        if (resolver.update(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, id), values, null, null) == 0)
          resolver.insert(ContactsProvider.CONTACTS_URI, values);
      }
    } catch (JSONException e) {
      // A malformed entry stops the loop: contacts before it stay written and those after it are
      // skipped.
      AppLogger.info("ContactsManager", "refreshContacts: " + e);
    }
  }

  /** Deletes the contact on the server; once that succeeds, the local row goes too. */
  public void removeContact(String id) {
    if (ServerRequest.send("DELETE", "/contacts/" + Uri.encode(id)) != null)
      EvrizoApplication.getInstance().getContentResolver().delete(ContactsProvider.RAW_CONTACTS_URI, "id = ?", new String[] { id });
  }
}
