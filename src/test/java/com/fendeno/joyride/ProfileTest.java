/*
 * Drives the profile screen (GetSettingsActivity) through its fields and its Save button. It then
 * checks what reaches MainActivity's static fields, the settings file and whether the screen is
 * finishing. The fill helper types every field and picks a unit, and each test then presses Save
 * and reads the results straight from MainActivity. A Phone is started by each test and shut down
 * after it.
 */
package com.fendeno.joyride;

import static org.junit.Assert.*;

import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.shutDown();
	}

	/**
	 * Looks up the open profile screen and sets its six text fields. It then clicks the view whose
	 * id is passed as unit, R.id.miles or R.id.kms, and returns that same screen so a test can
	 * press Save on it and later check whether it is finishing.
	 */
	private GetSettingsActivity fill(String phoneNum, String email, String emergency, String make, String model,
			String odometer, int unit) {
		GetSettingsActivity profile = phone.find(GetSettingsActivity.class).get();
		((EditText) profile.findViewById(R.id.phoneNum)).setText(phoneNum);
		((EditText) profile.findViewById(R.id.emailId)).setText(email);
		((EditText) profile.findViewById(R.id.emergencyemailId)).setText(emergency);
		((EditText) profile.findViewById(R.id.carMake)).setText(make);
		((EditText) profile.findViewById(R.id.carModel)).setText(model);
		((EditText) profile.findViewById(R.id.carOdometer)).setText(odometer);
		profile.findViewById(unit).performClick();
		return profile;
	}

	@Test
	public void validProfileIsSavedAndTheScreenCloses() throws Exception {
		phone.start();
		GetSettingsActivity profile = fill("+1 (650) 253-0000", "me@example.com", "help@example.com", "Honda",
				"Civic", "1000", R.id.miles);
		profile.findViewById(R.id.saveProfile).performClick();

		// Formatting is dropped: "+1 (650) 253-0000" is stored as the eleven digits 16502530000,
		// country code included.
		assertEquals("16502530000", MainActivity.UserPhone);
		assertEquals("me@example.com", MainActivity.UserEmailSec);
		assertEquals("help@example.com", MainActivity.EmergencyEmailID);
		assertEquals("Civic", MainActivity.carModel);
		assertTrue(MainActivity.MilesUnits);
		// The odometer is kept in kilometres: 1000 entered with the miles unit gives 1000 × 1.609
		// = 1609.
		assertEquals(Long.valueOf(1609), MainActivity.odometer);
		assertTrue(profile.isFinishing());
		String settings = new String(Files.readAllBytes(Paths.get(MainActivity.SettingsFile)));
		assertTrue(settings.contains("UserPhone=16502530000"));
		assertTrue(settings.contains("carMake=Honda"));
		assertTrue(settings.contains("MilesUnits=true"));

		// The Settings button of the Clear MIL page opens the profile screen again, filled in.
		phone.serve(0);
		// Page 7 is the Clear MIL page; its Settings button must reopen the profile already
		// holding the saved email.
		MainActivity.pager.setCurrentItem(7);
		phone.serve(0);
		MainActivity.tempBtnR8C1.performClick();
		phone.serve(0);
		GetSettingsActivity again = phone.find(GetSettingsActivity.class).get();
		assertEquals("me@example.com", ((EditText) again.findViewById(R.id.emailId)).getText().toString());
	}

	@Test
	public void badPhoneNumberAndEmailAreKeptOut() {
		phone.start();
		GetSettingsActivity profile = fill("555-12", "not an email", "help@", "VW", "", "", R.id.kms);
		profile.findViewById(R.id.saveProfile).performClick();

		// With a short number, two bad addresses and no model or odometer, none of the fields is
		// stored, not even the make, and a toast asks for all details.
		assertEquals("", MainActivity.UserPhone);
		assertEquals("", MainActivity.UserEmailSec);
		assertEquals("", MainActivity.EmergencyEmailID);
		assertEquals("", MainActivity.carMake);
		assertFalse("too little given: the screen stays", profile.isFinishing());
		assertEquals("Please enter all details", ShadowToast.getTextOfLatestToast());

		// A number that parses but is no valid number is kept out as well.
		fill("+1 000 000 0000", "me@example.com", "", "", "", "", R.id.kms).findViewById(R.id.saveProfile)
				.performClick();
		// The same screen is filled again, so this second Save is pressed on the screen whose
		// finishing state is checked below.
		assertEquals("", MainActivity.UserPhone);
		assertEquals("me@example.com", MainActivity.UserEmailSec);
		assertTrue("the second press closes it", profile.isFinishing());
	}
}
