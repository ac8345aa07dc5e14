/*
 * The start: runs JoyRide's MainActivity under Robolectric (its host here) on the phone stand-in,
 * keeps it running for the seconds given (-Djoyride.seconds, 30 by default), then prints what the
 * screens show and writes a PNG of the screen (-Djoyride.png, target/joyride.png).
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

import java.io.FileOutputStream;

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
		java.util.Properties settings = new java.util.Properties();
		java.io.FileReader reader = new java.io.FileReader("stubs/start.properties");
		settings.load(reader);
		reader.close();
		phone.pair("00:1D:A5:68:98:8B", "OBDII ELM327", Phone.SPP);
		phone.car = Elm327.fromProperties(settings);
		phone.start();
		// A look at every tab, as a new user takes, then back to Speed while the app runs.
		for (int page = 1; page <= 7; page++) {
			MainActivity.pager.setCurrentItem(page);
			phone.serve(300);
		}
		MainActivity.pager.setCurrentItem(1);
		phone.serve(Long.getLong("joyride.seconds", 30) * 1000);

		StringBuilder out = new StringBuilder("\n==== JoyRide after " + Long.getLong("joyride.seconds", 30) + " s ====\n");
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
