package com.fendeno.joyride;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.Toast;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity whose worker threads share state through static flags and CopyOnWriteArrayList queues.
 * Setting EndApp stops every worker loop shown here.
 */
public class MainActivity extends FragmentActivity {

	static PrintWriter logFpw = null;
	static Button tempBtnStatusBT = null;
	static Button tempBtnStatusOBD = null;
	static Thread SendELMCmds;
	static Thread Messages;
	static boolean EndApp = false;
	static boolean ELM_RDY = false;
	Thread OBD_Proc, Result_Proc, GetELMReplies, GPS_Proc;
	Integer SleepTime = 100;
	BluetoothSocket mmSocket = null;
	/**
	 * Queue of commands sent to the ELM device, oldest at index 0. DoOBD_Proc pairs each reply
	 * with the first one to three entries.
	 */
	List<String> OBD_SentCmds = new CopyOnWriteArrayList<String>();
	/**
	 * Filled by the DoGetELMReplies thread and consumed from index 0 by DoOBD_Proc, so it must
	 * stay thread-safe.
	 */
	List<String> OBD_Replies = new CopyOnWriteArrayList<String>();
	int numStopped = 0;
	int numCanError = 0;
	AlertDialog.Builder alt_bld_BT2;
	/**
	 * Read together with GPSLocSpeed at index size()-1 of this list. The speed list must be at
	 * least as long, or get(s - 1) throws.
	 */
	List<Location> GPSLocPlaces = new CopyOnWriteArrayList<Location>();
	List<Float> GPSLocSpeed = new CopyOnWriteArrayList<Float>();
	static Location NetworkLocation = null;
	static Location CarParkingLocation = null;
	boolean LatestIsGPS = false;
	/**
	 * Commands with no matching reply are dropped only once the queue holds 50 or more, so a short
	 * queue keeps its pairing order.
	 */
	Integer SentThreshold = 50;

	/**
	 * Reader thread. While disconnected it picks a parking location once, paints the status
	 * buttons red and polls every second. While connected it reads replies up to the '>' prompt
	 * and queues them line by line.
	 */
	private void DoGetELMReplies() {
		// setup unhandled exception handler
		Thread.currentThread().setUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {
					// Sets EndApp before interrupting, so the loops see the flag when they wake.
					// It then waits for each worker with a timeout and kills the whole process.
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						ex.printStackTrace(logFpw);
						logFpw.flush();
						EndApp = true;
						try {
							SendELMCmds.interrupt();
							SendELMCmds.join(80000);
							SendELMCmds = null;
							GetELMReplies.interrupt();
							GetELMReplies.join(60000);
							GetELMReplies = null;
							OBD_Proc.interrupt();
							OBD_Proc.join(60000);
							OBD_Proc = null;
							Result_Proc.interrupt();
							Result_Proc.join(60000);
							Result_Proc = null;
							GPS_Proc.interrupt();
							GPS_Proc.join(60000);
							GPS_Proc = null;
							Messages.interrupt();
							Messages.join(60000);
							Messages = null;

						} catch (InterruptedException e1) {
							e1.printStackTrace(logFpw);
							logFpw.flush();
						}

						EndApp = false;
						MainActivity.this.finish();
						android.os.Process
								.killProcess(android.os.Process.myPid());
					}
				});

		int myId = android.os.Process.myTid();
		// Android thread priorities are Linux nice values from -20 to 19. At -19 this thread runs
		// ahead of almost every other thread in the app.
		android.os.Process.setThreadPriority(myId, -19);

		while (!EndApp) {
			// Keep looking if mmSocket == null, meaning connection is not made
			if (mmSocket == null) {
				// ELM_RDY is cleared right after this block, so the parking location is chosen
				// only once per lost connection.
				if (ELM_RDY) { // Determine MyCar position
					int s = GPSLocPlaces.size();
					if (!LatestIsGPS) {
						if (NetworkLocation != null) {
							if (NetworkLocation.hasAccuracy()) {
								// getAccuracy is in meters, so a network fix is used directly only
								// when its accuracy is under 200 m.
								if (NetworkLocation.getAccuracy() < 200) {
									CarParkingLocation = NetworkLocation;
								} else {
									logFpw.println("MyCar: NetworkLocation accuracy is: "
											+ Float.toString(NetworkLocation
													.getAccuracy()));
									logFpw.flush();

									if (s > 0) {
										// The newest GPS fix is used only when its recorded speed
										// is under 10. A faster reading leaves no parking location
										// rather than a stale one.
										if (GPSLocSpeed.get(s - 1) < 10) {
											CarParkingLocation = GPSLocPlaces
													.get(s - 1);
											logFpw.println("MyCar: GPSLocation accuracy is: "
													+ Float.toString(CarParkingLocation
															.getAccuracy()));
											logFpw.flush();
										} else {
											CarParkingLocation = null;
										}
									} else { // s==0
										// With no GPS fix at all, an inaccurate network fix is
										// still preferred over none.
										CarParkingLocation = NetworkLocation;
									}
								}
							} else {
								logFpw.println("MyCar: NetworkLocation doesn't have accuracy.");
								logFpw.flush();
								if (s > 0) {
									if (GPSLocSpeed.get(s - 1) < 10) {
										CarParkingLocation = GPSLocPlaces
												.get(s - 1);
										logFpw.println("MyCar: GPSLocation accuracy is: "
												+ Float.toString(CarParkingLocation
														.getAccuracy()));
										logFpw.flush();
									} else {
										CarParkingLocation = null;
									}
								} else { // s==0
									CarParkingLocation = NetworkLocation;
								}
							}
						} else { // NetworkLocation == null
							if (s > 0) {
								if (GPSLocSpeed.get(s - 1) < 10) {
									CarParkingLocation = GPSLocPlaces.get(s - 1);
									logFpw.println("MyCar: GPSLocation accuracy is: "
											+ Float.toString(CarParkingLocation
													.getAccuracy()));
									logFpw.flush();
								} else {
									CarParkingLocation = null;
								}
							} else {
								CarParkingLocation = null;
							}
						}
					} else { // LatestIsGPS
						// When the latest fix came from GPS, the network fix is used only if the
						// GPS list is empty.
						if (s > 0) {
							if (GPSLocSpeed.get(s - 1) < 10) {
								CarParkingLocation = GPSLocPlaces.get(s - 1);
								logFpw.println("MyCar: GPSLocation accuracy is: "
										+ Float.toString(CarParkingLocation
												.getAccuracy()));
								logFpw.flush();
							} else {
								CarParkingLocation = null;
								logFpw.println("ERROR - MyCar: GPSLocSpeed >= 10");
								logFpw.flush();
							}
						} else { // s==0
							if (NetworkLocation != null) {
								CarParkingLocation = NetworkLocation;
								logFpw.println("MyCar: NetworkLocation accuracy is: "
										+ Float.toString(NetworkLocation
												.getAccuracy()));
								logFpw.flush();
							} else {
								CarParkingLocation = null;
							}
						}
					}
					// Runs after every choice, including when CarParkingLocation was set to null.
					saveSettings();
				}
				ELM_RDY = false;
				if (mmSocket != null) {
					try {
						mmSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mmSocket = null;
				}

				// The buttons are views, so they are changed only on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						tempBtnStatusBT.getBackground()
								.clearColorFilter();
						tempBtnStatusBT.getBackground()
								.setColorFilter(Color.RED,
										PorterDuff.Mode.MULTIPLY);

						tempBtnStatusOBD.getBackground()
								.clearColorFilter();
						tempBtnStatusOBD.getBackground()
								.setColorFilter(Color.RED,
										PorterDuff.Mode.MULTIPLY);

					}
				});
			}
			// The read below needs a connected socket. The thread waits one second per pass until
			// ELM_RDY becomes true.
			if (!ELM_RDY) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace(logFpw);
					logFpw.flush();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						tempBtnStatusBT.getBackground()
								.clearColorFilter();
						tempBtnStatusBT.getBackground()
								.setColorFilter(Color.RED,
										PorterDuff.Mode.MULTIPLY);

						tempBtnStatusOBD.getBackground()
								.clearColorFilter();
						tempBtnStatusOBD.getBackground()
								.setColorFilter(Color.RED,
										PorterDuff.Mode.MULTIPLY);

					}
				});
				continue;
			}
			// Blocks until the '>' prompt arrives or an IOException ends the read. For example,
			// "41 0C 1A F8\r41 0D 00\r\r>" queues "41 0C 1A F8" and "41 0D 00". Runs of \r and \n
			// collapse, so blank lines add no entries.
			try {
				StringBuilder res = new StringBuilder();
				// read until the '>' prompt arrives
				InputStream in = mmSocket.getInputStream();
				while (true) {
					// Each byte becomes one char, so the stream is handled as single-byte text.
					byte b = (byte) in.read();
					if ((char) b == '>')
						break;
					res.append((char) b);
				}

				String ress = res.toString().trim();
				String[] splitL = ress.split("[\\r\\n]+");
				for (int j = 0; j < splitL.length; j++) {
					OBD_Replies.add(splitL[j].toString().trim());
				}
				res.delete(0, res.length() - 1); // only want to delete up to,
													// not including, the last
													// char
				res.setLength(0);
				res.trimToSize();
			} catch (IOException e) {
				// A read failure is treated as a lost connection: same parking choice as above,
				// then the socket is closed and cleared.
				if (ELM_RDY) { // Determine MyCar position
					int s = GPSLocPlaces.size();
					if (!LatestIsGPS) {
						if (NetworkLocation != null) {
							if (NetworkLocation.hasAccuracy()) {
								if (NetworkLocation.getAccuracy() < 200) {
									CarParkingLocation = NetworkLocation;
								} else {
									logFpw.println("MyCar: NetworkLocation accuracy is: "
											+ Float.toString(NetworkLocation
													.getAccuracy()));
									logFpw.flush();

									if (s > 0) {
										if (GPSLocSpeed.get(s - 1) < 10) {
											CarParkingLocation = GPSLocPlaces
													.get(s - 1);
											logFpw.println("MyCar: GPSLocation accuracy is: "
													+ Float.toString(CarParkingLocation
															.getAccuracy()));
											logFpw.flush();
										} else {
											CarParkingLocation = null;
										}
									} else { // s==0
										CarParkingLocation = NetworkLocation;
									}
								}
							} else {
								logFpw.println("MyCar: NetworkLocation doesn't have accuracy.");
								logFpw.flush();
								if (s > 0) {
									if (GPSLocSpeed.get(s - 1) < 10) {
										CarParkingLocation = GPSLocPlaces
												.get(s - 1);
										logFpw.println("MyCar: GPSLocation accuracy is: "
												+ Float.toString(CarParkingLocation
														.getAccuracy()));
										logFpw.flush();
									} else {
										CarParkingLocation = null;
									}
								} else { // s==0
									CarParkingLocation = NetworkLocation;
								}
							}
						} else { // NetworkLocation == null
							if (s > 0) {
								if (GPSLocSpeed.get(s - 1) < 10) {
									CarParkingLocation = GPSLocPlaces.get(s - 1);
									logFpw.println("MyCar: GPSLocation accuracy is: "
											+ Float.toString(CarParkingLocation
													.getAccuracy()));
									logFpw.flush();
								} else {
									CarParkingLocation = null;
								}
							} else {
								CarParkingLocation = null;
							}
						}
					} else { // LatestIsGPS
						if (s > 0) {
							if (GPSLocSpeed.get(s - 1) < 10) {
								CarParkingLocation = GPSLocPlaces.get(s - 1);
								logFpw.println("MyCar: GPSLocation accuracy is: "
										+ Float.toString(CarParkingLocation
												.getAccuracy()));
								logFpw.flush();
							} else {
								CarParkingLocation = null;
								logFpw.println("ERROR - MyCar: GPSLocSpeed >= 10");
								logFpw.flush();
							}
						} else { // s==0
							if (NetworkLocation != null) {
								CarParkingLocation = NetworkLocation;
								logFpw.println("MyCar: NetworkLocation accuracy is: "
										+ Float.toString(NetworkLocation
												.getAccuracy()));
								logFpw.flush();
							} else {
								CarParkingLocation = null;
							}
						}
					}
					saveSettings();
				}
				ELM_RDY = false;
				if (mmSocket != null) {
					try {
						mmSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					mmSocket = null;
				}

				runOnUiThread(new Runnable() {
					public void run() {
						tempBtnStatusBT.getBackground()
								.clearColorFilter();
						tempBtnStatusBT.getBackground()
								.setColorFilter(Color.RED,
										PorterDuff.Mode.MULTIPLY);

						tempBtnStatusOBD.getBackground()
								.clearColorFilter();
						tempBtnStatusOBD.getBackground()
								.setColorFilter(Color.RED,
										PorterDuff.Mode.MULTIPLY);

					}
				});
			}
		}

	}

	/**
	 * Consumer thread. It takes the reply at the head of OBD_Replies and matches it against the
	 * oldest sent commands.
	 */
	private void DoOBD_Proc() {
		// setup unhandled exception handler
		Thread.currentThread().setUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						ex.printStackTrace(logFpw);
						logFpw.flush();
						EndApp = true;
						try {
							SendELMCmds.interrupt();
							SendELMCmds.join(80000);
							SendELMCmds = null;
							GetELMReplies.interrupt();
							GetELMReplies.join(60000);
							GetELMReplies = null;
							OBD_Proc.interrupt();
							OBD_Proc.join(60000);
							OBD_Proc = null;
							Result_Proc.interrupt();
							Result_Proc.join(60000);
							Result_Proc = null;
							GPS_Proc.interrupt();
							GPS_Proc.join(60000);
							GPS_Proc = null;
							Messages.interrupt();
							Messages.join(60000);
							Messages = null;

						} catch (InterruptedException e1) {
							e1.printStackTrace(logFpw);
							logFpw.flush();
						}

						EndApp = false;
						MainActivity.this.finish();
						android.os.Process
								.killProcess(android.os.Process.myPid());
					}
				});

		int myId = android.os.Process.myTid();
		android.os.Process.setThreadPriority(myId, -19);

		// Ranges 0 to 2: how many extra sent commands go with a hex reply. It advances only when
		// enough commands are queued, and returns to 0 when a command is dropped after disconnect.
		int currP = 0;
		while (!EndApp) {
			// Reset on every pass, so these are empty unless the hex branch below filled them in
			// this same pass.
			String cmd0 = "", cmd1 = "", cmd2 = "";
			if (OBD_Replies.isEmpty()) {
				// After disconnect, one stale command is dropped per pass. Each idle pass sleeps
				// 500 ms, so a queue of 50 clears in about 25 s.
				if (!ELM_RDY) {
					if (OBD_SentCmds.size() > 0) {
						OBD_SentCmds.remove(0);
						currP = 0;
					}
				}
			} else {
				
				String Reply = OBD_Replies.get(0);
				// Only digits, uppercase A-F and whitespace count as hex here. Lowercase hex falls
				// through to the other branches.
				if (Reply.matches("[0-9A-F\\s]+")) { // response is hexadecimal characters only
					numStopped = 0;
					switch (currP) {
					case 0:
						if (OBD_SentCmds.size() > 0) {
							cmd0 = OBD_SentCmds.get(0);
						} else
							cmd0 = "XXXXXX";
						// Eight spaces stand for an unused slot. "XXXXXX" is passed when fewer
						// commands are queued than currP needs.
						DoOBDReplies_Proc(Reply, cmd0, "        ", "        ");
						if (OBD_SentCmds.size() > 1)
							currP++;
						break;
					case 1:
						if (OBD_SentCmds.size() > 1) {
							cmd0 = OBD_SentCmds.get(0);
							cmd1 = OBD_SentCmds.get(1);
						} else {
							cmd0 = "XXXXXX";
							cmd1 = "XXXXXX";
						}

						DoOBDReplies_Proc(Reply, cmd0, cmd1, "        ");
						if (OBD_SentCmds.size() > 2)
							currP++;
						break;
					case 2:
						if (OBD_SentCmds.size() > 2) {
							cmd0 = OBD_SentCmds.get(0);
							cmd1 = OBD_SentCmds.get(1);
							cmd2 = OBD_SentCmds.get(2);
						} else {
							cmd0 = "XXXXXX";
							cmd1 = "XXXXXX";
							cmd2 = "XXXXXX";
						}
						DoOBDReplies_Proc(Reply, cmd0, cmd1, cmd2);
						break;
					default:
						logFpw.println("ERROR: currP should be only 0, 1 or 2. But is: "
								+ Integer.toString(currP));
						logFpw.flush();
						break;
					}
				} else if (Reply.startsWith("AUTO")) { // protocol reply, expected for an ATDP command
					
					if (cmd2.equalsIgnoreCase("ATDP")) {
						DoAuto_Proc(Reply);
						// ATDP in the third slot: the oldest command is dropped only if more than
						// three are queued.
						if (OBD_SentCmds.size() > 3)
							OBD_SentCmds.remove(0);
					} else if (cmd1.equalsIgnoreCase("ATDP")
							|| cmd0.equalsIgnoreCase("ATDP")) {
						DoAuto_Proc(Reply);
					} else {
						if (!cmd2.trim().equalsIgnoreCase("")) {
							// look for ATDP beyond the first three sent commands
							int ytmpS = OBD_SentCmds.size();
							if (ytmpS > 3) {
								boolean found = false;
								// ATDP found past the first three commands. The loop below removes
								// indices j-3 down to 0, so ATDP at index 5 removes 2, 1 and 0 and
								// ends up at index 2.
								for (int j = 3; j < ytmpS; j++) {
									if (OBD_SentCmds.get(j).equalsIgnoreCase(
											"ATDP")) {
										found = true;
										DoAuto_Proc(Reply);
										// remove all Sent from before
										// OBD_SentCmds found
										for (int k = j - 3; k >= 0; k--)
											OBD_SentCmds.remove(k);
										break;
									}
								}
								if (!found) {
									// remove 1 entry only, as it cannot match
									// this Reply
									if (OBD_SentCmds.size() >= SentThreshold)
										OBD_SentCmds.remove(0);
									logFpw.println("Response is for a command not sent. Response is: "
											+ Reply.toString());
									logFpw.flush();
								}
							} else {
								if (OBD_SentCmds.size() >= SentThreshold)
									OBD_SentCmds.remove(0);
								logFpw.println("Unsupported response found: "
										+ Reply.toString());
								logFpw.println("cmd0 is: " + cmd0.toString());
								logFpw.println("cmd1 is: " + cmd1.toString());
								logFpw.flush();
							}
						} else {
							// cmd2 is empty: remove 1 entry only, as it cannot match this Reply
							if (OBD_SentCmds.size() >= SentThreshold)
								OBD_SentCmds.remove(0);
							logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: "
									+ Reply.toString());
							logFpw.flush();
						}
					}
					OBD_Replies.remove(0);
				} else if (Reply.startsWith("NO DATA")) {
					if (OBD_SentCmds.size() >= SentThreshold)
						OBD_SentCmds.remove(0);
					OBD_Replies.remove(0);
				} else if (Reply.startsWith("CAN ERROR")) {
					if (OBD_SentCmds.size() >= SentThreshold)
						OBD_SentCmds.remove(0);
					logFpw.println("Found CAN ERROR");
					logFpw.flush();
					// Checked before the increment and never reset by other replies. The first
					// toast comes on the 7th CAN ERROR, then on every 6th after that.
					if (numCanError > 5) {
						runOnUiThread(new Runnable() {
							public void run() {
								tempBtnStatusOBD.getBackground()
										.clearColorFilter();
								tempBtnStatusOBD.getBackground()
										.setColorFilter(Color.RED,
												PorterDuff.Mode.MULTIPLY);
								Toast toast = Toast
										.makeText(
												getApplicationContext(),
												"Getting error messages from car\n1) Please unplug OBD device\n2) Switch on car and fire up engine\n3) Plug-in OBD device\n",
												Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.TOP, 0, 0);
								toast.show();
							}
						});
						numCanError = 0;
					}
					numCanError++;
					OBD_Replies.remove(0);
				} else if (Reply.startsWith("UNABLE TO CONNECT")) {
					if (OBD_SentCmds.size() >= SentThreshold)
						OBD_SentCmds.remove(0);
					logFpw.println("Found response UNABLE TO CONNECT");
					logFpw.flush();
					OBD_Replies.remove(0);
					// Built on this worker thread but created and shown only on the UI thread
					// below.
					alt_bld_BT2 = new AlertDialog.Builder(MainActivity.this);
					alt_bld_BT2.setTitle("OBD device unable to connect to car");
					alt_bld_BT2
							.setMessage("1) Please unplug OBD device\n2) Switch on car and fire up engine\n3) Plug-in OBD device\nOR your vehicle may not be OBD-2 compliant");
					alt_bld_BT2.setPositiveButton("Done Try Again",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					runOnUiThread(new Runnable() {
						public void run() {
							tempBtnStatusOBD.getBackground()
									.clearColorFilter();
							tempBtnStatusOBD.getBackground()
									.setColorFilter(Color.RED,
											PorterDuff.Mode.MULTIPLY);
							alt_bld_BT2.create();
							alt_bld_BT2.show();
						}
					});
				} else if (Reply.matches(".*RESET.*")) {
					if (OBD_SentCmds.size() >= SentThreshold)
						OBD_SentCmds.remove(0);
					OBD_Replies.remove(0);
					logFpw.println("ERROR: Reset response received: "
							+ Reply.toString());
					logFpw.flush();
				} else if (Reply.equalsIgnoreCase("STOPPED")) {
					if (OBD_SentCmds.size() >= SentThreshold)
						OBD_SentCmds.remove(0);
					OBD_Replies.remove(0);

					// numStopped is reset by hex and OK replies. The toast comes on the 7th
					// STOPPED in a row, then on every 6th after that.
					if (numStopped > 5) {
						logFpw.println("ERROR: Five consecutive response received is STOPPED");
						logFpw.flush();
						runOnUiThread(new Runnable() {
							public void run() {
								tempBtnStatusOBD.getBackground()
										.clearColorFilter();
								tempBtnStatusOBD.getBackground()
										.setColorFilter(Color.RED,
												PorterDuff.Mode.MULTIPLY);
								Toast toast = Toast
										.makeText(
												getApplicationContext(),
												"OBD device unable to detect OBD protocol\n1) Please unplug OBD device\n2) Switch on car and fire up engine\n3) Plug-in OBD device\nOR your vehicle may not be OBD-2 compliant",
												Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.TOP, 0, 0);
								toast.show();
							}
						});
						numStopped = 0;
					}
					numStopped++;
				} else if (Reply.equalsIgnoreCase("OK")) {
					numStopped = 0;
					if (OBD_SentCmds.size() >= SentThreshold)
						OBD_SentCmds.remove(0);
					OBD_Replies.remove(0);
				} else {
					if (OBD_SentCmds.size() >= SentThreshold)
						OBD_SentCmds.remove(0);
					logFpw.println("Unexpected ELM response found: "
							+ Reply.toString());
					logFpw.flush();
					OBD_Replies.remove(0);
				}
			}

			// With 10 or more replies queued there is no pause, so a backlog drains at full speed.
			// Otherwise each pass sleeps 100 * 5 = 500 ms.
			if (OBD_Replies.size() < 10) {
				try {
					Thread.sleep(SleepTime * 5);
				} catch (InterruptedException e) {
					e.printStackTrace(logFpw);
					logFpw.flush();
				}
			}
		}
	}

}
