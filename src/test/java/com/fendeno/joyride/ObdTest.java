/*
 * Connects MainActivity, through a Phone with paired Bluetooth devices, to an Elm327 object and
 * checks what the app reads, shows and stores. startWithCar is the shared setup, also used by the
 * other test classes. It pairs one adapter with the serial-port service, hands the car to the
 * phone, starts the app and opens page 6. The tests then wait on app state with serveUntil. They
 * check button colours with tint, device choices through dialogs and toasts, and recovery after
 * the link fails.
 */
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
	/**
	 * Tint of a status button while its link is up; the button is red when the link is down.
	 */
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
		// 0 when the button carries no tint.
		return filter == null ? 0 : filter.getColor();
	}

	/** Starts the app with the car, on the Status page, and waits for the first readings. */
	static MainActivity startWithCar(Phone phone, Elm327 car) {
		phone.pair("00:1D:A5:68:98:8B", "OBDII ELM327", Phone.SPP);
		phone.car = car;
		MainActivity main = phone.start();
		MainActivity.pager.setCurrentItem(6);
		// serve(0) runs the work queued by start and by the page change.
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

		// Waits until air temperature, the year taken from the VIN, the fuel level and the
		// emission text have all arrived.
		assertTrue(phone.serveUntil(30000, () -> main.AirTemp == 31 && "2013".equals(main.carYear)
				&& main.FuelLevel > 0 && MainActivity.tempBtnR2C1.getText().toString().startsWith("Malfunction")));
		assertEquals("OBDII ELM327", main.BluetoothDeviceName);
		// The chosen adapter's name is written to the settings file.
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
		// Waits until the app has marked the adapter gone and emptied its reply queue.
		assertTrue(phone.serveUntil(15000, () -> !MainActivity.ELM_RDY && main.OBD_Replies.isEmpty()));
		phone.serve(1500);
		assertEquals(Color.RED, tint(MainActivity.tempBtnStatusBT));
		assertEquals(Color.RED, tint(MainActivity.tempBtnStatusOBD));
		// The parking place comes from the network position given before the unplug, and it is
		// saved as latitude=longitude.
		assertEquals(48.137, MainActivity.CarParkingLocation.getLatitude(), 1e-9);
		assertTrue(new String(Files.readAllBytes(Paths.get(MainActivity.SettingsFile)))
				.contains("CarParkingLocation=48.137=11.575"));
	}

	@Test
	public void anotherEcuAnsweringBetweenTheVinFramesLeavesTheRepliesFlowing() {
		// The transmission refuses 09 02 while the engine's first VIN frame waits for its
		// consecutive frames.
		Elm327 car = new Elm327() {
			@Override
			String answer(String cmd) {
				String answer = super.answer(cmd);
				// The extra frame goes after the first carriage return of the 0902 reply, so it
				// falls between the engine's first VIN frame and the rest.
				return cmd.equals("0902") ? answer.replaceFirst("\r", "\r7E9 03 7F 09 12\r") : answer;
			}
		};
		car.speedProfile = new double[][] { { 0, 57 } };
		MainActivity main = startWithCar(phone, car);
		assertTrue(phone.serveUntil(30000, () -> car.commands.contains("09 02")));
		assertTrue(phone.serveUntil(30000, () -> main.PresentSpeed == 57 && main.FuelLevel > 0));
		// EndApp still false means the stray frame did not end the app.
		assertFalse(MainActivity.EndApp);
	}

	@Test
	public void barePromptsAndALinkClosedByTheAdapterLeaveTheReaderWorking() throws Exception {
		Elm327 car = new Elm327();
		car.speedProfile = new double[][] { { 0, 30 } };
		// Connected by a tap on a status button while the My Car page is shown.
		MainActivity main = phone.start();
		MainActivity.pager.setCurrentItem(6, false);
		phone.serve(0);
		MainActivity.pager.setCurrentItem(3, false);
		phone.serve(0);
		phone.pair("00:1D:A5:68:98:8B", "OBDII ELM327", Phone.SPP);
		phone.car = car;
		// The tap on the status button connects at once.
		MainActivity.tempBtnStatusOBD.performClick();
		assertTrue(phone.serveUntil(30000, () -> main.PresentSpeed == 30));
		// No parking place has been set in this test, so the distance reads Zero.
		assertEquals("Distance to car is = Zero", MainActivity.MyCarDistance.getText().toString());

		// Two prompts in a row: the second has nothing before it.
		shadowOf(main.mmSocket).getInputStreamFeeder().write(">>".getBytes());
		car.speedProfile = new double[][] { { 0, 45 } };
		// The new speed shows replies are still parsed after the extra prompts.
		assertTrue(phone.serveUntil(30000, () -> main.PresentSpeed == 45));
		assertFalse(MainActivity.EndApp);

		// The adapter ends its side of the link: the app takes it as lost, and a tap connects again.
		shadowOf(main.mmSocket).getInputStreamFeeder().close();
		assertTrue(phone.serveUntil(15000, () -> !MainActivity.ELM_RDY));
		car.speedProfile = new double[][] { { 0, 70 } };
		MainActivity.tempBtnStatusOBD.performClick();
		assertTrue(phone.serveUntil(30000, () -> MainActivity.ELM_RDY && main.PresentSpeed == 70));
	}

	@Test
	public void namelessDeviceAndAdapterWithoutServiceListAreTriedAgain() {
		// Paired first: a device whose name is not known yet.
		phone.pair("00:1D:A5:00:00:03", null, Phone.SPP);
		// The adapter's service list is set to null, so the serial-port service cannot be seen on
		// it.
		android.bluetooth.BluetoothDevice adapter = phone.pair("00:1D:A5:68:98:8B", "OBDII ELM327");
		shadowOf(adapter).setUuids(null);
		phone.car = new Elm327();
		phone.start();
		MainActivity.pager.setCurrentItem(6);
		assertTrue(phone.serveUntil(10000,
				() -> "Your bluetooth device is not OBD bluetooth device".equals(ShadowToast.getTextOfLatestToast())));
		// The refusal leaves the app running.
		assertFalse(MainActivity.EndApp);

		// With the serial-port UUID back, a tap on the status button tries again.
		shadowOf(adapter).setUuids(new android.os.ParcelUuid[] { Phone.SPP });
		MainActivity.tempBtnStatusOBD.performClick();
		assertTrue(phone.serveUntil(10000, () -> MainActivity.ELM_RDY));
	}

	@Test
	public void pickDialogWhenTwoAdaptersArePaired() {
		phone.pair("00:1D:A5:00:00:01", "OBDLink LX", Phone.SPP);
		phone.car = new Elm327();
		// startWithCar pairs a second adapter, so there are two candidates to choose from.
		MainActivity main = startWithCar(phone, phone.car);

		assertTrue(phone.serveUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		assertEquals(3, items.length);
		assertEquals("OBD Device Not Yet Connected", items[2].toString());
		// The paired order is not fixed, so the adapter is picked by name from the first two
		// items.
		int pick = items[0].toString().equals("OBDII ELM327") ? 0 : 1;
		shadowOf(dialog).clickOnItem(pick);
		assertTrue(phone.serveUntil(10000, () -> MainActivity.ELM_RDY));
		assertEquals("OBDII ELM327", main.BluetoothDeviceName);
		assertEquals(main.mBluetoothDevice.getName(), "OBDII ELM327");
	}

	@Test
	public void deviceWithoutSerialPortIsRefused() {
		// A device whose only service UUID is not Phone.SPP.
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
		// With nothing paired, the app asks the user to pair through a dialog.
		assertTrue("nothing paired: asked to pair", phone.serveUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		phone.serve(1000);
		assertFalse(MainActivity.ELM_RDY);
		// R5C1 is the Clear MIL button; without a connection it only shows a toast.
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
