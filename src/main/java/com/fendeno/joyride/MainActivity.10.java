package com.fendeno.joyride;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends FragmentActivity {
	static String LogFile = BasePath + "/Debug.txt";
    static PrintWriter logFpw;

	static String SettingsFile = BasePath + "/Settings.txt";

	static Thread Messages;
	static Thread SendELMCmds;

	Thread GetELMReplies;
	Thread OBD_Proc;
	Thread Result_Proc;
	Thread GPS_Proc;

	static boolean EndApp = false;

	Integer NumMonitorsReadyDTC = 0;
	Integer NumMonitorsReadyCycle = 0;
	Long LastUpload = (long) 0;
	
	String UserEmail = "";
	String carYear = "";
	String Car_VIN = "", Car_ID = "";
	boolean EngineMIL_ON = false;
	boolean TxMIL_ON = false;
	int FuelLevel = -1;
	int EngineDTC_num = -1;
	int TxDTC_num = -1;

	Long MPH80Km = (long) 0;
	Long MPH60Km = (long) 0;
	Long MPH80KmTime = (long) 0;
	Long MPH60KmTime = (long) 0;
	Long GPSTotalTime = (long) 0;
	Long GPSTotalDist = (long) 0;
	Long NightKms = (long) 0;
	Long NumDays = (long) 0;
	Integer HardBrakingCount = 0;
	Integer VeryHardBrakingCount = 0;
	Long HardBrakingAt = (long) 0;
	String HomeLocaton_Lat = "";
	String HomeLocaton_Lng = "";
	Long highGForceCnt = (long) 0;
	Long highGForceLowCnt = (long) 0;
	
	ConnectivityManager cm = null;
	NetworkInfo.State si = null;
	NetworkInfo ni = null;
	boolean NetConnected = false;

	
	private void DoResult_Proc() {

		// If any exception escapes this loop, the stack trace is logged and EndApp is raised so
		// the other loops stop. Each worker is then interrupted and given up to 60 s to end (80 s
		// for SendELMCmds) before the activity finishes and the process is killed.
		Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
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

				} catch (InterruptedException e) {
					e.printStackTrace(logFpw);
					logFpw.flush();
				}
				EndApp = false;
				MainActivity.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		// Waits one minute after start before the first report.
		try {
			Thread.sleep(60000);
        } catch (InterruptedException e) {
           e.printStackTrace();
        }
		
		while(!EndApp) {
			saveSettings();

			Calendar today = Calendar.getInstance();
	        java.util.Date date = today.getTime();
	        // Whole minutes since the epoch, on the same scale as LastUpload.
	        Long timeMin = today.getTimeInMillis()/60000;

	        SimpleDateFormat format = new SimpleDateFormat("yyyyMMMddHHmm", Locale.US);
	        // The New York time is used only for the "Upload NY time" line. The upload file names
	        // use format1, which is left in the device's default zone.
	        TimeZone tzInAmerica = TimeZone.getTimeZone("America/New_York");
	        format.setTimeZone(tzInAmerica);
	        String NYformattedDate = format.format(date);
	        
			// LastUpload is in minutes since the epoch, so this fires once more than 1440 minutes
			// (one day) have passed. Because it starts at 0, the first pass after startup always
			// reports and uploads.
			if((timeMin - LastUpload) > (60 * 24)) {

				logFpw.println("===================================================================");
				logFpw.println("Car ID is: " + Car_ID.toString());

				logFpw.println("NumMonitorsReadyDTC is: " + Integer.toString(NumMonitorsReadyDTC));
				logFpw.println("NumMonitorsReadyCycle is: " + Integer.toString(NumMonitorsReadyCycle));
				logFpw.flush();

				if(! EngineMIL_ON && ! TxMIL_ON) {
					logFpw.println("MIL lamp is OFF");
					// Readiness rules: 10 or more ready monitors pass. Exactly 9 depends on model
					// year: 2000 or later is not ready, older passes. Fewer than 9 is not ready.
					if (NumMonitorsReadyDTC >= 10) {
						logFpw.println("Your vehicle is ready for and will pass emission checks");
						logFpw.flush();
					} else {
						if (NumMonitorsReadyDTC >= 9) {
							if(!carYear.equalsIgnoreCase("")) {
								// A carYear that is not a number throws NumberFormatException
								// here, which reaches the uncaught handler above.
								if(Integer.parseInt(carYear) >= 2000) {
									logFpw.println("Vehicle is not ready for emission checks");
									logFpw.flush();
								} else {
									logFpw.println("Vehicle will pass emission checks");
									logFpw.flush();							
								}
							} else {
								logFpw.println("Vehicle older then year 2000 will pass emission checks");
								logFpw.println("2001 and newer vehicle is not ready for emission checks");
								logFpw.flush();
							}
						} else {
							logFpw.println("Your vehicle is not ready for emission checks");
							logFpw.flush();
						}
						logFpw.println("Normally, a week of combined highway and city driving in multiple trips, will make a vehicle ready for emission checks");
						logFpw.flush();
					}

					if(EngineDTC_num > 0) {
						logFpw.println("MIL lamp is off but may switch on soon. Number of detected Engine trouble faults: " + Integer.toString(EngineDTC_num));
						logFpw.flush();
					}

					if(TxDTC_num > 0) {
						logFpw.println("MIL lamp is off but may switch on soon. Number of detected Transmission trouble faults: " + Integer.toString(TxDTC_num));
						logFpw.flush();
					}
				} else {
					if(EngineDTC_num > 0) {
						logFpw.println("MIL lamp is ON. Number of Engine detected trouble faults: " + Integer.toString(EngineDTC_num));
						logFpw.println("Your vehicle will fail emission checks. Vehicle needs repair");
						logFpw.flush();
					} else if(TxDTC_num > 0) {
						logFpw.println("MIL lamp is ON. Number of Transmission detected trouble faults: " + Integer.toString(TxDTC_num));
						logFpw.println("Your vehicle will fail emission checks. Vehicle needs repair");
						logFpw.flush();
					} else {
						logFpw.println("MIL lamp is ON but either no trouble code is set or unable to obtain trouble codes");
						logFpw.flush();
					}

					if(NumMonitorsReadyDTC >= NumMonitorsReadyCycle) {
						logFpw.println("Your vehicle's emission readiness is going down. It needs immediate repairs");
						logFpw.flush();
					}
					
					// Only levels 16 to 84 count as suitable. The initial -1 ("unknown") falls
					// into the low branch.
					if((FuelLevel > 15) && (FuelLevel < 85)) {
						logFpw.println("Fuel Level is good for vehicle tests to run properly");
					} else {
						logFpw.println("Fuel Level is not correct for vehicle tests to run properly");
						if(FuelLevel <= 15) {
							logFpw.println("Fuel Level is low. Fill up so that vehicle tests can run properly");
						} else {
							logFpw.println("Fuel Level is high. Vehicle tests should run properly after sometime");
						}
					}

				}
				logFpw.println("HardBrakingCount is: " + Integer.toString(HardBrakingCount));
				logFpw.println("VeryHardBrakingCount is: " + Integer.toString(VeryHardBrakingCount));
				logFpw.println("highGForceCnt is: " + Long.toString(highGForceCnt));
				logFpw.println("highGForceLowCnt is: " + Long.toString(highGForceLowCnt));
				logFpw.println("HardBrakingAt is: " + Long.toString(HardBrakingAt));
				logFpw.println("MPH80Km is: " + Long.toString(MPH80Km) + " meters");
				logFpw.println("MPH60Km is: " + Long.toString(MPH60Km) + " meters");
				logFpw.println("MPH80KmTime is: " + Long.toString(MPH80KmTime) + " mins");
				logFpw.println("MPH60KmTime is: " + Long.toString(MPH60KmTime) + " mins");
				logFpw.println("NightKms is: " + Long.toString(NightKms) + " meters");
				logFpw.println("GPSTotalTime is: " + Long.toString(GPSTotalTime) + " mins");
				logFpw.println("GPSTotalDist is: " + Long.toString(GPSTotalDist) + " meters");
				logFpw.println("NumDays is: " + Long.toString(NumDays));
				logFpw.println("HomeLocaton_Lat is: " + HomeLocaton_Lat.toString());
				logFpw.println("HomeLocaton_Lng is: " + HomeLocaton_Lng.toString());
				logFpw.println("LastUpload is: " + Long.toString(LastUpload));
				logFpw.println("Upload NY time is: " + NYformattedDate);
				logFpw.flush();
				
				cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if(cm != null) {
					ni = cm.getActiveNetworkInfo();
					if(ni != null) {
						si = ni.getState(); 
						// Polls every 2 s only while the state reads CONNECTING. Any other state
						// that isn't CONNECTED ends the wait and is reported as not connected.
						while(si != null && !si.equals(NetworkInfo.State.CONNECTED) && si.equals(NetworkInfo.State.CONNECTING)) {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							si = ni.getState();
						}
						if(si != null && si.equals(NetworkInfo.State.CONNECTED)) {
							NetConnected = true;
							String LF;
						    
					        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMMddHHmm", Locale.US);
					        String formattedDate = format1.format(date);

							// Send file to server
							LF = UserEmail + "-" + Car_VIN + "-" + formattedDate + "-debug.txt";
							try {
								FileInputStream fstrm = new FileInputStream(LogFile);
								HttpFileUpload hfu = new HttpFileUpload("https://files.example/UploadFile.php", LF.toString(), "debug file");
								hfu.Send_Now(fstrm);
								// A FileNotFoundException jumps past both the reset and the
								// LastUpload update, so the next half-hour pass tries again.
								if(LastUpload > 100) {
									// Reset variables
									MPH80Km = (long) 0;
									MPH60Km = (long) 0;
									MPH80KmTime = (long) 0;
									MPH60KmTime = (long) 0;
									GPSTotalTime = (long) 0;
									GPSTotalDist = (long) 0;
									NightKms = (long) 0;
									NumDays = (long) 0;
									HardBrakingCount = 0;
									VeryHardBrakingCount = 0;
									highGForceCnt = (long) 0;
									highGForceLowCnt = (long) 0;
									HardBrakingAt = (long) 0;
								}
								// The first successful send stores 100 rather than the time. The
								// next pass, about 30 minutes later, still exceeds the one-day gap
								// and uploads again. Since 100 is not above 100, the counters are
								// not reset on either of these first two uploads. From then on
								// LastUpload holds real minutes and every daily upload resets
								// them.
								if(LastUpload == 0) {
									LastUpload = (long) 100;
								} else {
									LastUpload = timeMin;
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace(logFpw);
							}
							LF = UserEmail + "-" + Car_VIN + "-" + formattedDate + "-settings.txt";
							try {
								FileInputStream fstrm = new FileInputStream(SettingsFile);
								HttpFileUpload hfu = new HttpFileUpload("https://files.example/UploadFile.php", LF.toString(), "settings file");
								hfu.Send_Now(fstrm);
							} catch (FileNotFoundException e) {
								e.printStackTrace(logFpw);
							}
						} else {
							logFpw.println("DoResults; Not connected to internet");
							logFpw.flush();
						}
					} else {
						logFpw.println("DoResults; Not connected to internet");
						logFpw.flush();
					}
				} else {
					logFpw.println("DoResults; Not connected to internet");
					logFpw.flush();
				}
				saveSettings();
			}
            try {
            	// 1000 * 3600 * 1 / 2 = 1,800,000 ms, so the loop wakes every 30 minutes. The
            	// one-day check above decides whether anything is sent.
            	Thread.sleep(1000 * 3600 * 1/2);
            } catch (InterruptedException e) {
               e.printStackTrace(logFpw);
               logFpw.flush();
            }
		}
	}
}
