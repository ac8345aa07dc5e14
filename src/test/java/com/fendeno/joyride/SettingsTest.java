/*
 * Checks that MainActivity reads a stored settings file of key=value lines at start and logs the
 * lines it cannot use. It also checks that saveSettings then writes every known key back.
 */
package com.fendeno.joyride;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.shutDown();
	}

	@Test
	public void settingsAreWrittenAndReadBackOnTheNextStart() throws Exception {
		// CarParkingLocation holds latitude and longitude joined by '=', so 37.5=-122.25 gives
		// both. The line odometer=abc=x gives no number and NoSuchKey is unknown, so both are
		// logged and skipped.
		phone.storeSettings("UserPhone=16502530000\ncarMake=Honda\nBestZ60Time=7\nMPH80Km=6000\nMilesUnits=true\n"
				+ "CarParkingLocation=37.5=-122.25\nodometer=abc=x\nNoSuchKey=1\n");
		MainActivity main = phone.start();

		assertEquals("16502530000", MainActivity.UserPhone);
		assertEquals("Honda", MainActivity.carMake);
		assertEquals(Integer.valueOf(7), main.BestZ60Time);
		assertEquals(Long.valueOf(6000), main.MPH80Km);
		assertTrue(MainActivity.MilesUnits);
		assertEquals(37.5, MainActivity.CarParkingLocation.getLatitude(), 1e-9);
		assertEquals(-122.25, MainActivity.CarParkingLocation.getLongitude(), 1e-9);
		// A stored phone number counts as a profile, so no profile screen is opened at start.
		assertNull("a phone number is a profile: no profile screen", phone.find(GetSettingsActivity.class));
		String log = new String(Files.readAllBytes(Paths.get(MainActivity.LogFile)));
		assertTrue(log.contains("Unexpected input in settings file: NoSuchKey=1"));
		assertTrue(log.contains("Unexpected input in settings file: odometer=abc=x"));

		main.saveSettings();
		String saved = new String(Files.readAllBytes(Paths.get(MainActivity.SettingsFile)));
		// Keys absent from the file are still written with their defaults: 0 for counters, -1 for
		// the BestEM, BestKF and BestQM times, empty text otherwise, and UserEmail from the
		// phone's account.
		for (String key : new String[] { "BluetoothDeviceName=", "UserPhone=16502530000", "UserEmail=" + Phone.ACCOUNT,
				"UserEmailSec=", "EmergencyEmailID=", "carMake=Honda", "carModel=", "carYear=", "carTrim=", "odometer=0",
				"odometerTimeMin=0", "BestZ60Time=7", "BestDragTopSpeed=0", "BestEMTime=-1", "BestKFTime=-1",
				"BestQMTime=-1", "Car_VIN=", "Mode1PIDSupported=", "Mode9PIDSupported=", "Car_ID=", "EngineECU=",
				"OBD_protocol=", "OBD_protocol_details=", "LastUpload=0", "MPH80Km=6000", "MPH60Km=0", "MPH80KmTime=0",
				"MPH60KmTime=0", "GPSTotalTime=0", "GPSTotalDist=0", "NightKms=0", "HardBrakingCount=0",
				"VeryHardBrakingCount=0", "HardBrakingAt=0", "highGForceCnt=0", "highGForceLowCnt=0", "MilesUnits=true",
				"CarParkingLocation=37.5=-122.25", "HomeLocaton_Lat=", "HomeLocaton_Lng=" })
			assertTrue(key, saved.contains(key));
		// An unknown key read at start is not carried into the saved file.
		assertFalse(saved.contains("NoSuchKey"));
	}
}
