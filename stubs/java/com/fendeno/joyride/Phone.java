/*
 * Stand-in for the phone that hosts JoyRide under Robolectric (a device, not rebuilt): it mounts
 * external storage, switches Bluetooth on with the adapter stand-in paired, enables the GPS and
 * network location providers, adds a gravity sensor and an e-mail account, grants the
 * permissions, launches the activities the app starts and serves the main looper while real
 * time passes. Used by the start and by the tests.
 */
package com.fendeno.joyride;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

public class Phone {
	public static final ParcelUuid SPP = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final String ACCOUNT = "driver@example.com";

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> launched = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents the app started that are no activity of its own (the share chooser, say). */
	public final List<Intent> otherIntents = new ArrayList<Intent>();
	public ActivityController<MainActivity> main;
	/** The ELM327 adapter stand-in and its car, plugged into every socket the app opens. */
	public Elm327 car;
	private long clock = System.currentTimeMillis();
	private android.graphics.Bitmap frame;
	private final Set<BluetoothDevice> paired = new LinkedHashSet<BluetoothDevice>();

	/** Everything a phone has before the app starts; the worker threads of an earlier run are let go. */
	public Phone() {
		MainActivity.EndApp = false;
		MainActivity.ELM_RDY = false;
		// A new process: no page views are left from an earlier run.
		MainActivity.SVpage1 = MainActivity.SVpage2 = MainActivity.SVpage3 = MainActivity.SVpage4 = MainActivity.SVpage7 = null;
		MainActivity.SVpage5 = MainActivity.SVpage6 = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new phone: nothing of the app is stored on it yet.
		new java.io.File(MainActivity.SettingsFile).delete();
		new java.io.File(MainActivity.LogFile).delete();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor
				.newInstance(Sensor.TYPE_GRAVITY));
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
				"android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION",
				"android.permission.ACCESS_COARSE_LOCATION", "android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.GET_ACCOUNTS");
	}

	/** Pairs a Bluetooth device with the given name and service UUIDs. */
	public BluetoothDevice pair(String address, String name, ParcelUuid... uuids) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setUuids(uuids);
		paired.add(device);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(paired));
		return device;
	}

	/**
	 * A fix from the GPS or network provider, as a phone gives it: accuracy in metres, bearing in
	 * degrees, speed in m/s and the satellites used in the "satellites" extra (none when below 0).
	 */
	public void fix(String provider, double lat, double lng, float accuracy, float bearing, float speed, int satellites) {
		// The app asks for a fix every 30 s (GPS) or 60 s (network) at most: that time passes first.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(61));
		android.location.Location loc = new android.location.Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(accuracy);
		loc.setBearing(bearing);
		loc.setSpeed(speed);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		android.os.Bundle extras = new android.os.Bundle();
		if (satellites >= 0)
			extras.putInt("satellites", satellites);
		loc.setExtras(extras);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		ShadowLooper.idleMainLooper();
	}

	/** The active network, a Wi-Fi network in the given state, or none for null. */
	public void network(android.net.NetworkInfo.State state) {
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				state == null ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
						android.net.NetworkInfo.DetailedState.valueOf(state.name()), android.net.ConnectivityManager.TYPE_WIFI, 0, true,
						state));
	}

	/** The gravity sensor reports x, y and z in m/s2, as in a jolt. */
	public void gravity(float x, float y, float z) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)).setValues(new float[] { x, y, z })
				.setTimestamp(System.nanoTime()).build());
	}

	/** Settings.txt as an earlier run of the app left it on the phone. */
	public void storeSettings(String lines) throws java.io.IOException {
		new java.io.File(MainActivity.BasePath).mkdirs();
		java.nio.file.Files.write(java.nio.file.Paths.get(MainActivity.SettingsFile), lines.getBytes("UTF-8"));
	}

	/** Starts MainActivity as the launcher does and launches what it starts. */
	public MainActivity start() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		launched.add(main);
		serve(0);
		return main.get();
	}

	/**
	 * Serves the main looper for the given real time, launching the activities the app starts; the
	 * phone's clock goes on with real time, so animations and delayed work run as on a phone.
	 */
	public void serve(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			long now = System.currentTimeMillis();
			ShadowLooper.idleMainLooper(Math.max(0, now - clock), java.util.concurrent.TimeUnit.MILLISECONDS);
			clock = now;
			drawFrame();
			launchStarted();
			if (car != null && car.present && main != null)
				car.plugInto(main.get().mmSocket);
			if (millis > 0)
				sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Serves the main looper until the condition holds, for at most the given real time. */
	public boolean serveUntil(long millis, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			serve(50);
		}
		return true;
	}

	/** The display draws a frame of the top activity, which also moves scrolls and animations on. */
	private void drawFrame() {
		if (launched.isEmpty())
			return;
		android.view.View screen = launched.get(launched.size() - 1).get().getWindow().getDecorView();
		if (screen.getWidth() == 0 || screen.getHeight() == 0)
			return;
		if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight())
			frame = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(frame));
	}

	private void launchStarted() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent()
							.getClassName());
					ActivityController<? extends Activity> running = find(cls);
					if (running != null)
						running.newIntent(intent).resume();
					else
						launched.add(Robolectric.buildActivity(cls, intent).setup());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			} else {
				otherIntents.add(intent);
			}
		}
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(launched))
			if (c != main && c.get().isFinishing()) {
				c.pause().stop().destroy();
				launched.remove(c);
			}
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> ActivityController<T> find(Class<T> cls) {
		for (ActivityController<? extends Activity> c : launched)
			if (cls.isInstance(c.get()) && !c.get().isFinishing())
				return (ActivityController<T>) c;
		return null;
	}

	/** Ends the app as the system does when it is closed, stopping its worker threads. */
	public void shutDown() {
		if (car != null)
			car.unplug();
		for (ActivityController<? extends Activity> c : launched)
			if (c != main)
				c.pause().stop().destroy();
		launched.clear();
		if (main != null)
			main.pause().stop().destroy();
		main = null;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
