/*
 * Downloads one contact image and upserts it into the image table through ContactsProvider, with
 * the contact id in the URI path. A failed request leaves the stored image untouched.
 */
package com.evrizo.mobile.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.evrizo.mobile.android.providers.ContactsProvider;

/**
 * Fetches contacts' images from the server.
 */
public class AvatarManager {
  private static final AvatarManager instance = new AvatarManager();

  public static AvatarManager getInstance() {
    return instance;
  }

  /** Stores the server's image of id, of the given version, through image/id. */
  public void requestAvatar(String id, String version) {
    // A null version is sent as an empty query value, not as the text null.
    final byte[] image = ServerRequest.send("GET", "/avatars/" + Uri.encode(id) + "?version=" + (version == null ? "" : Uri.encode(version)));
    if (image == null)
      return;
    final ContentResolver resolver = EvrizoApplication.getInstance().getContentResolver();
    final Uri uri = Uri.withAppendedPath(ContactsProvider.IMAGE_URI, id);
    final ContentValues values = new ContentValues();
    values.put("data", image);
    // Updates first, and only when no row matched adds cid and inserts, so repeated calls keep one
    // image per id.
    if (resolver.update(uri, values, null, null) == 0) {
      values.put("cid", id);
      resolver.insert(uri, values);
    }
  }
}
