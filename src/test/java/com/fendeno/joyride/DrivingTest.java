package com.fendeno.joyride;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drag times, trip distance and braking from the car's speed as the adapter stand-in reports it. */
@RunWith(RobolectricTestRunner.class)
public class DrivingTest {
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.shutDown();
	}

	static double[][] profile(String points) {
		String[] p = points.split(",");
		double[][] profile = new double[p.length][];
		for (int i = 0; i < p.length; i++)
			profile[i] = new double[] { Double.parseDouble(p[i].split(":")[0]), Double.parseDouble(p[i].split(":")[1]) };
		return profile;
	}

	@Test
	public void dragTimesFromAStandingStartAndTripDistance() {
		// This car does not report the time since codes were cleared: the app takes that time in
		// whole minutes, and a reading that crosses the turn of a minute starts the trip again.
		Elm327 car = new Elm327() {
			@Override
			String answer(String cmd) {
				return cmd.equals("014E") ? "NO DATA" : super.answer(cmd);
			}
		};
		// A standstill, a launch to 100 km/h, then slowly past the eighth mile, 1000 ft and quarter
		// mile marks: the app times the run only while a standstill sample heads its queue (one is
		// dropped every 5 s), adds up distance from speed samples that come about half a second
		// apart, and each mark is a window of 2 to 6 m.
		car.speedProfile = profile("0:0,22:0,28:100,29.61:100,33.61:6,47.47:6,49.47:50,52.53:50,54.53:10,64.73:10,"
				+ "66.73:50,69.06:50,71.06:14,79.09:14,81.09:0");
		car.distanceKm = 1250;
		MainActivity main = ObdTest.startWithCar(phone, car);
		assertTrue(phone.serveUntil(30000, () -> car.commands.contains("01 31")));
		car.distanceKm += 12;

		boolean done = phone.serveUntil(100000, () -> main.QMTime > 0 && main.TripDistance >= 12);
		assertTrue("0-60 " + main.Z60TimeSec + ", 1/8 mile " + main.EMTime + ", 1000 ft " + main.KFTime + ", 1/4 mile "
				+ main.QMTime + ", trip " + main.TripDistance, done);
		assertTrue(main.DragTopSpeed >= 96 && main.DragTopSpeed <= 100);
		assertTrue(main.Z60TimeSec > 0);
		assertTrue(main.EMTime > main.Z60TimeSec);
		assertTrue(main.KFTime > main.EMTime);
		assertTrue(main.QMTime > main.KFTime);
		phone.serve(6000);
		assertEquals("0-60 Time = " + (float) main.Z60TimeSec + " sec\n================================"
				+ "\nYour Best 0-60 Time = " + (float) main.BestZ60Time + " sec", MainActivity.Btn_zero_60.getText().toString());
		String drag = MainActivity.Btn_quater_mile.getText().toString();
		assertTrue(drag, drag.startsWith("Drag Top Speed = " + main.DragTopSpeed + " Km/Hr"));
		assertTrue(drag, drag.contains("\nEighth Mile Time = " + (float) main.EMTime + " sec"));
		assertTrue(drag, drag.contains("\n1000ft Time = " + (float) main.KFTime + " sec"));
		assertTrue(drag, drag.contains("\nQuater Mile Time = " + (float) main.QMTime + " sec"));
		assertTrue(MainActivity.Btn_trip_dist.getText().toString().startsWith("Trip Distance = " + main.TripDistance + " Km"));
	}

	@Test
	public void veryHardBrakingIsCounted() {
		Elm327 car = new Elm327();
		car.speedProfile = profile("0:100");
		MainActivity main = ObdTest.startWithCar(phone, car);
		// Stopped right after the first speed reading: the next one is about 2 s later.
		assertTrue(phone.serveUntil(30000, () -> car.commands.contains("01 0D")));
		car.speedProfile = profile("0:0");
		assertTrue(phone.serveUntil(30000, () -> main.VeryHardBrakingCount > 0));
		assertEquals(Integer.valueOf(0), main.HardBrakingCount);
		assertEquals(Integer.valueOf(1), main.VeryHardBrakingCount);
	}

	@Test
	public void hardBrakingIsCountedOnce() {
		Elm327 car = new Elm327();
		// Cruising, then braking from 100 to 0 in 4 s. The app judges braking against speed
		// samples that lag about 800 samples behind, so the count comes about two minutes later.
		car.speedProfile = profile("0:100,25:100,29:0");
		MainActivity main = ObdTest.startWithCar(phone, car);
		assertTrue(phone.serveUntil(200000, () -> main.HardBrakingCount > 0));
		phone.serve(3000);
		assertEquals(Integer.valueOf(1), main.HardBrakingCount);
		assertEquals(Integer.valueOf(0), main.VeryHardBrakingCount);
	}
}
