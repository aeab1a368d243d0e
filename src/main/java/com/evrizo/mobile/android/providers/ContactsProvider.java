/*
 * Serves contacts, vCard data rows, avatar images, personal presence, IM sessions and messages,
 * and a communication history from one SQLite database through the Android ContentProvider
 * interface. Each entry point (query, insert, update, delete, getType, openFile) matches the
 * incoming URI against the shared static URI_MATCHER and sends the call to a table, a database
 * view or a helper for that match code. The writable database opened in onCreate is shared by
 * every call. Several read paths have side effects: before returning rows they check a sync status
 * column and may call AvatarManager, SyncScheduler, ConnectionManager or ContactsManager, so a
 * read can trigger refresh requests. Returned cursors mostly carry a notification URI, so
 * observers reload when a change on that URI is signalled.
 */
package com.evrizo.mobile.android.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import com.evrizo.mobile.android.AvatarManager;
import com.evrizo.mobile.android.AccountManager2;
import com.evrizo.mobile.android.ConnectionManager;
import com.evrizo.mobile.android.ContactsManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.SyncScheduler;
import com.evrizo.mobile.android.EvrizoApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;

import db.CommunicationDatabaseHelper;

public class ContactsProvider extends ContentProvider  {

	/**
	 * Sync states stored by name() in text columns such as contactSync, imgSync, vcardSync and the
	 * data1 column of pers_pres. Readers compare the column text with UPDATING.name(), and delete
	 * writes DELETING.name() before removing a contact. The same columns also receive a
	 * millisecond timestamp after a sync request or image write, which then equals no state name.
	 */
	public static enum SyncStatus {
		UPDATING, POSTING, DELETING
	}

	/**
	 * Public URIs for clients. Each path must match a pattern registered in the static block, or
	 * the operations fall into their default branches.
	 */
	public static final Uri HISTORY_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/history");
	public static final Uri MISSED_CALLS_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/missed_calls");
	public static final Uri VOICEMAILS_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/voicemails");
	public static final Uri INBOX_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/inbox");
	public static final Uri INBOX_NO_VOICEMAIL_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/inbox_no_voicemail");
	public static final Uri HISTORY_RAW_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/history_raw");
	
	public static final Uri CONTACTS_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/contacts");
	public static final Uri DELETE_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/delete");	
	public static final Uri VCARD_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/vcard");
	public static final Uri IMAGE_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/image");	
	public static final Uri PERSONAL_PRESENCE_URI =	Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/personal_presence");
	public static final Uri PERSONAL_PRESENCE_ALT_URI =	Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/personal_presence_");
	public static final Uri PERSONAL_DETAILS_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/personal_details");
	public static final Uri PERSONAL_DETAILS_NO_FIELDS_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/personal_details_no_fields");
	public static final Uri RAW_CONTACTS_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/raw_contacts");
	public static final Uri RAW_DATA_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/raw_data");
	public static final Uri IMSESSIONS_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/imsessions");
	public static final Uri IMMESSAGES_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/immessages");
	public static final Uri UNREAD_URI = Uri.parse("content://com.evrizo.mobile.android.alltelea3.contact/unread");
	
	/**
	 * Match codes returned by URI_MATCHER. Their values only need to be distinct, because every
	 * switch in this class dispatches on them; the directories path uses the literal 23 and has no
	 * named constant.
	 */
	private static final int CONTACTS = 2;
	private static final int CONTACTS_SEARCH = 1;
	private static final int RAW_DATA = 8;
	private static final int DELETE = 12;	
	private static final int VCARD = 3;
	private static final int IMAGE = 6;

	private static final int PERSONAL_PRESENCE = 9;
	private static final int PERSONAL_PRESENCE_ALT = 13;
	private static final int PERSONAL_DETAILS = 10;
	private static final int PERSONAL_DETAILS_NO_FIELDS = 24;
	private static final int RAW_CONTACTS = 7;
	private static final int SEARCH_SUGGEST = 4;

	private static final int IMSESSIONS = 14;
	private static final int IMMESSAGES = 15;
	private static final int IMSESSION= 16;
	private static final int IMMESSAGE= 17;
	
	private static final int UNREAD= 18;
	
	private static final int HISTORY= 19;
	private static final int MISSED_CALLS= 20;
	private static final int VOICEMAILS= 21;
	private static final int HISTORY_RAW= 22;
	private static final int INBOX= 25;
	private static final int INBOX_NO_VOICEMAIL= 26;

	/**
	 * Built once in the static initializer. UriMatcher.match returns NO_MATCH (-1) for
	 * unregistered paths, and that value lands in each switch's default branch.
	 */
	private static final UriMatcher URI_MATCHER;
	/**
	 * Columns read back from the newest message of a session when insertOrMergeMessage decides
	 * whether to merge.
	 */
	private static final String[] IMMESSAGE_COLUMNS = {"session","cid","mType","time","mData","mId"};

	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		
		URI_MATCHER.addURI("com.evrizo.mobile.android.alltelea3.contact", "image/*", IMAGE);
		URI_MATCHER.addURI("com.evrizo.mobile.android.alltelea3.contact", "contacts", CONTACTS);
		// The "*" matches exactly one path segment, so contacts/<id> maps to CONTACTS_SEARCH while
		// bare contacts maps to CONTACTS. That segment is a contact id in delete and update, but a
		// search prefix in query.
		URI_MATCHER.addURI("com.evrizo.mobile.android.alltelea3.contact", "contacts/*", CONTACTS_SEARCH);
		URI_MATCHER.addURI("com.evrizo.mobile.android.alltelea3.contact", "vcard/*", VCARD);
		URI_MATCHER.addURI("com.evrizo.mobile.android.alltelea3.contact", "raw_contacts", RAW_CONTACTS);
		URI_MATCHER.addURI("com.evrizo.mobile.android.alltelea3.contact", "raw_data", RAW_DATA);
		URI_MATCHER.addURI("com.evrizo.mobile.android.alltelea3.contact", "personal_presence", PERSONAL_PRESENCE);
		URI_MATCHER.addURI("com.evrizo.mobile.android.alltelea3.contact", "personal_presence_", PERSONAL_PRESENCE_ALT);
		URI_MATCHER.addURI("com.evrizo.mobile.android.alltelea3.contact", "personal_details", PERSONAL_DETAILS);
		URI_MATCHER.addURI("com.evrizo.mobile.android.alltelea3.contact", "personal_details_no_fields", PERSONAL_DETAILS_NO_FIELDS);
		URI_MATCHER.addURI("com.evrizo.mobile.android.alltelea3.contact", "delete", DELETE);

		// Both the form with a trailing query segment and the bare form map to SEARCH_SUGGEST.
		URI_MATCHER.addURI("com.evrizo.mobile.android.alltelea3.contact", "search_suggest_query/*", SEARCH_SUGGEST);
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "search_suggest_query", SEARCH_SUGGEST);
		
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "imsessions", IMSESSIONS);
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "imsessions/*", IMSESSION);
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "immessages", IMMESSAGES);
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "immessages/*", IMMESSAGE);
		
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "unread", UNREAD);
		
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "history", HISTORY);
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "missed_calls", MISSED_CALLS);
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "voicemails", VOICEMAILS);
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "inbox", INBOX);
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "history_raw", HISTORY_RAW);
		// Registered with the literal code 23. query returns null for it, and the other operations
		// treat it like an unmatched URI.
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "directories", 23);
		URI_MATCHER.addURI( "com.evrizo.mobile.android.alltelea3.contact", "inbox_no_voicemail", INBOX_NO_VOICEMAIL);

	}

	/**
	 * Opened in onCreate and shared by every operation in this class.
	 */
	private SQLiteDatabase database;
	private CommunicationDatabaseHelper dbHelper;

	
	@Override
	public int delete(Uri uri, String selection,	String[] selectionArgs) {
		
		int returnValue = 0;
		Cursor cursor;
		ContentValues values;

		// Returns the row count reported by SQLiteDatabase.delete. The full wipe and the contact
		// branch return 0, because execSQL and the soft-delete path give no count.
		switch (URI_MATCHER.match(uri)) {
			case RAW_CONTACTS:
				returnValue = database.delete("contacts", selection, selectionArgs);
				break;
			case IMAGE:
				// For image/<cid>, path segment 1 is the contact id whose image rows are removed.
				returnValue = database.delete("images", "cid = ?", new String[] { uri.getPathSegments().get(1) });
				break;
			case RAW_DATA:
				returnValue = database.delete("data", selection, selectionArgs);
				break;
			case DELETE:
				// Empties these tables one after another. comhistory is not listed, so the
				// communication history survives this wipe.
				database.execSQL("DELETE FROM contacts");
				database.execSQL("DELETE FROM data");
				database.execSQL("DELETE FROM images");
				database.execSQL("DELETE FROM pers_pres");
				database.execSQL("DELETE FROM immessages");
				database.execSQL("DELETE FROM imsessions");
				database.execSQL("DELETE FROM managers");
				break;
			case IMMESSAGES:
			case IMSESSION:
			case IMSESSIONS:
			case UNREAD:
				returnValue = deleteIm(uri, selection, selectionArgs);
				break;
			case HISTORY:
				returnValue = database.delete("comhistory", selection, selectionArgs);
				break;
			// A view's URI deletes only the entries of that view
			case MISSED_CALLS:
				// concatenateWhere ANDs the caller's selection onto the subquery. For example, a
				// selection of "x = ?" becomes "(_id IN (SELECT ...)) AND (x = ?)"; a null or
				// empty selection leaves only the subquery.
				returnValue = database.delete("comhistory", DatabaseUtils.concatenateWhere("_id IN (SELECT _id FROM view_missed_calls)", selection), selectionArgs);
				break;
			case VOICEMAILS:
				returnValue = database.delete("comhistory", DatabaseUtils.concatenateWhere("_id IN (SELECT _id FROM view_voicemail)", selection), selectionArgs);
				break;
			case INBOX_NO_VOICEMAIL:
				returnValue = database.delete("comhistory", DatabaseUtils.concatenateWhere("_id IN (SELECT _id FROM view_inbox_no_voicemail)", selection), selectionArgs);
				break;
			case INBOX:
				returnValue = database.delete("comhistory", DatabaseUtils.concatenateWhere("_id IN (SELECT _id FROM view_inbox)", selection), selectionArgs);
				break;			
			case HISTORY_RAW:
				returnValue = database.delete("comhistory", selection, selectionArgs);
				break;			
			default:
				// A second switch on the same match code, covering CONTACTS_SEARCH, VCARD and
				// PERSONAL_PRESENCE. Any other code deletes nothing and returns 0.
				switch (URI_MATCHER.match(uri)) {
				case CONTACTS_SEARCH:
					values = new ContentValues();
					// Marks the contact DELETING through update's CONTACTS_SEARCH branch, which
					// matches contacts.id against path segment 1. Non-PERSONAL contacts keep their
					// row, with this status recording the pending deletion.
					values.put("contactSync", SyncStatus.DELETING.name());				
					this.update(uri, values, "", new String[] {});
					// Contacts of type PERSONAL are also removed from the table
					cursor = database.query("contacts", null, "id = ?",new String[] { uri.getLastPathSegment().toLowerCase() }, null, null, null);
					if (cursor != null) {
						try {
							// moveToFirst returns false when no contact has this id, and then
							// nothing is removed.
							if ((cursor.moveToFirst()) && (cursor.getString(cursor.getColumnIndex("type")).equals("PERSONAL"))){
								database.delete("contacts", "id = ?",new String[] { uri.getLastPathSegment().toLowerCase() });
							}
						} 
						finally {
							cursor.close();
						}
					}
					// Runs whether or not a row was found or deleted, so ContactsManager always
					// drops the lowercased id.
					ContactsManager.getInstance().removeContact(uri.getLastPathSegment().toLowerCase());
					break;
				case VCARD:
					// vcard/<cid> removes every data row of that contact and returns how many were
					// removed.
					returnValue = database.delete("data", "cid = ?",new String[] { uri.getPathSegments().get(1) });
					break;
				case PERSONAL_PRESENCE:
					returnValue = database.delete("pers_pres", selection, selectionArgs);
					break;
				}
		}
		
		return returnValue;
	}

	/**
	 * Receives the IM codes from delete. IMSESSION deletes the session whose cid is the last path
	 * segment. UNREAD and any other code delete nothing and return 0.
	 */
	public int deleteIm(Uri uri, String selection, String[] selectionArgs) {
		int returnValue = 0;
		
		switch (URI_MATCHER.match(uri)) {
		case IMMESSAGES:
			returnValue = database.delete("immessages", selection, selectionArgs);
			break;
		case IMSESSIONS:
			returnValue = database.delete("imsessions", selection, selectionArgs);
			break;
		case IMSESSION:
			returnValue = database.delete("imsessions", "cid = ?", new String[] { uri.getLastPathSegment() });
			break;
		}
		return returnValue;
	}

	@Override
	public String getType(Uri uri) {
		
		// MIME types reported through ContentResolver.getType: a dir type for collections and an
		// item type for a single contact. VCARD reports a dir type because one contact has many
		// data rows. Unlisted codes return null.
		switch (URI_MATCHER.match(uri)) {
			case CONTACTS:
			case VCARD:
				return "vnd.android.cursor.dir/vnd.evrizo.contacts";
			case CONTACTS_SEARCH:
				return "vnd.android.cursor.item/vnd.evrizo.contacts";
			case SEARCH_SUGGEST:
				return SearchManager.SUGGEST_MIME_TYPE;
			case IMSESSIONS:
				return "vnd.android.cursor.dir/vnd.evrizo.imsessions";
			case IMMESSAGES:
				return "vnd.android.cursor.dir/vnd.evrizo.immessages";
			case HISTORY:
				return "vnd.android.cursor.dir/vnd.evrizo.history";
			case MISSED_CALLS:
				return "vnd.android.cursor.dir/vnd.evrizo.history.missed_calls";
			case VOICEMAILS:
				return "vnd.android.cursor.dir/vnd.evrizo.history.voicemails";
			case HISTORY_RAW:
				return "vnd.android.cursor.dir/vnd.evrizo.history.history_raw";
			case INBOX:
				return "vnd.android.cursor.dir/vnd.evrizo.history.inbox";
			case INBOX_NO_VOICEMAIL:
				return "vnd.android.cursor.dir/vnd.evrizo.history.inbox_no_voicemail";
			default:
				return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Returns the inserted row's id appended to a public URI, or null when
		// SQLiteDatabase.insert reports failure with -1.
		long rowID = 0;

		switch (URI_MATCHER.match(uri)) {			
			case CONTACTS:
			case CONTACTS_SEARCH:
				rowID = database.insert("contacts", "null", values); 
				if (rowID > 0) {
					// The new row id goes onto CONTACTS_URI whichever of the two contact paths was
					// used. For example, row 42 gives contacts/42.
					return ContentUris.withAppendedId(CONTACTS_URI, rowID);
				}
				else return null;
			case VCARD:
				rowID = database.insert("data", "null", values);
				if (rowID > 0) {
					return ContentUris.withAppendedId(VCARD_URI, rowID);
				}
				else return null;
			case IMAGE:
				rowID = database.insert("images", "null",	values);
				if (rowID > 0) {
					ContentValues syncValues = new ContentValues();
					// Stamps the owning contact's imgSync with the current millisecond time. The
					// column then no longer reads UPDATING, so queryImages stops requesting this
					// avatar.
					syncValues.put("imgSync", System.currentTimeMillis());
					database.update(
							"contacts",
							syncValues,
							"id = ?",
							new String[] { uri.getPathSegments().get(1) });
					return ContentUris.withAppendedId(CONTACTS_URI, rowID);
				}
				else return null;
			case PERSONAL_PRESENCE:
				rowID = database.insert("pers_pres", "null", values); 
				if (rowID > 0) {
					return ContentUris.withAppendedId(PERSONAL_PRESENCE_URI, rowID);
				}
				else return null;
			case IMSESSIONS:	
			case IMSESSION:
			case IMMESSAGES:				
			case UNREAD:				
				// Delegates to insertIm, where only IMSESSIONS and IMMESSAGES create a row.
				return insertIm(uri, values);				
			case HISTORY:
			case VOICEMAILS:
			case MISSED_CALLS:
			case INBOX_NO_VOICEMAIL:
			case INBOX:
				ContentValues historyValues = null;
				// Works on a copy of the caller's values, and a null argument becomes an empty set
				// of values.
				if (values != null)historyValues = new ContentValues(values);
				else {
					historyValues = new ContentValues();
				}
				rowID = database.insert("comhistory", "null", historyValues);
				// Notifies HISTORY_URI before the row id is checked, so observers are told even
				// when the insert failed.
				EvrizoApplication.getInstance().getContentResolver().notifyChange(HISTORY_URI, null);
				if (rowID > 0) {
					return ContentUris.withAppendedId(HISTORY_URI, rowID);
				}
			// A failed history insert (rowID -1) falls through to here and returns null.
			default:
				return null;
		}
	}

	/**
	 * IMSESSIONS inserts a session row and returns its URI. IMMESSAGES goes through the merge
	 * logic. Every other code returns null.
	 */
	public Uri insertIm(Uri uri, ContentValues values) {
		long rowID = 0;
		switch (URI_MATCHER.match(uri)) {
			case IMSESSIONS:
				rowID = database.insert("imsessions", "", values); 
				if (rowID > 0) {
					return ContentUris.withAppendedId(IMSESSIONS_URI, rowID);
				}
				else return null;

			case IMMESSAGES:
				return insertOrMergeMessage(uri,values);
		}
		return null;
	}
	
	@Override
	public boolean onCreate() {
		// The helper opens or creates the database. Returning false when no database was obtained
		// tells the platform the provider failed to start.
		dbHelper = new CommunicationDatabaseHelper(this.getContext());
		database = dbHelper.getWritableDatabase();
		return database != null;
	}

	/**
	 * Replaces the caller's projection, selection and arguments with its own. The last path
	 * segment is lowercased and given a trailing %, so contacts/Ann gives "ann%", which matches
	 * lastMatch, fname, lname, or data1 of the listed data types. The LEFT JOIN yields one row per
	 * data row, and DISTINCT folds these back to one row per contact, because the projection holds
	 * only contact columns.
	 */
	private Cursor queryContactsSearch(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder) {

		Cursor returnCursor = null;
		
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();	
		sqLiteQueryBuilder.setTables("contacts");

		String prefixPattern = uri.getLastPathSegment().toLowerCase() + "%";
		sqLiteQueryBuilder.setTables("contacts LEFT JOIN data ON contacts.id = data.cid");
		sqLiteQueryBuilder.setDistinct(true);
		String[] args = { prefixPattern, prefixPattern, prefixPattern, prefixPattern };				

		// _id and type are qualified with contacts. because the joined data table also has columns
		// with those names.
		projection = new String[] {
			"contacts._id AS _id",
			"id",
			"fname",
			"lname",
			"company",
			"pnumber",
			"incall",
			"contacts.type AS type",
			"inlist",
			"act_id",
			"act_exp",
			"note",
			"avail",
			"idle",
			"caps",
			"imgver",
			"vcaver",
			"role",
			"vcardSync",
			"imgSync",
			"collaboration"
		};
								
		// The four placeholders are filled in order from args, all with the same prefix pattern.
		selection = "(lastMatch LIKE ? ) OR (fname LIKE ? ) OR ( lname LIKE ? ) OR ( data.type IN (8,9,10,11,12,13,100,3) AND data1 LIKE ? )";
	
		returnCursor = sqLiteQueryBuilder.query(database, projection, selection, args, null, null, sortOrder);
		returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return returnCursor;
	}

	/**
	 * Calls ContactsManager.refreshContacts("") before reading, then returns only contacts with
	 * inlist = 1. The caller's selection is not used, and when no sort order is given it sorts by
	 * fname.
	 */
	private Cursor queryContactsInList(Uri uri, String[] projection,	String selection, String[] selectionArgs, String sortOrder) {

		ContactsManager.getInstance().refreshContacts("");
		Cursor returnCursor = null;
		
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables("contacts");
		
		if (sortOrder == null || sortOrder.isEmpty()) {
			sortOrder = "fname";
		}		
		
		returnCursor = sqLiteQueryBuilder.query(database, projection, "inlist = 1", selectionArgs, null, null, sortOrder);			
		returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return returnCursor;
	}

	/**
	 * Expects image/<cid>. It first reads that contact's imgSync and imgver. When imgSync is
	 * UPDATING, it asks AvatarManager for the avatar, passing the stored version, or null if the
	 * column is SQL NULL or the text "null". It then returns the images rows for that cid, ANDed
	 * with any caller selection. openFile also reads through here, so opening an image can trigger
	 * the same request.
	 */
	private Cursor queryImages(Uri uri, String[] projection,	String selection, String[] selectionArgs,	String sortOrder) {
		
		Cursor returnCursor = null;
		Cursor myCursor = database.query("contacts", new String[] {"imgSync","imgver"},	"id = ?",new String[] { uri.getPathSegments().get(1) }, null, null, null);
		if (myCursor != null) {
			try {
				if ((myCursor.getCount() > 0)){
					myCursor.moveToFirst();
					if ((SyncStatus.UPDATING.name().equals(myCursor.getString(myCursor.getColumnIndex("imgSync"))))) {
						// For image/<cid> the last segment is segment 1, lowercased here for the
						// avatar request.
						String itemID = uri.getLastPathSegment().toLowerCase();
						String imageVersion = null;
						if ((!myCursor.isNull(myCursor.getColumnIndex("imgver"))) 
								&& (!"null".equals(myCursor.getString(myCursor.getColumnIndex("imgver"))))
								&& (myCursor.getString(myCursor.getColumnIndex("imgver")) != null)){
									imageVersion = myCursor.getString(myCursor.getColumnIndex("imgver"));
						}
						AvatarManager.getInstance().requestAvatar(itemID, imageVersion);				
					}
				}
			} 
			finally {
				myCursor.close();
			}
		}
		if (myCursor != null) {
			myCursor.close();
		}		
				
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();	
		sqLiteQueryBuilder.setTables("images");
	
		sqLiteQueryBuilder.appendWhere("cid = ");
		// appendWhereEscapeString wraps the id in quotes and escapes it, so the id abc produces
		// the clause cid = 'abc'.
		sqLiteQueryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
		
		returnCursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
		returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return returnCursor;
	}

	/**
	 * First calls ConnectionManager.ensureConnected(true, false). It then checks the pers_pres row
	 * whose type is 999: if its data1 reads UPDATING, it requests a sync for the current user id.
	 * It also overwrites data1 with the current millisecond time, so later reads make no new
	 * request until something writes UPDATING back. Rows come from view_personal_details.
	 */
	private Cursor queryPersonalDetails(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		Cursor returnCursor = null;
		ConnectionManager.getInstance().ensureConnected(true, false);
		Cursor myCursor = database.query("pers_pres", null, "type = ?",new String[] { Integer.toString(999) }, null, null, null);
		if (myCursor != null) {
			try {
				if ((myCursor.getCount() > 0)){
					myCursor.moveToFirst();
					if ((SyncStatus.UPDATING.name().equals(myCursor.getString(myCursor.getColumnIndex("data1"))))) {
						var userID = AccountManager2.getInstance().getUserId();
						SyncScheduler.getInstance().requestSync(userID);
						ContentValues syncValues = new ContentValues();
						syncValues.put("data1", System.currentTimeMillis());
						database.update(
								"pers_pres",
								syncValues,
								"type = ?",
								new String[] { "999" });
					}
				}
			} 
			finally {
				myCursor.close();
			}
		}
		if (myCursor != null) {
			myCursor.close();
		}
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();		
		sqLiteQueryBuilder.setTables("view_personal_details");
		returnCursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
		// Watches VCARD_URI instead of the request URI, so this cursor reloads when a change is
		// notified there.
		returnCursor.setNotificationUri(EvrizoApplication.getInstance().getContentResolver(), VCARD_URI);
		
		return returnCursor;
	}

	/**
	 * Same connection call and sync check as queryPersonalDetails, but it reads
	 * view_personal_details_no_fields. A change to the sync logic belongs in both methods.
	 */
	private Cursor queryPersonalDetailsNoFields(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		Cursor returnCursor = null;
		ConnectionManager.getInstance().ensureConnected(true, false);
		Cursor myCursor = database.query("pers_pres", null, "type = ?",new String[] { Integer.toString(999) }, null, null, null);
		if (myCursor != null) {
			try {
				if ((myCursor.getCount() > 0)){
					myCursor.moveToFirst();
					if ((SyncStatus.UPDATING.name().equals(myCursor.getString(myCursor.getColumnIndex("data1"))))) {
						var userID = AccountManager2.getInstance().getUserId();
						SyncScheduler.getInstance().requestSync(userID);
						ContentValues syncValues = new ContentValues();
						syncValues.put("data1", System.currentTimeMillis());
						database.update(
								"pers_pres",
								syncValues,
								"type = ?",
								new String[] { "999" });
					}
				}
			} 
			finally {
				myCursor.close();
			}
		}
		if (myCursor != null) {
			myCursor.close();
		}
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();		
		sqLiteQueryBuilder.setTables("view_personal_details_no_fields");
		returnCursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
		returnCursor.setNotificationUri(EvrizoApplication.getInstance().getContentResolver(), VCARD_URI);
		
		return returnCursor;
	}

	/**
	 * Passes the caller's arguments straight to pers_pres and watches the request URI.
	 */
	private Cursor queryPersonalPresence(Uri uri, String[] projection,	String selection, String[] selectionArgs, String sortOrder) {
		
		Cursor returnCursor = null;
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();		
		sqLiteQueryBuilder.setTables("pers_pres");

		returnCursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
		returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return returnCursor;
	}

	/**
	 * Builds rows for the system search suggestions. The last path segment becomes a lowercased
	 * prefix pattern matched against fname and lname. Each match is copied into a MatrixCursor
	 * with _id, text 1, text 2 and icon 1. For example, "Jo" gives "jo%", and a contact John Doe
	 * gives text 1 "John Doe", the number as text 2, and IMAGE_URI plus the contact id as the
	 * icon, which is served through openFile.
	 */
	private Cursor querySearchSuggest(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder) {
		
		Cursor returnCursor = null;
		String prefixPattern = uri.getLastPathSegment().toLowerCase() + "%";
		// In SQLite, || gives NULL if either name is NULL, so such a contact's first text line is
		// null.
		projection = new String[] {	"fname || ' ' || lname AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,	"pnumber AS " + SearchManager.SUGGEST_COLUMN_TEXT_2, "id" };
		
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();	
		sqLiteQueryBuilder.setTables("contacts LEFT JOIN data ON contacts.id = data.cid");
		sqLiteQueryBuilder.setDistinct(true);
		String[] args = { prefixPattern, prefixPattern };
		selection = "((fname LIKE ? ) OR ( lname LIKE ? ))";
	
		returnCursor = sqLiteQueryBuilder.query(database, projection, selection, args, null, null, sortOrder);
		returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
		MatrixCursor cursor = new MatrixCursor(new String[]{ BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1});
	
		// _id is the row position 0, 1, 2 and so on, not a database id.
		int i = 0;
		try {
			while (returnCursor.moveToNext()) {
				cursor.addRow( new Object[] { Integer.valueOf(i)
										, returnCursor.getString(returnCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))
										, returnCursor.getString(returnCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2))
										, Uri.withAppendedPath(IMAGE_URI, returnCursor.getString(returnCursor.getColumnIndex("id"))) });
				i = i + 1;
			}
		} 
		finally {
			// The database cursor is closed after copying, and the returned MatrixCursor has no
			// notification URI of its own.
			returnCursor.close();
		}
		return cursor;
	}

	/**
	 * Expects vcard/<cid>. If that contact's vcardSync reads UPDATING, it asks SyncScheduler to
	 * sync the lowercased id, and unlike the personal details path it leaves the status unchanged.
	 * It then returns that contact's view_contact_details rows of the listed types, always sorted
	 * by type whatever sortOrder says.
	 */
	private Cursor queryVcard(Uri uri, String[] projection,	String selection, String[] selectionArgs, String sortOrder) {

		Cursor returnCursor = null;
		Cursor myCursor = database.query("contacts", new String[] {"vcardSync", "vcaver"},	"id = ?",new String[] { uri.getPathSegments().get(1) }, null, null, null);
		if (myCursor != null) {	
			try {
				if ((myCursor.getCount() > 0)){
					myCursor.moveToFirst();
					if (SyncStatus.UPDATING.name().equals(myCursor.getString(myCursor.getColumnIndex("vcardSync")))) {					
						SyncScheduler.getInstance().requestSync(uri.getLastPathSegment().toLowerCase());
					}
				}
			} 
			finally {
				myCursor.close();
			}
		}
		if (myCursor != null) {
			myCursor.close();
		}
		
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();		
		sqLiteQueryBuilder.setTables("view_contact_details");
		sqLiteQueryBuilder.appendWhere("cid = ");
		sqLiteQueryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
		// appendWhere adds raw text, so the leading space is needed to produce cid = 'x' AND type
		// IN (...).
		sqLiteQueryBuilder.appendWhere(" AND type IN (1,2,3,6,7,8,9,10,11,12,13,14,15,100,101)");
		returnCursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, "type");
		returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return returnCursor;
	}
	
	/**
	 * IMSESSIONS and IMMESSAGES pass the caller's arguments through. IMSESSION replaces the
	 * selection with a cid match on the last segment.
	 */
	public Cursor queryIm(Uri uri, String[] projection,	String selection, String[] selectionArgs, String sortOrder) {
		Cursor returnCursor = null;
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case IMSESSIONS:
			sqLiteQueryBuilder.setTables("imsessions");
			break;
		case IMMESSAGES:	
			sqLiteQueryBuilder.setTables("immessages");
			break;
		case IMSESSION:
			sqLiteQueryBuilder.setTables("imsessions");
			selection = "cid = ? ";
			selectionArgs = new String[] { uri.getLastPathSegment() };
			break;
		case UNREAD:
			// Returns dispName of active sessions whose localCpt appears as the session of some
			// message with isRead = 1. This raw cursor ignores the caller's arguments and has no
			// notification URI.
			return  database.rawQuery("SELECT dispName FROM imsessions WHERE localCpt IN ( SELECT session FROM immessages WHERE isRead = 1 ) AND active = 1", null);
		}
		
		returnCursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
		returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return returnCursor;		
	}
	

	/**
	 * Maps each history code to its view, or to the comhistory table for HISTORY_RAW. Every cursor
	 * watches CommunicationHistoryProvider.historyUri rather than the request URI, and any other
	 * code returns null.
	 */
	private Cursor queryLog(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder) {
		Cursor returnCursor = null;
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		
		switch (URI_MATCHER.match(uri)) {	
		case HISTORY:
            sqLiteQueryBuilder.setTables("view_log_with_presence_and_number_type");
            returnCursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            returnCursor.setNotificationUri(getContext().getContentResolver(), CommunicationHistoryProvider.historyUri);
			return returnCursor;
		case MISSED_CALLS:
            sqLiteQueryBuilder.setTables("view_missed_calls");
            returnCursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            returnCursor.setNotificationUri(getContext().getContentResolver(), CommunicationHistoryProvider.historyUri);
			return returnCursor;
		case VOICEMAILS:
            sqLiteQueryBuilder.setTables("view_voicemail");
            returnCursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            returnCursor.setNotificationUri(getContext().getContentResolver(), CommunicationHistoryProvider.historyUri);
			return returnCursor;
		case INBOX:
            sqLiteQueryBuilder.setTables("view_inbox");
            returnCursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            returnCursor.setNotificationUri(getContext().getContentResolver(), CommunicationHistoryProvider.historyUri);
			return returnCursor;
		case INBOX_NO_VOICEMAIL:
            sqLiteQueryBuilder.setTables("view_inbox_no_voicemail");
            returnCursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            returnCursor.setNotificationUri(getContext().getContentResolver(), CommunicationHistoryProvider.historyUri);
			return returnCursor;
		case HISTORY_RAW:
            sqLiteQueryBuilder.setTables("comhistory");
            returnCursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            returnCursor.setNotificationUri(getContext().getContentResolver(), CommunicationHistoryProvider.historyUri);
			return returnCursor;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection,	String selection, String[] selectionArgs, String sortOrder) {
	
		switch (URI_MATCHER.match(uri)) {			
			case CONTACTS_SEARCH:
				return queryContactsSearch(uri, projection, selection, selectionArgs, sortOrder);
			case CONTACTS:
				return queryContactsInList(uri, projection, selection, selectionArgs, sortOrder);
			case IMSESSIONS:
			case IMMESSAGES:
			case IMSESSION:
			case UNREAD:
				return queryIm(uri, projection, selection, selectionArgs, sortOrder);
			case VCARD:
				return queryVcard(uri, projection, selection,	selectionArgs, sortOrder);
			case IMAGE:
				return queryImages(uri, projection, selection,	selectionArgs, sortOrder);
			case SEARCH_SUGGEST:
				return querySearchSuggest(uri, projection,	selection, selectionArgs, sortOrder);
			case PERSONAL_PRESENCE:
				return queryPersonalPresence(uri, projection, selection, selectionArgs, sortOrder);
			case PERSONAL_PRESENCE_ALT:
				// Reads pers_pres like queryPersonalPresence, but sets no notification URI, so
				// this cursor does not reload on changes.
				SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();		
				sqLiteQueryBuilder.setTables("pers_pres");
				return sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
			case PERSONAL_DETAILS:
				return queryPersonalDetails(uri, projection, selection, selectionArgs, sortOrder);
			case PERSONAL_DETAILS_NO_FIELDS:
				return queryPersonalDetailsNoFields(uri, projection, selection, selectionArgs, sortOrder);
			case RAW_CONTACTS:
				// Reads the contacts table directly, without the refresh call, the inlist filter
				// or a notification URI used by the CONTACTS path.
				sqLiteQueryBuilder = new SQLiteQueryBuilder();	
				sqLiteQueryBuilder.setTables("contacts");
				return sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
			case HISTORY:
			case MISSED_CALLS:
			case VOICEMAILS:
			case HISTORY_RAW:
			case INBOX:
			case INBOX_NO_VOICEMAIL:	
				return queryLog(uri, projection, selection,	selectionArgs, sortOrder);								
			case 23:
				return null;
			default:
				sqLiteQueryBuilder = new SQLiteQueryBuilder();
				sqLiteQueryBuilder.setTables("data");
				return sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
		}
	}
 
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		// Returns the number of rows changed, or 0 for codes not listed. delete depends on the
		// CONTACTS_SEARCH branch, which matches contacts.id against path segment 1 as given and
		// ignores the caller's selection.
		int returnValue = 0;
		ContentValues syncValues;
		switch (URI_MATCHER.match(uri)) {
			case CONTACTS_SEARCH:
				returnValue = database.update("contacts", values, "id = ?", new String[] { uri.getPathSegments().get(1) });
				break;
			case CONTACTS:
				returnValue = database.update("contacts", values, selection, selectionArgs);
				break;
			case IMMESSAGES:
			case IMSESSIONS:
			case IMSESSION:
			case UNREAD:
				return updateIm(uri, values, selection, selectionArgs);
			case IMAGE:
				returnValue = database.update("images", values, "cid = ?",new String[] { uri.getPathSegments().get(1) });
				syncValues = new ContentValues();
				// Stamps the contact's imgSync after the image update as well, matching the insert
				// path, so a pending avatar request is not repeated.
				syncValues.put("imgSync", System.currentTimeMillis());
				database.update(
						"contacts",
						syncValues,
						"id = ?",
						new String[] { uri.getPathSegments().get(1) });
				break;
			case VCARD:
				returnValue = database.update("data", values, "cid = ?",new String[] { uri.getPathSegments().get(1) });
				break;
			case PERSONAL_PRESENCE:
				returnValue = database.update("pers_pres", values, selection, selectionArgs);
				break;
			case HISTORY:
			case MISSED_CALLS:
			case VOICEMAILS:
			case INBOX:
			case INBOX_NO_VOICEMAIL:
				// All history codes update comhistory with only the caller's selection. Unlike
				// delete, a view URI here does not limit the change to that view's rows.
				returnValue = database.update("comhistory", values, selection, selectionArgs);
				break;
	
		}
			
		return returnValue;
	}

	/**
	 * Updates immessages or imsessions with the caller's selection. IMSESSION and UNREAD change
	 * nothing and return 0.
	 */
	public int updateIm(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int returnValue = 0;
		switch (URI_MATCHER.match(uri)) {
		case IMMESSAGES:
			returnValue = database.update("immessages", values, selection, selectionArgs);
			break;
		case IMSESSIONS:
			returnValue = database.update("imsessions", values, selection, selectionArgs);
			break;
		}
		return returnValue;
	}
	
	  @Override
	    public ParcelFileDescriptor openFile(Uri uri, String mode) {
	    	byte[] imageData = null;
	    	
	        Cursor cursor = this.queryImages(uri, null, null, null, null);
	        if ((cursor != null) && (cursor.getCount() > 0)){
	        	try {
	        		cursor.moveToFirst();
	        		imageData = cursor.getBlob(cursor.getColumnIndex("data"));
	        	} 
	        	finally {
	        		cursor.close();
	        	}
	        }
	        else {
	        	cursor.close();
	        	// No stored image: fall back to the default avatar
	        	Bitmap bitmap = ((BitmapDrawable)this.getContext().getResources().getDrawable(R.drawable.ic_voip_avatar_large_b)).getBitmap();
	        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        	// Compresses the default avatar to JPEG at quality 100, so the fallback is served
	        	// in the same .jpg form as stored images.
	        	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	        	imageData = stream.toByteArray();
	        }
	        final String filename = uri.getPathSegments().get(1)+".jpg";
	        
	        try {
				File filesDir = this.getContext().getFilesDir();
				File file = new File(filesDir, filename);
				// The file must sit directly in the files directory. A decoded segment such as
				// "../other" resolves to a parent outside it, and then null is returned with
				// nothing written.
				if (!filesDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
					return null;
				}
				// openFileOutput takes only a name and writes into the same files directory.
				// MODE_PRIVATE truncates an existing file, so each open rewrites the image.
				try (FileOutputStream fileOutputStream = getContext().openFileOutput(file.getName(), Context.MODE_PRIVATE)) {
					fileOutputStream.write(imageData);
					fileOutputStream.flush();
				}
		        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			} 
	        catch (IOException e) {
				cursor.close();
			}
	        return null;
	    }
	  
	  // Appends the message to the latest one of its session when type and contact match, otherwise inserts it
	  private Uri insertOrMergeMessage(Uri uri, ContentValues values) {
		  // Fetches the newest message of the same session, with LIMIT 1 added to the order
		  // clause.
		  Cursor c = database.query(
				  "immessages"
				  , IMMESSAGE_COLUMNS
				  , "session = ? "
				  , new String[] {values.getAsString("session")}
				  , null
				  , null
				  , "time DESC LIMIT 1");
		  try {
			  	// A session with no messages gives a count of 0, and the message is inserted as a
			  	// new row.
			  	if (c != null && c.getCount() == 1){
			  		c.moveToFirst();
			  		// values must carry mType, cid, session and time, because equals and longValue
			  		// are called on them. For example, with a last row of cid "a", type "t", time
			  		// 1000, mData "hi", mId "m1", and an incoming message of cid "a", type "t",
			  		// time 2000, mData "there", mId "m2", the row becomes "hi\nthere", "m1,m2" and
			  		// time 2000.
			  		if (values.getAsString("mType").equals(c.getString(c.getColumnIndex("mType")))
			  				&& values.getAsString("cid").equals(c.getString(c.getColumnIndex("cid")))
			  				&& values.getAsLong("time").longValue() > c.getLong(c.getColumnIndex("time"))){
			  			values.put("mData", c.getString(c.getColumnIndex("mData"))+"\n"+values.getAsString("mData"));
			  			values.put("mId", c.getString(c.getColumnIndex("mId"))+","+values.getAsString("mId"));
			  			// Finds the merged row by session and its old time, and returns the
			  			// caller's URI instead of a row URI.
			  			database.update("immessages"
						  , values
						  , "session = ? AND time = ?"
						  , new String[] {values.getAsString("session"),c.getString(c.getColumnIndex("time"))});
			  			return uri;
			  		}
			  	}
		  } finally {
		  	c.close();
		  }
		  // Without a merge the message becomes a new row. If that insert fails, the caller's URI
		  // is returned rather than null.
		  long rowID = database.insert("immessages", "", values);
		  if (rowID > 0) {
			  return ContentUris.withAppendedId(IMMESSAGES_URI, rowID);
		  }else {
			  return uri;
		  }
	}
}
