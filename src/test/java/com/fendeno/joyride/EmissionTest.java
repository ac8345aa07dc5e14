/*
 * Drives MainActivity against an Elm327 object and checks the Emission readiness text and the
 * Clear MIL flow. Each test starts through ObdTest.startWithCar and waits on app state with
 * phone.serveUntil, and the Phone is shut down after each test.
 */
package com.fendeno.joyride;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Emission readiness and Clear MIL, through the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmissionTest {
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.shutDown();
	}

	@Test
	public void carWithEveryMonitorCompleteIsReadyForChecks() {
		Elm327 car = new Elm327();
		car.continuousSupported = 0x07;
		car.monitorsSupported = 0x65;
		MainActivity main = ObdTest.startWithCar(phone, car);
		assertTrue(phone.serveUntil(30000, () -> main.NumMonitorsReadyDTC >= 10));
		// Lets 5.5 s more of app time pass before the button's text and tint are read.
		phone.serve(5500);
		assertEquals("Your vehicle is ready for and will pass emission checks.", MainActivity.tempBtnR2C1.getText().toString());
		assertEquals(ObdTest.GREEN, ObdTest.tint(MainActivity.tempBtnR2C1));
	}

	@Test
	public void clearMilAsksThenSendsTheClearAndReadingsGoOn() {
		Elm327 car = new Elm327();
		car.mil = true;
		car.engineDtcs = 3;
		car.speedProfile = new double[][] { { 0, 40 } };
		MainActivity main = ObdTest.startWithCar(phone, car);
		assertTrue(phone.serveUntil(30000, () -> main.EngineMIL_ON && main.EngineDTC_num == 3 && main.PresentSpeed == 40));

		MainActivity.tempBtnR5C1.performClick();
		// Runs the queued work so that the confirmation dialog is shown.
		phone.serve(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to clear MIL and trouble codes?", org.robolectric.Shadows.shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The clear command 04 reaches the car only after the positive button, and the car then
		// turns its MIL off.
		assertTrue(phone.serveUntil(10000, () -> car.commands.contains("04")));
		assertFalse(car.mil);

		car.speedProfile = new double[][] { { 0, 75 } };
		assertTrue("readings go on after the clear",
				phone.serveUntil(30000, () -> main.PresentSpeed == 75 && !main.EngineMIL_ON && main.EngineDTC_num == 0));
		// The reply queue stays short, so replies are still being taken off it after the clear.
		assertTrue(main.OBD_Replies.size() < 20);
	}
}
