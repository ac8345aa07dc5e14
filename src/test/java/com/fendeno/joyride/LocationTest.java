/*
 * Feeds positions through phone.fix and the LocationManager shadow, and checks the Where is my car
 * page and the GPS driving figures. angle reads an ImageView's rotation back from its image
 * matrix. bearingToCar computes the expected bearing with Location.bearingTo. Both return 0 to 360
 * degrees, so the arrows can be compared within half a degree. startParked stores settings that
 * include a parking place, opens page 3 and waits until both location listeners run.
 */
package com.fendeno.joyride;

import static org.junit.Assert.*;

import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where is my car, and the GPS driving figures, from GPS and network fixes. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	static final double CAR_LAT = 48.1372, CAR_LNG = 11.5756;
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.shutDown();
	}

	static float angle(ImageView arrow) {
		float[] v = new float[9];
		arrow.getImageMatrix().getValues(v);
		// For a pure rotation the matrix holds the cosine in MSCALE_X and the sine in MSKEW_Y, so
		// atan2 gives the angle; -90 becomes 270.
		double deg = Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
		return (float) (deg < 0 ? deg + 360 : deg);
	}

	private MainActivity startParked(boolean miles) throws Exception {
		// The settings file is key=value lines, and the parking place is stored as
		// latitude=longitude.
		phone.storeSettings("UserPhone=16502530000\nMilesUnits=" + miles + "\nCarParkingLocation=" + CAR_LAT + "=" + CAR_LNG + "\n");
		MainActivity main = phone.start();
		MainActivity.pager.setCurrentItem(3);
		assertTrue(phone.serveUntil(10000, () -> main.GPSLstnerStarted && main.NetLstnerStarted));
		phone.serve(500);
		return main;
	}

	private static float bearingToCar(double lat, double lng) {
		Location from = new Location("x");
		from.setLatitude(lat);
		from.setLongitude(lng);
		Location car = new Location("x");
		car.setLatitude(CAR_LAT);
		car.setLongitude(CAR_LNG);
		float deg = from.bearingTo(car);
		// bearingTo gives -180 to 180, so -90 becomes 270 to match angle.
		return deg < 0 ? deg + 360 : deg;
	}

	@Test
	public void fixesTurnTheArrowsAndTellTheDistanceToTheParkedCar() throws Exception {
		MainActivity main = startParked(false);

		// A network fix 1.5 km south of the car, heading east.
		phone.fix(LocationManager.NETWORK_PROVIDER, CAR_LAT - 0.01349, CAR_LNG, 50, 90, 0, -1);
		// 0.01349 degrees of latitude at about 111.2 km a degree comes to 1.50 km.
		assertEquals("Distance to car is = 1.50 Kms", MainActivity.MyCarDistance.getText().toString());
		assertEquals(90f, angle(MainActivity.ImgViewHeading), 0.5f);
		assertEquals(bearingToCar(CAR_LAT - 0.01349, CAR_LNG), angle(MainActivity.ImgViewBearing), 0.5f);

		// A GPS fix 300 m west of the car with eight satellites takes over.
		double lng = CAR_LNG - 0.004;
		phone.fix(LocationManager.GPS_PROVIDER, CAR_LAT, lng, 8, 200, 1.5f, 8);
		String text = MainActivity.MyCarDistance.getText().toString();
		// 0.004 degrees of longitude here is about 0.004 × 111.3 × cos 48.14° ≈ 0.297 km, hence a
		// reading of 29x.xx metres.
		assertTrue(text, text.matches("Distance to car is = 29\\d\\.\\d\\d meters"));
		assertEquals(200f, angle(MainActivity.ImgViewHeading), 0.5f);
		assertEquals(bearingToCar(CAR_LAT, lng), angle(MainActivity.ImgViewBearing), 0.5f);
		// Only the accepted GPS position is kept in GPSLocPlaces.
		assertEquals(1, main.GPSLocPlaces.size());

		// Too few satellites, or poor accuracy: left out.
		phone.fix(LocationManager.GPS_PROVIDER, CAR_LAT - 0.05, CAR_LNG, 8, 0, 1, 4);
		phone.fix(LocationManager.GPS_PROVIDER, CAR_LAT - 0.05, CAR_LNG, 150, 0, 1, 9);
		phone.fix(LocationManager.GPS_PROVIDER, CAR_LAT - 0.05, CAR_LNG, 8, 0, 1, -1);
		// A fix that carries no extras at all.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(61));
		Location bare = new Location(LocationManager.GPS_PROVIDER);
		bare.setLatitude(CAR_LAT - 0.06);
		bare.setLongitude(CAR_LNG);
		bare.setAccuracy(8);
		bare.setTime(System.currentTimeMillis());
		bare.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		org.robolectric.Shadows.shadowOf((LocationManager) phone.app.getSystemService(android.content.Context.LOCATION_SERVICE))
				.simulateLocation(bare);
		phone.serve(0);
		// None of the last four positions changed the shown distance or the kept places.
		assertEquals(text, MainActivity.MyCarDistance.getText().toString());
		assertEquals(1, main.GPSLocPlaces.size());
		// While GPS is locked, network fixes leave the arrow to the car alone.
		phone.fix(LocationManager.NETWORK_PROVIDER, CAR_LAT - 0.05, CAR_LNG, 50, 0, 0, -1);
		assertEquals(text, MainActivity.MyCarDistance.getText().toString());
	}

	@Test
	public void distanceInMilesForAProfileInMiles() throws Exception {
		startParked(true);
		// 0.02171 degrees of latitude is about 2.414 km, which is 1.50 miles.
		phone.fix(LocationManager.NETWORK_PROVIDER, CAR_LAT + 0.02171, CAR_LNG, 50, 0, 0, -1);
		assertEquals("Distance to car is = 1.50 Miles", MainActivity.MyCarDistance.getText().toString());
	}

	@Test
	public void fastAndNightDrivingChangeTheInsuranceAdvice() throws Exception {
		// A phone in a time zone where it is 2 AM now.
		int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
		// The offset makes the local hour 2. With a UTC hour of 10, (2 - 10 + 36) % 24 - 12 = -8,
		// and 10 - 8 = 2. The result always lies between -12 and +11.
		TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(((2 - utcHour + 36) % 24) - 12)));
		MainActivity main = startParked(false);
		MainActivity.pager.setCurrentItem(6);
		phone.serve(0);
		assertTrue(phone.serveUntil(6000,
				() -> MainActivity.tempBtnR3C1.getText().toString().startsWith("For accurate driving statistics")));

		// Fixes 3 km apart: at 40 m/s on the motorway, then at 30 m/s.
		float[] speeds = { 40, 40, 40, 30, 30 };
		for (int i = 0; i < speeds.length; i++)
			phone.fix(LocationManager.GPS_PROVIDER, CAR_LAT + 0.027 * i, CAR_LNG, 10, 0, speeds[i], 9);
		assertTrue(phone.serveUntil(30000, () -> main.GPSLocPlaces.size() <= 1 && main.MPH60Km > 5000));
		phone.serve(5500);
		// The four legs of about 3 km add up to about 12000, split evenly between the two speed
		// totals. All of it also counts as night driving.
		assertEquals(6000, main.MPH80Km, 20);
		assertEquals(6000, main.MPH60Km, 20);
		assertEquals(main.MPH80Km + main.MPH60Km, (long) main.NightKms);
		assertEquals(main.NightKms, main.GPSTotalDist);
		assertEquals("You are sometimes driving at very high speed. Switch on radio and drive within speed limits"
				+ "\nAvoid driving at night", MainActivity.tempBtnR3C1.getText().toString());
	}
}
