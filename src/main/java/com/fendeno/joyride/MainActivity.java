package com.fendeno.joyride;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainActivity extends FragmentActivity {

    /**
     * This is a mutable triple with no behaviour; gravity starts as null until assigned.
     */
    class Vector3 {
	float x;
	float y;
	float z;
    }

    private static final int MAX_SAMPLE_SIZE = 5;
    private SensorManager sensorManager;
    Vector3 gravity;
    /**
     * The array holds one list per axis, with all three entries null until filled.
     */
    List<Float>[] rollingAverage = new List[3];

    enum ActivityState {
	VISIBLE, INTERACTING, BACKGROUND, DEAD
    }

    enum GPSState {
	LOCKING, LOCKED, OFF, NA

    }

    enum OBD_protocol_type {
	CAN11, CAN29, PWM, VPW, KWP, ISO9141, UNKNOWN
    }

    static ViewPager pager;
    private MyPagerAdapter adapter;

    static boolean sdcardPresent = false;
    static String BasePath = Environment.getExternalStorageDirectory()
	    + "/Android/data/ConnectedCars/files";
    static String LogFile = BasePath + "/Debug.txt";
    static String SettingsFile = BasePath + "/Settings.txt";
    static PrintWriter logFpw;
    // R1C1 = row# from top, col 1 is left, 2 is right
    Integer SleepTime = 100;
    boolean gotMsgOnce = false;
    static Button tempBtnStatusBT = null, tempBtnStatusOBD = null;
    static Button tempBtnR1C1 = null, tempBtnR2C1 = null, tempBtnR3C1 = null;
    static Button tempBtnR5C1 = null, tempBtnR8C1 = null;
    static Button MainBtnR5C1 = null, MainBtnR8C1 = null, MainBtnShareIt = null;
    static Button tempBtnShareIt = null;

    static ListView listMsg = null;

    static EditText txtMsg = null, txtVIN = null;

    AlertDialog.Builder alt_bld_BT1a, alt_bld_BT1b, alt_bld_BT2;
    DialogInterface alt_bld_BT_Interface;
    static List<String> MsgToUpload = new CopyOnWriteArrayList<String>();
    static List<String> MsgFromDownload = new CopyOnWriteArrayList<String>();
    static List<String> EmailFromDownload = new CopyOnWriteArrayList<String>();
    /**
     * This is the standard Serial Port Profile UUID used for RFCOMM links.
     */
    final ParcelUuid SPPuuid = ParcelUuid
	    .fromString("00001101-0000-1000-8000-00805F9B34FB");
    BluetoothDevice mBluetoothDevice = null;
    String BluetoothDeviceName = "";
    ParcelUuid[] Device_UUIDs = null;
    ParcelUuid OBD_UUID = null;
    BluetoothSocket mmSocket = null;
    /**
     * CopyOnWriteArrayList lets the OBD and GPS threads add entries while others iterate without a
     * ConcurrentModificationException. Every write copies the array, so the lists are kept
     * bounded.
     */
    List<String> Bluetooth_OBD_Devices_Name = new CopyOnWriteArrayList<String>();
    List<String> Bluetooth_Other_Devices_Name = new CopyOnWriteArrayList<String>();
    List<BluetoothDevice> Bluetooth_OBD_Devices = new CopyOnWriteArrayList<BluetoothDevice>();
    List<BluetoothDevice> Bluetooth_Other_Devices = new CopyOnWriteArrayList<BluetoothDevice>();
    List<String> OBD_Cmds = new CopyOnWriteArrayList<String>();
    List<String> OBD_SentCmds = new CopyOnWriteArrayList<String>();
    List<String> OBD_Replies = new CopyOnWriteArrayList<String>();
    List<String> OBD_ECU_IDs = new CopyOnWriteArrayList<String>();
    List<String> OBD_ECU_Names = new CopyOnWriteArrayList<String>();
    List<Long> OdometerEngine = new CopyOnWriteArrayList<Long>();
    List<Long> OdometerEngineTime = new CopyOnWriteArrayList<Long>();
    List<Long> OdometerTX = new CopyOnWriteArrayList<Long>();
    List<Long> OdometerTXTime = new CopyOnWriteArrayList<Long>();

    Integer NumMonitorsReadyDTC = 0;
    Integer NumMonitorsReadyCycle = 0;

    String textBtnR1C1 = "Vehicle Details";
    String textBtnR2C1 = "Emission Check Readiness";
    String textBtnR3C1 = "UBI insurance savings for you are..";
    static Button Btn_zero_60 = null, Btn_quater_mile = null,
	    Btn_trip_dist = null, Btn_saveSettings = null;
    String textBtn_zero_60 = "0-60 Time";
    String textBtn_quater_mile = "Quater Mile Time";
    String textBtn_trip_dist = "Trip Distance";

    Long LastUpload = 0L;
    Long LastMsgUpload = 0L;
    static Thread Messages;
    static String UserPhone = "";
    static String UserEmailSec = "";
    static String EmergencyEmailID = "";
    String UserEmail = "";
    static String carMake = "";
    static String carModel = "";
    String carYear = "";
    String carTrim = "";
    String Car_VIN = "";
    String Mode1PIDSupported = "";
    String Mode9PIDSupported = "";
    String Car_ID = "";
    String EngineECU = "";
    boolean[] M1pids = new boolean[33];
    boolean[] M9pids = new boolean[12];
    boolean[] TestSupportedDTC = new boolean[11];
    boolean[] TestCompletedDTC = new boolean[11];
    boolean[] TestSupportedCycle = new boolean[11];
    boolean[] TestCompletedCycle = new boolean[11];
    boolean EngineMIL_ON = false;
    boolean TxMIL_ON = false;

    /**
     * -1 marks a value not yet read. Coolant uses -1000 and headings use -400 because those lie
     * outside the valid range.
     */
    int FuelLevel = -1;
    int EngineDTC_num = -1, TxDTC_num = -1;
    boolean DieselCar = false;
    int numStopped = 0;
    int numCanError = 0;
    Thread OBD_Proc, Result_Proc, GetELMReplies;
    static Thread SendELMCmds;
    boolean doELMReset = false;
    Integer numTimesVINCmd = 0;
    Integer EngineCoolantTemp = -1000;
    Long BatteryVolatge = -1L;
    List<Long> ObdSpeedTime = new CopyOnWriteArrayList<Long>();
    List<Long> ObdSpeed = new CopyOnWriteArrayList<Long>();
    static DiscussArrayAdapter adapterListMsg;
    String OBD_protocol = "";
    String OBD_protocol_details = "";
    OBD_protocol_type CurrProtocol = OBD_protocol_type.UNKNOWN;
    GPSState CurrGPSS = GPSState.OFF;
    boolean GPSavailable = false, GPSenabled = false, GPSLstnerStarted = false,
	    NetLstnerStarted = false;

    List<Location> GPSLocPlaces = new CopyOnWriteArrayList<Location>();
    List<Long> GPSLocTime = new CopyOnWriteArrayList<Long>();
    List<Float> GPSLocSpeed = new CopyOnWriteArrayList<Float>();
    List<Double> GPSLocAltitude = new CopyOnWriteArrayList<Double>();
    LocationManager LocManager = null;
    static Location NetworkLocation = null; // single network based
 											// current location
    static Location CarParkingLocation = null;
    /**
     * -400 means no heading yet. Real headings are normalised to 0..360.
     */
    Float GPSheading = -400f;
    Float NetHeading = -400f;
    boolean LatestIsGPS = false;
    Long MPH80Km = 0L;
    Long MPH60Km = 0L;
    Long MPH80KmTime = 0L;
    Long MPH60KmTime = 0L;
    Long GPSTotalTime = 0L;
    Long GPSTotalDist = 0L;
    Long NightKms = 0L;
    Long NumDays = 0L;
    Integer HardBrakingCount = 0;
    Integer VeryHardBrakingCount = 0;
    Long HardBrakingAt = 0L;
    String HomeLocaton_Lat = "";
    String HomeLocaton_Lng = "";
    boolean highGForce = false, highGForceLow = false;
    Long highGForceCnt = 0L;
    Long highGForceLowCnt = 0L;
    Integer SentThreshold = 50;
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
    Integer AirTemp = -1;
    Long PresentSpeed = -1L;

    static SpeedometerGauge speedometer;
    static SpeedometerGauge coolant, air_temp;

    static ScrollView SVpage1 = null, SVpage2 = null, SVpage3 = null,
	    SVpage4 = null;
    static RelativeLayout SVpage5 = null, SVpage6 = null;

    static ScrollView SVpage7 = null;

    static ImageView ImgViewBearing = null;
    static ImageView ImgViewHeading = null;
    static TextView MyCarDistance = null;

    static boolean MsgLeft = false;

    static boolean MilesUnits = false;
    static Button CityScoreBtn = null, HighwayScoreBtn = null;

    static Button MainCityScoreBtn = null, MainHighwayScoreBtn = null;
    static TextView ScoreItem1a = null, ScoreItem1b = null, ScoreItem1c = null;
    static TextView ScoreItem2a = null, ScoreItem2b = null, ScoreItem2c = null;
    static TextView ScoreItem3a = null, ScoreItem3b = null, ScoreItem3c = null;
    static TextView ScoreItem4a = null, ScoreItem4b = null, ScoreItem4c = null;
    static TextView ScoreItem5a = null, ScoreItem5b = null, ScoreItem5c = null;
    static TextView ScoreItem6a = null, ScoreItem6b = null, ScoreItem6c = null;
    static TextView ScoreItem10 = null;
    static boolean gotProfile = false;
    static boolean EndApp = false;
    ConnectivityManager cm = null;
    NetworkInfo.State si = null;
    NetworkInfo ni = null;
    boolean NetConnected = false;
    ActivityState MainActivityState = ActivityState.BACKGROUND;
    /**
     * This holds uptime in milliseconds and is compared against uptimeMillis for the 5 and 30
     * minute timeouts below.
     */
    double MainActivityStateUpdate = SystemClock.uptimeMillis();
    static final long MIN_TIME_BW_UPDATES = 30000; // 30 secs
    static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    static boolean ELM_RDY = false;

    /**
     * The pager adapter shows 9 tabs, with the first and last acting as wrap-around copies.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
	private final String[] TITLES = { "ZERO", "Speed", "Temp", "My Car",
		"Talk", "Score", "Status", "Clear MIL", "END" };

	public MyPagerAdapter(FragmentManager fm) {
	    super(fm);
	}

	/**
	 * Pages 0 and 8 repeat neighbours, so the first and last tabs show the titles of pages 7 and 1
	 * ("Clear MIL" and "Speed"). "ZERO" and "END" are never shown as titles.
	 */
	@Override
	public CharSequence getPageTitle(int position) {
	    if (position == 0)
		return TITLES[TITLES.length - 2];
	    else if (position == TITLES.length - 1)
		return TITLES[1];
	    else
		return TITLES[position];
	}

	@Override
	public int getCount() {
	    return TITLES.length;
	}

	@Override
	public Fragment getItem(int position) {
	    // The fragment index is the page position minus one, so pages 1 to 7 map to fragments 0 to
	    // 6. The two end pages reuse fragment 6 (9 - 3) and fragment 0, matching the titles given
	    // by getPageTitle. Keep both methods in step if TITLES changes.
	    if (position == 0)
		return PagerCardFragment.newInstance((TITLES.length - 3));
	    else if (position == TITLES.length - 1)
		return PagerCardFragment.newInstance(0);
	    else
		return PagerCardFragment.newInstance(position - 1);
	}

    }

    // Location Listener for GPS points
    LocationListener GPSLocListener = new LocationListener() {
	@Override
	public void onLocationChanged(Location loc) {
	    Calendar today = Calendar.getInstance();
	    long timeMins = today.getTimeInMillis() / 60000L; // milliseconds to minutes

	    // Only a DEAD state kills the process. The two timeouts below just finish the activity.
	    if (MainActivityState == ActivityState.DEAD) {
		EndApp = true;
		MainActivity.this.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	    } else if (MainActivityState == ActivityState.BACKGROUND
		    && !ELM_RDY
		    && ((SystemClock.uptimeMillis() - MainActivityStateUpdate) > 5 * 60 * 1000)) {
		// 5 minutes in background with no ELM
		if (LocManager != null) {
		    // The listeners are removed inside posted Runnables, and LocManager is set to null
		    // only in the last one. Posting the Net removal before the GPS removal keeps every
		    // removeUpdates call ahead of that null.
		    if (NetLstnerStarted && GPSLstnerStarted) {
			// do this on UI thread as we're using loc manager
			MainActivity.this.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
				GPSenabled = false;
				logFpw
					.println("Removing Net location listener");
				logFpw.flush();
				NetLstnerStarted = false;
				LocManager
					.removeUpdates(MainActivity.this.NetLocListener);
				logFpw
					.println("Removing GPS location listener");
				logFpw.flush();
				GPSLstnerStarted = false;
				LocManager
					.removeUpdates(MainActivity.this.GPSLocListener);
				// Nulling happens here rather than on the calling thread, so the removeUpdates
				// calls above still see the manager.
				LocManager = null;
			    }
			});
		    } else {
			if (NetLstnerStarted) {
			    // do this on UI thread as we're using loc manager
			    MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    logFpw
					    .println("Removing Net location listener");
				    logFpw.flush();
				    NetLstnerStarted = false;
				    LocManager
					    .removeUpdates(MainActivity.this.NetLocListener);
				}
			    });
			}
			if (GPSLstnerStarted) {
			    // do this on UI thread as we're using loc manager
			    MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    GPSenabled = false;
				    logFpw
					    .println("Removing GPS location listener");
				    logFpw.flush();
				    GPSLstnerStarted = false;
				    LocManager
					    .removeUpdates(MainActivity.this.GPSLocListener);
				    LocManager = null;
				}
			    });
			} else {
			    // do this on UI thread as we're using loc manager
			    MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    LocManager = null;
				}
			    });
			}

		    }
		}
		// finish() is reached whether or not any listener was removed, and the fix that triggered
		// shutdown is discarded.
		EndApp = true;
		MainActivity.this.finish();
		return;
	    } else if (MainActivityState == ActivityState.VISIBLE
		    && !ELM_RDY
		    && ((SystemClock.uptimeMillis() - MainActivityStateUpdate) > 30 * 60 * 1000)) {
		// 30 minutes with no ELM
		EndApp = true;
		MainActivity.this.finish();
		return;
	    } else {
		// Any fix marks GPS as locked, even one the accuracy and satellite filters below reject.
		CurrGPSS = GPSState.LOCKED;
		// Only fixes that report an accuracy radius strictly between 0 and 100 metres are kept.
		if (loc.getAccuracy() < 100 && loc.hasAccuracy()
			&& loc.getAccuracy() > 0) {
		    // A fix is accepted when it reports at least 6 satellites or reports -1. Bundle.getInt
		    // gives 0 when the key is absent, so such fixes are dropped.
		    int Satellites = loc.getExtras().getInt("satellites");
		    if (Satellites >= 6 || Satellites == -1) {
			if (loc.hasBearing()) {
			    GPSheading = loc.getBearing();
			    if (GPSheading < 0f)
				GPSheading += 360f;
			    if (ImgViewHeading != null
				    && MainActivityState != ActivityState.BACKGROUND) {
				Matrix m2 = ImgViewHeading.getImageMatrix();
				int w = ImgViewHeading.getWidth();
				int h = ImgViewHeading.getHeight();
				RectF viewRect = new RectF(0f, 0f, w, h);
				// The drawable's intrinsic width by the view height is fitted to the view centre,
				// then rotated about the view centre. Integer halving truncates, e.g. a 101 px
				// view pivots at 50.
				m2.setRotate(0f, w / 2, h / 2);
				int Dw = MainActivity.this.getResources()
					.getDrawable(R.drawable.heading)
					.getIntrinsicWidth();
				RectF ImageRect = new RectF(0f, 0f, Dw, h);
				m2.setRectToRect(ImageRect, viewRect,
					Matrix.ScaleToFit.CENTER);
				m2.postRotate(GPSheading, w / 2, h / 2);
				ImgViewHeading.setImageMatrix(m2);
				MainActivity.this.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
					ImgViewHeading.invalidate();
				    }
				});
			    }
			}
			// repaint bearing to car image
			if (ImgViewBearing != null
				&& MainActivityState != ActivityState.BACKGROUND) {
			    Matrix m2 = ImgViewBearing.getImageMatrix();
			    int w = ImgViewBearing.getWidth();
			    int h = ImgViewBearing.getHeight();
			    RectF viewRect = new RectF(0f, 0f, w, h);
			    m2.setRotate(0f, w / 2, h / 2);
			    int Dw = MainActivity.this.getResources()
				    .getDrawable(R.drawable.heading)
				    .getIntrinsicWidth();
			    RectF ImageRect = new RectF(0f, 0f, Dw, h);
			    m2.setRectToRect(ImageRect, viewRect,
				    Matrix.ScaleToFit.CENTER);
			    if (CarParkingLocation != null) {
				float deg = loc.bearingTo(CarParkingLocation);
				// bearingTo returns -180..180 degrees, so -90 becomes 270 to match the 0..360
				// heading range.
				if (deg < 0f)
				    deg += 360f;
				m2.postRotate(deg, w / 2, h / 2);
				Float dx = loc.distanceTo(CarParkingLocation);
				// display distance for UX help
				String dist;
				// Beyond 1 km the distance is shown in miles or km; e.g. 2414 m gives "1.50 Miles"
				// or "2.41 Kms". Shorter distances stay in metres.
				if (dx > 1000f) {
				    if (MilesUnits)
					dist = String.format("%.2f", ((double) dx / 1609.34)) + " Miles";
				    else
					dist = String.format("%.2f", (dx / 1000f)) + " Kms";
				} else
				    dist = String.format("%.2f", dx) + " meters";
				if (MyCarDistance != null)
				    MyCarDistance
					    .setText("Distance to car is = "
						    + dist);
			    }
			    ImgViewBearing.setImageMatrix(m2);
			    MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    ImgViewBearing.invalidate();
				}
			    });
			}

			// The four GPS lists are parallel and must stay index-aligned, so each drops its
			// oldest entry together. The lists grow to at most 101 entries.
			if (GPSLocPlaces.size() > 100) {
			    logFpw
				    .println("GPS: Dropping old GPS point because of overflow");
			    logFpw.flush();
			    GPSLocPlaces.remove(0);
			    GPSLocTime.remove(0);
			    GPSLocSpeed.remove(0);
			    GPSLocAltitude.remove(0);
			    GPSLocPlaces.add(loc);
			    // Time is stored in whole minutes since the epoch, not as the fix's own time.
			    GPSLocTime.add(timeMins);
			    GPSLocSpeed.add(loc.getSpeed());
			    GPSLocAltitude.add(loc.getAltitude());
			} else {
			    GPSLocPlaces.add(loc);
			    GPSLocTime.add(timeMins);
			    GPSLocSpeed.add(loc.getSpeed());
			    GPSLocAltitude.add(loc.getAltitude());
			}
			// Set only when a fix passes every filter, so a rejected fix leaves the previous
			// source as latest.
			LatestIsGPS = true;
		    }
		}

	    }
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	    // Disabling either provider this listener watches turns GPS off. Re-enabling does not
	    // restore it until the next fix.
	    CurrGPSS = GPSState.OFF;
	}
    };

}
