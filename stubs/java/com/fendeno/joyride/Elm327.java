/*
 * Stand-in for a Bluetooth ELM327 OBD-II adapter and the car behind it (a device, not rebuilt).
 * Plugged into the Bluetooth socket that the app opens under Robolectric, it reads each
 * '\r'-ended command and answers as an ELM327 does on a CAN 11/500 car: echo until AT E0, OK to
 * AT commands, the protocol to AT DP, CAN frames with headers to mode 01 and 09 requests (first
 * and consecutive frames for the VIN and the ECU names), NO DATA for what no ECU supports, and the
 * car's answer to 04; each answer ends in the '>' prompt. The answers are encoded from the car
 * state below, which its caller sets: an engine ECU (7E8) and a transmission ECU (7E9).
 */
package com.fendeno.joyride;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class Elm327 {
	// The car. Speed follows the profile: {seconds since plugged in, km/h} points, joined by lines.
	public volatile double[][] speedProfile = { { 0, 0 } };
	public volatile int coolant = 90, airTemp = 25, fuelPercent = 60, voltageMv = 14000;
	public volatile boolean mil = false, diesel = false;
	public volatile int engineDtcs = 0, transmissionDtcs = 0;
	// Readiness monitors: continuous (bit 0 misfire, 1 fuel system, 2 components) and the eight
	// non-continuous ones (catalyst ... EGR), each supported or still incomplete.
	public volatile int continuousSupported = 0x07, continuousIncomplete = 0, monitorsSupported = 0x65,
			monitorsIncomplete = 0;
	public volatile double distanceKm = 0; // since codes were cleared; grows with the speed
	// Minutes since codes were cleared, as counted when plugged in; the count then goes up with
	// each minute of the clock, as a car's counter does.
	public volatile double minutesSinceCleared = 0, milKm = 0, milMinutes = 0;
	public volatile String vin = "1HGCM82633A004352";
	public String engineName = "ECM-EngineControl", transmissionName = "TCM-TransmissionCtl";

	/** Every command the adapter received, as sent without its '\r'. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

	private static final List<Integer> ENGINE_PIDS = Arrays.asList(0x00, 0x01, 0x03, 0x05, 0x0C, 0x0D, 0x0F, 0x1C,
			0x20, 0x21, 0x2F, 0x31, 0x40, 0x41, 0x42, 0x4D, 0x4E);
	private static final List<Integer> TRANSMISSION_PIDS = Arrays.asList(0x00, 0x01, 0x20, 0x31);

	/** Whether the adapter sits in the car's OBD port; unplug() takes it away. */
	public volatile boolean present = true;
	private volatile BluetoothSocket socket;
	private volatile boolean plugged;
	private boolean echo = true;
	private long pluggedAt;
	private long lastMove;
	private long minuteBase;

	/** Reads a car from the settings: speed as "s:kmh,s:kmh,...", the rest by field name. */
	public static Elm327 fromProperties(Properties p) {
		Elm327 car = new Elm327();
		String[] points = p.getProperty("speed", "0:0").split(",");
		car.speedProfile = new double[points.length][];
		for (int i = 0; i < points.length; i++) {
			String[] point = points[i].trim().split(":");
			car.speedProfile[i] = new double[] { Double.parseDouble(point[0]), Double.parseDouble(point[1]) };
		}
		car.coolant = Integer.parseInt(p.getProperty("coolant", "90"));
		car.airTemp = Integer.parseInt(p.getProperty("airTemp", "25"));
		car.fuelPercent = Integer.parseInt(p.getProperty("fuel", "60"));
		car.voltageMv = Integer.parseInt(p.getProperty("voltage", "14000"));
		car.mil = Boolean.parseBoolean(p.getProperty("mil", "false"));
		car.engineDtcs = Integer.parseInt(p.getProperty("engineDtcs", "0"));
		car.transmissionDtcs = Integer.parseInt(p.getProperty("transmissionDtcs", "0"));
		car.continuousSupported = Integer.decode(p.getProperty("continuousSupported", "0x07"));
		car.continuousIncomplete = Integer.decode(p.getProperty("continuousIncomplete", "0"));
		car.monitorsSupported = Integer.decode(p.getProperty("monitorsSupported", "0x65"));
		car.monitorsIncomplete = Integer.decode(p.getProperty("monitorsIncomplete", "0"));
		car.distanceKm = Double.parseDouble(p.getProperty("distance", "0"));
		car.minutesSinceCleared = Double.parseDouble(p.getProperty("minutesSinceCleared", "0"));
		car.vin = p.getProperty("vin", car.vin);
		return car;
	}

	/** Plugs the adapter into the app's socket; it answers until it is unplugged. */
	public synchronized void plugInto(BluetoothSocket appSocket) {
		if (appSocket == null || appSocket == socket || !appSocket.isConnected())
			return;
		socket = appSocket;
		plugged = true;
		echo = true;
		pluggedAt = lastMove = System.currentTimeMillis();
		minuteBase = pluggedAt / 60000;
		final InputStream fromApp = shadowOf(appSocket).getOutputStreamSink();
		final OutputStream toApp = shadowOf(appSocket).getInputStreamFeeder();
		Thread adapter = new Thread(new Runnable() {
			@Override
			public void run() {
				serve(fromApp, toApp);
			}
		}, "ELM327 stand-in");
		adapter.setDaemon(true);
		adapter.start();
	}

	/**
	 * Takes the adapter away: its thread ends, so the app's next read or write on the socket
	 * fails as with a lost Bluetooth link.
	 */
	public void unplug() {
		present = false;
		plugged = false;
	}

	public double speedNow() {
		double t = (System.currentTimeMillis() - pluggedAt) / 1000.0;
		double[][] profile = speedProfile;
		if (t <= profile[0][0])
			return profile[0][1];
		for (int i = 1; i < profile.length; i++)
			if (t <= profile[i][0])
				return profile[i - 1][1] + (profile[i][1] - profile[i - 1][1]) * (t - profile[i - 1][0])
						/ (profile[i][0] - profile[i - 1][0]);
		return profile[profile.length - 1][1];
	}

	private synchronized void move() {
		long now = System.currentTimeMillis();
		double hours = (now - lastMove) / 3600000.0;
		distanceKm += speedNow() * hours;
		if (mil) {
			milKm += speedNow() * hours;
			milMinutes += hours * 60;
		}
		lastMove = now;
	}

	private void serve(InputStream fromApp, OutputStream toApp) {
		StringBuilder command = new StringBuilder();
		try {
			while (plugged) {
				if (fromApp.available() == 0) {
					if (!socket.isConnected())
						break; // the app closed the socket
					Thread.sleep(5);
					continue;
				}
				int c = fromApp.read();
				if (c < 0)
					break;
				if (echo)
					toApp.write(c);
				if (c != '\r') {
					command.append((char) c);
					continue;
				}
				String answer = answer(command.toString().replaceAll("\\s+", "").toUpperCase());
				commands.add(command.toString());
				command.setLength(0);
				toApp.write((answer + "\r\r>").getBytes("US-ASCII"));
				toApp.flush();
			}
		} catch (IOException e) {
			// the app closed the socket
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		plugged = false;
	}

	String answer(String cmd) {
		if (cmd.startsWith("AT"))
			return at(cmd.substring(2));
		if (!cmd.matches("([0-9A-F]{2})+"))
			return "?";
		move();
		int mode = Integer.parseInt(cmd.substring(0, 2), 16);
		if (mode == 0x04)
			return clearCodes();
		if (cmd.length() < 4)
			return "?";
		int pid = Integer.parseInt(cmd.substring(2, 4), 16);
		List<String> lines = new ArrayList<String>();
		if (mode == 0x01) {
			single(lines, "7E8", 0x41, pid, mode1(ENGINE_PIDS, pid, true));
			single(lines, "7E9", 0x41, pid, mode1(TRANSMISSION_PIDS, pid, false));
		} else if (mode == 0x09) {
			if (pid == 0x00) {
				single(lines, "7E8", 0x49, pid, new int[] { 0x40, 0x40, 0x00, 0x00 }); // PIDs 02 and 0A
				single(lines, "7E9", 0x49, pid, new int[] { 0x00, 0x40, 0x00, 0x00 }); // PID 0A
			} else if (pid == 0x02) {
				multi(lines, "7E8", pid, ascii(vin, 17));
			} else if (pid == 0x0A) {
				multi(lines, "7E8", pid, ascii(engineName, 20));
				multi(lines, "7E9", pid, ascii(transmissionName, 20));
			}
		}
		return lines.isEmpty() ? "NO DATA" : String.join("\r", lines);
	}

	private String at(String cmd) {
		if (cmd.equals("Z")) {
			echo = true;
			return "\rELM327 v1.5";
		}
		if (cmd.equals("E0") || cmd.equals("E1"))
			echo = cmd.equals("E1");
		if (cmd.equals("DP"))
			return "AUTO, ISO 15765-4 (CAN 11/500)";
		return "OK";
	}

	private synchronized String clearCodes() {
		mil = false;
		engineDtcs = transmissionDtcs = 0;
		continuousIncomplete = continuousSupported;
		monitorsIncomplete = monitorsSupported;
		distanceKm = minutesSinceCleared = milKm = milMinutes = 0;
		minuteBase = System.currentTimeMillis() / 60000;
		return "7E8 01 44\r7E9 01 44";
	}

	/** The data bytes of a mode 01 PID, or null where this ECU does not support it. */
	private int[] mode1(List<Integer> supported, int pid, boolean engine) {
		if (!supported.contains(pid))
			return null;
		int speed = (int) Math.round(speedNow());
		switch (pid) {
		case 0x00:
		case 0x20:
		case 0x40:
			long bits = 0;
			for (int p : supported)
				if (p > pid && p <= pid + 0x20)
					bits |= 1L << (pid + 0x20 - p);
			return new int[] { (int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF,
					(int) bits & 0xFF };
		case 0x01:
		case 0x41:
			int dtcs = engine ? engineDtcs : transmissionDtcs;
			int a = pid == 0x41 ? 0 : (mil ? 0x80 : 0) | Math.min(dtcs, 0x7F);
			int b = (continuousIncomplete & 0x07) << 4 | (diesel ? 0x08 : 0) | (continuousSupported & 0x07);
			return new int[] { a, b, monitorsSupported & 0xFF, monitorsIncomplete & 0xFF };
		case 0x03:
			return new int[] { 0x02, 0x00 };
		case 0x05:
			return new int[] { coolant + 40 };
		case 0x0C:
			int rpm = speed == 0 ? 800 : 1200 + speed * 25;
			return new int[] { rpm * 4 >> 8, rpm * 4 & 0xFF };
		case 0x0D:
			return new int[] { speed };
		case 0x0F:
			return new int[] { airTemp + 40 };
		case 0x1C:
			return new int[] { 0x01 };
		case 0x21:
			return word((int) milKm);
		case 0x2F:
			return new int[] { (int) Math.round(fuelPercent * 255 / 100.0) };
		case 0x31:
			return word((int) distanceKm);
		case 0x42:
			return word(voltageMv);
		case 0x4D:
			return word((int) milMinutes);
		case 0x4E:
			return word((int) minutesSinceCleared + (int) (System.currentTimeMillis() / 60000 - minuteBase));
		default:
			return null;
		}
	}

	private static int[] word(int value) {
		value = Math.max(0, Math.min(0xFFFF, value));
		return new int[] { value >> 8, value & 0xFF };
	}

	private static int[] ascii(String text, int length) {
		int[] bytes = new int[length];
		for (int i = 0; i < length; i++)
			bytes[i] = i < text.length() ? text.charAt(i) : 0;
		return bytes;
	}

	private static void single(List<String> lines, String ecu, int mode, int pid, int[] data) {
		if (data == null)
			return;
		StringBuilder frame = new StringBuilder(ecu).append(hex(data.length + 2)).append(hex(mode)).append(hex(pid));
		for (int b : data)
			frame.append(hex(b));
		lines.add(frame.toString());
	}

	/** A mode 09 answer in ISO 15765-2 frames: one first frame, then consecutive frames. */
	private static void multi(List<String> lines, String ecu, int pid, int[] items) {
		int[] payload = new int[items.length + 3];
		payload[0] = 0x49;
		payload[1] = pid;
		payload[2] = 0x01; // one data item
		System.arraycopy(items, 0, payload, 3, items.length);
		StringBuilder frame = new StringBuilder(ecu).append(hex(0x10 | payload.length >> 8)).append(hex(payload.length & 0xFF));
		int i = 0;
		for (; i < 6; i++)
			frame.append(hex(payload[i]));
		lines.add(frame.toString());
		for (int seq = 1; i < payload.length; seq++) {
			frame = new StringBuilder(ecu).append(hex(0x20 | seq & 0x0F));
			for (int n = 0; n < 7 && i < payload.length; n++, i++)
				frame.append(hex(payload[i]));
			lines.add(frame.toString());
		}
	}

	private static String hex(int b) {
		return String.format(" %02X", b & 0xFF);
	}
}
