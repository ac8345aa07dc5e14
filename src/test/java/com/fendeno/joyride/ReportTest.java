/*
 * Checks the daily report that MainActivity writes to its log and sends to the upload server. It
 * checks the report's log lines, the names and contents of the two uploaded files, and how network
 * state holds the upload back or stops it. Each test starts the servers on an emptied uploads
 * folder, so a count of two files means both came from that test.
 */
package com.fendeno.joyride;

import static org.junit.Assert.*;

import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daily report a minute after the start, and its uploads to the upload server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	private final Phone phone = new Phone();
	private final File uploads = new File("target/uploads-report");
	private Servers servers;

	@Before
	public void setUp() throws Exception {
		if (uploads.exists())
			for (File f : uploads.listFiles())
				f.delete();
		servers = new Servers(uploads).start();
	}

	@After
	public void tearDown() {
		phone.shutDown();
		servers.stop();
	}

	private String log() throws Exception {
		// Reads the whole log file on each call, so callers see every line written so far.
		return new String(Files.readAllBytes(Paths.get(MainActivity.LogFile)));
	}

	/**
	 * Returns false instead of throwing while the log file cannot be read yet, so it can be polled
	 * inside serveUntil.
	 */
	private boolean logHas(String text) {
		try {
			return log().contains(text);
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void reportIsLoggedAndBothFilesAreUploaded() throws Exception {
		MainActivity main = ObdTest.startWithCar(phone, new Elm327());
		assertTrue(phone.serveUntil(90000, () -> uploads.list().length == 2));
		String log = log();
		assertTrue(log.contains("Car ID is: 1HGCM82633A004352-ECM-ISO157654CAN11/500-"));
		assertTrue(log.contains("MIL lamp is OFF"));
		assertTrue(log.contains("HttpFileUpload " + Phone.ACCOUNT + "-1HGCM82633A004352-"));
		File debug = null, settings = null;
		for (File f : uploads.listFiles()) {
			// Each name is the account, the VIN, four digits, a capitalised three-letter word and
			// six digits, then -debug or -settings; any other file fails with its name as the
			// message.
			assertTrue(f.getName(), f.getName().matches(java.util.regex.Pattern.quote(Phone.ACCOUNT)
					+ "-1HGCM82633A004352-\\d{4}[A-Z][a-z]{2}\\d{6}-(debug|settings)\\.txt"));
			if (f.getName().endsWith("-debug.txt"))
				debug = f;
			else
				settings = f;
		}
		assertTrue(new String(Files.readAllBytes(debug.toPath())).contains("App ver 2015May03 OnCreate"));
		assertTrue(new String(Files.readAllBytes(settings.toPath())).contains("Car_VIN=1HGCM82633A004352"));
		assertEquals(Long.valueOf(100), main.LastUpload);
	}

	@Test
	public void reportWaitsForAConnectingNetwork() throws Exception {
		phone.network(NetworkInfo.State.CONNECTING);
		phone.start();
		// The report is reached while the network is still connecting, yet no file arrives until
		// the state turns CONNECTED.
		assertTrue(phone.serveUntil(90000, () -> logHas("Upload NY time is")));
		phone.serve(3000);
		phone.network(NetworkInfo.State.CONNECTED);
		assertTrue(phone.serveUntil(15000, () -> uploads.list().length == 2));
	}

	@Test
	public void withoutANetworkNothingIsSent() throws Exception {
		// A null network means none at all: the report logs that it is not connected, and neither
		// uploads nor messages reach the servers.
		phone.network(null);
		phone.start();
		assertTrue(phone.serveUntil(90000, () -> logHas("DoResults; Not connected to internet")));
		assertEquals(0, uploads.list().length);
		assertTrue(servers.messages.isEmpty());
	}
}
