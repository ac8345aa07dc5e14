package com.fendeno.joyride;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Many fields here are written by other threads and read by the worker loop. The queues are
 * CopyOnWriteArrayList, so reads here do not throw ConcurrentModificationException while producers
 * append.
 */
public class MainActivity extends FragmentActivity {
	
	static PrintWriter logFpw = null;
	static boolean MilesUnits = false;
	static boolean EndApp = false;
	static boolean ELM_RDY = false;
	static Location NetworkLocation = null;
	static Location CarParkingLocation = null;
	List<Long> OdometerEngine = new CopyOnWriteArrayList<Long>();
	List<Long> OdometerEngineTime = new CopyOnWriteArrayList<Long>();
	List<Long> OdometerTX = new CopyOnWriteArrayList<Long>();
	List<Long> OdometerTXTime = new CopyOnWriteArrayList<Long>();
	
	Integer NumMonitorsReadyDTC = 0;
	Integer NumMonitorsReadyCycle = 0;

	String textBtnR1C1 = "Vehicle Details";
	String textBtnR2C1 = "Emission Check Readiness";
	String textBtnR3C1 = "UBI insurance savings for you are..";
	
	String textBtn_zero_60 = "0-60 Time";		
	String textBtn_quater_mile = "Quater Mile Time";		
	String textBtn_trip_dist = "Trip Distance";		
	
	String carYear = "";
	String Car_VIN = "";

	boolean EngineMIL_ON = false;
	boolean TxMIL_ON =  false;
	int FuelLevel = -1;
	int EngineDTC_num = -1;
	int TxDTC_num = -1;
	/**
	 * -1000 is below any real coolant reading and means not yet read.
	 */
	Integer EngineCoolantTemp = -1000;
	Long BatteryVolatge = -1L;
	
	List<Long> ObdSpeedTime = new CopyOnWriteArrayList<Long>();
	List<Long> ObdSpeed = new CopyOnWriteArrayList<Long>();
	
	enum GPSState {LOCKING, LOCKED, OFF, NA};
	GPSState CurrGPSS = GPSState.OFF;
	boolean GPSavailable = false;
	boolean GPSenabled = false;
	boolean GPSLstnerStarted = false;
	boolean NetLstnerStarted = false;
	
	List<Location> GPSLocPlaces = new CopyOnWriteArrayList<Location>();
	List<Long> GPSLocTime = new CopyOnWriteArrayList<Long>();
	List<Float> GPSLocSpeed = new CopyOnWriteArrayList<Float>();
	List<Double> GPSLocAltitude = new CopyOnWriteArrayList<Double>();
	
	LocationManager LocManager = null;
    
    /**
     * -400 lies outside 0 to 360 and marks a heading as unknown.
     */
    Float GPSheading = (float) -400.0;
    Float NetHeading = (float) -400.0;
    
	Long MPH80Km = 0L;
	Long MPH60Km = 0L;
	Long MPH80KmTime = 0L;
	Long MPH60KmTime = 0L;
	Long GPSTotalTime = 0L;
	Long GPSTotalDist = 0L;
	Long NightKms = 0L;
	Integer HardBrakingCount = 0;
	Integer VeryHardBrakingCount = 0;
	Long HardBrakingAt = 0L;
    
	String HomeLocaton_Lat = "";
	String HomeLocaton_Lng = "";
	
	Long highGForceCnt = 0L;
	/**
	 * Above this many queued speed samples, idle samples are trimmed and the loop stops pausing
	 * between passes.
	 */
	Integer OBD_SpeedSize_Threshold = 800;
	Integer Z60TimeSec = -1;
	Integer BestZ60Time = -1;

	Integer DragTopSpeed = 0;
	Integer BestDragTopSpeed = 0;

	Integer EMTime = -1;
	Integer BestEMTime = -1;

	Integer KFTime = -1;
	Integer BestKFTime = -1;

	Integer QMTime = -1;
	Integer BestQMTime = -1;

	Integer TripDistance = -1;
	Integer TripTime = -1;
	
	Thread GetELMReplies,OBD_Proc,Result_Proc,GPS_Proc;
	static Thread Messages,SendELMCmds;

	static Button tempBtnR1C1 = null;
	static Button tempBtnR2C1 = null;
	static Button tempBtnR3C1 = null;
	
	static ImageView ImgViewBearing = null;
	static TextView MyCarDistance = null;
	
	static Button Btn_zero_60 = null;
	static Button Btn_quater_mile = null;
	static Button Btn_trip_dist = null;
	
	enum ActivityState {VISIBLE, INTERACTING, BACKGROUND, DEAD};
	ActivityState MainActivityState = ActivityState.BACKGROUND;
	/**
	 * Base time for the idle limits, on the uptime clock, which does not count deep sleep.
	 */
	double MainActivityStateUpdate = SystemClock.uptimeMillis();
	
	/**
	 * Worker loop that repeats until EndApp is set. Each pass refreshes the three info buttons,
	 * starts location listeners if needed, consumes the odometer, speed and GPS queues, and ends
	 * the app when it is dead, idle in the background, or idle while visible.
	 */
	private void DoGPS_Proc()
    {
    	// On any uncaught exception in this thread, the handler logs the trace and sets EndApp so
    	// the other loops stop. It then interrupts and joins each worker in turn: up to 80 s for
    	// the command sender and 60 s for each of the others, 380 s at most. Finally it clears
    	// EndApp, finishes and kills the process. An interrupted join skips the remaining threads.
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

				} catch (InterruptedException e1) {
					e1.printStackTrace(logFpw);
					logFpw.flush();
				}
    			
    			EndApp = false;
    			finish();
    			android.os.Process.killProcess(android.os.Process.myPid());
    		}
    	});
		android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    	while (EndApp == false) {

    		// DEAD is checked at both the start and the end of each pass, and it kills the whole
    		// process.
    		if (MainActivityState == ActivityState.DEAD) {
    			EndApp = true;
    			finish();
    			android.os.Process.killProcess(android.os.Process.myPid());
    			break;
    		}

    		String returnText = "Car VIN: " + Car_VIN.toString();

    		if (!carYear.equalsIgnoreCase(""))
    			returnText = returnText + "\nCar Year is: " + carYear.toString();
 
    		if (FuelLevel > 0)
    			returnText = returnText + "\nFuel Level is: " + Integer.toString(FuelLevel) + " %";
    		
    		// -1000 means coolant temperature not read. Any value above -100 is shown.
    		if (EngineCoolantTemp > -100)
    			returnText = returnText + "\nEngine Temp is: " + Integer.toString(EngineCoolantTemp) + " Celsius";
    			
    		// Only a positive reading under 12000 counts as low, so the unset -1 is skipped.
    		if ((BatteryVolatge > 0) && (BatteryVolatge < 12000))
    			returnText += "\nBattery Voltage is low. There maybe problem with battery or related system";

    		textBtnR1C1 = returnText.toString();

    		runOnUiThread(new Runnable() {
    			public void run() {
    				tempBtnR1C1.setText(textBtnR1C1.toString());

    				tempBtnR1C1.getBackground().clearColorFilter();
    				
    				if (FuelLevel > 16)
    					tempBtnR1C1.getBackground().setColorFilter(Color.rgb(178, 255, 102), PorterDuff.Mode.MULTIPLY);
    				else if (FuelLevel > 8)
    					tempBtnR1C1.getBackground().setColorFilter(Color.rgb(255, 165, 0), PorterDuff.Mode.MULTIPLY);
    				else if (FuelLevel > 0)
    					tempBtnR1C1.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

    				// Each setColorFilter replaces the previous one, so later checks win. Any
    				// coolant reading of -40 or more overrides the fuel color, and a low battery
    				// overrides both. Fuel 50 with coolant 105 shows orange.
    				if (EngineCoolantTemp >= 108)
    					tempBtnR1C1.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
    				else if (EngineCoolantTemp >= 103)
    					tempBtnR1C1.getBackground().setColorFilter(Color.rgb(255, 165, 0), PorterDuff.Mode.MULTIPLY);
    				else if (EngineCoolantTemp >= -40)
    					tempBtnR1C1.getBackground().setColorFilter(Color.rgb(178, 255, 102), PorterDuff.Mode.MULTIPLY);
    				
    				if ((BatteryVolatge > 0) && (BatteryVolatge < 12000))
        				tempBtnR1C1.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
    			}
    		});

    		returnText = "";
    		if (EngineMIL_ON == false && TxMIL_ON == false) {
    			if (NumMonitorsReadyDTC >= 10) {
    				returnText = returnText + "Your vehicle is ready for and will pass emission checks.";
    			} else {
    				if (NumMonitorsReadyDTC >= 9) {
    					if (!carYear.equalsIgnoreCase("")) {
    						// A non-numeric year makes parseInt throw, ending the app through the
    						// uncaught handler. A year of exactly 2000 takes the "not ready"
    						// branch.
    						if (Integer.parseInt(carYear) >= 2000) {
    							returnText = returnText + "Your vehicle is not ready for emission checks";
    							
    						} else {
    							returnText = returnText + "Your vehicle will pass emission checks";
    						}
    					} else {
    						returnText = returnText + "Vehicle older then year 2000 will pass emission checks." +
    								"2001 and newer vehicle is not ready for emission checks.";
    					}
    				} else {
    					returnText = returnText + "Your vehicle is not ready for emission checks.";
    				}
    				returnText = returnText + "\nNormally, a week of combined highway and city driving" +
    						" in multiple trips, will make a vehicle ready for emission checks.";
    			}
    			if (EngineDTC_num > 0) {
    				logFpw.println("MIL lamp is off but may switch on soon. Number of detected Engine trouble faults: " + Integer.toString(EngineDTC_num));
    				logFpw.flush();
    				returnText += "\nMIL lamp is off but may switch on soon. Num of detected Engine trouble faults: " + Integer.toString(EngineDTC_num);
    			}
    			if (TxDTC_num > 0) {
    				logFpw.println("MIL lamp is off but may switch on soon. Number of detected Transmission trouble faults: " + Integer.toString(TxDTC_num));
    				logFpw.flush();
    				returnText += "\nMIL lamp is off but may switch on soon. Num of detected Transmission trouble faults: " + Integer.toString(TxDTC_num);
    			}
    			
    		} else {
    			if (EngineDTC_num > 0) {
    				logFpw.println("MIL lamp is ON. Number of Engine detected trouble faults: " + Integer.toString(EngineDTC_num));
    				logFpw.println("Your vehicle will fail emission checks. Vehicle needs repair");
    				logFpw.flush();
    				returnText += "Malfunction Detected. Num of Engine faults=" + Integer.toString(EngineDTC_num) + " Your vehicle will fail emission checks. Vehicle needs repair.";
    			} else if (TxDTC_num > 0) {
    				logFpw.println("MIL lamp is ON. Number of Transmission detected trouble faults: " + Integer.toString(TxDTC_num));
    				logFpw.println("Your vehicle will fail emission checks. Vehicle needs repair");
    				logFpw.flush();
    				returnText += "Malfunction Detected. Num of Transmission faults=" + Integer.toString(TxDTC_num) + " Your vehicle will fail emission checks. Vehicle needs repair.";
    			} else {
    				logFpw.println("MIL lamp is ON but either no trouble code is set or unable to obtain trouble codes");
    				logFpw.flush();
    				returnText += "MIL lamp is ON but either no trouble code is set or unable to obtain trouble codes.";
    			}
    			
    			if (NumMonitorsReadyDTC >= NumMonitorsReadyCycle) {
    				logFpw.println("Your vehicle's emission readiness is going down. It needs immediate repairs");
    				logFpw.flush();
    				returnText += "\nYour vehicle's emission readiness is going down. It needs immediate repairs.";
    			}
    			
    			if (FuelLevel <= 15 || FuelLevel >= 85) {
    				if (FuelLevel <= 15)
    					returnText += "\nFuel Level is low. Fill up so that vehicle tests can run properly.";
    				else
    					returnText += "\nFuel Level is high. Vehicle tests should run properly after sometime.";
    			}
    		}
    		
    		textBtnR2C1 = returnText.toString();
    		
    		runOnUiThread(new Runnable() {
    			public void run() {
    				tempBtnR2C1.setText(textBtnR2C1.toString());

    				tempBtnR2C1.getBackground().clearColorFilter();
    				
    				// A count of exactly 9 gets no readiness tint. Trouble codes, then MIL,
    				// override whatever tint was set before them.
    				if (NumMonitorsReadyDTC >= 10)
    					tempBtnR2C1.getBackground().setColorFilter(Color.rgb(178, 255, 102), PorterDuff.Mode.MULTIPLY);
    				else if (NumMonitorsReadyDTC < 9)
    					tempBtnR2C1.getBackground().setColorFilter(Color.rgb(255, 165, 0), PorterDuff.Mode.MULTIPLY);

    				if (EngineDTC_num > 0 || TxDTC_num > 0)
    					tempBtnR2C1.getBackground().setColorFilter(Color.rgb(255, 165, 0), PorterDuff.Mode.MULTIPLY);

    				if (EngineMIL_ON == true || TxMIL_ON == true)
    					tempBtnR2C1.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
    			}
    		});  

			if (LocManager == null) {
				
				LocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				
				if (LocManager != null) {
					
					if (LocManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
						
						GPSavailable = true;
						GPSenabled = LocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
						if (GPSenabled == true) {
							// requestLocationUpdates without a Looper argument needs a thread that
							// has one, so registration is posted to the UI thread. The started
							// flag below is set before that post has run.
							runOnUiThread(new Runnable() {
				    			public void run() {
				    				// GPS delivers at most every 30000 ms or 10 m; the network
				    				// listener uses 60000 ms or 100 m.
				    				LocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, GPSLocListener);
				    			}});
							
							GPSLstnerStarted = true;
							
							Location CurrGPSLoc = LocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							
							if (CurrGPSLoc != null) {
							    if ((ImgViewBearing != null) && (CarParkingLocation != null)) {
							        Matrix m2 = ImgViewBearing.getImageMatrix();
							        int w = ImgViewBearing.getWidth();
							        int h = ImgViewBearing.getHeight();
							        RectF viewRect = new RectF(0, 0, w, h);
							        // The rotation is reset, the arrow drawable is fitted centered
							        // into the view, and then it is rotated about the view center
							        // by the bearing to the parked car.
							        m2.setRotate(0, w / 2, h / 2);

							        int Dw = getResources().getDrawable(R.drawable.heading).getIntrinsicWidth();
							        RectF ImageRect = new RectF(0, 0, Dw , h );

							        m2.setRectToRect(ImageRect, viewRect, Matrix.ScaleToFit.CENTER);

							        float deg = CurrGPSLoc.bearingTo(CarParkingLocation);

							        // normalize to 0 - 360 degree range
							        if (deg < 0.0f) {
							            deg = 360f + deg;
							        }

							        m2.postRotate(deg, w / 2, h / 2);
							        String dist = "";
									Float dx = CurrGPSLoc.distanceTo(CarParkingLocation);
									// Above 1000 m the distance is shown in miles or kilometers,
									// otherwise in meters. 2500 m shows "1.55 Miles" or "2.50
									// Kms". String.format uses the default locale, so the decimal
									// separator can be a comma.
									if (dx > 1000.0f) {
										if (MilesUnits) {
											dist = String.format("%.2f", (dx/1609.34)) + " Miles";
										} else {
											dist = String.format("%.2f", (dx/1000.0f)) + " Kms";	
										}
									} else {
										dist = String.format("%.2f", dx) + " meters";	
									}
									
			    					if (MyCarDistance != null) {
			    						MyCarDistance.setText("Distance to car is = " + dist);
			    					}
			    					
							        ImgViewBearing.setImageMatrix(m2);
							        runOnUiThread(new Runnable() {public void run() {ImgViewBearing.invalidate();}});
							    }

								HomeLocaton_Lat = Double.toString(CurrGPSLoc.getLatitude());
								HomeLocaton_Lng = Double.toString(CurrGPSLoc.getLongitude());
								
								if (CurrGPSLoc.hasBearing() == true) {
							    	GPSheading = CurrGPSLoc.getBearing();
							    	if (GPSheading < 0.0f)
							    		GPSheading = (float) 360.0 + GPSheading;
							    }
							}
							
				    		logFpw.println("Location: Started GPS location listener");
				    		logFpw.flush();
							
							if (CurrGPSLoc == null)
								CurrGPSS = GPSState.LOCKING;
							else
								CurrGPSS = GPSState.LOCKED;
						} else {
							CurrGPSS = GPSState.OFF;
						}
					} else {
						logFpw.println("Location; GPS is unavailable on this device");
						logFpw.flush();
					}

					if (LocManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
						
						if (LocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							
							runOnUiThread(new Runnable() {
				    			public void run() {
				    				LocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, NetLocListener);
				    			}});
							
							NetLstnerStarted = true;

							Location CurrNetLoc = LocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							
							if (CurrNetLoc != null) {
								
								// The network fix drives the arrow only while no GPS fix is
								// queued.
								if (GPSLocPlaces.size() == 0) {
									
									NetworkLocation = CurrNetLoc;
								    if ((ImgViewBearing != null) && (CarParkingLocation != null)) {
								        Matrix m2 = ImgViewBearing.getImageMatrix();
								        int w = ImgViewBearing.getWidth();
								        int h = ImgViewBearing.getHeight();
								        RectF viewRect = new RectF(0, 0, w, h);
								        m2.setRotate(0, w / 2, h / 2);

								        int Dw = getResources().getDrawable(R.drawable.heading).getIntrinsicWidth();
								        RectF ImageRect = new RectF(0, 0, Dw , h );

								        m2.setRectToRect(ImageRect, viewRect, Matrix.ScaleToFit.CENTER);

								        float deg = NetworkLocation.bearingTo(CarParkingLocation);

								        // normalize to 0 - 360 degree range
								        if (deg < 0.0f) {
								            deg = 360f + deg;
								        }

								        m2.postRotate(deg, w / 2, h / 2);
								        String dist = "";
										Float dx = NetworkLocation.distanceTo(CarParkingLocation);
										if (dx > 1000.0f) {
											if (MilesUnits) {
												dist = String.format("%.2f", (dx/1609.34)) + " Miles";
											} else {
												dist = String.format("%.2f", (dx/1000.0f)) + " Kms";	
											}
										} else {
											dist = String.format("%.2f", dx) + " meters";	
										}
										
				    					if (MyCarDistance != null) {
				    						MyCarDistance.setText("Distance to car is = " + dist);
				    					}
				    					
								        ImgViewBearing.setImageMatrix(m2);
								        runOnUiThread(new Runnable() {public void run() {ImgViewBearing.invalidate();}});
								    }
								}
							}
								
							// Network coordinates replace the home position only while GPS is off.
							// In every other case the network heading goes back to the unset -400.
							if ((CurrGPSS == GPSState.OFF) && (CurrNetLoc != null)) {
								HomeLocaton_Lat = Double.toString(CurrNetLoc.getLatitude());
								HomeLocaton_Lng = Double.toString(CurrNetLoc.getLongitude());
								
								if (CurrNetLoc.hasBearing() == true) {
							    	NetHeading = CurrNetLoc.getBearing();
							    	if (NetHeading < 0.0f)
							    		NetHeading = (float) 360.0 + NetHeading;
							    } else {
							    	NetHeading = (float) -400.0;
							    }
							} else {
								NetHeading = (float) -400.0;
							}
				    		
				    		logFpw.println("Location: Started Network location listener");
				    		logFpw.flush();
						}
					}
				} else {
		    		logFpw.println("Location; Unable to get Location Manager");
		    		logFpw.flush();
				}
			} else {
				if ((GPSLstnerStarted == false) && (GPSavailable == true)) {
					GPSenabled = LocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if (GPSenabled == true) {

						runOnUiThread(new Runnable() {
			    			public void run() {
			    				LocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, GPSLocListener);
			    			}});

						GPSLstnerStarted = true;
						
						Location CurrGPSLoc = LocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						
						if (CurrGPSLoc != null) {
							HomeLocaton_Lat = Double.toString(CurrGPSLoc.getLatitude());
							HomeLocaton_Lng = Double.toString(CurrGPSLoc.getLongitude());
							
							if (CurrGPSLoc.hasBearing() == true) {
						    	GPSheading = CurrGPSLoc.getBearing();
						    	if (GPSheading < 0.0f)
						    		GPSheading = (float) 360.0 + GPSheading;
						    }
						}
						
			    		logFpw.println("Location: Started GPS location listener");
			    		logFpw.flush();
						
						if (CurrGPSLoc == null)
							CurrGPSS = GPSState.LOCKING;
						else
							CurrGPSS = GPSState.LOCKED;
					} else {
						CurrGPSS = GPSState.OFF;
					}
				}
				
				if (NetLstnerStarted == false) {
					if (LocManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
						
						if (LocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

							runOnUiThread(new Runnable() {
				    			public void run() {
				    				LocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, NetLocListener);
				    			}});
				    		
							NetLstnerStarted = true;
							Location CurrNetLoc = LocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if ((CurrGPSS == GPSState.OFF) && (CurrNetLoc != null)) {
								HomeLocaton_Lat = Double.toString(CurrNetLoc.getLatitude());
								HomeLocaton_Lng = Double.toString(CurrNetLoc.getLongitude());
								
								if (CurrNetLoc.hasBearing() == true) {
							    	NetHeading = CurrNetLoc.getBearing();
							    	if (NetHeading < 0.0f)
							    		NetHeading = (float) 360.0 + NetHeading;
							    } else {
							    	NetHeading = (float) -400.0;
							    }
							} else {
								NetHeading = (float) -400.0;
							}
				    		logFpw.println("Location: Started Network location listener");
				    		logFpw.flush();
						}
					}
				}
			}
    		
			Integer OdometerEngineSize = OdometerEngine.size();
			Integer OdometerTXSize = OdometerTX.size();

			// While more than one engine odometer reading is queued, only one pair is dropped per
			// pass.
			if (OdometerEngineSize > 1) {
				OdometerEngine.remove(0);
				OdometerEngineTime.remove(0);
			}
			
			int j;
			if (OdometerTXSize > 1) {
				// Runs size-1 times. Each time it adds the gap between the two oldest readings and
				// drops the oldest, so only the newest reading is left for the next pass. A pair
				// whose older reading is zero or less adds nothing. Readings 1000, 1003, 1007 add
				// 3 and then 4.
				for (j = 1; j < OdometerTXSize; j++) {
					if (OdometerTX.get(0) > 0) {
						if (TripDistance < 0) {
							// -1 means no trip distance yet, so the first gap replaces it rather
							// than adding to it. Integer.parseInt throws NumberFormatException if
							// the long gap is outside int range, and the uncaught handler then
							// ends the app.
							TripDistance = Integer.parseInt(Long.toString(OdometerTX.get(1) - OdometerTX.get(0)));
						} else {
							TripDistance = TripDistance + Integer.parseInt(Long.toString(OdometerTX.get(1) - OdometerTX.get(0)));
						}
						TripTime = TripTime + Integer.parseInt(Long.toString(OdometerTXTime.get(1) - OdometerTXTime.get(0)));
					}
					OdometerTX.remove(0);
					OdometerTXTime.remove(0);
				}
			}

 			Integer OBD_SpeedSize = ObdSpeed.size();
 			if (OBD_SpeedSize > 1) {
  				if (OBD_SpeedSize > OBD_SpeedSize_Threshold.intValue()) {
					// Above the threshold, leading samples are dropped while the first two are
					// both zero. At most one zero is left ahead of the first moving sample. Only
					// ObdSpeed is trimmed here, and the size is read again afterwards.
					for (j = 1; j < OBD_SpeedSize && ObdSpeed.get(0) == 0 && ObdSpeed.get(1) == 0; j++) {
						ObdSpeed.remove(0);
					}
	 				OBD_SpeedSize = ObdSpeed.size();
				}
 				
 				Long Speed0 = ObdSpeed.get(0);
				Long SpeedTime0 = ObdSpeedTime.get(0);
 				// Timing runs only when the oldest queued sample is a standstill. Each pass drops
 				// that head, so the run start slides forward one sample per pass.
 				if (Speed0 == 0) {
 					float TdistM = 0;
					for (j = 1; j < OBD_SpeedSize; j++) {
						Long Cspeed = ObdSpeed.get(j);
 						if (Cspeed > DragTopSpeed) {
 							DragTopSpeed = Integer.parseInt(Long.toString(Cspeed));
 							// A best of 0 or less means none yet, so the first positive value
 							// becomes the best. saveSettings runs every time a best changes.
 							if (BestDragTopSpeed > 0) {
 								if (DragTopSpeed > BestDragTopSpeed) {
 									BestDragTopSpeed = DragTopSpeed;
									saveSettings();
								}
 							} else {
 								BestDragTopSpeed = DragTopSpeed;
 								saveSettings();
							}
						}

 						// Integrates speed over time into meters. Speed in km/h times a gap in
 						// milliseconds, divided by 3600, gives meters; for example, 100 km/h over
 						// a 1000 ms gap adds 27.78 m.
 						TdistM += Cspeed * (ObdSpeedTime.get(j) - ObdSpeedTime.get(j-1))/3600.0f;
						// The three windows bracket an eighth mile (201.2 m), 1000 ft (304.8 m)
						// and a quarter mile (402.3 m). Every sample whose running total lands
						// inside a window overwrites that time, measured from the standstill
						// sample at the head.
						if (TdistM >= 200.0f && TdistM <= 202.0f) {
							EMTime = (int) ((ObdSpeedTime.get(j) - SpeedTime0)/1000);
		 					if (BestEMTime > 0) {
		 						if (EMTime < BestEMTime) {
		 							BestEMTime = EMTime;
		 	 						saveSettings();
		 						}
		 					} else {
		 						BestEMTime = EMTime;
								saveSettings();
		 					}
						} else if (TdistM >= 303.0f && TdistM <= 307.0f) {
							KFTime = (int) ((ObdSpeedTime.get(j) - SpeedTime0)/1000);
		 					if (BestKFTime > 0) {
		 						if (KFTime < BestKFTime) {
		 							BestKFTime = KFTime;
		 	 						saveSettings();
		 						}
		 					} else {
		 						BestKFTime = KFTime;
								saveSettings();
		 					}
						} else if (TdistM >= 399.0f && TdistM <= 405.0f) {
							QMTime = (int) ((ObdSpeedTime.get(j) - SpeedTime0)/1000);
		 					if (BestQMTime > 0) {
		 						if (QMTime < BestQMTime) {
		 							BestQMTime = QMTime;
		 	 						saveSettings();
		 						}
		 					} else {
		 						BestQMTime = QMTime;
								saveSettings();
		 					}
						} else if (TdistM > 403.00f) {
							break;
						}
					}
 					
					for (j = 1; j < OBD_SpeedSize; j++) {
						Long SpeedDiff = ObdSpeed.get(j);
						// 96 to 100 km/h brackets 60 mph (96.6 km/h). The first sample in that
						// band ends the search whichever branch runs.
						if (SpeedDiff >= 96 && SpeedDiff <= 100) {
							Z60TimeSec = (int) ((ObdSpeedTime.get(j) - SpeedTime0)/1000);
 	 						if (BestZ60Time > 0) {
 	 							if (Z60TimeSec < BestZ60Time) {
 	 								BestZ60Time = Z60TimeSec;
 	 								saveSettings();
 	 							}
 	 							break;
 	 						} else {
 	 							BestZ60Time = Z60TimeSec;
 	 							saveSettings();
 	 							break;
 	 						}
 	 					}
					}
 				}
 				
 				int SpeedDiff;
				// A fall of more than 30 between the head sample and a later one is judged once
				// per pass. The loop stops at the first such sample, whether or not it is counted.
				for (j = 1; j < OBD_SpeedSize; j++) {
 					SpeedDiff = (int) (Speed0 - ObdSpeed.get(j));
 					if (SpeedDiff > 30) {
	 					Long InTime  = ObdSpeedTime.get(j) - SpeedTime0; //mSec
	 					Long HBSince = ObdSpeedTime.get(j) - HardBrakingAt;
	 					// A fall within 20000 ms of the previous event is ignored. Over 3000 and
	 					// under 4600 ms counts as hard; under 3000 ms counts as very hard. Exactly
	 					// 3000 ms, or 4600 ms and more, counts as neither.
	 					if (InTime > 0 && HBSince > 20000) {
	 						if (InTime < 4600 && InTime > 3000) {
	 							logFpw.println("OBD: Found hard braking");
	 							logFpw.flush();
	 							HardBrakingCount ++;
	 							HardBrakingAt = ObdSpeedTime.get(j);
	 						}
	 						if (InTime < 3000) {
	 							logFpw.println("OBD: Found very hard braking");
	 							logFpw.flush();
	 							VeryHardBrakingCount ++;
	 							HardBrakingAt = ObdSpeedTime.get(j);
	 						}
	 					} else if (InTime == 0 && HBSince > 20000) {
 							logFpw.println("OBD: Found hard braking");
 							logFpw.flush();
	 						VeryHardBrakingCount ++;
 							HardBrakingAt = ObdSpeedTime.get(j);
	 					}
		 				break;
					}
 				}

				ObdSpeed.remove(0);
				ObdSpeedTime.remove(0);
 			}
			
	 		if (Z60TimeSec > 0 && BestZ60Time > 0) {
	 			// Float.toString on whole seconds appends ".0", so 7 shows as "7.0 sec".
	 			returnText = "0-60 Time = " + Float.toString(Z60TimeSec) + " sec";
	 			returnText += "\n================================";
	 			returnText += "\nYour Best 0-60 Time = " + Float.toString(BestZ60Time) + " sec";
	 		} else if (BestZ60Time > 0) {
	 			returnText = "Your Best 0-60 Time = " + Float.toString(BestZ60Time) + " sec";
	 		} else if (DragTopSpeed > 10) {
	 			returnText = "0-60 Time > 60 sec";
	 		} else {
	 			returnText = "0-60 Time = Unknown";
	 		}
	 		textBtn_zero_60 = returnText.toString();
	 		
	 		runOnUiThread(new Runnable() {public void run() {Btn_zero_60.setText(textBtn_zero_60.toString());}});

	 		if (DragTopSpeed > 0 && BestDragTopSpeed > 0) {
	 			returnText = "Drag Top Speed = " + Long.toString(DragTopSpeed) + " Km/Hr";
	 			returnText += "\nYour Best Drag Top Speed = " + Long.toString(BestDragTopSpeed) + " Km/Hr";
	 			returnText += "\n================================";
	 		} else if (BestDragTopSpeed > 0) {
	 			returnText = "Your Best Drag Top Speed = " + Long.toString(BestDragTopSpeed) + " Km/Hr";
	 			returnText += "\n================================";
	 		} else {
	 			returnText = "Drag Top Speed = Unknown";
	 			returnText += "\n================================";
	 		}
	 		
	 		if (EMTime > 0 && BestEMTime > 0) {
	 			returnText += "\nEighth Mile Time = " + Float.toString(EMTime) + " sec";
	 			returnText += "\nYour Best Eigth Mile Time = " + Float.toString(BestEMTime) + " sec";
	 			returnText += "\n================================";
	 		} else if (BestEMTime > 0) {
	 			returnText += "\nYour Best Eighth Time = " + Float.toString(BestEMTime) + " sec";
	 			returnText += "\n================================";
	 		} else if (DragTopSpeed > 10) {
	 			returnText += "\nEigth Mile Time > 20 sec";
	 			returnText += "\n================================";
	 		} else {
	 			returnText += "\nEigth Mile Time = Unknown";
	 			returnText += "\n================================";
	 		}

	 		if (KFTime > 0 && BestKFTime > 0) {
	 			returnText += "\n1000ft Time = " + Float.toString(KFTime) + " sec";
	 			returnText += "\nYour Best 1000ft Time = " + Float.toString(BestKFTime) + " sec";
	 			returnText += "\n================================";
	 		} else if (BestKFTime > 0) {
	 			returnText += "\nYour Best 1000ft Time = " + Float.toString(BestKFTime) + " sec";
	 			returnText += "\n================================";
	 		} else if (DragTopSpeed > 10) {
	 			returnText += "\n1000ft Time > 30 sec";
	 			returnText += "\n================================";
	 		} else {
	 			returnText += "\n1000ft Time = Unknown";
	 			returnText += "\n================================";
	 		}

	 		if (QMTime > 0 && BestQMTime > 0) {
	 			returnText += "\nQuater Mile Time = " + Float.toString(QMTime) + " sec";
	 			returnText += "\nYour Best Quater Mile Time = " + Float.toString(BestQMTime) + " sec";
	 			returnText += "\n================================";
	 		} else if (BestQMTime > 0) {
	 			returnText += "\nYour Best Quater Mile Time = " + Float.toString(BestQMTime) + " sec";
	 			returnText += "\n================================";
	 		} else if (DragTopSpeed > 10) {
	 			returnText += "\nQuater Mile Time > 40 sec";
	 			returnText += "\n================================";
	 		} else {
	 			returnText += "\nQuater Mile Time = Unknown";
	 			returnText += "\n================================";
	 		}

	 		textBtn_quater_mile = returnText.toString();
	 		runOnUiThread(new Runnable() {public void run() {Btn_quater_mile.setText(textBtn_quater_mile.toString());}});

	 		if (TripDistance > 0) {
	 			returnText = "Trip Distance = " + Long.toString(TripDistance) + " Km";
	 			returnText += "\n================================";
	 			returnText += "\nTrip Time = " + Long.toString(TripTime) + " min";
	 		} else {
	 			returnText = "Trip Distance";
	 		}

	 		textBtn_trip_dist = returnText.toString();
	 		
	 		runOnUiThread(new Runnable() {public void run() {Btn_trip_dist.setText(textBtn_trip_dist.toString());}});
	 		
 			if (GPSLocPlaces.size() > 1) {
 				float TmpSpeed0 = GPSLocSpeed.get(0);
 				Location TmpLoc0 = GPSLocPlaces.get(0);
 				Long TmpTime0 = GPSLocTime.get(0);
 				float TmpSpeed1 = GPSLocSpeed.get(1);
 				Location TmpLoc1 = GPSLocPlaces.get(1);
 				Long TmpTime1 = GPSLocTime.get(1);
 				float GPSDist = TmpLoc0.distanceTo(TmpLoc1);
 				Calendar today = Calendar.getInstance();
			    Date date = today.getTime();
			    String formattedDate0 = "";
			    SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MMM-dd-HH-mm", Locale.US);
			    formattedDate0 = format0.format(date);
			    // GPS sample times are in minutes. They are scaled back to milliseconds so the
			    // hour can be read in the device's default time zone.
			    today.setTimeInMillis(TmpTime1 * 60 * 1000);
			    date = today.getTime();
			    SimpleDateFormat format = new SimpleDateFormat("HH", Locale.US);
			    Integer DayHour = Integer.parseInt(format.format(date));
				Long TmpTimeDiff = TmpTime1 - TmpTime0;//minutes
				
				// Totals grow only when the later fix is moving. distanceTo returns meters, which
				// are truncated to whole meters here.
				if (TmpSpeed1 > 0) {
					GPSTotalTime += TmpTimeDiff;
					GPSTotalDist += (int) GPSDist;
				}
 				
 	    		logFpw.println("GPS: Today is: " + formattedDate0 );
 	    		logFpw.flush();
 	    		
 	    		// A segment goes to the upper bucket only when both end speeds are at least 35. A
 	    		// later speed of at least 35 with an earlier one of 26 to 35 goes to the lower
 	    		// bucket, as does a segment with both ends at least 26.
 	    		if (TmpSpeed1 >= 35) {
					if (TmpSpeed0 >= 35) {
						MPH80Km += Long.valueOf((int) TmpLoc0.distanceTo(TmpLoc1));
						MPH80KmTime += TmpTimeDiff;
					} else if (TmpSpeed0 >= 26) {
						MPH60Km += Long.valueOf((int) TmpLoc0.distanceTo(TmpLoc1));
						MPH60KmTime += TmpTimeDiff;
					}
					
 				} else if (TmpSpeed1 >= 26) {
					if (TmpSpeed0 >= 26) {
						MPH60Km += Long.valueOf((int) TmpLoc0.distanceTo(TmpLoc1));
						MPH60KmTime += TmpTimeDiff;
					}
 				}

				// Hours 0 through 4 match, so a fix stamped 04:59 still counts.
				if (DayHour <= 4) {//midnight to 4 AM
					if (TmpSpeed1 > 20) {
						NightKms += Long.valueOf((int) TmpLoc0.distanceTo(TmpLoc1));	
					}
				}

 				// The four GPS lists are parallel by index, so every removal must be made on all
 				// four.
 				GPSLocPlaces.remove(0);
 				GPSLocTime.remove(0);
 				GPSLocSpeed.remove(0);
 				GPSLocAltitude.remove(0);
 				
 			} else if ((CurrGPSS == GPSState.OFF || ELM_RDY == false) && GPSLocPlaces.size() == 1) {
				GPSLocPlaces.remove(0);
 				GPSLocTime.remove(0);
 				GPSLocSpeed.remove(0);
 				GPSLocAltitude.remove(0);
 			}
			
			returnText = "";
			if (HardBrakingCount > 20 || VeryHardBrakingCount > 10) {
				returnText = "You are braking hard. Keep more distance from vehicle ahead";
				returnText = returnText + "\nYou are wearing vehicle tyres too much";
    		}
			if (MPH80Km > 5000) {
				// The == test against "" works only because returnText was set to that same
				// literal above. An empty string built any other way would not match.
				if (returnText == "") {
					returnText = "You are sometimes driving at very high speed. Switch on radio and drive within speed limits";
				} else {
					returnText = returnText + "\nYou are sometimes driving at very high speed. Switch on radio and drive within speed limits";
				}
    		}
			
			if (NightKms > 5000) {
				if (returnText == "") {
					returnText = "Avoid driving at night";
				} else {
					returnText = returnText + "\nAvoid driving at night";
				}
			}
				
			if (MPH60Km > 50000 || GPSTotalDist > 100000) {
				if (returnText == "") {
					returnText = "Your commute is long";
				} else {
					returnText = returnText + "\nYour commute is long";
				}
			}
			
			if (returnText == "") {
				returnText = "For accurate driving statistics keep your OBD device plugged in vehicle";
				returnText =  returnText + "\n================================";
				returnText = returnText + "\nYou can save by switching to usage based vehicle insurance";
				returnText = returnText + "\nLike: Progressive-Snapshot, Nationwide-SmartRide";
			}
			
    		textBtnR3C1 = returnText.toString();
    		
    		runOnUiThread(new Runnable() {
    			public void run() {
    				tempBtnR3C1.setText(textBtnR3C1.toString());

    				tempBtnR3C1.getBackground().clearColorFilter();
    				
    				if (HardBrakingCount > 20 || VeryHardBrakingCount > 10 || MPH80Km > 5000 || highGForceCnt > 20)
    					tempBtnR3C1.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
    				else if (NightKms > 5000 || MPH60Km > 50000 || GPSTotalDist > 100000)
    					tempBtnR3C1.getBackground().setColorFilter(Color.rgb(255, 165, 0), PorterDuff.Mode.MULTIPLY);
    				else
    					tempBtnR3C1.getBackground().setColorFilter(Color.rgb(178, 255, 102), PorterDuff.Mode.MULTIPLY);
    			}
    		});
    		
    		if (MainActivityState == ActivityState.DEAD) {
    			EndApp = true;
    			finish();
    			android.os.Process.killProcess(android.os.Process.myPid());
    			break;
    		}
    		
    		if (MainActivityState == ActivityState.BACKGROUND && ELM_RDY == false) {
    			
    			//if this process is in background for more than 5 minutes AND OBD device is not connected, we can kill ourselves
    			if (SystemClock.uptimeMillis() - MainActivityStateUpdate > 300000) {
    				// Listeners were registered on the UI thread, so they are removed there too.
    				// LocManager is cleared inside the posted runnable, which may run after this
    				// loop has already left.
    				if (LocManager != null) {

    					if (NetLstnerStarted == true && GPSLstnerStarted == true) {
    						runOnUiThread(new Runnable() {
			    				public void run() {
			    					GPSenabled = false;
						    		logFpw.println("Removing Net location listener");
						    		logFpw.flush();
						    		NetLstnerStarted = false;
		    						LocManager.removeUpdates(NetLocListener);
		    						logFpw.println("Removing GPS location listener");
		    						logFpw.flush();
		    						GPSLstnerStarted = false;
		    						LocManager.removeUpdates(GPSLocListener);
		    						LocManager = null;
    						}});
    					} else {
    						if (NetLstnerStarted == true) {
	    						runOnUiThread(new Runnable() {
				    				public void run() {
							    		logFpw.println("Removing Net location listener");
							    		logFpw.flush();
							    		NetLstnerStarted = false;
			    						LocManager.removeUpdates(NetLocListener);
	    						}});
    						}
    						if (GPSLstnerStarted == true) {
	    						runOnUiThread(new Runnable() {
				    				public void run() {
				    					GPSenabled = false;
			    						logFpw.println("Removing GPS location listener");
			    						logFpw.flush();
			    						GPSLstnerStarted = false;
			    						LocManager.removeUpdates(GPSLocListener);
			    						LocManager = null;
		    						}});
		    				} else {
		    					runOnUiThread(new Runnable() {public void run() {LocManager = null;}});	
		    				}
    					}
					}
	    			EndApp = true;
	    			finish();
	    			break;
		        }
    		} else if (ELM_RDY) {
    			// While the OBD link is ready, the idle timer restarts on every pass. The 5- and
    			// 30-minute limits therefore count from the last pass with a link.
    			MainActivityStateUpdate = SystemClock.uptimeMillis();
    		}
    		
    		// Unlike the DEAD path, this exit finishes the activity without killing the process.
    		if ((MainActivityState == ActivityState.VISIBLE) && (ELM_RDY == false) && (SystemClock.uptimeMillis() - MainActivityStateUpdate > 1800000)) {
    			//if ELM device is not working and User keeps activity running for more than 30 minutes, stop
    			EndApp = true;
    			finish();
    			break;
    		}
    		try {
				// The 5-second pause is skipped while the speed backlog is above the threshold, so
				// the queue drains at full speed. An interrupt only logs; EndApp alone decides
				// whether the loop ends.
				if (OBD_SpeedSize <= OBD_SpeedSize_Threshold.intValue())
					Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace(logFpw);
				logFpw.flush();
			}
    	}
    }

}
