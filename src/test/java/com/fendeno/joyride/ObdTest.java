package com.fendeno.joyride;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.location.LocationManager;
import android.widget.Button;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Connecting to the adapter, and the car's live data, through the ELM327 stand-in on the socket. */
@RunWith(RobolectricTestRunner.class)
public class ObdTest {
	static final int GREEN = Color.rgb(178, 255, 102);
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.shutDown();
	}

	static int tint(Button button) {
		// The tint sits on the background's shared state, which getColorFilter() does not show.
		PorterDuffColorFilter filter = (PorterDuffColorFilter) ReflectionHelpers.getField(
				ReflectionHelpers.getField(button.getBackground(), "mDrawableContainerState"), "mColorFilter");
		return filter == null ? 0 : filter.getColor();
	}

	/** Starts the app with the car, on the Status page, and waits for the first readings. */
	static MainActivity startWithCar(Phone phone, Elm327 car) {
		phone.pair("00:1D:A5:68:98:8B", "OBDII ELM327", Phone.SPP);
		phone.car = car;
		MainActivity main = phone.start();
		MainActivity.pager.setCurrentItem(6);
		phone.serve(0);
		return main;
	}

	@Test
	public void onlyAdapterIsChosenAndTheGaugesVinAndTextsFollowTheCar() throws Exception {
		Elm327 car = new Elm327();
		car.speedProfile = new double[][] { { 0, 57 } };
		car.coolant = 96;
		car.airTemp = 31;
		car.fuelPercent = 40;
		car.voltageMv = 11800;
		car.mil = true;
		car.engineDtcs = 2;
		car.vin = "1FTFW1ET5DFC10312";
		MainActivity main = startWithCar(phone, car);

		assertTrue(phone.serveUntil(30000, () -> main.AirTemp == 31 && "2013".equals(main.carYear)
				&& main.FuelLevel > 0 && MainActivity.tempBtnR2C1.getText().toString().startsWith("Malfunction")));
		assertEquals("OBDII ELM327", main.BluetoothDeviceName);
		assertTrue(new String(Files.readAllBytes(Paths.get(MainActivity.SettingsFile))).contains("BluetoothDeviceName=OBDII ELM327"));
		assertEquals(Long.valueOf(57), main.PresentSpeed);
		assertEquals(Integer.valueOf(96), main.EngineCoolantTemp);
		assertEquals("1FTFW1ET5DFC10312", main.Car_VIN);
		assertEquals(MainActivity.OBD_protocol_type.CAN11, main.CurrProtocol);
		assertEquals("ISO157654CAN11/500", main.OBD_protocol);
		assertEquals("Car VIN: 1FTFW1ET5DFC10312\nCar Year is: 2013\nFuel Level is: 40 %\nEngine Temp is: 96 Celsius"
				+ "\nBattery Voltage is low. There maybe problem with battery or related system",
				MainActivity.tempBtnR1C1.getText().toString());
		String emission = MainActivity.tempBtnR2C1.getText().toString();
		assertTrue(emission, emission.startsWith("Malfunction Detected. Num of Engine faults=2 Your vehicle will fail emission checks."));
		assertEquals(GREEN, tint(MainActivity.tempBtnStatusBT));
		assertEquals(GREEN, tint(MainActivity.tempBtnStatusOBD));
		assertTrue(car.commands.contains("01 0F"));

		// The adapter goes away: the buttons turn red and the last network fix is kept as the
		// parking place.
		phone.fix(LocationManager.NETWORK_PROVIDER, 48.137, 11.575, 40, 0, 0, -1);
		car.unplug();
		assertTrue(phone.serveUntil(15000, () -> !MainActivity.ELM_RDY && main.OBD_Replies.isEmpty()));
		phone.serve(1500);
		assertEquals(Color.RED, tint(MainActivity.tempBtnStatusBT));
		assertEquals(Color.RED, tint(MainActivity.tempBtnStatusOBD));
		assertEquals(48.137, MainActivity.CarParkingLocation.getLatitude(), 1e-9);
		assertTrue(new String(Files.readAllBytes(Paths.get(MainActivity.SettingsFile)))
				.contains("CarParkingLocation=48.137=11.575"));
	}

	@Test
	public void pickDialogWhenTwoAdaptersArePaired() {
		phone.pair("00:1D:A5:00:00:01", "OBDLink LX", Phone.SPP);
		phone.car = new Elm327();
		MainActivity main = startWithCar(phone, phone.car);

		assertTrue(phone.serveUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		assertEquals(3, items.length);
		assertEquals("OBD Device Not Yet Connected", items[2].toString());
		int pick = items[0].toString().equals("OBDII ELM327") ? 0 : 1;
		shadowOf(dialog).clickOnItem(pick);
		assertTrue(phone.serveUntil(10000, () -> MainActivity.ELM_RDY));
		assertEquals("OBDII ELM327", main.BluetoothDeviceName);
		assertEquals(main.mBluetoothDevice.getName(), "OBDII ELM327");
	}

	@Test
	public void deviceWithoutSerialPortIsRefused() {
		phone.pair("00:1D:A5:00:00:02", "OBD headset",
				android.os.ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB"));
		phone.start();
		assertTrue(phone.serveUntil(10000,
				() -> "Your bluetooth device is not OBD bluetooth device".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(MainActivity.ELM_RDY);
	}

	@Test
	public void tapOnAStatusButtonRetriesAtOnce() {
		MainActivity main = phone.start();
		MainActivity.pager.setCurrentItem(6);
		assertTrue("nothing paired: asked to pair", phone.serveUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		phone.serve(1000);
		assertFalse(MainActivity.ELM_RDY);
		MainActivity.tempBtnR5C1.performClick();
		phone.serve(0);
		assertEquals("Please connect to OBD device first", ShadowToast.getTextOfLatestToast());

		phone.pair("00:1D:A5:68:98:8B", "OBDII ELM327", Phone.SPP);
		phone.car = new Elm327();
		MainActivity.tempBtnStatusOBD.performClick();
		assertTrue("connected well before the 60 s retry", phone.serveUntil(8000, () -> MainActivity.ELM_RDY));
		assertNotNull(main.mmSocket);
	}
}
