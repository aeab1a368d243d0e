/*
 * Robolectric tests that run the app's ContactsProvider and connection code against a local
 * DirectoryServer serving a data folder. They check the contact list, cards, deletion, sign-in and
 * avatars. Before each test, startServer starts a new server over the folder that Fixtures.sample
 * returns and points the account at it; stopServer ends it afterwards, so a test may edit files or
 * stop the server early. All queries go through the Robolectric content resolver, and
 * Fixtures.strings turns each cursor into the values of one column.
 */
package com.evrizo.mobile.android;

import static com.evrizo.mobile.android.Fixtures.strings;
import static com.evrizo.mobile.android.Fixtures.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.evrizo.mobile.android.providers.ContactsProvider;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
  private Path data;
  private DirectoryServer server;

  @Before
  public void startServer() throws Exception {
    data = Fixtures.sample();
    // Port 0 lets the system pick a free port. port() then reports the chosen one, which is why
    // the account URL can only be built after the server exists.
    server = new DirectoryServer(0, data);
    Fixtures.account("mia", "ticket", "http://127.0.0.1:" + server.port());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private List<String> contactList() {
    // Queries CONTACTS_URI with no projection, selection or order and keeps the id column. The
    // first test shows that this query refreshes the list from the server, so the other tests call
    // it first to create the rows they need.
    return strings(resolver.query(ContactsProvider.CONTACTS_URI, null, null, null, null), "id");
  }

  private String vcardSync(String id) {
    // get(0) needs at least one raw contact row with this id, so the list must have been refreshed
    // before this is called.
    return strings(resolver.query(ContactsProvider.RAW_CONTACTS_URI, null, "id = ?", new String[] { id }, null), "vcardSync").get(0);
  }

  private Uri uri(Uri base, String id) {
    return Uri.withAppendedPath(base, id);
  }

  @Test
  public void theContactListIsRefreshedFromTheServerAndKeptWhenItIsUnreachable() {
    // The sample folder holds anna and bob. The second query runs after stop, so its answer must
    // come from the rows stored by the first one.
    assertEquals(List.of("anna", "bob"), contactList());
    server.stop();
    assertEquals(List.of("anna", "bob"), contactList());
  }

  @Test
  public void aCardIsFetchedOnceAndAgainWhenItsVersionChanges() throws Exception {
    contactList();
    // Right after the refresh, anna's card is still marked UPDATING. Reading VCARD_URI then yields
    // name, phone and e-mail in data1, and after that the mark is gone.
    assertEquals("UPDATING", vcardSync("anna"));
    assertEquals(List.of("Anna Berg", "+4930111", "anna@example.org"),
        strings(resolver.query(uri(ContactsProvider.VCARD_URI, "anna"), null, null, null, null), "data1"));
    assertFalse("UPDATING".equals(vcardSync("anna")));

    // A refresh with an unchanged vcaver leaves the card alone. Changing vcaver from 1 to 2 in
    // anna.json makes the next refresh mark it UPDATING again, so fetching is keyed on that field.
    contactList();
    assertFalse("UPDATING".equals(vcardSync("anna")));
    Path anna = data.resolve("contacts/anna.json");
    Files.writeString(anna, Files.readString(anna).replace("\"vcaver\": \"1\"", "\"vcaver\": \"2\""));
    contactList();
    assertEquals("UPDATING", vcardSync("anna"));
  }

  @Test
  public void deletingAContactRemovesItOnTheServerAndHere() {
    contactList();
    // pat exists only locally. Deleting anna must remove contacts/anna.json through the server.
    // Deleting pat, which the stub answers with 404, must still remove the local row, leaving only
    // bob.
    resolver.insert(ContactsProvider.CONTACTS_URI, values("id", "pat", "type", "PERSONAL"));
    resolver.delete(uri(ContactsProvider.CONTACTS_URI, "anna"), null, null);
    resolver.delete(uri(ContactsProvider.CONTACTS_URI, "pat"), null, null);

    assertFalse(Files.exists(data.resolve("contacts/anna.json")));
    assertEquals(List.of("bob"), strings(resolver.query(ContactsProvider.RAW_CONTACTS_URI, null, null, null, null), "id"));
  }

  @Test
  public void afterSignInThePersonalDetailsHoldTheUsersOwnCard() throws Exception {
    // The latch waits for the sign-in callback for up to ten seconds, so a missing callback fails
    // the test instead of hanging it.
    CountDownLatch signedIn = new CountDownLatch(1);
    EvrizoApplication.getInstance().getAppController().onBootCompleted(signedIn::countDown);
    assertTrue(signedIn.await(10, TimeUnit.SECONDS));

    // Ordered by _id, the personal details hold the user's own name, phone and the entry "In the
    // office". The no-fields URI keeps only that last entry.
    assertEquals(List.of("Mia Evers", "+4930999", "In the office"),
        strings(resolver.query(ContactsProvider.PERSONAL_DETAILS_URI, null, null, null, "_id"), "data1"));
    assertEquals(List.of("In the office"),
        strings(resolver.query(ContactsProvider.PERSONAL_DETAILS_NO_FIELDS_URI, null, null, null, null), "data1"));
  }

  @Test
  public void withoutATicketTheSignInIsRefused() {
    // An empty ticket makes the stub's /login answer 403, so after the connection attempt no
    // presence rows may exist.
    Fixtures.account("mia", "", "http://127.0.0.1:" + server.port());
    ConnectionManager.getInstance().ensureConnected(false, false);
    assertEquals(0, strings(resolver.query(ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null), "data1").size());
  }

  @Test
  public void avatarsComeFromTheServerOrDefault() throws Exception {
    byte[] image = { 1, 2, 3 };
    // The avatar file is written before the refresh so that the refresh picks it up. The same
    // bytes must then come back both as the data blob and through openInputStream.
    Files.write(data.resolve("avatars/anna"), image);
    contactList();

    Cursor stored = resolver.query(uri(ContactsProvider.IMAGE_URI, "anna"), null, null, null, null);
    assertTrue(stored.moveToFirst());
    assertArrayEquals(image, stored.getBlob(stored.getColumnIndexOrThrow("data")));
    stored.close();
    try (InputStream in = resolver.openInputStream(uri(ContactsProvider.IMAGE_URI, "anna"))) {
      assertArrayEquals(image, in.readAllBytes());
    }
    // bob has no image on the server: the default avatar.
    try (InputStream in = resolver.openInputStream(uri(ContactsProvider.IMAGE_URI, "bob"))) {
      // Only a non-empty stream is checked, since the default image's bytes are not fixed here.
      assertTrue(in.readAllBytes().length > 0);
    }
  }
}
