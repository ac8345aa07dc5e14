/*
 * The start: runs JoyRide's MainActivity under Robolectric (its host here) on the phone stand-in,
 * with the adapter and server stand-ins, keeps it running for the seconds given (-Djoyride.seconds,
 * 110 by default) while the script of stubs/start.properties drives the car, the GPS and the user,
 * then prints what the screens and the servers show and writes a PNG of the screen
 * (-Djoyride.png, target/joyride.png).
 * Run it with the command in README.md.
 */
package com.fendeno.joyride;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoyRideStart {
	@Test
	public void run() throws Exception {
		Phone phone = new Phone();
		Properties settings = new Properties();
		FileReader reader = new FileReader(System.getProperty("joyride.script", "stubs/start.properties"));
		settings.load(reader);
		reader.close();
		Servers servers = new Servers(new File(System.getProperty("joyride.uploads", "target/uploads"))).start();
		if (settings.containsKey("talk.other")) {
			String[] other = settings.getProperty("talk.other").split(":", 2);
			servers.post(other[0], other[1]);
		}
		phone.pair("00:1D:A5:68:98:8B", "OBDII ELM327", Phone.SPP);
		phone.car = Elm327.fromProperties(settings);
		phone.start();
		if (phone.find(GetSettingsActivity.class) == null)
			lookAtTabs(phone);

		// What the user and the GPS do, each at its second of the run (start.properties).
		TreeMap<Double, List<String>> script = new TreeMap<Double, List<String>>();
		for (String key : settings.stringPropertyNames()) {
			String value = settings.getProperty(key);
			String action = key.replaceAll("\\.\\d+$", "");
			if (!value.matches("\\d+(\\.\\d+)?:.*") || action.equals("speed") || action.equals("talk.other"))
				continue;
			double at = Double.parseDouble(value.substring(0, value.indexOf(':')));
			if (!script.containsKey(at))
				script.put(at, new ArrayList<String>());
			script.get(at).add(action + "=" + value.substring(value.indexOf(':') + 1));
		}
		long seconds = Long.getLong("joyride.seconds", 110);
		long begin = System.currentTimeMillis();
		while (System.currentTimeMillis() - begin < seconds * 1000) {
			while (!script.isEmpty() && script.firstKey() * 1000 <= System.currentTimeMillis() - begin)
				for (String step : script.pollFirstEntry().getValue())
					act(phone, step);
			phone.serve(100);
		}

		StringBuilder out = new StringBuilder("\n==== JoyRide after " + seconds + " s ====\n");
		ViewGroup strip = (ViewGroup) ((ViewGroup) phone.main.get().findViewById(R.id.sliding_tabs)).getChildAt(0);
		out.append("Tabs:");
		for (int i = 0; i < strip.getChildCount(); i++)
			out.append(" [").append(((TextView) strip.getChildAt(i)).getText()).append(']');
		out.append("\nSelected page: ").append(MainActivity.pager.getCurrentItem()).append('\n');
		String[] names = { "Speed", "Temp", "Status", "Clear MIL", "Talk", "Score", "My Car" };
		View[] pages = { MainActivity.SVpage1, MainActivity.SVpage2, MainActivity.SVpage3, MainActivity.SVpage4,
				MainActivity.SVpage5, MainActivity.SVpage6, MainActivity.SVpage7 };
		for (int i = 0; i < pages.length; i++) {
			out.append("-- ").append(names[i]).append(" page --\n");
			if (pages[i] != null)
				texts(pages[i], out);
		}
		for (Activity other : running(phone))
			if (!(other instanceof MainActivity)) {
				out.append("-- ").append(other.getClass().getSimpleName()).append(" (on top) --\n");
				texts(other.getWindow().getDecorView(), out);
			}
		MainActivity m = phone.main.get();
		out.append("Adapter: ").append(MainActivity.ELM_RDY ? "connected to " + m.BluetoothDeviceName : "not connected")
				.append(", protocol ").append(m.OBD_protocol).append(", VIN ").append(m.Car_VIN).append(", year ")
				.append(m.carYear).append(", ECUs ").append(m.OBD_ECU_IDs).append(m.OBD_ECU_Names).append('\n');
		out.append("Gauges: speed ").append(m.PresentSpeed).append(" km/h, coolant ").append(m.EngineCoolantTemp)
				.append(" degC, intake air ").append(m.AirTemp).append(" degC\n");
		out.append("Messages server: ");
		for (String[] msg : servers.messages)
			out.append("[").append(msg[1]).append(": ").append(msg[2]).append("] ");
		out.append("\nMail server: ");
		for (jakarta.mail.internet.MimeMessage mail : servers.mail.getReceivedMessages())
			out.append('[').append(mail.getAllRecipients()[0]).append(": ").append(mail.getSubject()).append("] ");
		out.append("\nUpload server: ").append(java.util.Arrays.toString(servers.uploads.list())).append('\n');
		for (android.content.Intent intent : phone.otherIntents)
			out.append("Started: ").append(intent).append('\n');
		System.out.println(out);

		Activity top = running(phone).get(running(phone).size() - 1);
		View screen = top.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		String png = System.getProperty("joyride.png", "target/joyride.png");
		FileOutputStream file = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		file.close();
		System.out.println("Screen of " + top.getClass().getSimpleName() + " written to " + png);
		java.nio.file.Files.copy(java.nio.file.Paths.get(MainActivity.LogFile), java.nio.file.Paths.get("target/Debug.txt"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		phone.shutDown();
		servers.stop();
	}

	/** One step of the script: what the user does, or what the GPS and the car report. */
	private static void act(Phone phone, String step) {
		String action = step.substring(0, step.indexOf('=')), value = step.substring(step.indexOf('=') + 1);
		String[] v = value.split(",");
		System.out.println("[start] " + step);
		if (action.equals("profile")) {
			org.robolectric.android.controller.ActivityController<GetSettingsActivity> profile = phone
					.find(GetSettingsActivity.class);
			if (profile == null)
				return;
			StringBuilder screen = new StringBuilder("[start] the profile screen shows:\n");
			texts(profile.get().getWindow().getDecorView(), screen);
			System.out.print(screen);
			int[] fields = { R.id.phoneNum, R.id.emailId, R.id.emergencyemailId, R.id.carMake, R.id.carModel, R.id.carOdometer };
			for (int i = 0; i < fields.length; i++)
				((EditText) profile.get().findViewById(fields[i])).setText(v[i]);
			profile.get().findViewById(v[6].equals("miles") ? R.id.miles : R.id.kms).performClick();
			profile.get().findViewById(R.id.saveProfile).performClick();
			phone.serve(0);
			if (phone.find(GetSettingsActivity.class) == null)
				lookAtTabs(phone);
		} else if (action.equals("page")) {
			MainActivity.pager.setCurrentItem(Integer.parseInt(value));
		} else if (action.equals("talk.type")) {
			MainActivity.pager.setCurrentItem(4);
			phone.serve(0);
			MainActivity.txtMsg.setText(value);
			MainActivity.txtMsg.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
					android.view.KeyEvent.KEYCODE_ENTER));
		} else if (action.equals("jolt")) {
			phone.gravity(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]));
		} else if (action.equals("unplug")) {
			phone.car.unplug();
		} else if (action.equals("gps") || action.equals("net")) {
			phone.fix(action.equals("gps") ? "gps" : "network", Double.parseDouble(v[0]), Double.parseDouble(v[1]),
					Float.parseFloat(v[2]), Float.parseFloat(v[3]), Float.parseFloat(v[4]), Integer.parseInt(v[5]));
		}
	}

	/** A look at every tab, as a user takes once MainActivity is on top, then back to Speed. */
	private static void lookAtTabs(Phone phone) {
		for (int page = 1; page <= 7; page++) {
			MainActivity.pager.setCurrentItem(page);
			phone.serve(300);
		}
		MainActivity.pager.setCurrentItem(1);
	}

	private static java.util.List<Activity> running(Phone phone) {
		java.util.List<Activity> list = new java.util.ArrayList<Activity>();
		for (org.robolectric.android.controller.ActivityController<? extends Activity> c : phone.launched)
			list.add(c.get());
		return list;
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof EditText)
			out.append("  [").append(((EditText) view).getText()).append("] (").append(((EditText) view).getHint())
					.append(")\n");
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  ").append(((TextView) view).getText().toString().replace("\n", "\n  ")).append('\n');
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				OneComment c = (OneComment) list.getAdapter().getItem(i);
				out.append("  ").append(c.left ? "< " : "> ").append(c.comment).append('\n');
			}
		} else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
