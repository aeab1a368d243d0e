/*
 * Helpers shared by the tests. account writes the SharedPreferences that AccountManager2 reads,
 * and sample copies a data directory into a temporary one. values and strings build and read
 * content rows, and await polls a condition.
 */
package com.evrizo.mobile.android;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the stored account, a copy of the stand-in's sample data, waiting. */
final class Fixtures {
  /**
   * Must match the account type that the authenticator and sync code register accounts under,
   * since tests look accounts up by it.
   */
  static final String ACCOUNT_TYPE = "com.evrizo.mobile.android.alltelea3";

  private Fixtures() {
  }

  /** Stores the account that a sign-in screen would, for the user "me" logged in as login. */
  static void account(String login, String ticket, String serverAddress) {
    // Keys match the AccountField names. UserId is always me, which SyncScheduler compares card
    // ids against. commit writes synchronously, so the next read sees the values.
    RuntimeEnvironment.getApplication().getSharedPreferences("com.evrizo.mobile.android.account", 0).edit()
        .putString("UserLogin", login).putString("UserId", "me").putString("Ticket", ticket)
        .putString("ServerAddress", serverAddress).commit();
  }

  /** A copy of stubs/sample that a test may change. */
  static Path sample() throws IOException {
    Path from = Path.of("stubs", "sample");
    Path to = Files.createTempDirectory("directory");
    try (Stream<Path> files = Files.walk(from)) {
      // Files.walk gives each directory before its contents, so a directory is copied, empty,
      // before its files; relativize keeps the same layout.
      for (Path file : (Iterable<Path>) files::iterator)
        if (!file.equals(from))
          Files.copy(file, to.resolve(from.relativize(file).toString()));
    }
    // Makes sure an avatars directory exists even when the sample has none; createDirectories does
    // nothing if it already exists.
    Files.createDirectories(to.resolve("avatars"));
    return to;
  }

  /** Column and value pairs, each value as text. */
  static ContentValues values(Object... pairs) {
    ContentValues values = new ContentValues();
    for (int i = 0; i < pairs.length; i += 2)
      values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
    return values;
  }

  /** The values of column in each row; closes the cursor. */
  static List<String> strings(Cursor cursor, String column) {
    List<String> values = new ArrayList<>();
    try {
      while (cursor.moveToNext())
        values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
    } finally {
      cursor.close();
    }
    return values;
  }

  /** Waits up to ten seconds for condition. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 200 tries 50 ms apart, about ten seconds, then a final check that fails the test if
    // the condition is still false.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
      Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }
}
