/*
 * Checks the rules of the user login and recipient lists. Logins are looked up by name, either
 * exactly or ignoring case and surrounding blanks. A login list sent without passwords is merged
 * into the live one. Unsynced recipients are picked by time, and a received list is merged with
 * the later change winning per property and deletions on either side honoured.
 */
package components.core.contacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.backend.login.UserLogin;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules of the contact lists the login, settings and sync jobs rest on. */
class ContactListsTest {

	static UserLogin login(String id, String name, String pwd) {
		UserLogin l = new UserLogin();
		l.userId = id;
		l.userLogin = name;
		l.userPassword = pwd;
		return l;
	}

	static Recipient recipient(String id, String mail) {
		Recipient r = new Recipient();
		r.contactId = id;
		r.mail = mail;
		r.recordTimestamp = new Timestamp(1000);
		return r;
	}

	/**
	 * A Recipient change with no old or new value; the merge only looks at id, property, type and
	 * timestamp.
	 */
	static ObjectChange change(String id, String property, int type, long at) {
		ObjectChange c = new ObjectChange("Recipient", id, property, null, null, "t", type);
		c.recordTimestamp = new Timestamp(at);
		return c;
	}

	static List<String> ids(List<Recipient> l) {
		List<String> r = new ArrayList<>();
		l.forEach(c -> r.add(c.contactId));
		return r;
	}

	@Test
	void loginLookupAndGuiEdit() throws Exception {
		UserLoginList live = new UserLoginList();
		live.add(login("u1", "Anna", "h1"));
		live.add(login("u2", "anna", "h2"));
		live.add(login("u3", "bob", "h3"));
		// getByLogin compares exactly with case, so anna finds u2 and BOB finds nothing.
		assertSame(live.get(1), live.getByLogin("anna"));
		assertNull(live.getByLogin("BOB"));
		assertSame(live.get(0), live.getByLoginEx("Anna")); // the exact name first
		// getByLoginEx falls back to a match that ignores case and trims blanks.
		assertSame(live.get(2), live.getByLoginEx(" BOB "));
		assertNull(live.getByLoginEx(null));

		// the GUI sends the logins without passwords; new ones and newly typed passwords stay
		UserLoginList sent = new UserLoginList();
		sent.add(login("u1", "Anna2", ""));
		sent.add(login("u2", "anna", "typed"));
		sent.add(login("u4", "new", "p4"));
		// setCurrent fills each blank password from the live login with the same id and appends
		// live logins missing from the sent list.
		sent.setCurrent(live);
		assertEquals("Anna2", sent.getById("u1").userLogin);
		assertEquals("h1", sent.getById("u1").userPassword);
		assertEquals("typed", sent.getById("u2").userPassword);
		assertEquals("p4", sent.getById("u4").userPassword);
		assertEquals("h3", sent.getById("u3").userPassword); // not sent: kept
		assertEquals(4, sent.size());
	}

	@Test
	void recipientsSyncMerge() throws Exception {
		RecipientList here = new RecipientList();
		here.add(recipient("both", "local@x"));
		here.add(recipient("goneThere", "g@x"));
		here.get(0).city = "localCity";
		ObjectChangesList local = new ObjectChangesList();
		local.add(change("both", "mail", ObjectChange.MODIFIED, 3000));
		local.add(change("both", "city", ObjectChange.MODIFIED, 1000));
		local.add(change("goneHere", null, ObjectChange.DELETED, 3000));
		// Both recipients are stamped 1000, before the last sync at 2000. only both is unsynced,
		// through its mail change at 3000.
		assertEquals(List.of("both"), ids(here.getUnsynced(false, local, new Timestamp(2000)))); // older, but changed
		// Passing true returns every recipient regardless of time.
		assertEquals(2, here.getUnsynced(true, null, new Timestamp(2000)).size());

		List<Recipient> received = List.of(recipient("both", "remote@x"), recipient("new", "n@x"), recipient("goneHere", "h@x"));
		received.get(0).city = "remoteCity";
		received.get(0).name1 = "remoteName";
		ObjectChangesList remote = new ObjectChangesList();
		remote.add(change("both", "mail", ObjectChange.MODIFIED, 2000));
		remote.add(change("both", "city", ObjectChange.MODIFIED, 2000));
		remote.add(change("goneThere", null, ObjectChange.DELETED, 2000));
		// goneThere drops out for its remote deletion, goneHere is not added back because of the
		// local one, and new joins.
		assertTrue(here.Sync(received, local, remote, null));
		assertEquals(List.of("both", "new"), ids(here));
		Recipient both = here.getById("both");
		assertEquals("local@x", both.mail); // changed here later
		assertEquals("remoteCity", both.city); // changed there later
		// name1 has no change on either side yet takes the received value.
		assertEquals("remoteName", both.name1);
		assertFalse(here.Sync(null, local, null, null));
	}
}
