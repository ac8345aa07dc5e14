package com.fendeno.joyride;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.location.Location;
import android.os.ParcelUuid;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Views and thread handles are static so the worker threads and the uncaught-exception handler can
 * reach them.
 */
public class MainActivity extends FragmentActivity {
	static Button tempBtnStatusBT = null;
	static Button tempBtnStatusOBD = null;
	static ImageView ImgViewBearing = null;
	static ImageView ImgViewHeading = null;
	static TextView MyCarDistance = null;
	static Thread SendELMCmds = null;
	static Thread Messages = null;
	static PrintWriter logFpw;

	static boolean EndApp = false;

	static boolean ELM_RDY = false;

	/**
	 * UNKNOWN is the state before detection and after an ATZ reset. It keeps the setup commands
	 * queued.
	 */
	enum OBD_protocol_type {
		CAN11, CAN29, PWM, VPW, KWP, ISO9141, UNKNOWN
	};

	static Location NetworkLocation = null;
	static Location CarParkingLocation = null;

	Thread GetELMReplies = null;
	Thread OBD_Proc = null;
	Thread Result_Proc = null;
	Thread GPS_Proc = null;

	AlertDialog.Builder alt_bld_BT1a;
	AlertDialog.Builder alt_bld_BT1b;
	DialogInterface alt_bld_BT_Interface;

	/**
	 * This is the base delay in milliseconds. The waits in the sending loop are multiples of it.
	 */
	Integer SleepTime = 100;

	/**
	 * This is the standard Bluetooth Serial Port Profile UUID, which the adapter's serial link is
	 * expected to advertise.
	 */
	final ParcelUuid SPPuuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
	BluetoothDevice mBluetoothDevice = null;
	String BluetoothDeviceName = "";
	ParcelUuid[] Device_UUIDs = null;
	ParcelUuid OBD_UUID = null;
	BluetoothSocket mmSocket = null;
	/**
	 * Every add or remove copies the backing array, so queuing 100 speed reads performs 100
	 * copies.
	 */
	List<String> Bluetooth_OBD_Devices_Name = new CopyOnWriteArrayList<>();
	List<String> Bluetooth_Other_Devices_Name = new CopyOnWriteArrayList<>();
	List<BluetoothDevice> Bluetooth_OBD_Devices = new CopyOnWriteArrayList<>();
	List<BluetoothDevice> Bluetooth_Other_Devices = new CopyOnWriteArrayList<>();
	List<String> OBD_Cmds = new CopyOnWriteArrayList<>();
	List<String> OBD_SentCmds = new CopyOnWriteArrayList<>();
	List<String> OBD_Replies = new CopyOnWriteArrayList<>();
	List<String> OBD_ECU_IDs = new CopyOnWriteArrayList<>();
	List<String> OBD_ECU_Names = new CopyOnWriteArrayList<>();
	String EngineECU = "";
	/**
	 * There are 11 flags per array, indexed 0 to 10, all cleared together whenever their request
	 * is queued.
	 */
	boolean[] TestSupportedDTC = new boolean[11];
	boolean[] TestCompletedDTC = new boolean[11];
	boolean[] TestSupportedCycle = new boolean[11];
	boolean[] TestCompletedCycle = new boolean[11];
	boolean doELMReset = false;
	Integer numTimesVINCmd = 0;
	String OBD_protocol = "";
	String OBD_protocol_details = "";
	OBD_protocol_type CurrProtocol = OBD_protocol_type.UNKNOWN;
	List<Location> GPSLocPlaces = new CopyOnWriteArrayList<>();
	List<Float> GPSLocSpeed = new CopyOnWriteArrayList<>();
	boolean LatestIsGPS = false;
	/**
	 * This is the most sent commands that may be listed in OBD_SentCmds before sending pauses.
	 */
	Integer SentThreshold = 50;

	/**
	 * This is the body of the command-sending thread, and it loops until EndApp is set. While the
	 * adapter is ready, it sends one queued command per pass and refills the queue. Otherwise it
	 * picks a paired Bluetooth device, opens an RFCOMM socket, and queues the start-up commands.
	 */
	private void DoSendELMCmds() {
		//The following is to catch any Uncaught exceptions in this thread.
		Thread.currentThread().setUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread,
							Throwable throwable) {
						// Any uncaught throwable on this thread is logged, every worker thread is
						// stopped, and the whole process is killed.
						throwable.printStackTrace(logFpw);
						logFpw.flush();

						// The joins below wait at most 80 s for the sending thread and 60 s for
						// each other thread. Join stops early if this thread is interrupted, and
						// then the rest are skipped.
						EndApp = true; //Will use EndApp for all threads
						try {
							MainActivity.SendELMCmds.interrupt();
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
				}); //End of UncaughtExceptionHandler
		//The uncaught exception handler stops all worker threads
		//and kills the whole application process.

		android.os.Process.setThreadPriority(android.os.Process.myTid(),
				android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		OutputStream out = null;

		while (EndApp == false) {
			if (ELM_RDY && (mmSocket != null)) {
				runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tempBtnStatusBT.getBackground()
										.clearColorFilter();
								tempBtnStatusBT.getBackground().setColorFilter(
										Color.rgb(178, 255, 102),
										PorterDuff.Mode.MULTIPLY);
							}
						});

				try {
					// At most one command is written per pass, and only while fewer than
					// SentThreshold (50) sent commands are listed in OBD_SentCmds. This method
					// only ever adds to that list, so sending pauses at 50 until entries are
					// removed.
					if ((OBD_Cmds.isEmpty() == false)
							&& (OBD_SentCmds.size() < SentThreshold)) {
						String Scmd =  OBD_Cmds.get(0);
						// The local stream is only assigned in the connect branch below, and that
						// same branch sets ELM_RDY to true only after it. Keep that order, or this
						// write runs with no stream.
						out.write(Scmd.getBytes());
						out.flush();

						// Every queued command ends with a single "\r", so dropping the last
						// character strips it. For example "01 0D\r" becomes "01 0D", then "010D"
						// once the spaces are removed below.
						Scmd = Scmd.substring(0, Scmd.length() - 1);
						Scmd = Scmd.replaceAll("\\s+", "");
	                    //Remove all white space characters in command. Just in case.
						if (Scmd.length()<4) Scmd=Scmd+"XXXX";
						OBD_SentCmds.add(Scmd);
						OBD_Cmds.remove(0);

						// The supported-PIDs request gets 4 × SleepTime (400 ms) before the next
						// send.
						if (Scmd.equalsIgnoreCase("0100")) {
							try {
								Thread.sleep(SleepTime * 4);
							} catch (InterruptedException e) {
								e.printStackTrace(logFpw);
								logFpw.flush();
							}
						} else if (Scmd.startsWith("ATZ") == true) {

							OBD_Replies.removeAll(OBD_Replies);
							OBD_ECU_Names.removeAll(OBD_ECU_Names);
							OBD_ECU_IDs.removeAll(OBD_ECU_IDs);
							EngineECU = "";
							OBD_protocol = "";
							OBD_protocol_details = "";
							CurrProtocol = OBD_protocol_type.UNKNOWN;

							numTimesVINCmd = 0;
							logFpw.println("Sent ELM Reset Command");
							logFpw.flush();
							//We don't get a response from ATZ. So wait something like 4 seconds
							try {
								Thread.sleep(4000);
							} catch (InterruptedException e) {
								e.printStackTrace(logFpw);
								logFpw.flush();
							}
							doELMReset = false;
						} else if (Scmd.equalsIgnoreCase("ATSP0") == true) {

						}
					}

					// The queue is refilled only when it drops below 10 entries. One refill adds
					// 128 commands, plus 7 for the VIN block and 5 for the setup block when those
					// apply, so up to 140. 100 of them are the speed reads queued below.
					if (OBD_Cmds.size() < 10) {
						String cmd;
						// The setup commands are repeated on every refill until an ECU name is
						// known and the protocol is no longer UNKNOWN.
						if ((OBD_ECU_Names.size() == 0)
								|| (CurrProtocol == OBD_protocol_type.UNKNOWN)) {
							//Add initial commands if there is no
							//ECU in list, or protocol has not been determined
							// Read these as ATS - AT setting. For ex - AT E0
							cmd = "AT E0"; //E0 for no echo, E1 for echo
							cmd = cmd + "\r"; //This command is to be always put at end
							OBD_Cmds.add(cmd);

							cmd = "AT L0"; //L0 for no linefeed after
							cmd = cmd + "\r"; //This command is to be always put at end
							OBD_Cmds.add(cmd);

							cmd = "AT SP 0"; //SP 0 to set protocol to AUTO-Scan every time.
							cmd = cmd + "\r"; //This command is to be always put at end
							OBD_Cmds.add(cmd);

							cmd = "AT H1"; //H1 to show headers
							cmd = cmd + "\r"; //This command is to be always put at end
							OBD_Cmds.add(cmd);

							cmd = "AT DP"; //DP to show Device Protocol
							cmd = cmd + "\r"; //This command is to be always put at end
							OBD_Cmds.add(cmd);
						}

						// Speed reads are placed between the other requests so that speed is
						// polled most often.
						cmd = "01 0D"; //start with read of speed

						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);
						// The VIN and ECU-name block keeps being queued while no ECU name is
						// known. Once a name is known it stops after numTimesVINCmd reaches 10.
						// The counter also counts the VIN request queued at connect, and it is
						// reset to 0 only by ATZ.
						if ((OBD_ECU_Names.size() == 0)
								|| (numTimesVINCmd < 10)) {
							cmd = "01 00"; //Read OBD supported PIDs 01-20
							cmd = cmd + "\r";
							OBD_Cmds.add(cmd);

							cmd = "01 0D"; //start with read of speed
							cmd = cmd + "\r";
							OBD_Cmds.add(cmd);

							cmd = "09 02"; //Get Vehicle Identification Number
							cmd = cmd + "\r";
							OBD_Cmds.add(cmd);
							numTimesVINCmd++;

							//Speed is read between the other commands
							cmd = "01 0D"; //read speed
							cmd = cmd + "\r";
							OBD_Cmds.add(cmd);

							cmd = "09 00"; //read supported mode 09 PIDs
							cmd = cmd + "\r";
							OBD_Cmds.add(cmd);

							cmd = "01 0D"; //read speed
							cmd = cmd + "\r";
							OBD_Cmds.add(cmd);

							cmd = "09 0A"; //read    Name   ECU
							cmd = cmd + "\r";
							OBD_Cmds.add(cmd);
						}

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 2F"; //read fuel level
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "09 00"; //read supported mode 09 PIDs
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "09 08"; //read in-use performance tracking
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "09 00"; //read supported mode 09 PIDs
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 1C"; //read    OBD  compliance
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 42"; //read    Control   Module    Voltage
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 2F"; //read Fuel level
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 05"; //read Coolant temperature
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 21"; //read Distance traveled with MIL on
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 4E"; //Read Time Since Trouble code cleared
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 31"; //read Distance since DTC cleared
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						// The 11 test flags are cleared each time 01 01 is queued, so they start
						// false for that request.
						for (int j = 0; j < 11; j++) {
							TestSupportedDTC[j] = false;
							TestCompletedDTC[j] = false;
						}

						cmd = "01 01"; //read Monitor test supported and MIL
						//and Number of DTCs and whether they are cleared
						//The byte DTC_CNT + Test Availability
						//gives the number of DTCs and the monitor test availability
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						cmd = "01 0D"; //read speed
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						// Likewise, the cycle flags are cleared each time 01 41 is queued.
						for (int j = 0; j < 11; j++) {
							TestSupportedCycle[j] = false;
							TestCompletedCycle[j] = false;
						}

						cmd = "01 41"; //read Monitor test availability
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						String Scmd = "01 0D"; //read speed
						Scmd = Scmd + "\r";
						for (int j = 0; j < 100; j++) {
							OBD_Cmds.add(Scmd);
						}

						// AT DP closes every batch, so the device protocol is reported once per
						// refill.
						cmd = "AT DP"; //DP to show Device Protocol
						cmd = cmd + "\r"; //This command is to be always put at end
						OBD_Cmds.add(cmd);
					}
				} catch (IOException e) { //Try/Catch for OBD Cmds.isEmpty() ...
					//At this point it is likely the OBD device has been turned off, and is 
					//unavailable.
					if (ELM_RDY == true){
						//The OBD device has become unavailable, so take the last
						//reported location as the parking location of the car.
						int s = GPSLocPlaces.size();
						if(LatestIsGPS==false){
							if(NetworkLocation != null){
								if(NetworkLocation.hasAccuracy()==true){
									if(NetworkLocation.getAccuracy()<200){
										CarParkingLocation = NetworkLocation;
									}else{
										logFpw.println("MyCar: NetworkLocation accuracy is: "+Float.toString(NetworkLocation.getAccuracy()));
										logFpw.flush();
										if (s>0){
											if (GPSLocSpeed.get(s-1)<10){ 
												CarParkingLocation = GPSLocPlaces.get(s-1);
												logFpw.println("MyCar: GPSLocation accuracy is: "+Float.toString(CarParkingLocation.getAccuracy()));
												logFpw.flush();
											}else{
												CarParkingLocation = null;
											}
										}else{
											CarParkingLocation = NetworkLocation;
										}
									}									
								}else{
									logFpw.println("MyCar: NetworkLocation doesn't have accuracy.");
									logFpw.flush();
									if (s>0){
										if (GPSLocSpeed.get(s-1)<10){ 
											CarParkingLocation = GPSLocPlaces.get(s-1);
											logFpw.println("MyCar: GPSLocation accuracy is: "+Float.toString(CarParkingLocation.getAccuracy()));
											logFpw.flush();
										}else{
											CarParkingLocation = null;
										}
									}else{
										CarParkingLocation = NetworkLocation;
									}
								}
							}else{
								logFpw.println("MyCar: NetworkLocation is null.");
								logFpw.flush();
								if (s>0){
									if (GPSLocSpeed.get(s-1)<10){ 
										CarParkingLocation = GPSLocPlaces.get(s-1);
										logFpw.println("MyCar: GPSLocation accuracy is: "+Float.toString(CarParkingLocation.getAccuracy()));
										logFpw.flush();
									}else{
										CarParkingLocation = null; 
									}
								}else{
									CarParkingLocation = null;
								}
							}
						}else{
							logFpw.println("MyCar: LatestIsGPS == true");
							logFpw.flush();
							if (s>0){
								if (GPSLocSpeed.get(s-1)<10){ 
									CarParkingLocation = GPSLocPlaces.get(s-1);
									logFpw.println("MyCar: GPSLocation accuracy is: "+Float.toString(CarParkingLocation.getAccuracy()));
									logFpw.flush();
								}else{
									CarParkingLocation = null;
									logFpw.println("ERROR - MyCar: GPSLocSpeed >= 10");
									logFpw.flush();									
								}
							}else{
								if(NetworkLocation != null){
									CarParkingLocation = NetworkLocation;
									logFpw.println("MyCar: NetworkLocation accuracy is: "+Float.toString(CarParkingLocation.getAccuracy()));
									logFpw.flush();									
								}else{
									CarParkingLocation = null;
								}
							}
						}
						// This is saved only after the parking location has been chosen above.
						saveSettings();
					}
					// The link is marked down and the socket dropped, so the next pass takes the
					// reconnect branch.
					ELM_RDY=false;
					if (mmSocket != null) { 
						try {
							mmSocket.close();
						} catch (IOException e1) {e1.printStackTrace();}
						mmSocket=null;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tempBtnStatusBT.getBackground().clearColorFilter();
							tempBtnStatusBT.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
							tempBtnStatusOBD.getBackground().clearColorFilter();
							tempBtnStatusOBD.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
						}
					});
				}
			} else {
				ELM_RDY = false;
				if (mmSocket != null) {
					try {
						mmSocket.close();
					} catch (IOException e) {e.printStackTrace();}
					mmSocket=null;
				}
				PackageManager pm = this.getApplicationContext().getPackageManager();
				boolean hasBluetooth = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				mBluetoothDevice = null;
				alt_bld_BT_Interface = null;
				if (mBluetoothAdapter != null && hasBluetooth) {
					if (mBluetoothAdapter.isEnabled() == false) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// The loop does not wait for the user's answer. It sleeps 60 s at the
						// bottom and checks the adapter again.
						startActivityForResult(enableBtIntent, 777);
					} else {
						Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
						if (pairedDevices.size() > 0) {
							// The device lists are rebuilt from the bonded set on each connection
							// attempt.
							Bluetooth_OBD_Devices.removeAll(Bluetooth_OBD_Devices);
							Bluetooth_Other_Devices.removeAll(Bluetooth_Other_Devices);
							Bluetooth_OBD_Devices_Name.removeAll(Bluetooth_OBD_Devices_Name);
							Bluetooth_Other_Devices_Name.removeAll(Bluetooth_Other_Devices_Name);
							// There are paired devices. Get the name of each paired device.
							for (BluetoothDevice device : pairedDevices) {
								String tmpS = device.getName();
								// A device counts as an adapter only if its name contains "OBD" or
								// "ELM327", and the test is case-sensitive.
								if (tmpS.contains("OBD") || tmpS.contains("ELM327")) {
									Bluetooth_OBD_Devices_Name.add(tmpS);
									Bluetooth_OBD_Devices.add(device);
								} else {
									Bluetooth_Other_Devices_Name.add(tmpS);
									Bluetooth_Other_Devices.add(device);
								}
								// A saved name wins over any other device. The names are compared
								// ignoring case, and an empty saved name means nothing was saved.
								if ((!(BluetoothDeviceName.equalsIgnoreCase(""))) && (tmpS.equalsIgnoreCase(BluetoothDeviceName))) {
									mBluetoothDevice = device;
								}
							}
	
							// Set mBluetoothDevice if it was not already set
							if (mBluetoothDevice == null) {
								// With exactly one adapter-named device, it is chosen and saved
								// without asking.
								if (Bluetooth_OBD_Devices.size() == 1) {
									mBluetoothDevice = Bluetooth_OBD_Devices.get(0);
									BluetoothDeviceName = Bluetooth_OBD_Devices_Name.get(0);
									saveSettings();
									logFpw.println("Bluetooth OBD device found. Device is: " + BluetoothDeviceName.toString());
									logFpw.flush();
								} else {
									alt_bld_BT1a = new AlertDialog.Builder(this);
									alt_bld_BT1a.setCancelable(false);
									alt_bld_BT1a.setTitle("Pick an OBD device");
									if (Bluetooth_OBD_Devices.size() > 1) {
										String[] deviceList = new String[Bluetooth_OBD_Devices.size() + 1];
										for (int j = 0; j < deviceList.length - 1; j++) {
											deviceList[j] = Bluetooth_OBD_Devices_Name.get(j);
										}
										deviceList[deviceList.length - 1] = "OBD Device Not Yet Connected";
										alt_bld_BT1a.setItems(deviceList, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// The extra last item, "not yet connected", has
												// index equal to the device count, so choosing it
												// leaves mBluetoothDevice null.
												if (which < Bluetooth_OBD_Devices.size()) {
													mBluetoothDevice = Bluetooth_OBD_Devices.get(which);
													BluetoothDeviceName = Bluetooth_OBD_Devices_Name.get(which);
													saveSettings();
													logFpw.println(
															"User selected bluetooth OBD device is: " + BluetoothDeviceName.toString());
													logFpw.flush();
												} else {
													logFpw.println("User selected no obd device connected at present");
													logFpw.flush();
												}
												dialog.cancel();
											}
										});
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												alt_bld_BT1a.create();
												alt_bld_BT_Interface = alt_bld_BT1a.show();
											}
										});
									} else {
										//Just using and showing the non OBD bluetooth devices
										if (Bluetooth_Other_Devices.size() > 0) {
											String[] deviceList = new String[Bluetooth_Other_Devices.size()];
											for (int j = 0; j < deviceList.length; j++) {
												deviceList[j] = Bluetooth_Other_Devices_Name.get(j);
											}
											alt_bld_BT1a.setItems(deviceList,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															mBluetoothDevice = Bluetooth_Other_Devices.get(which);
															BluetoothDeviceName = Bluetooth_Other_Devices_Name.get(which);
															saveSettings();
															logFpw.println("User selected bluetooth OBD device is: "
																	+ BluetoothDeviceName.toString());
															logFpw.flush();
															dialog.cancel();
														}
													});
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													alt_bld_BT1a.create();
													alt_bld_BT_Interface = alt_bld_BT1a.show();
												}
											});
										} else {
											logFpw.println(
													"ERROR: Why is there no bluetooth device paired with this phone?");
											logFpw.flush();
										}
									}
								}
								// This waits up to 20 s (20 × 1000 ms) for the dialog listener to
								// set mBluetoothDevice, stopping early if EndApp is set. The
								// dialog is then dismissed whether or not a choice was made.
								int tmpI = 0;
								while ((EndApp == false) && (mBluetoothDevice == null) && (tmpI < 20)) {
									tmpI++;
									try{Thread.sleep(1000);} catch(InterruptedException e) {e.printStackTrace(logFpw); logFpw.flush();}
								}
								if (alt_bld_BT_Interface != null) {
									alt_bld_BT_Interface.cancel();
								}
							}

							if (mBluetoothDevice != null) {
								Device_UUIDs = mBluetoothDevice.getUuids();

								if (Device_UUIDs.length > 1) {
									logFpw.println("Paired OBD2 device has more than one UUID.");
									logFpw.flush();
								}

								//Device is at least paired. Look for the SPP UUID.
								for (ParcelUuid uuid : Device_UUIDs) {
									OBD_UUID = uuid;
									if (OBD_UUID.equals(SPPuuid)) break;
								}
								if (SPPuuid.equals(OBD_UUID)) {
									//Device has the SPP UUID. Connect to it and
									//get its output stream.
									try {
										if(mmSocket != null){
											try {
												mmSocket.close();
											} catch (IOException e) {e.printStackTrace();}
											mmSocket = null;
										}
										if (mmSocket == null){
											// connect() blocks until the link is up. A failure
											// throws IOException, which leaves ELM_RDY false and
											// turns both status buttons red.
											mmSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(OBD_UUID.getUuid());
											mmSocket.connect();
											out = mmSocket.getOutputStream();
											//Start initializing the OBD2 device
											
											String cmd = "AT E0"; //E0 for no echo, E1 for echo
											cmd = cmd + "\r"; //This command is to be always put at end
											OBD_Cmds.add(cmd);
											
											cmd = "AT L0"; //L0 for no linefeed after
											cmd = cmd + "\r"; //This command is to be always put at end
											OBD_Cmds.add(cmd);
											
											cmd = "AT SP 0"; //SP 0 to set protocol to AUTO-Scan every time.
											cmd = cmd + "\r"; //This command is to be always put at end
											OBD_Cmds.add(cmd);
											
											cmd = "AT DP"; //DP to show Device Protocol
											cmd = cmd + "\r"; //This command is to be always put at end
											OBD_Cmds.add(cmd);
											
											cmd = "AT H1"; //H1 to show headers
											cmd = cmd + "\r"; //This command is to be always put at end
											OBD_Cmds.add(cmd);																		

											cmd = "01 00"; //Read OBD supported PIDs 01-20
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 42"; //read    Control   Module    Voltage
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 05"; //read Coolant temperature
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 00"; //Read OBD supported PIDs 01-20
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "09 02"; //Get Vehicle Identification Number
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);
											numTimesVINCmd++;
											
											cmd = "01 0D"; //get speed
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);
											
											cmd = "09 00"; //read supported mode 09 PIDs
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 0D"; //read speed
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "09 0A"; //read    Name   ECU
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 2F"; //read Fuel level
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 0D"; //read speed
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "09 00"; //read supported mode 09 PIDs
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 0D"; //read speed
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "09 04"; //read     CAL    ID
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "09 06"; //read     CAL    verification  number
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "09 08"; //read in-use performance tracking
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 0D"; //read speed
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "09 00"; //read supported mode 09 PIDs
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 0D"; //read speed
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 1C"; //read    OBD  compliance
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 21"; //read Distance traveled with MIL on
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

                                            cmd = "01 4E"; //Read Time Since Trouble code cleared
                                            cmd = cmd + "\r";
                                            OBD_Cmds.add(cmd);

											cmd = "01 31"; //read Distance since DTC cleared
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

                                            for (int j = 0; j < 11; j++) {
                                                TestSupportedDTC[j] = false;
                                                TestCompletedDTC[j] = false;
                                            }
                                            cmd = "01 01"; //read Monitor test supported, Test completed and MIL
                                            //and Number of DTCs and whether they are cleared
											//The byte DTC_CNT + Test Availability
											//gives the number of DTCs and the monitor test availability
                                            cmd = cmd + "\r";
                                            OBD_Cmds.add(cmd);
                                            for (int j = 0; j < 11; j++) {
                                                TestSupportedCycle[j] = false;
                                                TestCompletedCycle[j] = false;
                                            }
											cmd = "01 41"; //read Monitor test availability
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 03"; //read fuel system status
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 05"; //read Coolant temperature
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 42"; //read    Control   Module    Voltage
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											cmd = "01 4D"; //read Time run with MIL on
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);

											String Ecmd = "01 0C";//read RPM
											String Scmd = "01 0D";//read speed
											Ecmd = Ecmd + "\r";
											Scmd = Scmd + "\r";

											OBD_Cmds.add(Ecmd);
											for (int j = 0; j < 10; j++) { //Speed is more important so repeat it
												OBD_Cmds.add(Scmd);
											}

											cmd = "AT DP"; //DP to show Device Protocol
											cmd = cmd + "\r"; //This command is to be always put at end
											OBD_Cmds.add(cmd);

											cmd = "01 2F"; //read Fuel level
											cmd = cmd + "\r";
											OBD_Cmds.add(cmd);
											
											// ELM_RDY is set only after the stream is assigned and
											// the queue is filled, so the send branch always has
											// both.
											ELM_RDY=true;
											//End initializing the OBD2 device
											
											//Reset the location of the car
											CarParkingLocation=null;
											saveSettings();
											
											// The arrow image is scaled to fit the view, its
											// drawable width by the view height, centred. It is
											// then turned 20° about the view centre. The bearing
											// image below gets 40°.
											if (ImgViewHeading !=null){
												Matrix m2 = ImgViewHeading.getImageMatrix(); 
												int w = ImgViewHeading.getWidth(); 
												int h = ImgViewHeading.getHeight(); 
												RectF viewRect = new RectF(0, 0, w, h);
												m2.setRotate(0,w/2,h/2);
												int Dw=this.getResources().getDrawable(R.drawable.heading).getIntrinsicWidth();
												RectF ImageRect = new RectF(0,0,Dw,h);
												m2.setRectToRect(ImageRect, viewRect, Matrix.ScaleToFit.CENTER);
												m2.postRotate(20, w/2, h/2);
												ImgViewHeading.setImageMatrix(m2);
												runOnUiThread(new Runnable() {@Override public void run() {
													ImgViewHeading.invalidate();
                                                }});
											}
											if (ImgViewBearing !=null){
												Matrix m2 = ImgViewBearing.getImageMatrix(); 
												int w = ImgViewBearing.getWidth(); 
												int h = ImgViewBearing.getHeight(); 
												RectF viewRect = new RectF(0, 0, w, h);
												m2.setRotate(0,w/2,h/2);
												int Dw=this.getResources().getDrawable(R.drawable.heading).getIntrinsicWidth();
												RectF ImageRect = new RectF(0,0,Dw,h);
												m2.setRectToRect(ImageRect, viewRect, Matrix.ScaleToFit.CENTER);
												m2.postRotate(40, w/2, h/2);
												ImgViewBearing.setImageMatrix(m2);
												runOnUiThread(new Runnable() {@Override public void run() {ImgViewBearing.invalidate();}});
											}
											if(MyCarDistance != null) MyCarDistance.setText("Distance to car is = Zero");
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													tempBtnStatusBT.getBackground().clearColorFilter();
													tempBtnStatusBT.getBackground().setColorFilter(Color.rgb(178,255,102), PorterDuff.Mode.MULTIPLY);
													}
												});
										} else {
											ELM_RDY=false;
											if (mmSocket != null) { mmSocket.close(); mmSocket=null; }
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													tempBtnStatusBT.getBackground().clearColorFilter();
													tempBtnStatusBT.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
													tempBtnStatusOBD.getBackground().clearColorFilter();
													tempBtnStatusOBD.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
												}
											});
										}
									} catch (IOException e) {
										ELM_RDY=false;
										if (mmSocket != null) { 
											try {
												mmSocket.close();
											} catch (IOException e1) {e1.printStackTrace();}
											mmSocket=null;
										}
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												tempBtnStatusBT.getBackground().clearColorFilter();
												tempBtnStatusBT.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
												tempBtnStatusOBD.getBackground().clearColorFilter();
												tempBtnStatusOBD.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
											}
										});
										//no OBD device found so don't do anything - this thread
										//will keep checking for new bluetooth device connections
									}
								} else {
									//some other bluetooth device is paired. Tell user that
									logFpw.println("Device UUID is not SSP: " + OBD_UUID.toString());
									logFpw.flush();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast toast = Toast.makeText(getApplicationContext(), "Your bluetooth device is not OBD bluetooth device", Toast.LENGTH_LONG);
											toast.setGravity(Gravity.TOP, 0, 0);
											toast.show();
										}
									});
									// The saved choice is cleared, so the next pass scans the
									// bonded devices again.
									mBluetoothDevice = null;
									BluetoothDeviceName = "";
									OBD_UUID = null;
								}
							}
						} else { // There are no paired devices
							alt_bld_BT1b = new AlertDialog.Builder(this);
							alt_bld_BT1b.setTitle("Please pair to bluetooth OBD device");
							alt_bld_BT1b.setMessage("Please pair to an OBD ELM327 device. Like from bafxpro.com");
							alt_bld_BT1b.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									alt_bld_BT1b.create();
									alt_bld_BT1b.show();
								}
							});
						}
					}
				} else {
					alt_bld_BT1b = new AlertDialog.Builder(this);
					alt_bld_BT1b.setTitle("No Bluetooth");
					alt_bld_BT1b.setMessage("Your phone does not support bluetooth. Or on some phones like Galaxy Nexus you need to download latest binaries to enable bluetooth");
					alt_bld_BT1b.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MainActivity.this.finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							alt_bld_BT1b.create();
							alt_bld_BT1b.show();
						}
					});
					logFpw.println("ERROR: Device does not support Bluetooth");
					logFpw.flush();
				}
			}
			// When the link is down, the loop sleeps 60 s before retrying the connection. While it
			// is up, it sleeps 1000 ms (SleepTime × 10) until an ECU name is known and the
			// protocol is CAN11 or CAN29, then 100 ms between sends. An interrupt only cuts the
			// sleep short. The loop then re-checks EndApp.
			try {
				if(ELM_RDY == false) {
					Thread.sleep(60000);
				}else{
					if ((OBD_ECU_Names.size()==0)
					||((CurrProtocol != OBD_protocol_type.CAN11) && (CurrProtocol != OBD_protocol_type.CAN29)))
					{Thread.sleep(SleepTime * 10);
					} else {Thread.sleep(SleepTime);}
				}
			} catch (InterruptedException e) {}
		}
	}
}
