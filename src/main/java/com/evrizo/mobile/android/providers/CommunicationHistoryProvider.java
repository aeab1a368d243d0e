/*
 * Serves four content URIs (history, missed calls, voicemails, raw history) by forwarding each
 * call through the ContentResolver to ContactsProvider, which holds the data. UriMatcher maps each
 * incoming URI to a code, and each method picks the matching ContactsProvider URI. Inserts and
 * updates are sent to ContactsProvider.HISTORY_URI, and every query cursor is told to watch that
 * same URI, so a write through any view refreshes open cursors on all four. Unmatched URIs behave
 * differently per method: delete and update return 0, getType returns null and query throws.
 */
package com.evrizo.mobile.android.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class CommunicationHistoryProvider extends ContentProvider {
  /**
   * All four URIs share one authority, and their last path segments must match the paths
   * registered with uriMatcher below, or match() returns NO_MATCH.
   */
  public static final Uri historyUri      = Uri.parse("content://com.evrizo.mobile.android.alltelea3.communication_history/history");
  public static final Uri missedCallsUri  = Uri.parse("content://com.evrizo.mobile.android.alltelea3.communication_history/missed_calls");
  public static final Uri voicemailsUri   = Uri.parse("content://com.evrizo.mobile.android.alltelea3.communication_history/voicemails");
  public static final Uri historyRawUri   = Uri.parse("content://com.evrizo.mobile.android.alltelea3.communication_history/history_raw");

  /**
   * Codes returned by uriMatcher.match(); any URI not registered yields NO_MATCH and falls to each
   * switch's default branch.
   */
  private static final int    HISTORY         = 1;
  private static final int    MISSED_CALLS    = 2;
  private static final int    VOICEMAILS      = 3;
  private static final int    HISTORY_RAW     = 4;
  private static final UriMatcher uriMatcher;
  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("com.evrizo.mobile.android.alltelea3.communication_history", "history",     HISTORY);
    uriMatcher.addURI("com.evrizo.mobile.android.alltelea3.communication_history", "missed_calls", MISSED_CALLS);
    uriMatcher.addURI("com.evrizo.mobile.android.alltelea3.communication_history", "voicemails",   VOICEMAILS);
    uriMatcher.addURI("com.evrizo.mobile.android.alltelea3.communication_history", "history_raw", HISTORY_RAW);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Stays 0 for an unmatched URI, so nothing is deleted.
    int ret = 0;
    switch(uriMatcher.match(uri)) {
      // Each view passes its own URI on, so a delete through missed_calls or voicemails is
      // limited to that kind of entry.
      case HISTORY:
        ret = getContext().getContentResolver().delete(ContactsProvider.HISTORY_URI, selection, selectionArgs);
        break;
      case VOICEMAILS:
        ret = getContext().getContentResolver().delete(ContactsProvider.VOICEMAILS_URI, selection, selectionArgs);
        break;
      case MISSED_CALLS:
        ret = getContext().getContentResolver().delete(ContactsProvider.MISSED_CALLS_URI, selection, selectionArgs);
        break;
      case HISTORY_RAW:
        ret = getContext().getContentResolver().delete(ContactsProvider.HISTORY_RAW_URI, selection, selectionArgs);
        break;
      default:
        break;
    }
    return ret;
  }

  @Override
  public String getType(Uri uri) {
    // Each view reports a "vnd.android.cursor.dir" type, meaning a list of rows; an unknown URI
    // gets null.
    String ret = null;
    switch(uriMatcher.match(uri)) {
      case HISTORY:
        ret = "vnd.android.cursor.dir/vnd.evrizo.history";
      break;
      case MISSED_CALLS:
        ret = "vnd.android.cursor.dir/vnd.evrizo.history.missed_calls";
      break;
      case VOICEMAILS:
        ret = "vnd.android.cursor.dir/vnd.evrizo.history.voicemails";
      break;
      case HISTORY_RAW:
        ret = "vnd.android.cursor.dir/vnd.evrizo.history.history_raw";
      break;
      default:
      break;
    }

    return ret;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // The incoming URI is ignored, so an insert through any of the four views lands in
    // HISTORY_URI. The values are copied into a new ContentValues, and null becomes an empty one.
    ContentValues cv = values  != null ? new ContentValues(values) : new ContentValues();
    return getContext().getContentResolver().insert(ContactsProvider.HISTORY_URI, cv);
  }

  @Override
  public boolean onCreate() {
    // Nothing to set up: every call is forwarded to the resolver when it is made.
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Unlike delete and update, an unmatched URI here raises IllegalArgumentException instead of
    // returning an empty result.
    Cursor cursor = null;
    switch(uriMatcher.match(uri)) {
      // Each view reads its own ContactsProvider URI but watches HISTORY_URI, the one URI that
      // inserts and updates here are sent to.
      case HISTORY:
        cursor = getContext().getContentResolver().query(ContactsProvider.HISTORY_URI, projection, selection, selectionArgs, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsProvider.HISTORY_URI); // observes HISTORY_URI instead of CommunicationHistoryProvider.historyUri
      break;
      case VOICEMAILS:
        cursor = getContext().getContentResolver().query(ContactsProvider.VOICEMAILS_URI, projection, selection, selectionArgs, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsProvider.HISTORY_URI); // observes HISTORY_URI instead of CommunicationHistoryProvider.voicemailsUri
      break;
      case MISSED_CALLS:
        cursor = getContext().getContentResolver().query(ContactsProvider.MISSED_CALLS_URI, projection, selection, selectionArgs, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsProvider.HISTORY_URI); // observes HISTORY_URI instead of CommunicationHistoryProvider.missedCallsUri
      break;
      case HISTORY_RAW:
        cursor = getContext().getContentResolver().query(ContactsProvider.HISTORY_RAW_URI, projection, selection, selectionArgs, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsProvider.HISTORY_URI);
      break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);      
    }
    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Only history, missed_calls and voicemails are updated, and all three write to HISTORY_URI,
    // so the view used does not narrow the rows: only selection does. history_raw and unmatched
    // URIs return 0.
    int ret = 0;
    switch(uriMatcher.match(uri)) {
      case HISTORY: case MISSED_CALLS: case VOICEMAILS:
        ret = getContext().getContentResolver().update(ContactsProvider.HISTORY_URI, values, selection, selectionArgs);
      break;
    }
    return ret;
  }

  public static enum CallType { MISSED_CALL, INCOMING_CALL, OUTGOING_CALL, VOICEMAIL, FAX, RECORDING, IM }
}
