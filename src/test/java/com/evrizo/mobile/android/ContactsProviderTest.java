/*
 * Robolectric tests of ContactsProvider and CommunicationHistoryProvider: contacts with search and
 * wiping, personal presence, IM sessions and messages, and the communication history with its
 * filtered views. They pin down what the URIs add to the plain tables, such as list filtering,
 * search by name or number, merging of consecutive messages and deletes limited to a view's rows.
 */
package com.evrizo.mobile.android;

import static com.evrizo.mobile.android.Fixtures.strings;
import static com.evrizo.mobile.android.Fixtures.values;
import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.net.Uri;

import com.evrizo.mobile.android.providers.CommunicationHistoryProvider;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsProviderTest {
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  /**
   * Counts the _id values the URI returns, so the result must include an _id column.
   */
  private int count(Uri uri) {
    return strings(resolver.query(uri, null, null, null, null), "_id").size();
  }

  @Test
  public void contactsAreStoredListedSearchedAndWiped() {
    resolver.insert(ContactsProvider.CONTACTS_URI, values("id", "anna", "fname", "Anna", "lname", "Berg", "inlist", 1));
    // carl is stored with inlist 0, outside the list.
    resolver.insert(ContactsProvider.CONTACTS_URI, values("id", "carl", "fname", "Carl", "lname", "Olsen", "inlist", 0));
    // Updating through the id path touches exactly one row.
    assertEquals(1, resolver.update(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, "anna"), values("pnumber", "+4930111"), null, null));
    resolver.insert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, "carl"), values("cid", "carl", "type", 8, "data1", "+4930555"));

    // The plain contacts URI lists only rows with inlist 1, so carl is left out.
    assertEquals(List.of("anna"), strings(resolver.query(ContactsProvider.CONTACTS_URI, null, null, null, null), "id"));
    // A path segment searches: OLS finds Olsen, so lname matches on a part in other case, and the
    // search covers contacts outside the list.
    assertEquals(List.of("carl"), strings(resolver.query(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, "OLS"), null, null, null, null), "id"));
    // A number that exists only in carl's card data also finds him, so the search reaches the data
    // table.
    assertEquals(List.of("carl"), strings(resolver.query(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, "+4930555"), null, null, null, null), "id"));
    Uri suggest = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/search_suggest_query/ann");
    // The suggestion query for ann returns anna, with the pnumber set by the update above as the
    // second text line.
    assertEquals(List.of("+4930111"), strings(resolver.query(suggest, null, null, null, null), SearchManager.SUGGEST_COLUMN_TEXT_2));
    // RAW_CONTACTS_URI ignores inlist and returns both rows.
    assertEquals(2, count(ContactsProvider.RAW_CONTACTS_URI));
    // RAW_DATA_URI lists all card data, here carl's one number.
    assertEquals(List.of("+4930555"), strings(resolver.query(ContactsProvider.RAW_DATA_URI, null, null, null, null), "data1"));
    // Deleting one contact's image leaves the others'.
    resolver.insert(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, "anna"), values("cid", "anna", "data", "a"));
    resolver.insert(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, "carl"), values("cid", "carl", "data", "c"));
    // Returns 1, the single row with cid anna.
    assertEquals(1, resolver.delete(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, "anna"), null, null));
    assertEquals(1, count(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, "carl")));

    // DELETE_URI clears both contacts and their data, as the two counts below show.
    resolver.delete(ContactsProvider.DELETE_URI, null, null);
    assertEquals(0, count(ContactsProvider.RAW_CONTACTS_URI));
    assertEquals(0, count(ContactsProvider.RAW_DATA_URI));
  }

  @Test
  public void personalPresenceIsInsertedQueriedUpdatedAndDeleted() {
    resolver.insert(ContactsProvider.PERSONAL_PRESENCE_URI, values("type", 5, "data1", "Available"));
    // Updates by selection; the row keeps its type 5.
    resolver.update(ContactsProvider.PERSONAL_PRESENCE_URI, values("data1", "Busy"), "type = ?", new String[] { "5" });
    assertEquals(List.of("Busy"), strings(resolver.query(ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null), "data1"));
    // The alternative URI reads the same rows.
    assertEquals(List.of("Busy"), strings(resolver.query(ContactsProvider.PERSONAL_PRESENCE_ALT_URI, null, null, null, null), "data1"));
    assertEquals(1, resolver.delete(ContactsProvider.PERSONAL_PRESENCE_URI, "type = ?", new String[] { "5" }));
    assertEquals(0, count(ContactsProvider.PERSONAL_PRESENCE_URI));
  }

  @Test
  public void imSessionsAndMessages() {
    resolver.insert(ContactsProvider.IMSESSIONS_URI, values("cid", "anna", "localCpt", "s1", "dispName", "Anna", "active", 1));
    // A session is found by the contact id appended to the URI.
    assertEquals(List.of("Anna"), strings(resolver.query(Uri.withAppendedPath(ContactsProvider.IMSESSIONS_URI, "anna"), null, null, null, null), "dispName"));

    // Two messages of one session, same sender and type, in time order: the later is appended.
    resolver.insert(ContactsProvider.IMMESSAGES_URI, values("session", "s1", "cid", "anna", "mType", "text", "time", 1000, "mData", "Hi", "mId", "1", "isRead", 1));
    resolver.insert(ContactsProvider.IMMESSAGES_URI, values("session", "s1", "cid", "anna", "mType", "text", "time", 2000, "mData", "How are you?", "mId", "2", "isRead", 1));
    // Another sender starts a row of its own.
    resolver.insert(ContactsProvider.IMMESSAGES_URI, values("session", "s1", "cid", "me", "mType", "text", "time", 3000, "mData", "Fine", "mId", "3", "isRead", 1));
    // Merged text is joined with a newline and merged ids with a comma, in time order; merging
    // needs the same session, sender and mType.
    assertEquals(List.of("Hi\nHow are you?", "Fine"), strings(resolver.query(ContactsProvider.IMMESSAGES_URI, null, null, null, "time"), "mData"));
    assertEquals(List.of("1,2", "3"), strings(resolver.query(ContactsProvider.IMMESSAGES_URI, null, null, null, "time"), "mId"));
    // UNREAD_URI lists sessions by dispName while they have messages with isRead 1, so in this
    // provider isRead 1 marks a message as unread.
    assertEquals(List.of("Anna"), strings(resolver.query(ContactsProvider.UNREAD_URI, null, null, null, null), "dispName"));

    // Counts two rows, the merged one and Fine, not three messages.
    assertEquals(2, resolver.update(ContactsProvider.IMMESSAGES_URI, values("isRead", 0), "session = ?", new String[] { "s1" }));
    assertEquals(0, strings(resolver.query(ContactsProvider.UNREAD_URI, null, null, null, null), "dispName").size());
    assertEquals(2, resolver.delete(ContactsProvider.IMMESSAGES_URI, null, null));
    // A delete with no selection removes the one session.
    assertEquals(1, resolver.delete(ContactsProvider.IMSESSIONS_URI, null, null));
  }

  @Test
  public void communicationHistoryAndItsViews() {
    resolver.insert(ContactsProvider.CONTACTS_URI, values("id", "anna", "avail", "online"));
    resolver.insert(Uri.withAppendedPath(ContactsProvider.VCARD_URI, "anna"), values("cid", "anna", "type", 8, "data1", "+4930111"));
    for (CommunicationHistoryProvider.CallType type : List.of(CommunicationHistoryProvider.CallType.MISSED_CALL,
        CommunicationHistoryProvider.CallType.VOICEMAIL, CommunicationHistoryProvider.CallType.IM,
        CommunicationHistoryProvider.CallType.OUTGOING_CALL))
      resolver.insert(CommunicationHistoryProvider.historyUri, values("cid", "anna", "number", "+4930111", "type", type.name(), "time", 1000));

    // HISTORY_URI is the joined view: avail comes from contacts and number_type from the card row
    // whose data1 equals the number, here type 8.
    assertEquals(List.of("online"), strings(resolver.query(ContactsProvider.HISTORY_URI, null, "type = 'MISSED_CALL'", null, null), "avail"));
    assertEquals(List.of("8"), strings(resolver.query(ContactsProvider.HISTORY_URI, null, "type = 'MISSED_CALL'", null, null), "number_type"));
    assertEquals(List.of("MISSED_CALL"), strings(resolver.query(ContactsProvider.MISSED_CALLS_URI, null, null, null, null), "type"));
    assertEquals(List.of("VOICEMAIL"), strings(resolver.query(ContactsProvider.VOICEMAILS_URI, null, null, null, null), "type"));
    // The inbox takes missed calls, voicemail, fax and IM, so the outgoing call is left out,
    // giving 3.
    assertEquals(3, count(ContactsProvider.INBOX_URI));
    // Ordered by _id, which is insert order, with the voicemail removed.
    assertEquals(List.of("MISSED_CALL", "IM"), strings(resolver.query(ContactsProvider.INBOX_NO_VOICEMAIL_URI, null, null, null, "_id"), "type"));
    assertEquals(4, count(ContactsProvider.HISTORY_RAW_URI));

    // The history provider's URIs give the same counts as ContactsProvider's.
    assertEquals(4, count(CommunicationHistoryProvider.historyUri));
    assertEquals(1, count(CommunicationHistoryProvider.missedCallsUri));
    assertEquals(1, count(CommunicationHistoryProvider.voicemailsUri));
    assertEquals(4, count(CommunicationHistoryProvider.historyRawUri));
    // Changing the type moves the entry out of the missed-calls view, so the update reaches
    // comhistory.
    assertEquals(1, resolver.update(CommunicationHistoryProvider.missedCallsUri, values("type", "INCOMING_CALL"), "type = ?", new String[] { "MISSED_CALL" }));
    assertEquals(0, count(CommunicationHistoryProvider.missedCallsUri));
    // A delete through a view, with no selection, takes only that view's entries.
    assertEquals(1, resolver.delete(CommunicationHistoryProvider.voicemailsUri, null, null));
    // Three entries remain after the voicemail delete, and the raw URI with no selection removes
    // them all.
    assertEquals(3, resolver.delete(CommunicationHistoryProvider.historyRawUri, null, null));
    assertEquals(0, count(ContactsProvider.HISTORY_URI));
  }
}
