/*
 * Checks when the app ends itself, using Robolectric's clock. Time is moved on with
 * ShadowSystemClock.advanceBy, then phone.serve lets the app's periodic checks run. Also covers
 * what back does, and that destroying the activity stops its threads and its gravity listener.
 */
package com.fendeno.joyride;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The idle limits, back and the end of the workers. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.shutDown();
	}

	@Test
	public void fiveMinutesInTheBackgroundWithoutAdapterEndTheApp() {
		MainActivity main = phone.start();
		phone.main.pause().stop();
		// Four minutes is inside the five-minute background limit; the two minutes added below
		// pass it.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
		phone.serve(6000);
		assertFalse(main.isFinishing());
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		assertTrue(phone.serveUntil(6000, () -> main.isFinishing()));
		assertTrue(MainActivity.EndApp);
		// Location updates are released once the app ends.
		assertTrue(phone.serveUntil(3000, () -> main.LocManager == null && !main.GPSLstnerStarted));
	}

	@Test
	public void thirtyMinutesOnScreenEndTheAppOnlyWithoutAdapter() {
		phone.pair("00:1D:A5:68:98:8B", "OBDII ELM327", Phone.SPP);
		phone.car = new Elm327();
		MainActivity main = phone.start();
		assertTrue(phone.serveUntil(10000, () -> MainActivity.ELM_RDY));
		phone.main.pause();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
		phone.serve(6000);
		assertFalse("the adapter keeps it going", main.isFinishing());

		// Once the adapter is gone, the same 31 minutes do end the app.
		phone.car.unplug();
		assertTrue(phone.serveUntil(15000, () -> !MainActivity.ELM_RDY));
		ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
		assertTrue(phone.serveUntil(6000, () -> main.isFinishing()));
	}

	@Test
	public void backSendsTheAppToTheBackground() {
		MainActivity main = phone.start();
		main.onBackPressed();
		// Back moves the task behind others instead of finishing the activity.
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void destroyStopsTheSixWorkers() {
		MainActivity main = phone.start();
		// Taken before shutDown, because shutDown sets SendELMCmds and Messages to null.
		Thread[] workers = { MainActivity.SendELMCmds, main.GetELMReplies, main.OBD_Proc, main.Result_Proc, main.GPS_Proc,
				MainActivity.Messages };
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) phone.app
				.getSystemService(android.content.Context.SENSOR_SERVICE);
		// Exactly one sensor listener is registered while the activity lives.
		assertEquals(1, shadowOf(sensors).getListeners().size());
		phone.shutDown();
		for (Thread worker : workers)
			assertFalse(worker.getName(), worker.isAlive());
		assertNull(MainActivity.SendELMCmds);
		assertNull(MainActivity.Messages);
		assertTrue("the gravity listener goes with the activity", shadowOf(sensors).getListeners().isEmpty());
	}
}
