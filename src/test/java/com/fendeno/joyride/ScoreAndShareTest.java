/*
 * Covers the score page's city and highway tables and its VIN field, and the share button's page
 * capture and chooser. Results are read from MainActivity's static views and from the intents the
 * Phone records.
 */
package com.fendeno.joyride;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreAndShareTest {
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.shutDown();
	}

	@Test
	public void scorePageShowsCityAndHighwayTablesAndLogsTheVin() throws Exception {
		phone.start();
		// Page 5 is the score page; before either button is pressed, the first column of row 1
		// holds three lines and row 5 is hidden.
		MainActivity.pager.setCurrentItem(5);
		phone.serve(0);

		assertEquals("Tesla\nTesla\nTesla", MainActivity.ScoreItem1a.getText().toString());
		assertEquals(View.INVISIBLE, MainActivity.ScoreItem5a.getVisibility());
		// City fills five rows and leaves row 6 hidden; Highway then fills four rows and hides row
		// 5 again.
		MainActivity.CityScoreBtn.performClick();
		assertEquals("Bugatti\nTesla", MainActivity.ScoreItem1a.getText().toString());
		assertEquals("Panamera Turbo S - 4.8L\nS8 - 4L\nR8 - 5.2L\nSLS AMG - 6.2L", MainActivity.ScoreItem5b.getText().toString());
		assertEquals(View.VISIBLE, MainActivity.ScoreItem5a.getVisibility());
		assertEquals(View.INVISIBLE, MainActivity.ScoreItem6a.getVisibility());
		MainActivity.HighwayScoreBtn.performClick();
		assertEquals("Honda\nFord", MainActivity.ScoreItem4a.getText().toString());
		assertEquals(View.INVISIBLE, MainActivity.ScoreItem5a.getVisibility());

		MainActivity.txtVIN.setText("1HGCM82633A004352");
		// Enter on the VIN field shows the coming-soon text and writes the entered VIN to the log.
		MainActivity.txtVIN.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Enter VIN to get your scores: COMING SOON", MainActivity.ScoreItem10.getText().toString());
		assertTrue(new String(Files.readAllBytes(Paths.get(MainActivity.LogFile)))
				.contains("ScoreVIN: Entered VIN is: 1HGCM82633A004352"));
	}

	@Test
	public void shareCapturesThePageAndOpensTheChooser() {
		phone.start();
		// The profile screen opened at start is finished first, so the share runs on the main
		// screen.
		phone.find(GetSettingsActivity.class).get().finish();
		phone.serve(0);
		MainActivity.tempBtnShareIt.performClick();
		phone.serve(0);

		// The last recorded intent must be the chooser, wrapping a JPEG send intent whose stream
		// points at page1.jpg in BasePath, and that file must not be empty.
		Intent chooser = phone.otherIntents.get(phone.otherIntents.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		File jpg = new File(uri.getPath());
		assertEquals(new File(MainActivity.BasePath, "page1.jpg"), jpg);
		assertTrue(jpg.length() > 0);
	}
}
