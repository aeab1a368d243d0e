/*
 * Builds the SQLite schema from two lists of name and body pairs. Each table gets an autoincrement
 * _id primary key ahead of its listed columns, and each view is created from its SELECT. An
 * upgrade drops every view and table and then recreates them, so stored rows do not survive a
 * version change.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of ContactsProvider: contacts and their cards and images, the user's own presence
 * and details, IM, and the communication history.
 */
public class CommunicationDatabaseHelper extends SQLiteOpenHelper {
  /**
   * Only _id carries a constraint. contacts.id is not unique, so one row per id depends on callers
   * updating before they insert.
   */
  private static final String[][] TABLES = {
    { "contacts", "id TEXT, fname TEXT, lname TEXT, company TEXT, pnumber TEXT, incall TEXT, type TEXT, inlist INTEGER,"
        + " act_id TEXT, act_exp TEXT, note TEXT, avail TEXT, idle TEXT, caps TEXT, imgver TEXT, vcaver TEXT, role TEXT,"
        + " vcardSync TEXT, imgSync TEXT, collaboration TEXT, lastMatch TEXT, contactSync TEXT" },
    { "data", "cid TEXT, type INTEGER, data1 TEXT" },
    { "images", "cid TEXT, data BLOB" },
    { "pers_pres", "type INTEGER, data1 TEXT" },
    { "imsessions", "cid TEXT, localCpt TEXT, dispName TEXT, active INTEGER" },
    { "immessages", "session TEXT, cid TEXT, mType TEXT, time INTEGER, mData TEXT, mId TEXT, isRead INTEGER" },
    { "managers", "cid TEXT" },
    { "comhistory", "cid TEXT, number TEXT, type TEXT, time INTEGER" },
  };

  /**
   * Order matters, because a view may select from one listed earlier, for example
   * view_inbox_no_voicemail from view_inbox.
   */
  private static final String[][] VIEWS = {
    { "view_contact_details", "SELECT * FROM data" },
    { "view_personal_details", "SELECT * FROM pers_pres WHERE type <> 999" },
    // The user's details but the card fields that ContactsProvider.queryVcard reads.
    { "view_personal_details_no_fields", "SELECT * FROM view_personal_details"
        + " WHERE type NOT IN (1,2,3,6,7,8,9,10,11,12,13,14,15,100,101)" },
    { "view_log_with_presence_and_number_type", "SELECT comhistory.*, contacts.avail AS avail, data.type AS number_type"
        + " FROM comhistory LEFT JOIN contacts ON contacts.id = comhistory.cid"
        + " LEFT JOIN data ON data.cid = comhistory.cid AND data.data1 = comhistory.number" },
    { "view_missed_calls", "SELECT * FROM comhistory WHERE type = 'MISSED_CALL'" },
    { "view_voicemail", "SELECT * FROM comhistory WHERE type = 'VOICEMAIL'" },
    { "view_inbox", "SELECT * FROM comhistory WHERE type IN ('MISSED_CALL','VOICEMAIL','FAX','IM')" },
    { "view_inbox_no_voicemail", "SELECT * FROM view_inbox WHERE type <> 'VOICEMAIL'" },
  };

  public CommunicationDatabaseHelper(Context context) {
    // Version 1; raising it runs onUpgrade, which wipes everything.
    super(context, "communication.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    for (String[] table : TABLES)
      db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + table[1] + ")");
    // Views are created after all the tables because they select from them.
    for (String[] view : VIEWS)
      db.execSQL("CREATE VIEW " + view[0] + " AS " + view[1]);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Views are dropped in reverse order so that dependents go first, for example
    // view_inbox_no_voicemail before view_inbox.
    for (int i = VIEWS.length - 1; i >= 0; i--)
      db.execSQL("DROP VIEW IF EXISTS " + VIEWS[i][0]);
    for (String[] table : TABLES)
      db.execSQL("DROP TABLE IF EXISTS " + table[0]);
    onCreate(db);
  }
}
