package com.fendeno.joyride;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

public class MainActivity extends FragmentActivity {

    static Thread Messages;
    static Thread SendELMCmds;
    static PrintWriter logFpw;
    static ViewPager pager;
    static SpeedometerGauge speedometer = null;
    static boolean sdcardPresent = false;
    /**
     * Static initialisers run in textual order. BasePath must stay above LogFile and SettingsFile,
     * which are built from it when the class loads.
     */
    static String BasePath = Environment.getExternalStorageDirectory()+"/Android/data/ConnectedCars/files";
    static String LogFile = BasePath +"/Debug.txt";
    static String SettingsFile = BasePath+"/Settings.txt";
    static Button tempBtnStatusBT = null;
    static Button tempBtnStatusOBD = null;
    static Button tempBtnR1C1 = null;
    static Button tempBtnR2C1 = null;
    static Button tempBtnR3C1 = null;
    static Button tempBtnR5C1 = null;
    static Button tempBtnR8C1 = null;
    static Button MainBtnR5C1 = null;
    static Button MainBtnR8C1 = null;
    static Button MainBtnShareIt = null;
    static Button tempBtnShareIt = null;

    static boolean MsgLeft = false;
    static Button MainCityScoreBtn = null;
    static Button MainHighwayScoreBtn = null;
    static boolean gotProfile = false;
    static Button Btn_zero_60 = null;
    static Button Btn_quater_mile = null;
    static Button Btn_trip_dist = null;
    static Button Btn_saveSettings = null;
    static SpeedometerGauge coolant = null;
    static SpeedometerGauge air_temp = null;

    static String UserPhone = "";
    static String UserEmailSec = "";
    static String EmergencyEmailID = "";
    static String carMake = "";
    static String carModel = "";
    static Long odometer = 0l;
    static Long odometerTimeMin = 0l;
    static boolean MilesUnits = false;
    static boolean EndApp = false;
    static Location NetworkLocation = null;
    static Location CarParkingLocation = null;

    Thread GPS_Proc;
    Thread GetELMReplies;
    Thread OBD_Proc;
    Thread Result_Proc;

    private MyPagerAdapter adapter;

    Vector3 gravity;
    private SensorManager sensorManager;

    Integer SleepTime = 100;

    boolean gotMsgOnce = false;

    String BluetoothDeviceName = "";
    Integer NumMonitorsReadyDTC = 0;
    Integer NumMonitorsReadyCycle = 0;
    Long LastUpload = 0l;
    Long LastMsgUpload = 0l;
    String UserEmail = "";
    String carYear = "";
    String carTrim = "";
    String Car_VIN = "";
    String Mode1PIDSupported = "";
    String Mode9PIDSupported = "";
    String Car_ID = "";
    String EngineECU = "";
    /**
     * The loops in onCreate clear these arrays with the same literal sizes: 0x21 = 33, 12 and 11.
     * Change both places together.
     */
    boolean[]  M1pids = new boolean[0x21];
    boolean[]  M9pids = new boolean[12];
    boolean[]  TestSupportedDTC = new boolean[11];
    boolean[]  TestCompletedDTC = new boolean[11];
    boolean[]  TestSupportedCycle = new boolean[11];
    boolean[]  TestCompletedCycle = new boolean[11];
    boolean EngineMIL_ON = false;
    boolean TxMIL_ON = false;
    int FuelLevel = -1;
    int EngineDTC_num = -1;
    int TxDTC_num = -1;
    boolean DieselCar = false;
    int numStopped = 0;
    int numCanError = 0;
    boolean doELMReset = false;
    Integer numTimesVINCmd = 0;
    Integer EngineCoolantTemp = -1000;
    Long BatteryVolatge = -1l;
    String OBD_protocol = "";
    String OBD_protocol_details = "";

    OBD_protocol_type CurrProtocol = OBD_protocol_type.UNKNOWN;

    GPSState CurrGPSS = GPSState.OFF;
    boolean GPSavailable = false;
    boolean GPSenabled = false;
    boolean GPSLstnerStarted = false;
    boolean NetLstnerStarted = false;
    Float GPSheading = -400f;
    Float NetHeading = -400f;
    boolean LatestIsGPS = false;

    Long MPH80Km = 0l;
    Long MPH60Km = 0l;
    Long MPH80KmTime = 0l;
    Long MPH60KmTime = 0l;
    Long GPSTotalTime = 0l;
    Long GPSTotalDist = 0l;
    Long NightKms  = 0l;
    Long NumDays  = 0l;
    Integer HardBrakingCount = 0;
    Integer VeryHardBrakingCount = 0;
    Long HardBrakingAt = 0l;

    String HomeLocaton_Lat = "";
    String HomeLocaton_Lng = "";
    boolean highGForce = false;
    boolean highGForceLow = false;
    Long highGForceCnt = 0l;
    Long highGForceLowCnt = 0l;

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

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MainActivityState = ActivityState.BACKGROUND;
        MainActivityStateUpdate = SystemClock.uptimeMillis();

        int j;
        // Static fields outlive the activity when the process is reused. Every value is therefore
        // reset here before the settings file is read below and overwrites some of them.
        for (j=0; j< 0x21; j++) M1pids[j] = false;
        for (j=0; j< 12; j++) M9pids[j] = false;
        for (j=0; j< 11; j++) {TestSupportedDTC[j] = false; TestCompletedDTC[j] = false; TestSupportedCycle[j] = false; TestCompletedCycle[j] = false;}
        SleepTime = 100;
        EngineMIL_ON = false; EngineDTC_num = -1;
        TxMIL_ON = false; TxDTC_num = -1;
        DieselCar = false; numStopped = 0; numCanError = 0; doELMReset = false;
        numTimesVINCmd = 0;
        FuelLevel = -1; EngineCoolantTemp = -1000; BatteryVolatge = -1l;
        OBD_protocol = ""; OBD_protocol_details = "";
        Car_VIN = ""; Mode1PIDSupported = ""; Mode9PIDSupported = "";
        Car_ID = ""; EngineECU = ""; BluetoothDeviceName ="";
        NumMonitorsReadyDTC = 0; NumMonitorsReadyCycle = 0;
        gotProfile = false; LastUpload = 0l; LastMsgUpload = 0l;
        UserPhone = ""; UserEmail = "";UserEmailSec = ""; EmergencyEmailID = ""; carMake = ""; carModel = ""; carYear = ""; carTrim = "";
        odometer = 0l; odometerTimeMin = 0l; MilesUnits = false;
        CurrGPSS = GPSState.OFF;
        GPSavailable = false; GPSenabled = false; GPSLstnerStarted = false; NetLstnerStarted = false;
        cm = null; si = null; ni = null; NetConnected = false;
        HomeLocaton_Lat = ""; HomeLocaton_Lng = "";
        NetworkLocation = null; CarParkingLocation = null; GPSheading = -400f; NetHeading = -400f; LatestIsGPS = false;
        SentThreshold = 50; OBD_SpeedSize_Threshold = 800;
        MPH80Km = 0l; MPH60Km = 0l; MPH80KmTime = 0l; MPH60KmTime = 0l;
        GPSTotalTime = 0l; GPSTotalDist = 0l; NightKms  = 0l; NumDays  = 0l; HardBrakingCount = 0; VeryHardBrakingCount = 0; HardBrakingAt = 0l;
        highGForce = false; highGForceLow = false; highGForceCnt = 0l; highGForceLowCnt = 0l;
        Z60TimeSec = -1; BestZ60Time = -1; DragTopSpeed = 0; BestDragTopSpeed = 0;
        EMTime = -1; BestEMTime = -1; KFTime = -1; BestKFTime = -1; QMTime = -1; BestQMTime = -1;
        TripDistance = -1; TripTime = -1; AirTemp = -1; PresentSpeed = -1l;
        tempBtnStatusBT = new Button(this);
        tempBtnStatusOBD = new Button(this);
        tempBtnR1C1 = new Button(this);
        tempBtnR2C1 = new Button(this);
        tempBtnR3C1 = new Button(this);
        tempBtnR5C1 = new Button(this);
        tempBtnR8C1 = new Button(this);
        tempBtnShareIt = new Button(this);
        MsgLeft = false;
        gotMsgOnce = false;
        MainBtnR5C1 = new Button(this);
        MainBtnR8C1 = new Button(this);
        MainBtnR5C1.setOnClickListener(BtnLstnerClearDTC);
        MainBtnR8C1.setOnClickListener(BtnLstnerR8C1);
        MainBtnShareIt = new Button(this);
        MainBtnShareIt.setOnClickListener(BtnLstnerShareIt);
        MainCityScoreBtn = new Button(this);
        MainHighwayScoreBtn = new Button(this);
        MainCityScoreBtn.setOnClickListener(BtnLstnerCityScore);
        MainHighwayScoreBtn.setOnClickListener(BtnLstnerHighwayScore);
        speedometer = new SpeedometerGauge(this);
        Btn_zero_60 = new Button(this);
        Btn_quater_mile = new Button(this);
        Btn_trip_dist = new Button(this);
        Btn_saveSettings = new Button(this);
        Btn_saveSettings.setOnClickListener(Btn_saveSettingsLstner);
        coolant = new SpeedometerGauge(this);
        air_temp = new SpeedometerGauge(this);

        pager =  (ViewPager)findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // 4 dp in pixels depends on screen density. At density 2.0 the margin is 8 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setViewPager(pager);
        tabLayout.setDividerColors(Color.BLACK);
        tabLayout.setSelectedIndicatorColors(Color.LTGRAY);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }
            // Wrap around: the first and last pages jump to the opposite real page
            @Override
            public void onPageSelected(int i) {
                int pages = adapter.getCount();
                if (i == 0) {
                    // Only pages 1 to pages-2 stay selected. With 6 pages, landing on 0 jumps to 4
                    // and landing on 5 jumps to 1, without animation.
                    pager.setCurrentItem(pages-2, false);
                }
                else if (i == pages-1) {
                    pager.setCurrentItem(1, false);
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        pager.setCurrentItem(2);
        // The pager ends on page 1, which the wrap-around listener leaves in place.
        pager.setCurrentItem(1);


        File Sfile;
        // Log files
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sdcardPresent = false;
            Toast.makeText(getApplicationContext(), "SD Memory card not found", Toast.LENGTH_SHORT).show();
        } else {
            sdcardPresent = true;
            Sfile = new File(BasePath);
            // External storage is used only when it is mounted and the directory exists or mkdirs
            // succeeds. Otherwise both files move to the app's internal files directory.
            if (!Sfile.exists()) sdcardPresent = Sfile.mkdirs();
            if (!sdcardPresent) Toast.makeText(getApplicationContext(), "Unable to write to SD Memory card", Toast.LENGTH_SHORT).show();
        }
        boolean SfilePresent = true;
        if (!sdcardPresent) {
            File Lfile = new File(getFilesDir(), "Debug.txt");
            Sfile = new File(getFilesDir(), "Settings.txt");
            if (!Lfile.exists()) {
                try {logFpw = new PrintWriter(new FileWriter(Lfile,false));} catch (IOException e) {   e.printStackTrace();}
            } else {
                // The log is truncated once it exceeds 500000 bytes and appended to otherwise. Its
                // size stays near that limit plus one run's output.
                try {  if (Lfile.length() > 500000) {logFpw = new PrintWriter(new FileWriter(Lfile,false));}
                else {logFpw = new PrintWriter(new FileWriter(Lfile,true));} } catch (IOException e) {   e.printStackTrace();}
            }
            // A missing settings file skips the whole parse below, leaving every value at its
            // reset default.
            if (!Sfile.exists()) SfilePresent = false;
        }

        else {
            Sfile = new File(SettingsFile);
            if (!(Sfile.exists())) {SfilePresent = false;}
            File logF = new File(LogFile);
            if (!(logF.exists())) {
                try {logFpw = new PrintWriter(new FileWriter(LogFile,false));} catch (IOException e) {   e.printStackTrace();}
            } else {
                // Same size rule as the internal-storage branch, applied to the external log path.
                try {  if (logF.length() > 500000) {logFpw = new PrintWriter(new FileWriter(LogFile,false));}
                else {logFpw = new PrintWriter(new FileWriter(LogFile,true));} } catch (IOException e) {   e.printStackTrace();}
            }
        }
        // The log writer is opened before the settings are read, because the parser and the
        // exception handler both write to it.
        logFpw.println("=====================================================================");
        logFpw.println("App ver 2015May03 OnCreate; At start");
        logFpw.flush();

        // This handler is set on the UI thread only. The six worker threads started below do not
        // inherit it and keep the default behaviour for their own uncaught exceptions.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace(logFpw); logFpw.flush();
                // EndApp is true while the workers are interrupted and joined. It is cleared
                // before the process ends.
                EndApp = true;
                // Interrupt the worker threads and wait for each to end
                try {
                    // Each join is bounded. The worst case before the process is killed is 80 s
                    // for SendELMCmds plus 60 s for each of the other five threads: 80 + 5 × 60 =
                    // 380 s. All six thread fields must already be assigned when this runs.
                    SendELMCmds.interrupt();  SendELMCmds.join(80000);
                    SendELMCmds=null;
                    GetELMReplies.interrupt(); GetELMReplies.join(60000);
                    GetELMReplies=null;
                    OBD_Proc.interrupt(); OBD_Proc.join(60000);
                    OBD_Proc=null;
                    Result_Proc.interrupt();
                    Result_Proc.join(60000);
                    Result_Proc=null;
                    GPS_Proc.interrupt(); GPS_Proc.join(60000);
                    GPS_Proc=null;
                    Messages.interrupt(); Messages.join(60000);
                    Messages=null;
                } catch (InterruptedException e1) { e1.printStackTrace(logFpw); logFpw.flush();
                }
                EndApp = false;

                finish();
                // finish() alone would leave the process, its static fields and any unjoined
                // threads alive. Killing the process ends them all.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        // read existing settings file
        BufferedReader SFbr = null;
        String[] splitL;
        if (SfilePresent) {
            try { SFbr = new BufferedReader(new FileReader(Sfile));
            }
            catch (FileNotFoundException e1) {
                e1.printStackTrace(logFpw); logFpw.flush();
            }
            String line = "";
            try {
                line = SFbr.readLine();
            }
            catch (IOException e2) {
                e2.printStackTrace(logFpw); logFpw.flush();
            }

            while (line != null) {
                // String.split drops trailing empty strings. "Key=" therefore gives one element,
                // and a value that itself contains '=' gives three or more. Both cases fall
                // through to the unexpected-input branches rather than setting the key.
                splitL = line.split("=");
                if (splitL.length == 2) {
                    // Keys are matched case-insensitively. A key repeated later in the file
                    // overwrites the earlier value.
                    if (splitL[0].equalsIgnoreCase("BluetoothDeviceName"))
                        BluetoothDeviceName = splitL[1];
                    else
                        // UserID is accepted but ignored
                        if (splitL[0].equalsIgnoreCase("UserID")) { }
                    else
                        if (splitL[0].equalsIgnoreCase("UserPhone")) {
                            UserPhone = splitL[1].trim();
                            // Only a non-blank phone number counts as a profile. Without one, the
                            // settings screen is opened further down.
                            if (!UserPhone.equalsIgnoreCase("")) gotProfile = true;
                        }
                    else
                        if (splitL[0].equalsIgnoreCase("UserEmail"))
                        UserEmail = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("Car_VIN"))
                        Car_VIN = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("Mode1PIDSupported"))
                        Mode1PIDSupported = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("Mode9PIDSupported"))
                        Mode9PIDSupported = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("Car_ID"))
                        Car_ID = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("EngineECU"))
                        EngineECU = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("OBD_protocol")) {
                             OBD_protocol = splitL[1];
                               // The patterns are tried in order and the first match wins. A
                               // string matching both the CAN 11 and CAN 29 patterns becomes
                               // CAN11. Matching is case-sensitive, and an unmatched string leaves
                               // CurrProtocol at UNKNOWN.
                               if (OBD_protocol.matches(".*ISO.*CAN.*11.*")) CurrProtocol = OBD_protocol_type.CAN11;
                               else if (OBD_protocol.matches(".*ISO.*KWP.*")) CurrProtocol = OBD_protocol_type.KWP;
                               else if (OBD_protocol.matches(".*ISO.*9141.*")) CurrProtocol = OBD_protocol_type.ISO9141;
                               else if (OBD_protocol.matches(".*SAE.*PWM.*")) CurrProtocol = OBD_protocol_type.PWM;
                               else if (OBD_protocol.matches(".*SAE.*VPW.*")) CurrProtocol = OBD_protocol_type.VPW;
                               else if (OBD_protocol.matches(".*ISO.*CAN.*29.*")) CurrProtocol = OBD_protocol_type.CAN29;
                               else CurrProtocol = OBD_protocol_type.UNKNOWN;
                        }
                    else
                        if (splitL[0].equalsIgnoreCase("OBD_protocol_details"))
                        OBD_protocol_details = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("HomeLocaton_Lat"))
                        HomeLocaton_Lat = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("HomeLocaton_Lng"))
                        HomeLocaton_Lng = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("MPH80Km"))
                        MPH80Km = Long.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("MPH60Km"))
                        MPH60Km = Long.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("MPH80KmTime"))
                        MPH80KmTime = Long.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("MPH60KmTime"))
                        MPH60KmTime = Long.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("GPSTotalTime"))
                        GPSTotalTime = Long.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("GPSTotalDist"))
                        GPSTotalDist = Long.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("NightKms"))
                        NightKms = Long.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("HardBrakingCount"))
                        HardBrakingCount = Integer.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("VeryHardBrakingCount"))
                        VeryHardBrakingCount = Integer.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("HardBrakingAt"))
                        HardBrakingAt = Long.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("LastUpload"))
                        LastUpload = Long.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("carMake"))
                        carMake = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("carModel"))
                        carModel = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("odometer"))
                            {
                                // Like every numeric key here, a non-numeric value makes
                                // Long.valueOf or Integer.valueOf throw NumberFormatException. The
                                // exception leaves onCreate and reaches the handler set above.
                                odometer = Long.valueOf(splitL[1]);
                            }
                    else
                        if (splitL[0].equalsIgnoreCase("odometerTimeMin"))
                        odometerTimeMin = Long.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("UserEmailSec"))
                        UserEmailSec = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("carYear"))
                        carYear = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("carTrim"))
                        carTrim = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("BestZ60Time"))
                        BestZ60Time = Integer.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("BestDragTopSpeed"))
                        BestDragTopSpeed = Integer.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("BestEMTime"))
                        BestEMTime = Integer.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("BestKFTime"))
                        BestKFTime = Integer.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("BestQMTime"))
                        BestQMTime = Integer.valueOf(splitL[1]);
                    else
                        if (splitL[0].equalsIgnoreCase("EmergencyEmailID"))
                        EmergencyEmailID = splitL[1];
                    else
                        if (splitL[0].equalsIgnoreCase("highGForceCnt"))
                            {
                            highGForceCnt = Long.valueOf(splitL[1]);
                        }
                    else
                        if (splitL[0].equalsIgnoreCase("highGForceLowCnt"))
                            {
                            highGForceLowCnt = Long.valueOf(splitL[1]);
                        }
                    else
                        if (splitL[0].equalsIgnoreCase("MilesUnits"))
                            if (splitL[1].equalsIgnoreCase("true")) MilesUnits = true; else MilesUnits = false;
                    else 
                        {
                            // An unknown key is logged and skipped, and the parse carries on with
                            // the next line.
                            logFpw.println("Unexpected input in settings file: "+line.toString());
                            logFpw.flush();
                        } // else
                } else if (splitL.length == 3) {
                    // The parking location is the one key stored as key=latitude=longitude, so it
                    // needs exactly three fields. The literal "null" means none was saved, and
                    // CarParkingLocation then stays null from the reset above.
                    if (splitL[0].equalsIgnoreCase("CarParkingLocation")) {
                        if (!splitL[1].equalsIgnoreCase("null")) {
                            CarParkingLocation = new Location("savedLocation");
                            // Double.valueOf throws on a non-numeric latitude or longitude. The
                            // exception leaves onCreate and reaches the handler set above.
                            CarParkingLocation.setLatitude(Double.valueOf(splitL[1]));
                            CarParkingLocation.setLongitude(Double.valueOf(splitL[2]));
                        }
                    } else {
                        logFpw.println("Unexpected input in settings file: "+line.toString());
                        logFpw.flush();
                    }
                } else {
                    logFpw.println("Unexpected input in settings file: "+line.toString());
                    logFpw.flush();
                } // if
                try {
                    line = SFbr.readLine();
                }
                catch (IOException e2) {
                    e2.printStackTrace(logFpw); logFpw.flush();
                }
            } // while (line != null)
            try {
                SFbr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } // if SfilePresent

        logFpw.println("DEBUG: Build Brand: " + android.os.Build.BRAND);
        logFpw.println("DEBUG: Device: " + android.os.Build.DEVICE);
        logFpw.println("DEBUG: Manufacturer: " + Build.MANUFACTURER);
        logFpw.println("DEBUG: Model: " + android.os.Build.MODEL);
        logFpw.println("DEBUG: Product: " + android.os.Build.PRODUCT);
        logFpw.println("DEBUG: SDK: " + android.os.Build.VERSION.SDK_INT);
        logFpw.println("DEBUG: OS Arch: " + System.getProperty("os.arch"));
        logFpw.println("DEBUG: OS Name: " + System.getProperty("os.name"));
        logFpw.println("DEBUG: OS Version: " + System.getProperty("os.version"));
        logFpw.println("DEBUG: File Sep: " + System.getProperty("file.separator"));
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager am = AccountManager.get(getBaseContext());
        Account[] accounts = am.getAccounts();
        // An email-like account name replaces any UserEmail read from the settings file. With
        // several matching accounts, the last one in the array wins.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                UserEmail = account.name;
                logFpw.println("User Email is: "+ UserEmail.toString() );
                logFpw.flush();
            }
        }

        // startActivity returns at once. onCreate goes on to start the worker threads while the
        // settings screen is shown.
        if (!gotProfile) {
            Intent i = new Intent(getApplicationContext(), GetSettingsActivity.class);
            startActivity(i);
        }

        SendELMCmds = new Thread(new Runnable() {
            public void run() {
                DoSendELMCmds();
            };
        }, "CarConnect SendELMCmds Thread");
        SendELMCmds.start();
        // Priority is raised after start(), which is allowed on a running thread. The same pattern
        // is used for all six workers.
        SendELMCmds.setPriority(Thread.MAX_PRIORITY);

        GetELMReplies = new Thread(new Runnable() {
            public void run() {
                DoGetELMReplies();
            };
        }, "CarConnect GetELMReplies Thread");
        GetELMReplies.start();
        GetELMReplies.setPriority(Thread.MAX_PRIORITY);

        GPS_Proc = new Thread(new Runnable() {
            public void run() {
                DoGPS_Proc();
            };
        }, "CarConnect GPS_Proc Thread");
        GPS_Proc.start();
        GPS_Proc.setPriority(Thread.MAX_PRIORITY);

        Messages = new Thread(new Runnable() {
            public void run() {
                Messages_Proc();
            };
        }, "CarConnect Messages_Proc Thread");
        Messages.start();
        Messages.setPriority(Thread.MAX_PRIORITY);

        OBD_Proc = new Thread(new Runnable() {
            public void run() {
                DoOBD_Proc();
            };
        }, "CarConnect OBD_Proc Thread");
        OBD_Proc.start();
        OBD_Proc.setPriority(Thread.MAX_PRIORITY);

        Result_Proc = new Thread(new Runnable() {
            public void run() {
                DoResult_Proc();
            };
        }, "CarConnect Result_Proc Thread");
        Result_Proc.start();
        Result_Proc.setPriority(Thread.MAX_PRIORITY);

      gravity = new Vector3();
      sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
      // The listener is registered only on devices with a gravity sensor. Elsewhere, the high-G
      // counters change only through values loaded from the settings file.
      if(sensorManager.getSensorList(Sensor.TYPE_GRAVITY).size() > 0) {
        sensorManager.registerListener(new SensorEventListener() {
          public void onAccuracyChanged(Sensor sensor, int accuracy) {}
          public void onSensorChanged(SensorEvent event) {
                gravity.z = event.values[0];
                gravity.x = event.values[1];
                // Device axes are remapped: x feeds z, y feeds x, and z is negated into y.
                gravity.y = -event.values[2];
                // The axis swap does not change the vector length, so only the magnitude is
                // tested. Gravity is in m/s², about 9.81 at rest, so 20 is roughly 2.0 g and 17
                // roughly 1.7 g.
                double g = Math.sqrt(gravity.x*gravity.x+gravity.y*gravity.y+gravity.z*gravity.z);
                // Each sensor event adds to at most one counter. A reading above 20 counts as high
                // only and is never also counted as low.
                if (g > 20) {
                    highGForce = true;
                    // The counters grow once per sensor sample above the limit, not once per event
                    // on the road. At SENSOR_DELAY_FASTEST, one short jolt can add several counts
                    // and log lines.
                    highGForceCnt++;
                    // Only the high branch wakes the Messages thread. The low branch just records.
                    Messages.interrupt();
                    logFpw.println("HighGForce Direct Gravity is: "+Double.toString(g));
                    logFpw.flush();
                }
                else
                    if (g > 17) {
                        highGForceLow = true;
                        highGForceLowCnt++;
                    }
          }
        }, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
      }

    }
}
