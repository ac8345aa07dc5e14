/*
 * Starts the app and checks the tab strip, the pager's wrapping end pages, the log line, the
 * running workers and whether the profile screen opens. A second test starts the app when the log
 * file cannot be opened. A third restarts it from a saved Bundle on the Talk page.
 */
package com.fendeno.joyride;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.shutDown();
	}

	@Test
	public void startShowsTabsPagesAndTheProfileScreen() throws Exception {
		MainActivity main = phone.start();

		// The sliding tab layout's first child is the strip holding one TextView per pager page.
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < strip.getChildCount(); i++)
			titles.append(((TextView) strip.getChildAt(i)).getText()).append('|');
		// Nine tabs serve seven pages: page 0 repeats page 7's title and page 8 repeats page 1's,
		// and the pager opens on page 1.
		assertEquals("Clear MIL|Speed|Temp|My Car|Talk|Score|Status|Clear MIL|Speed|", titles.toString());
		assertEquals(1, MainActivity.pager.getCurrentItem());

		// Clicking tabs 1 to 7 moves the pager to each page in turn, and afterwards each page's
		// view exists.
		for (int page = 1; page <= 7; page++) {
			strip.getChildAt(page).performClick();
			phone.serve(0);
			assertEquals(page, MainActivity.pager.getCurrentItem());
		}
		assertNotNull(MainActivity.SVpage1);
		assertNotNull(MainActivity.SVpage2);
		assertNotNull(MainActivity.SVpage3);
		assertNotNull(MainActivity.SVpage4);
		assertNotNull(MainActivity.SVpage5);
		assertNotNull(MainActivity.SVpage6);
		assertNotNull(MainActivity.SVpage7);

		// The first and last pages wrap round to the real pages.
		MainActivity.pager.setCurrentItem(0, false);
		phone.serve(0);
		assertEquals(7, MainActivity.pager.getCurrentItem());
		MainActivity.pager.setCurrentItem(8, false);
		phone.serve(0);
		assertEquals(1, MainActivity.pager.getCurrentItem());

		assertTrue(new String(Files.readAllBytes(Paths.get(MainActivity.LogFile))).contains("App ver 2015May03 OnCreate"));
		// All six worker threads must still be alive after start.
		for (Thread worker : new Thread[] { MainActivity.SendELMCmds, main.GetELMReplies, main.OBD_Proc,
				main.Result_Proc, main.GPS_Proc, MainActivity.Messages })
			assertTrue(worker.getName(), worker.isAlive());
		assertNotNull("no profile saved: the profile screen is opened", phone.find(GetSettingsActivity.class));
	}

	@Test
	public void startGoesOnWhenTheLogFileCannotBeOpened() {
		// A folder stands where the log file goes, in a new process.
		File log = new File(MainActivity.LogFile);
		// A directory at the log path keeps the file from being opened, and clearing logFpw makes
		// the app try to open it again.
		log.mkdirs();
		MainActivity.logFpw = null;
		try {
			phone.start();
			assertNotNull(MainActivity.pager);
			assertNotNull("the profile screen is opened", phone.find(GetSettingsActivity.class));
		} finally {
			// Removed in finally so that later tests can write the log file.
			log.delete();
		}
	}

	@Test
	public void startRestoredOnTheTalkPageBuildsItsPages() throws Exception {
		phone.storeSettings("UserPhone=16502530000\n");
		phone.start();
		MainActivity.pager.setCurrentItem(4, false);
		phone.serve(0);
		Bundle state = new Bundle();
		// The pager position, page 4, goes into the Bundle before the first phone shuts down.
		phone.main.saveInstanceState(state);
		phone.shutDown();

		// The system ended the app in the background; it comes back in a new process on the page it
		// showed.
		Phone again = new Phone();
		again.storeSettings("UserPhone=16502530000\n");
		// setup(state) creates the activity from the saved Bundle; adding it to launched lets
		// shutDown end it too.
		again.main = Robolectric.buildActivity(MainActivity.class).setup(state);
		again.launched.add(again.main);
		again.serve(0);
		assertEquals(4, MainActivity.pager.getCurrentItem());
		// Even when restored on page 4, the page views and MyCarDistance are built.
		assertNotNull(MainActivity.SVpage7);
		assertNotNull(MainActivity.MyCarDistance);
		again.shutDown();
	}
}
