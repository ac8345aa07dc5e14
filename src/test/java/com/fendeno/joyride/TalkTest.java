/*
 * Checks the Talk page's list against the messages server, and the high-G alert mail against the
 * mail server. Messages posted on the server appear in adapterListMsg, and a typed message is
 * listed at once, sent, then listed again in the form the server returns. A jolt from the phone's
 * gravity sensor counts a high-G event, which mails the emergency address only when one is stored.
 */
package com.fendeno.joyride;

import static org.junit.Assert.*;

import android.net.NetworkInfo;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Talk and the high-G alert, against the messages server and mail server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
	private final Phone phone = new Phone();
	private Servers servers;

	@Before
	public void setUp() throws Exception {
		servers = new Servers(new File("target/uploads-talk")).start();
	}

	@After
	public void tearDown() {
		phone.shutDown();
		servers.stop();
	}

	/**
	 * Joins each list item's comment with '|', so "abc: hi|" means exactly one item.
	 */
	private String talkList() {
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < MainActivity.adapterListMsg.getCount(); i++)
			list.append(MainActivity.adapterListMsg.getItem(i).comment).append('|');
		return list.toString();
	}

	@Test
	public void typedMessageReachesTheServerAndTheConversationComesBack() {
		servers.post("abcdef@example.com", "hi");
		phone.start();
		MainActivity.pager.setCurrentItem(4);
		phone.serve(0);
		assertTrue(phone.serveUntil(10000, () -> talkList().equals("abc: hi|")));

		MainActivity.txtMsg.setText("Hello from the car");
		MainActivity.txtMsg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// The typed text is listed at once without a prefix; after the round trip the list shows
		// it with a prefix and MsgToUpload is empty.
		assertEquals("abc: hi|Hello from the car|", talkList());
		assertTrue(phone.serveUntil(10000, () -> servers.messages.size() == 2));
		// The second message recorded by the server is the typed one, sent under the phone's
		// account.
		assertArrayEquals(new String[] { "2", Phone.ACCOUNT, "Hello from the car" }, servers.messages.get(1));
		assertTrue(phone.serveUntil(10000, () -> talkList().equals("abc: hi|dri: Hello from the car|")));
		assertTrue(MainActivity.MsgToUpload.isEmpty());
	}

	@Test
	public void conversationComesOnceTheConnectingNetworkIsUp() {
		servers.post("abcdef@example.com", "hi");
		phone.network(NetworkInfo.State.CONNECTING);
		phone.start();
		MainActivity.pager.setCurrentItem(4);
		phone.serve(3000);
		// While the network is only connecting, three seconds pass without the conversation being
		// fetched.
		assertFalse(talkList().contains("abc: hi"));
		phone.network(NetworkInfo.State.CONNECTED);
		assertTrue(phone.serveUntil(10000, () -> talkList().equals("abc: hi|")));
	}

	@Test
	public void hardJoltSendsTheAlertMailToTheEmergencyAddress() throws Exception {
		phone.storeSettings("UserPhone=16502530000\nEmergencyEmailID=help@example.com\n");
		MainActivity main = phone.start();
		phone.serve(1000);

		// Gravity of (9.8, 14, -15) m/s² has a magnitude near 22.7, over twice 9.8, and raises
		// highGForceCnt to 1.
		phone.gravity(9.8f, 14f, -15f);
		assertEquals(Long.valueOf(1), main.highGForceCnt);
		assertTrue(servers.mail.waitForIncomingEmail(15000, 1));
		MimeMessage alert = servers.mail.getReceivedMessages()[0];
		assertEquals("help@example.com", alert.getAllRecipients()[0].toString());
		assertEquals("JoyRide: Unusual Event", alert.getSubject());
	}

	@Test
	public void noAlertMailWithoutAnEmergencyAddress() throws Exception {
		MainActivity main = phone.start();
		phone.serve(1000);
		phone.gravity(9.8f, 14f, -15f);
		// Waiting for highGForce to drop back to false lets the event finish; then no mail may
		// arrive within two seconds, and the log must give the reason.
		assertTrue(phone.serveUntil(10000, () -> !main.highGForce));
		assertFalse(servers.mail.waitForIncomingEmail(2000, 1));
		assertTrue(new String(Files.readAllBytes(Paths.get(MainActivity.LogFile)))
				.contains("HighGForce: Alert email not sent because alertEmail id is not entered."));
	}
}
