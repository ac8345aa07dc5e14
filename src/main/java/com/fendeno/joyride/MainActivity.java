/*
 * Connects the phone over Bluetooth to an OBD adapter, reads vehicle data, tracks location, and
 * shows readiness, drag and driving statistics on a tabbed screen. onCreate loads the key=value
 * settings file, opens the debug log and starts six worker threads; they share state through
 * fields, CopyOnWriteArrayList queues and the EndApp stop flag. DoSendELMCmds connects and writes
 * OBD_Cmds to the socket, moving each sent command into OBD_SentCmds; DoGetELMReplies reads text
 * up to each '>' prompt into OBD_Replies; DoOBD_Proc pairs replies with sent commands and hands
 * hex answers to DoOBDReplies_Proc, which decodes headers and calls CAN11_Mode1_Proc,
 * CAN11_Mode9_Proc or DoAuto_Proc. DoGPS_Proc consumes the speed, odometer and location queues
 * that those parsers and the location listeners fill, and refreshes the info buttons.
 * DoResult_Proc uploads the log once a day, Messages_Proc exchanges chat messages, and
 * saveSettings persists state for any of them.
 */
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
import java.io.StringReader;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.util.Patterns;
import android.util.TypedValue;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Pattern;
import android.graphics.PorterDuff;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ArrayList;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import java.io.OutputStream;
import java.util.Set;
import java.io.InputStream;
import java.util.Collections;
import java.io.FileInputStream;
import java.util.TimeZone;
import java.math.BigInteger;
import java.io.BufferedWriter;
import java.io.Writer;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Main screen holding static view references, a network location listener that turns the heading
 * and car-bearing arrows, and two score buttons that fill a table of rows 1 to 6, each with
 * columns a, b and c.
 * <p>
 * Views and thread handles are static so the worker threads and the uncaught-exception handler can
 * reach them. The worker threads share state through static flags and CopyOnWriteArrayList queues.
 * Setting EndApp stops every worker loop.
 * <p>
 * Holds the OBD state fields and the Mode 1 response parser, which reads a PID reply
 * and updates that state.
 */
public class MainActivity extends FragmentActivity {


    /**
     * Holds one gravity reading. The sensor callback fills it with the axes reordered (z from
     * values[0], x from values[1], y from the negated values[2]); the reordering does not change
     * the length it tests.
     */
    class Vector3 {
	float x;
	float y;
	float z;
    }

    private static final int MAX_SAMPLE_SIZE = 5;
    private SensorManager sensorManager;
    // The gravity listener, kept so that onDestroy can unregister it.
    private SensorEventListener gravityListener;
    /**
     * Latest gravity vector, overwritten on every sensor event. Only its length is used, compared
     * with 20 and 17 to count high-G events.
     */
    Vector3 gravity;
    List<Float>[] rollingAverage = new List[3];
	/**
	 * Lifecycle state read by the worker threads. onCreate and onStop set BACKGROUND, onStart and
	 * onPause set VISIBLE, onResume sets INTERACTING and onDestroy sets DEAD. Each change also
	 * stamps MainActivityStateUpdate, which the idle timeouts measure from.
	 */
	enum ActivityState {
		VISIBLE,
		INTERACTING,
		BACKGROUND,
		DEAD;
	}

    /**
     * GPS status. It is LOCKING after the GPS listener starts with no last known location, and
     * LOCKED after a known location or any GPS callback that passes the idle checks. It is OFF
     * when the provider is disabled or was off at start.
     */
    enum GPSState {
	LOCKING, LOCKED, OFF, NA

    }
	
	/**
	 * Set from the adapter's protocol text (DoAuto_Proc or the saved OBD_protocol) and from reply
	 * headers: a 7E header forces CAN11 and an 18 header forces CAN29. The sender sleeps only
	 * SleepTime between writes when the protocol is CAN11 or CAN29 and an ECU name is known.
	 */
	enum OBD_protocol_type {  													//OBD protocol used by car
		CAN11, CAN29, PWM, VPW, KWP, ISO9141, UNKNOWN
	}

    /**
     * Static so that onCreate's page listener can reach the pager; MyPagerAdapter makes its pages
     * wrap around.
     */
    static ViewPager pager;
    private MyPagerAdapter adapter;
	/**
	 * sdcardPresent picks where settings and log live: BasePath on external storage when true, the
	 * app's private files directory when false. ELM_RDY is true from a successful socket connect
	 * until the link fails, and the OBD threads gate their work on it.
	 */
	static boolean sdcardPresent = false, ELM_RDY = false;
    /**
     * Built once when the class loads, so LogFile and SettingsFile always name files under it.
     * onCreate and saveSettings switch to the private files directory themselves when
     * sdcardPresent is false.
     */
    static String BasePath = Environment.getExternalStorageDirectory()+"/Android/data/ConnectedCars/files";
    static String LogFile = BasePath + "/Debug.txt";
    static String SettingsFile = BasePath + "/Settings.txt";
	// For logging
	static PrintWriter logFpw;
    /**
     * Base delay in milliseconds for the OBD threads. The sender waits SleepTime or ten times it
     * between writes and four times it after 01 00. OBD_Proc waits five times it (500 ms at 100)
     * when fewer than 10 replies are queued.
     */
    Integer SleepTime = 100;
    /**
     * False until the first successful message post; while it is false, Messages_Proc polls the
     * server on every cycle.
     */
    boolean gotMsgOnce = false;
    /**
     * Status buttons. They are tinted green when the Bluetooth link or OBD replies are good and
     * red when they fail; several threads post tint changes for them.
     */
    static Button tempBtnStatusBT = null, tempBtnStatusOBD = null;
    // R1C1 = row# from top, col 1 is left, 2 is right
    static Button tempBtnR1C1 = null, tempBtnR2C1 = null, tempBtnR3C1 = null;
    static Button tempBtnR5C1 = null, tempBtnR8C1 = null;
    /**
     * Created in onCreate with their click listeners attached: clear MIL, open settings, and
     * share.
     */
    static Button MainBtnR5C1 = null, MainBtnR8C1 = null, MainBtnShareIt = null;
    static Button tempBtnShareIt = null;

    static ListView listMsg = null;

    static EditText txtMsg = null, txtVIN = null;

    /**
     * Dialog builders filled in by worker threads and shown through runOnUiThread. BT1a is the
     * device picker, BT1b the no-device and no-Bluetooth notices, and BT2 the clear-MIL and
     * unable-to-connect dialogs.
     */
    AlertDialog.Builder alt_bld_BT1a, alt_bld_BT1b, alt_bld_BT2;
    /**
     * Handle to the shown device picker, so the sender can cancel it after waiting 20 seconds for
     * a choice; it is reset to null before each search.
     */
    DialogInterface alt_bld_BT_Interface;
    /**
     * Outgoing chat messages. Messages_Proc posts only the head per cycle and removes it only
     * after an HTTP 200 or 201, so a failed post is retried on the next cycle.
     */
    static List<String> MsgToUpload = new CopyOnWriteArrayList<String>();
    /**
     * Both download lists are filled together from one server response. Index j of
     * EmailFromDownload holds the speaker tag (up to three characters, or empty) for message j of
     * MsgFromDownload.
     */
    static List<String> MsgFromDownload = new CopyOnWriteArrayList<String>();
    static List<String> EmailFromDownload = new CopyOnWriteArrayList<String>();
    /**
     * Standard Bluetooth Serial Port Profile UUID. A paired device is connected only if its cached
     * UUIDs include it.
     */
    final ParcelUuid SPPuuid = ParcelUuid
	    .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Device chosen for the connection. It is the device whose name equals the saved
     * BluetoothDeviceName, the only OBD-named device, or the user's pick from a dialog.
     */
    BluetoothDevice mBluetoothDevice = null;
    String BluetoothDeviceName = "";
    ParcelUuid[] Device_UUIDs = null;
    /**
     * After the UUID scan this holds the SPP UUID when the device lists it, otherwise the last
     * UUID examined. It is cleared when the device is rejected.
     */
    ParcelUuid OBD_UUID = null;
    /**
     * Shared by the sender and reader threads; null means no link. Whichever thread hits an
     * IOException closes the socket, sets it to null and clears ELM_RDY, which sends the sender
     * back to its connect branch.
     */
    BluetoothSocket mmSocket = null;
    /**
     * Paired devices are split by name: names containing "OBD" or the adapter chip name go to the
     * OBD lists, the rest to the other lists. Each name list is filled together with its device
     * list, so the same index names the same device.
     */
    List<String> Bluetooth_OBD_Devices_Name = new CopyOnWriteArrayList<String>();
    List<String> Bluetooth_Other_Devices_Name = new CopyOnWriteArrayList<String>();
    List<BluetoothDevice> Bluetooth_OBD_Devices = new CopyOnWriteArrayList<BluetoothDevice>();
    List<BluetoothDevice> Bluetooth_Other_Devices = new CopyOnWriteArrayList<BluetoothDevice>();

	// OBD Related variables
	List<String> OBD_Cmds = new CopyOnWriteArrayList<>();
	/**
	 * Commands already written, normalized by the sender. The trailing carriage return and all
	 * whitespace are removed, and XXXX is appended if the result is shorter than four characters,
	 * so "01 0D\r" becomes "010D" and "AT Z\r" becomes "ATZXXXX". Replies are matched against its
	 * first three entries, and entries are dropped as replies are consumed. The sender stops
	 * writing while this list holds SentThreshold entries.
	 */
	List<String> OBD_SentCmds = new CopyOnWriteArrayList<String>();
	/**
	 * Reply lines from the adapter, trimmed, one entry per line. DoGetELMReplies appends;
	 * DoOBD_Proc and DoOBDReplies_Proc remove, sometimes several lines at once for multi-line
	 * answers.
	 */
	List<String> OBD_Replies = new CopyOnWriteArrayList<String>();
	
	/**
	 * Kept in step with OBD_ECU_Names. Mode 9 PID 0A answers insert at the front and implicit
	 * engine registrations append; the ATZ path and a VIN change clear both lists.
	 */
	List<String> OBD_ECU_IDs = new CopyOnWriteArrayList<>();  					//List of all ECUs identified for the car
	List<String> OBD_ECU_Names = new CopyOnWriteArrayList<>();  				//Corresponding names of ECU
	/**
	 * The engine lists get one entry per PID 31 answer from the engine ECU. DoGPS_Proc drops the
	 * oldest engine entry each pass while more than one remains. A PID 4E answer that shows the
	 * codes were cleared resets all four lists to a zero baseline.
	 */
	List<Long> OdometerEngine = new CopyOnWriteArrayList<>();  				//Odometer reading for engine ECU since dtc cleared
	List<Long> OdometerEngineTime = new CopyOnWriteArrayList<>();  			//Time in minutes of each engine odometer reading
	/**
	 * The transmission list collects PID 31 answers from every ECU not named as the engine.
	 * DoGPS_Proc turns consecutive differences into TripDistance and TripTime and keeps only the
	 * newest entry.
	 */
	List<Long> OdometerTX = new CopyOnWriteArrayList<>();  					//Odometer reading for transmission ECU since dtc cleared
	List<Long> OdometerTXTime = new CopyOnWriteArrayList<>();  				//Time in minutes of each transmission odometer reading
	/**
	 * Both counts are recomputed from the eleven completed flags on each 01 01 or 01 41 answer, so
	 * they range from 0 to 11.
	 */
	Integer NumMonitorsReadyDTC = 0;  											//No of on board monitors which have run for engine ECU
	Integer NumMonitorsReadyCycle = 0;  										//No of on board monitors which have run since last DTC cleared for engine ECU

    /**
     * Texts for the three info buttons. DoGPS_Proc rebuilds them on every pass and copies them
     * into the buttons on the UI thread.
     */
    String textBtnR1C1 = "Vehicle Details";
    String textBtnR2C1 = "Emission Check Readiness";
    String textBtnR3C1 = "UBI insurance savings for you are..";
    /**
     * Drag statistic buttons and the save-settings button, created in onCreate; DoGPS_Proc writes
     * the statistic texts.
     */
    static Button Btn_zero_60 = null, Btn_quater_mile = null,
	    Btn_trip_dist = null, Btn_saveSettings = null;
    String textBtn_zero_60 = "0-60 Time";
    String textBtn_quater_mile = "Quater Mile Time";
    String textBtn_trip_dist = "Trip Distance";

    /**
     * Minutes since the epoch of the last daily log upload; 0 means never. The first upload stores
     * 100 instead, so the next half-hourly check uploads again. Only uploads after that reset the
     * driving counters.
     */
    Long LastUpload = 0L;
    /**
     * Minutes since the epoch of the last successful message post; Messages_Proc polls when more
     * than 240 minutes have passed.
     */
    Long LastMsgUpload = 0L;
	/**
	 * Static so that every thread's error handler can interrupt and join them; the other four
	 * thread handles are instance fields.
	 */
	static Thread Messages,SendELMCmds;
	/**
	 * Profile values loaded from settings. EmergencyEmailID, when not empty, receives the high-G
	 * alert email.
	 */
	static String UserPhone = "", UserEmailSec = "", EmergencyEmailID = "",
				  carMake = "", carModel = "";
    String UserEmail = "";
	String carYear = "", carTrim = "";
	/**
	 * Car_ID is rebuilt as VIN-EngineECU-protocol-Mode1PIDs-Mode9PIDs whenever one of those parts
	 * changes.
	 */
	String Car_VIN = "", Mode1PIDSupported = "", Mode9PIDSupported = "", Car_ID = "", EngineECU = "";
    /**
     * The loops in onCreate clear these arrays with the same literal sizes: 0x21 = 33, 12 and 11.
     * Change both places together.
	 * The index is the PID number itself. Index 1 to 32 covers PIDs 0x01 to 0x20.
	 */
    boolean[]  M1pids = new boolean[0x21];
	/**
	 * Index 0 is set once a Mode 9 PID 00 answer arrives. Indexes 1 to 11 mirror the first 11 bits
	 * of that answer, so index 10 is PID 0A, the ECU name.
	 */
	boolean[] M9pids = new boolean[12];  										//Array to hold supported Mode9 PIDs.
	/**
	 * Monitor flags from Mode 1 PID 01, one per monitor for eleven monitors. The parser only ever
	 * writes true, so the sender clears these arrays each time it queues 01 01, and clears the
	 * cycle arrays when it queues 01 41.
	 */
	boolean[] TestSupportedDTC = new boolean[11];
	boolean[] TestCompletedDTC = new boolean[11];  							//Test completed since load.
	boolean[] TestSupportedCycle = new boolean[11];  							//Test supported since DTC cleared.
	boolean[] TestCompletedCycle = new boolean[11];  							//Test completed since DTC cleared.
	boolean EngineMIL_ON = false;  											//Engine CEL ON or OFF
	boolean TxMIL_ON = false;  												//Transmission CEL ON or OFF

    /**
     * Fuel tank level in percent, -1 until PID 2F answers; the info text shows it only when it is
     * above 0.
     */
    int FuelLevel = -1;
    /**
     * DTC counts from PID 01, one for the engine ECU and one for any other ECU; -1 means no answer
     * yet.
     */
    int EngineDTC_num = -1, TxDTC_num = -1;
	boolean DieselCar = false;  												//True if the engine uses compression ignition (Diesel)
    /**
     * numStopped counts STOPPED replies and numCanError counts CAN ERROR replies. Each shows a
     * toast once it passes 5 and then starts over.
     */
    int numStopped = 0;
    int numCanError = 0;
	
	/**
	 * Worker thread handles. They are instance fields, unlike Messages and SendELMCmds.
	 */
	Thread GetELMReplies,OBD_Proc,Result_Proc,GPS_Proc;
    /**
     * Set when an unrecognized reply queues the reset sequence, so only one reset is queued at a
     * time. The sender clears it after sending ATZ and waiting 4 seconds.
     */
    boolean doELMReset = false;
    /**
     * Counts VIN requests. Refills add the VIN block while the count is below 10 or no ECU name is
     * known, and each VIN answer adds 5. For example, the connect request (1), its answer (6), one
     * refill request (7) and its answer (12) end VIN polling once an ECU name is known.
     */
    Integer numTimesVINCmd = 0;
	/**
	 * Engine coolant temperature in °C; -1000 means unknown, and the info text shows it only above
	 * -100.
	 */
	Integer EngineCoolantTemp = -1000;
	/**
	 * -1 means no PID 42 answer yet. Any value from 1 to 11999 triggers the low-battery text and
	 * the red tint.
	 */
	Long BatteryVolatge = -1L;  												//Battery voltage in MilliVolts 
	/**
	 * Parallel speed samples from PID 0D. ObdSpeedTime holds the read time in milliseconds since
	 * the epoch and ObdSpeed the speed in km/h at the same index. DoGPS_Proc consumes the head
	 * each pass.
	 */
	List<Long> ObdSpeedTime = new CopyOnWriteArrayList<>();  					//List of Speed read time from OBD
	List<Long> ObdSpeed = new CopyOnWriteArrayList<>();  						//List of Speed read from OBD
    /**
     * Adapter of the chat list; Messages_Proc rebuilds it on the UI thread after each download.
     */
    static DiscussArrayAdapter adapterListMsg;
	/**
	 * OBD_protocol holds the protocol text from the AT DP answer with its separators removed.
	 * OBD_protocol_details holds the PID 1C compliance description.
	 */
	String OBD_protocol = "", OBD_protocol_details = "";
	OBD_protocol_type CurrProtocol = OBD_protocol_type.UNKNOWN;  				//OBD protocol used by car

    
    /**
     * Starts OFF; GPS_Proc and the GPS listener move it to LOCKING or LOCKED.
     */
    GPSState CurrGPSS = GPSState.OFF; 
    /**
     * GPSLstnerStarted and NetLstnerStarted are set right after the update request is posted to
     * the UI thread and cleared when the listener is removed. GPS_Proc uses them to decide what to
     * start.
     */
    boolean GPSavailable = false, GPSenabled = false, GPSLstnerStarted = false,
	    NetLstnerStarted = false;
	/**
	 * Accepted GPS locations in four lists that share one index: location, minute timestamp, speed
	 * in m/s and altitude. The GPS listener appends and caps them at 101 entries; DoGPS_Proc
	 * consumes them two at a time.
	 */
	List<Location> GPSLocPlaces = new CopyOnWriteArrayList<Location>();
    List<Long> GPSLocTime = new CopyOnWriteArrayList<Long>();
    List<Float> GPSLocSpeed = new CopyOnWriteArrayList<Float>();
    List<Double> GPSLocAltitude = new CopyOnWriteArrayList<Double>();
    /**
     * Null means the listeners must be started. DoGPS_Proc fetches the service and requests
     * updates when it is null, and the shutdown paths set it back to null after removing the
     * listeners.
     */
    LocationManager LocManager = null;
    /**
     * Latest network location. NetLocListener and GPS_Proc set it, and the parking-spot logic
     * falls back to it.
     */
    static Location NetworkLocation = null; // single network based
 											// current location
    static Location CarParkingLocation = null;
    /**
     * Headings in degrees from 0 to 360; -400 means unknown. The network heading drives the arrow
     * only while GPS is not locked or GPSheading is still negative.
     */
    Float GPSheading = -400f;
    Float NetHeading = -400f;
    /**
     * True when the newest accepted location came from GPS and false after a network location; the
     * parking-spot logic prefers the source named here.
     */
    boolean LatestIsGPS = false;
	/**
	 * Distance in meters (MPH80Km, MPH60Km) and time in minutes driven in the two high-speed
	 * bands, derived from pairs of GPS locations. The values are kept across runs in the settings
	 * file.
	 */
	Long MPH80Km = 0L, MPH60Km = 0L, MPH80KmTime = 0L, MPH60KmTime = 0L;
	/**
	 * Totals over moving GPS location pairs: time in minutes, distance in meters, and distance in
	 * meters driven between 00:00 and 04:59.
	 */
	Long GPSTotalTime = 0L, GPSTotalDist = 0L, NightKms = 0L;
    Long NumDays = 0L;
	/**
	 * Counted by DoGPS_Proc from OBD speed drops of more than 30 km/h; saved, and reset after each
	 * daily upload.
	 */
	Integer HardBrakingCount = 0, VeryHardBrakingCount = 0;
    /**
     * Millisecond timestamp of the last counted braking event; a new event is counted only more
     * than 20 seconds later.
     */
    Long HardBrakingAt = 0L;
	/**
	 * Latitude and longitude as text, from the last known GPS location, or from the network
	 * location when GPS is off.
	 */
	String HomeLocaton_Lat = "", HomeLocaton_Lng = "";
    /**
     * highGForce is set by the gravity sensor above magnitude 20 and cleared by Messages_Proc
     * after the alert email step. The counters are saved and reset after each daily upload.
     */
    boolean highGForce = false, highGForceLow = false;
	Long highGForceCnt = 0L, highGForceLowCnt = 0L;
	/**
	 * This is the most sent commands that may be listed in OBD_SentCmds before sending pauses.
	 * Commands with no matching reply are dropped only once the queue holds 50 or more, so a short
	 * queue keeps its pairing order.
	 */
	Integer SentThreshold = 50;
	/**
	 * When more than this many speed samples are waiting, DoGPS_Proc trims leading zero samples
	 * and runs without its 5-second sleep until the backlog falls.
	 */
	Integer OBD_SpeedSize_Threshold = 800;

	/**
	 * Drag and trip metrics
	 **/
	Integer Z60TimeSec = -1;
	Integer BestZ60Time = -1, BestDragTopSpeed = 0, BestEMTime = -1, BestKFTime = -1, BestQMTime = -1;
    /**
     * Highest km/h seen in the current speed window; BestDragTopSpeed keeps the highest ever seen.
     */
    Integer DragTopSpeed = 0;
    Integer EMTime = -1;
    Integer KFTime = -1;
    Integer QMTime = -1;
    /**
     * Trip distance in km and time in minutes, summed from transmission odometer differences; both
     * start at -1.
     */
    Integer TripDistance = -1;
    Integer TripTime = -1;
	Integer AirTemp = -1;  													//Air temp in degC
	Long PresentSpeed = -1L;  													//Car speed in KMPH
	/**
	 * Gauge views created in onCreate. The Mode 1 parser sets the speed, coolant and intake-air
	 * values on them from the UI thread.
	 */
	static SpeedometerGauge speedometer;  										//Speedometer view
    static SpeedometerGauge coolant, air_temp;

    static ScrollView SVpage1 = null, SVpage2 = null, SVpage3 = null,
	    SVpage4 = null;
    static RelativeLayout SVpage5 = null, SVpage6 = null;

    static ScrollView SVpage7 = null;

	
	/**
	 * Arrow images rotated by the location code: the heading arrow shows the travel direction and
	 * the bearing arrow points toward CarParkingLocation.
	 */
	static ImageView ImgViewBearing = null;
    static ImageView ImgViewHeading = null;
    static TextView MyCarDistance = null;

    /**
     * Side for the next chat bubble; it flips after every message added.
     */
    static boolean MsgLeft = false;
	/**
	 * gotProfile is true once the settings file holds a non-empty UserPhone; until then onCreate
	 * and onResume open the settings screen.
	 */
	static boolean gotProfile = false,	
				   MilesUnits = false;
    /**
     * City and highway buttons for the score table; their click listeners fill the ScoreItem rows.
     */
    static Button CityScoreBtn = null, HighwayScoreBtn = null;

    static Button MainCityScoreBtn = null, MainHighwayScoreBtn = null;
    static TextView ScoreItem1a = null, ScoreItem1b = null, ScoreItem1c = null;
    static TextView ScoreItem2a = null, ScoreItem2b = null, ScoreItem2c = null;
    static TextView ScoreItem3a = null, ScoreItem3b = null, ScoreItem3c = null;
    static TextView ScoreItem4a = null, ScoreItem4b = null, ScoreItem4c = null;
    static TextView ScoreItem5a = null, ScoreItem5b = null, ScoreItem5c = null;
    static TextView ScoreItem6a = null, ScoreItem6b = null, ScoreItem6c = null;
    static TextView ScoreItem10 = null;
    /**
     * Stop flag polled by every worker loop. The error handlers and onDestroy set it, interrupt
     * and join the threads, and clear it again just before the process is killed.
     */
    static boolean EndApp = false;
    /**
     * Network state used by both Messages_Proc and DoResult_Proc; both threads overwrite these
     * fields.
     */
    ConnectivityManager cm = null;
    NetworkInfo.State si = null;
    NetworkInfo ni = null;
    boolean NetConnected = false;
	/**
	 * Starts as BACKGROUND until onStart runs.
	 */
	ActivityState MainActivityState = ActivityState.BACKGROUND;
    /**
     * This holds uptime in milliseconds and is compared against uptimeMillis for the 5 and 30
     * minute timeouts below.
	 * SystemClock.uptimeMillis does not advance during deep sleep, so this timestamp measures
	 * awake time only.
	 */
    double MainActivityStateUpdate = SystemClock.uptimeMillis();
    /**
     * GPS updates are requested at most every 30 seconds or 10 meters; the network listener uses
     * its own 60 seconds and 100 meters.
     */
    static final long MIN_TIME_BW_UPDATES = 30000; // 30 secs
    static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    /**
     * Nine-position adapter that lets the pager wrap around. Positions 0 and 8 are copies of the
     * last and first real pages (positions 7 and 1), and onCreate's page listener jumps from a
     * copy to its real page.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
	private final String[] TITLES = { "ZERO", "Speed", "Temp", "My Car",
		"Talk", "Score", "Status", "Clear MIL", "END" };

	public MyPagerAdapter(FragmentManager fm) {
	    super(fm);
	}

	@Override
	public CharSequence getPageTitle(int position) {
	    // Titles follow the same mapping as getItem: position 0 is titled like position 7 (Clear
	    // MIL) and position 8 like position 1 (Speed).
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
	    // Position p shows fragment p - 1 for the real positions 1 to 7, so fragment numbers run
	    // from 0 to 6. Position 0 reuses fragment 6 (TITLES.length - 3) and position 8 reuses
	    // fragment 0.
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
	// Each GPS callback first runs the idle checks. A DEAD activity kills the process; 5 minutes
	// in the background without an OBD link removes both listeners and finishes; 30 minutes
	// visible without a link finishes. Only otherwise is the new location examined and stored.
	@Override
	public void onLocationChanged(Location loc) {
	    Calendar today = Calendar.getInstance();
	    // Minutes since the epoch, stored with the location; GPS_Proc subtracts these for trip
	    // time.
	    long timeMins = today.getTimeInMillis() / 60000L; // milliseconds to minutes

	    if (MainActivityState == ActivityState.DEAD) {
		EndApp = true;
		MainActivity.this.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	    } else if (MainActivityState == ActivityState.BACKGROUND
		    && !ELM_RDY
		    && ((SystemClock.uptimeMillis() - MainActivityStateUpdate) > 5 * 60 * 1000)) {
		// 5 minutes in background with no ELM
		if (LocManager != null) {
		    // With both listeners running, removal and nulling LocManager happen in one UI
		    // runnable, so LocManager is still set for both removals.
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
				LocManager = null;
			    }
			});
		    } else {
			// With one listener running, the separate runnables execute in posting order, so the
			// one that nulls LocManager runs last.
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
		// EndApp stops the worker loops. finish ends the activity, but unlike the DEAD case the
		// process is not killed here.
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
		// Any callback that reaches this point marks GPS LOCKED, even if the location is then
		// rejected for accuracy or satellite count.
		CurrGPSS = GPSState.LOCKED;
		// Only locations with a reported accuracy above 0 and below 100 meters are considered.
		if (loc.getAccuracy() < 100 && loc.hasAccuracy()
			&& loc.getAccuracy() > 0) {
		    // A fix is accepted when it reports at least 6 satellites or reports -1. Bundle.getInt
		    // gives 0 when the key is absent, so such fixes are dropped, as are fixes without extras.
		    int Satellites = (loc.getExtras() == null) ? 0 : loc.getExtras().getInt("satellites");
		    if (Satellites >= 6 || Satellites == -1) {
			// Heading is taken only from locations that carry a bearing; negative values are moved
			// into the 0 to 360 range.
			if (loc.hasBearing()) {
			    GPSheading = loc.getBearing();
			    if (GPSheading < 0f)
				GPSheading += 360f;
			    if (ImgViewHeading != null
				    && MainActivityState != ActivityState.BACKGROUND) {
				// The arrow matrix is rebuilt each time: clear the rotation, fit a rectangle as
				// wide as the drawable and as high as the view into the view, centered, then
				// rotate about the view center. For a 200×100 view and a 50-pixel-wide drawable,
				// the fit keeps scale 1 and shifts the image 75 pixels right before the turn.
				Matrix m2 = ImgViewHeading.getImageMatrix();
				int w = ImgViewHeading.getWidth();
				int h = ImgViewHeading.getHeight();
				RectF viewRect = new RectF(0f, 0f, w, h);
				m2.setRotate(0f, w / 2, h / 2);
				int Dw = MainActivity.this.getResources()
					.getDrawable(R.drawable.heading)
					.getIntrinsicWidth();
				RectF ImageRect = new RectF(0f, 0f, Dw, h);
				m2.setRectToRect(ImageRect, viewRect,
					Matrix.ScaleToFit.CENTER);
				m2.postRotate(GPSheading, w / 2, h / 2);
				ImgViewHeading.setImageMatrix(m2);
				// The matrix is set on this thread; only the redraw is posted to the UI thread.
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
			    // The bearing arrow uses the same fit, then turns toward the parking spot when one
			    // is stored; without a parking spot it is drawn unrotated.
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
				// bearingTo returns -180 to 180 degrees; adding 360 to negative values maps, for
				// example, -90 to 270.
				float deg = loc.bearingTo(CarParkingLocation);
				if (deg < 0f)
				    deg += 360f;
				m2.postRotate(deg, w / 2, h / 2);
				Float dx = loc.distanceTo(CarParkingLocation);
				// display distance for UX help
				String dist;
				// Above 1000 m the distance is shown in miles (meters / 1609.34) or in km,
				// otherwise in meters. For 2500 m that gives "1.55 Miles" or "2.50 Kms".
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

			// Above 100 stored locations the oldest is dropped before appending, so the four lists
			// never hold more than 101 entries and stay index-aligned.
			if (GPSLocPlaces.size() > 100) {
			    logFpw
				    .println("GPS: Dropping old GPS point because of overflow");
			    logFpw.flush();
			    GPSLocPlaces.remove(0);
			    GPSLocTime.remove(0);
			    GPSLocSpeed.remove(0);
			    GPSLocAltitude.remove(0);
			    GPSLocPlaces.add(loc);
			    GPSLocTime.add(timeMins);
			    GPSLocSpeed.add(loc.getSpeed());
			    GPSLocAltitude.add(loc.getAltitude());
			} else {
			    GPSLocPlaces.add(loc);
			    GPSLocTime.add(timeMins);
			    GPSLocSpeed.add(loc.getSpeed());
			    GPSLocAltitude.add(loc.getAltitude());
			}
			// Set only for accepted locations, so the parking-spot logic prefers GPS only when a
			// good GPS location was the most recent.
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
	    // The listener stays registered and GPSLstnerStarted stays true, so GPS_Proc does not
	    // request it again.
	    CurrGPSS = GPSState.OFF;
	}
    };

    /**
     * Network listener. It stores the location for the parking-spot logic, marks the network as
     * the newest source, and turns the heading and bearing arrows when GPS cannot.
     */
    LocationListener NetLocListener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
        // Called when a new location is found by the network location provider.
        	NetworkLocation = location;
        	LatestIsGPS = false;
        	// Network locations without a bearing reset NetHeading to -400, meaning unknown.
        	if( location.hasBearing() ) {
        		NetHeading = location.getBearing();
        		
        		if( NetHeading < 0 ) NetHeading = 360 + NetHeading;
        		// The heading arrow follows the network only while GPS is not locked or has no
        		// heading yet (GPSheading is still -400), and only when the screen is not in the
        		// background.
        		if( ImgViewHeading != null && ( CurrGPSS != GPSState.LOCKED || GPSheading < 0 )
        				&& MainActivityState != ActivityState.BACKGROUND ) {
        			Matrix Mat2 = ImgViewHeading.getImageMatrix();
        			int w = ImgViewHeading.getWidth();
        			int h = ImgViewHeading.getHeight();
        			RectF ViewRect = new RectF( 0, 0, w, h );
        			Mat2.setRotate( 0, w/2, h/2 );
        			Drawable D = getResources().getDrawable(R.drawable.heading);
        			int Dw = D.getIntrinsicWidth();
        			RectF ImageRect = new RectF( 0, 0, Dw, h );
        			Mat2.setRectToRect( ImageRect, ViewRect, Matrix.ScaleToFit.CENTER ); 
        			Mat2.postRotate( NetHeading, w/2, h/2 );
			        ImgViewHeading.setImageMatrix(Mat2);
			        runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	ImgViewHeading.invalidate();
			            }
			        });
        		}
        		
        	} else {
        		NetHeading = -400.0F;
        	}
  		  
        	// The bearing arrow and distance follow the network only while GPS is not LOCKED; in
        	// the background the callback returns without drawing.
        	if( ImgViewBearing != null && CurrGPSS != GPSState.LOCKED ) {
        		if( MainActivityState == ActivityState.BACKGROUND ) return;
           		Matrix Mat2 = ImgViewBearing.getImageMatrix();
            	int w = ImgViewBearing.getWidth();
    			int h = ImgViewBearing.getHeight();
    			RectF ViewRect = new RectF( 0, 0, w, h );
    			Mat2.setRotate( 0, w/2, h/2 );
    			Drawable D = getResources().getDrawable(R.drawable.heading);
    			int Dw = D.getIntrinsicWidth();
    			RectF ImageRect = new RectF( 0, 0, Dw, h );
    			Mat2.setRectToRect( ImageRect, ViewRect, Matrix.ScaleToFit.CENTER ); 

    			if( CarParkingLocation != null ) {
            		float DirBearing = location.bearingTo(CarParkingLocation);
            		if( DirBearing < 0 ) DirBearing = 360 + DirBearing;
        			Mat2.postRotate( DirBearing, w/2, h/2 );
        			Float Distance = location.distanceTo(CarParkingLocation);
        			String FinalDistance="";
        			if( Distance > 1000 ) {
        				if( MilesUnits )
                			FinalDistance=String.format( "%.2f", ( Distance/1609.34 ) ) + " Miles";
        				else
        					FinalDistance=String.format( "%.2f", ( Distance/1000.0F ) ) + " Kms";
        			} else {
        				FinalDistance=String.format( "%.2f", Distance )+ " meters";
        			}
        			if( MyCarDistance != null ) MyCarDistance.setText( "Distance to car is = " + FinalDistance );
            	}		        
        		ImgViewBearing.setImageMatrix(Mat2);
			    runOnUiThread(new Runnable() {
			         @Override
			         public void run() {
			        	ImgViewBearing.invalidate();
			         }
			    });
        	}
        	
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
      
      };


	
   	/**
   	 * Opens the settings screen, bringing an existing instance to the front instead of stacking a
   	 * new one.
   	 */
   	private View.OnClickListener BtnLstnerR8C1= new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent i = new Intent( getApplicationContext(), GetSettingsActivity.class );
			i.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
			startActivity(i);
			
		}
	};
   
   /**
    * Writes the settings file when the save button is pressed.
    */
   public  View.OnClickListener Btn_saveSettingsLstner= new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			saveSettings();
		}
	};
   
  	/**
  	 * Fills the score table with the city ranking: rows 1 to 5 get make, model and score columns,
  	 * each row in its own color, with makes and scores in bold. Row 6 is hidden, the city button
  	 * gets the green tint and the highway tint is cleared.
  	 */
  	private View.OnClickListener BtnLstnerCityScore= new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			CityScoreBtn.getBackground().clearColorFilter();
			CityScoreBtn.getBackground().setColorFilter( Color.rgb(178, 255, 102), android.graphics.PorterDuff.Mode.MULTIPLY);
            // Each column text is one spannable string. Lines are appended with newline
            // separators, then bold and color spans are set over the whole string.
            final SpannableStringBuilder longDescription  = new SpannableStringBuilder();
            longDescription.append("Bugatti\n");
            longDescription.append("Tesla");
            int end=longDescription.length();
            longDescription.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			longDescription.setSpan(new ForegroundColorSpan(Color.RED), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ScoreItem1a.setText( longDescription );
	        longDescription.delete(0, longDescription.length());
        
            final SpannableStringBuilder longDescription1  = new SpannableStringBuilder();
            longDescription1.append("Veyron 16.4 - Turbo 8L\n");
            longDescription1.append("Model S P85D");
	        end=longDescription1.length();
		    longDescription1.setSpan(new ForegroundColorSpan(Color.RED), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ScoreItem1b.setText( longDescription1 );
	        longDescription1.delete(0, longDescription1.length());
	        
	        final SpannableStringBuilder longDescription2  = new SpannableStringBuilder();
	        longDescription2.append("96\n");   	    
	        longDescription2.append("94");
	        end=longDescription2.length();
            longDescription2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            longDescription2.setSpan(new ForegroundColorSpan(Color.RED), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ScoreItem1c.setText( longDescription2 );
	        longDescription2.delete(0, longDescription2.length());

	        final SpannableStringBuilder longDescription3  = new SpannableStringBuilder();
	        longDescription3.append("McLaren\n");
	        longDescription3.append("McLaren");
	        end=longDescription3.length();
            longDescription3.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            longDescription3.setSpan(new ForegroundColorSpan(0xFF0000FF), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ScoreItem2a.setText( longDescription3 );
	        longDescription3.delete(0, longDescription3.length());
        
	        final SpannableStringBuilder longDescription4  = new SpannableStringBuilder();
	        longDescription4.append("P1 - Turbo 3.8L\n");
	        longDescription4.append("650S - Turbo 3.8L");
	        end=longDescription4.length();
            longDescription4.setSpan(new ForegroundColorSpan(0xFF0000FF), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem2b.setText( longDescription4 );
	        longDescription4.delete(0, longDescription4.length());

	        final SpannableStringBuilder longDescription5  = new SpannableStringBuilder();
	        longDescription5.append("89\n");
	        longDescription5.append("84");
	        end=longDescription5.length();
            longDescription5.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            longDescription5.setSpan(new ForegroundColorSpan(0xFF0000FF), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem2c.setText( longDescription5 );
	        longDescription5.delete(0, longDescription5.length());

	        final SpannableStringBuilder longDescription6  = new SpannableStringBuilder();	        
	        longDescription6.append("Nissan\n");
            longDescription6.append("Lamborghini");
	        end=longDescription6.length();
            longDescription6.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            longDescription6.setSpan(new ForegroundColorSpan(Color.GREEN), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ScoreItem3a.setText( longDescription6 );
	        longDescription6.delete(0, longDescription6.length());

	        final SpannableStringBuilder longDescription7  = new SpannableStringBuilder();	        
	        longDescription7.append("GT-R 2013 - Turbo 3.8L\n");	        
	        longDescription7.append("Aventador - 6.5L");
	        end=longDescription7.length();
            longDescription7.setSpan(new ForegroundColorSpan(Color.GREEN), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem3b.setText( longDescription7 );
	        longDescription7.delete(0, longDescription7.length());

	        final SpannableStringBuilder longDescription8  = new SpannableStringBuilder();	        
	        longDescription8.append("89\n");	        
	        longDescription8.append("85");
	        end=longDescription8.length();
            longDescription8.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            longDescription8.setSpan(new ForegroundColorSpan(Color.GREEN), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem3c.setText( longDescription8 );
	        longDescription8.delete(0, longDescription8.length());

	        final SpannableStringBuilder longDescription9  = new SpannableStringBuilder();
	        longDescription9.append("Ferrari\n");
	        longDescription9.append("Ferrari\n");
	        longDescription9.append("Ferrari\n");
	        longDescription9.append("Ferrari");
	        end=longDescription9.length();
            longDescription9.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            longDescription9.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem4a.setText( longDescription9 );
	        longDescription9.delete(0, longDescription9.length());

	        final SpannableStringBuilder longDescription10  = new SpannableStringBuilder();	        	        
	        longDescription10.append("F12 - 6.3L\n");
	        longDescription10.append("458 Italia - 4.5L\n");
	        longDescription10.append("599 GTB - 6L\n");
	        longDescription10.append("FF - 6.3L");
	        end=longDescription10.length();
            longDescription10.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem4b.setText( longDescription10 );
	        longDescription10.delete(0, longDescription10.length());

	        final SpannableStringBuilder longDescription11  = new SpannableStringBuilder();	        	        
	        longDescription11.append("80\n");
	        longDescription11.append("78\n");
	        longDescription11.append("73\n");
	        longDescription11.append("72");
	        end=longDescription11.length();
            longDescription11.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            longDescription11.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem4c.setText( longDescription11 );
	        longDescription11.delete(0, longDescription11.length());
	        	        
   	        final SpannableStringBuilder longDescription12  = new SpannableStringBuilder();
	        longDescription12.append("Porsche\n");
	        longDescription12.append("Audi\n");
	        longDescription12.append("Audi\n");
	        longDescription12.append("Mercedes");
	        end=longDescription12.length();
            longDescription12.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            longDescription12.setSpan(new ForegroundColorSpan(Color.WHITE), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem5a.setText( longDescription12 );
	        longDescription12.delete(0, longDescription12.length());

	        final SpannableStringBuilder longDescription13  = new SpannableStringBuilder();	        	        
	        longDescription13.append("Panamera Turbo S - 4.8L\n");
	        longDescription13.append("S8 - 4L\n");
	        longDescription13.append("R8 - 5.2L\n");
	        longDescription13.append("SLS AMG - 6.2L");
	        end=longDescription13.length();
            longDescription13.setSpan(new ForegroundColorSpan(Color.WHITE), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem5b.setText( longDescription13 );
	        longDescription13.delete(0, longDescription13.length());

	        final SpannableStringBuilder longDescription14  = new SpannableStringBuilder();	        	        
	        longDescription14.append("72\n");
	        longDescription14.append("70\n");
	        longDescription14.append("70\n");
	        longDescription14.append("70");
	        end=longDescription14.length();
            longDescription14.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            longDescription14.setSpan(new ForegroundColorSpan(Color.WHITE), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem5c.setText( longDescription14 );
	        
	        // The city ranking has five rows, so row 5 is shown and row 6 hidden.
	        ScoreItem5a.setVisibility(View.VISIBLE);
	        ScoreItem5b.setVisibility(View.VISIBLE);
	        ScoreItem5c.setVisibility(View.VISIBLE);
	        ScoreItem6a.setVisibility(View.INVISIBLE);
	        ScoreItem6b.setVisibility(View.INVISIBLE);
	        ScoreItem6c.setVisibility(View.INVISIBLE);
	        HighwayScoreBtn.getBackground().clearColorFilter();
    	}
	};

  	/**
  	 * Highway ranking: rows 1 to 4 are filled in the same column layout, rows 5 and 6 are hidden,
  	 * the highway button is tinted and the city tint is cleared.
  	 */
  	private View.OnClickListener BtnLstnerHighwayScore= new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			HighwayScoreBtn.getBackground().clearColorFilter();
			HighwayScoreBtn.getBackground().setColorFilter( Color.rgb(178, 255, 102), android.graphics.PorterDuff.Mode.MULTIPLY);
            final SpannableStringBuilder longDescription  = new SpannableStringBuilder();
            longDescription.append("Tesla\n");
            longDescription.append("Tesla\n");
            longDescription.append("Tesla");
            int end=longDescription.length();
            longDescription.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			longDescription.setSpan(new ForegroundColorSpan(Color.RED), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ScoreItem1a.setText( longDescription );
	        longDescription.delete(0, longDescription.length());
        
            final SpannableStringBuilder longDescription1  = new SpannableStringBuilder();
            longDescription1.append("Model S P85D\n");
            longDescription1.append("Model S 85-kW-hr\n");
            longDescription1.append("Model S 60-kW-hr");
	        end=longDescription1.length();
		    longDescription1.setSpan(new ForegroundColorSpan(Color.RED), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ScoreItem1b.setText( longDescription1 );
	        longDescription1.delete(0, longDescription1.length());
	        
	        final SpannableStringBuilder longDescription2  = new SpannableStringBuilder();
	        longDescription2.append("99\n");   	    
	        longDescription2.append("92\n");
	        longDescription2.append("74");
	        end=longDescription2.length();
            longDescription2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            longDescription2.setSpan(new ForegroundColorSpan(Color.RED), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ScoreItem1c.setText( longDescription2 );
	        longDescription2.delete(0, longDescription2.length());

	        final SpannableStringBuilder longDescription3  = new SpannableStringBuilder();
	        longDescription3.append("Toyota\n");
	        longDescription3.append("Chevrolet\n");
	        longDescription3.append("Alfa Romeo");
	        end=longDescription3.length();
            longDescription3.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            longDescription3.setSpan(new ForegroundColorSpan(0xFF0000FF), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ScoreItem2a.setText( longDescription3 );
	        longDescription3.delete(0, longDescription3.length());
        
	        final SpannableStringBuilder longDescription4  = new SpannableStringBuilder();
	        longDescription4.append("Prius 2012 - 1.8L\n");
	        longDescription4.append("Cruze - Turbo Diesel 2L\n");
	        longDescription4.append("4C - RWD 1.8L");
	        end=longDescription4.length();
            longDescription4.setSpan(new ForegroundColorSpan(0xFF0000FF), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem2b.setText( longDescription4 );
	        longDescription4.delete(0, longDescription4.length());

	        final SpannableStringBuilder longDescription5  = new SpannableStringBuilder();
	        longDescription5.append("64\n");
	        longDescription5.append("63\n");
	        longDescription5.append("59");
	        end=longDescription5.length();
            longDescription5.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            longDescription5.setSpan(new ForegroundColorSpan(0xFF0000FF), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem2c.setText( longDescription5 );
	        longDescription5.delete(0, longDescription5.length());

	        final SpannableStringBuilder longDescription6  = new SpannableStringBuilder();	        
	        longDescription6.append("Audi\n");
            longDescription6.append("Audi");
	        end=longDescription6.length();
            longDescription6.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            longDescription6.setSpan(new ForegroundColorSpan(Color.GREEN), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ScoreItem3a.setText( longDescription6 );
	        longDescription6.delete(0, longDescription6.length());

	        final SpannableStringBuilder longDescription7  = new SpannableStringBuilder();	        
	        longDescription7.append("A7 - Turbo Diesel 3L\n");	        
	        longDescription7.append("A3 - Turbo Diesel 2L");
	        end=longDescription7.length();
            longDescription7.setSpan(new ForegroundColorSpan(Color.GREEN), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem3b.setText( longDescription7 );
	        longDescription7.delete(0, longDescription7.length());

	        final SpannableStringBuilder longDescription8  = new SpannableStringBuilder();	        
	        longDescription8.append("59\n");	        
	        longDescription8.append("58");
	        end=longDescription8.length();
            longDescription8.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            longDescription8.setSpan(new ForegroundColorSpan(Color.GREEN), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem3c.setText( longDescription8 );
	        longDescription8.delete(0, longDescription8.length());

	        final SpannableStringBuilder longDescription9  = new SpannableStringBuilder();
	        longDescription9.append("Honda\n");
	        longDescription9.append("Ford");
	        end=longDescription9.length();
            longDescription9.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            longDescription9.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem4a.setText( longDescription9 );
	        longDescription9.delete(0, longDescription9.length());

	        final SpannableStringBuilder longDescription10  = new SpannableStringBuilder();	        	        
	        longDescription10.append("Insight 2012 - 1.3L\n");
	        longDescription10.append("Fusion Hybrid - 2L");
	        end=longDescription10.length();
            longDescription10.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem4b.setText( longDescription10 );
	        longDescription10.delete(0, longDescription10.length());

	        final SpannableStringBuilder longDescription11  = new SpannableStringBuilder();	        	        
	        longDescription11.append("58\n");
	        longDescription11.append("57");
	        end=longDescription11.length();
            longDescription11.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            longDescription11.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ScoreItem4c.setText( longDescription11 );
	        	        
            // Only four rows exist for the highway ranking, so rows 5 and 6 are hidden; row 5
            // keeps whatever text the city ranking left in it.
            ScoreItem5a.setVisibility(View.INVISIBLE);
	        ScoreItem5b.setVisibility(View.INVISIBLE);
	        ScoreItem5c.setVisibility(View.INVISIBLE);
	        ScoreItem6a.setVisibility(View.INVISIBLE);
	        ScoreItem6b.setVisibility(View.INVISIBLE);
	        ScoreItem6c.setVisibility(View.INVISIBLE);
	        CityScoreBtn.getBackground().clearColorFilter();
    	}
	};

	/**
	 * Clear-MIL button. With an OBD link it asks for confirmation and then queues the Mode 04
	 * clear command; without a link it shows a toast.
	 */
	public View.OnClickListener BtnLstnerClearDTC = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Ask for confirmation before clearing the MIL
			if (ELM_RDY) {
				// Click handlers already run on the UI thread, so runOnUiThread executes this
				// runnable immediately.
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {

						alt_bld_BT2 = new AlertDialog.Builder(MainActivity.this);
						alt_bld_BT2.setTitle("Clearing MIL is not recommended");
						alt_bld_BT2
								.setMessage("Are you sure you want to clear MIL and trouble codes?");
						alt_bld_BT2.setPositiveButton("Clear It",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The sender records "04\r" as "04XXXX", because
										// normalized commands shorter than four characters are
										// padded.
										String cmd = "04"; // clear DTC
										cmd += "\r";
										// Insert right after the head of the
										// command queue, or at its start when it is empty
										int at = Math.min(1, OBD_Cmds.size());
										OBD_Cmds.add(at, cmd);
										// Each add(at, ...) places the clear command right behind
										// the head, so the three copies end up consecutive.
										OBD_Cmds.add(at, cmd);
										OBD_Cmds.add(at, cmd);
										logFpw.println("Added clear MIL command to OBD_Cmds");
										logFpw.flush();
										dialog.cancel();
									}
								});
						alt_bld_BT2.setNegativeButton("CANCEL",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								});
						alt_bld_BT2.create();
						alt_bld_BT2.show();
					}
				});
			} else {

				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(),
								"Please connect to OBD device first",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();

					}
				});
			}

		}
	};

	/**
	 * Share button. It captures the page-1 layout from its drawing cache, keeps the top part,
	 * saves it as page1.jpg, logs the drag statistics and opens a share chooser with the image
	 * attached.
	 */
	public View.OnClickListener BtnLstnerShareIt = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String fileName = "page1.jpg";

			// Screen capture
			File saveFile;

			// The image goes next to the log and settings when external storage is usable,
			// otherwise into the private files directory.
			if (sdcardPresent) {
				saveFile = new File(BasePath + "/" + fileName);
			} else {
				saveFile = new File(MainActivity.this.getFilesDir(), fileName);
			}

			View cur_view;

			cur_view = findViewById(R.id.activity_page1_layout);

			cur_view.getRootView();

			Bitmap bitmap;

			// The drawing cache supplies a bitmap of the view as currently drawn; it is released
			// after the save.
			cur_view.setDrawingCacheEnabled(true);
			cur_view.buildDrawingCache(true);
			bitmap = cur_view.getDrawingCache();

			try {
				saveFile.createNewFile();
				FileOutputStream out = new FileOutputStream(saveFile);

				// Keep only the upper part of the captured page
				bitmap = Bitmap
						.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
								(int) (bitmap.getHeight() / 1.2));

				// JPEG at quality 100; the sharing intent is sent only if compress reports
				// success.
				boolean retval = bitmap.compress(Bitmap.CompressFormat.JPEG,
						100, out);

				out.flush();
				out.close();

				if (retval) {
					logFpw.println("ShareIt-1"
							+ ": Page1 jpg saved. It's absolute path is: "
							+ saveFile.getAbsolutePath());
					logFpw.println("ShareIt-1" + ": BestTopSpeed is: "
							+ Integer.toString(BestDragTopSpeed)
							+ ", Top speed is: "
							+ Integer.toString(DragTopSpeed));
					logFpw.println("ShareIt-1" + ": BestEMTime is: "
							+ Integer.toString(BestEMTime) + ", EMTime is: "
							+ Integer.toString(EMTime));
					logFpw.println("ShareIt-1" + ": BestKFTime is: "
							+ Integer.toString(BestKFTime) + ", KFTime is: "
							+ Integer.toString(KFTime));
					logFpw.println("ShareIt-1" + ": BestQMTime is: "
							+ Integer.toString(BestQMTime) + ", QMTime is: "
							+ Integer.toString(QMTime));
					logFpw.println("ShareIt-1" + ": BestZ60Time is: "
							+ Integer.toString(BestZ60Time) + ", Z60TimeSec is: "
							+ Integer.toString(Z60TimeSec));
					logFpw.println("ShareIt-1"
							+ ": Trip distance is: "
							+ Long.toString(TripDistance) + " Km"
							+ ", Trip Time = " + Long.toString(TripTime)
							+ " min");
					logFpw.flush();

					Uri uri = Uri.fromFile(saveFile);

					// ACTION_SEND carries the file URI as the stream extra plus a subject and
					// text; the chooser lets the user pick the target app.
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("image/jpeg");
					// finally, add the screenshot uri to Intent
					sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
					sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { "ToEmailID@gmail.com" });
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
							"JoyRide App: My Drag Speed Stats");
					sharingIntent.putExtra(Intent.EXTRA_TEXT,
							"JoyRide App: My Drag Speed Stats");
					startActivity(Intent.createChooser(sharingIntent,
							"Share Via"));

				} else {
					logFpw.println("ERROR: Unable to save Page1 jpg");
					logFpw.flush();
				}

			} catch (Exception e) {
				// Any failure while saving or sharing is logged, and the capture is still cleaned
				// up below.
				e.printStackTrace(logFpw);
				logFpw.flush();
			}
			// The drawing cache is released here. recycle frees the cropped copy, or the cache
			// bitmap if the crop never ran; there is none when the view had no drawing cache.
			cur_view.destroyDrawingCache();
			if (bitmap != null) bitmap.recycle();
		}
	};
	/**
	 * Odometer value and its minute timestamp, loaded from and saved to the settings file; a VIN
	 * change resets both.
	 */
	static Long odometer = 0L, odometerTimeMin = 0L;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The activity counts as BACKGROUND until onStart runs; this timestamp starts the idle
        // clocks.
        MainActivityState = ActivityState.BACKGROUND;
        MainActivityStateUpdate = SystemClock.uptimeMillis();

        // Static fields keep their values when the activity is recreated in the same process.
        // Every piece of state is therefore reset here before the settings are read.
        int j;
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
        // Buttons and gauges are created in code here, so the worker threads always have non-null
        // views to update and tint.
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
        // Click listeners for clear MIL, settings, share, the two score buttons and save settings
        // are attached here.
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

        // Pager setup: the adapter supplies nine positions and the tab strip follows the pager.
        pager =  (ViewPager)findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // 4 dp converted to pixels for this screen, for example 8 px at density 2.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setViewPager(pager);
        tabLayout.setDividerColors(Color.BLACK);
        tabLayout.setSelectedIndicatorColors(Color.LTGRAY);
        // The listener maintains the wrap-around; only onPageSelected does any work.
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }
            // Wrap around: the first and last pages jump to the opposite real page
            @Override
            public void onPageSelected(int i) {
                int pages = adapter.getCount();
                if (i == 0) {
                    // Landing on copy 0 jumps, without animation, to position 7, the real last
                    // page; landing on copy 8 jumps to position 1.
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
        // The pager ends on position 1, the first real page.
        pager.setCurrentItem(2);
        pager.setCurrentItem(1);


        File Sfile;
        // Log files
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage must be mounted, and BasePath must exist or be creatable. Otherwise
            // sdcardPresent ends false and the private files directory is used.
            sdcardPresent = false;
            Toast.makeText(getApplicationContext(), "SD Memory card not found", Toast.LENGTH_SHORT).show();
        } else {
            sdcardPresent = true;
            Sfile = new File(BasePath);
            // mkdirs runs only when the directory is missing; its result decides whether external
            // storage is used.
            if (!Sfile.exists()) sdcardPresent = Sfile.mkdirs();
            if (!sdcardPresent) Toast.makeText(getApplicationContext(), "Unable to write to SD Memory card", Toast.LENGTH_SHORT).show();
        }
        // Records whether a settings file exists to be read.
        boolean SfilePresent = true;
        if (!sdcardPresent) {
            File Lfile = new File(getFilesDir(), "Debug.txt");
            Sfile = new File(getFilesDir(), "Settings.txt");
            // The log is appended to unless it has grown past 500000 bytes, in which case it is
            // truncated and started over; a missing log is created.
            if (!Lfile.exists()) {
                try {logFpw = new PrintWriter(new FileWriter(Lfile,false));} catch (IOException e) {   e.printStackTrace();}
            } else {
                try {  if (Lfile.length() > 500000) {logFpw = new PrintWriter(new FileWriter(Lfile,false));}
                else {logFpw = new PrintWriter(new FileWriter(Lfile,true));} } catch (IOException e) {   e.printStackTrace();}
            }
            if (!Sfile.exists()) SfilePresent = false;
        }

        else {
            Sfile = new File(SettingsFile);
            if (!(Sfile.exists())) {SfilePresent = false;}
            File logF = new File(LogFile);
            if (!(logF.exists())) {
                try {logFpw = new PrintWriter(new FileWriter(LogFile,false));} catch (IOException e) {   e.printStackTrace();}
            } else {
                try {  if (logF.length() > 500000) {logFpw = new PrintWriter(new FileWriter(LogFile,false));}
                else {logFpw = new PrintWriter(new FileWriter(LogFile,true));} } catch (IOException e) {   e.printStackTrace();}
            }
        }
        // A log file that cannot be opened for writing leaves the log on the error stream.
        if (logFpw == null) logFpw = new PrintWriter(System.err);
        // Separator and start marker, so that each run can be told apart in the appended log.
        logFpw.println("=====================================================================");
        logFpw.println("App ver 2015May03 OnCreate; At start");
        logFpw.flush();

        // Handler for uncaught errors on the UI thread. It logs the stack trace, stops and joins
        // every worker, then finishes and kills the process.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace(logFpw); logFpw.flush();
                EndApp = true;
                // Interrupt the worker threads and wait for each to end
                try {
                    // Each join is bounded. The worst case before the process is killed is 80 s
                    // for SendELMCmds plus 60 s for each of the other five threads: 80 + 5 × 60 =
                    // 380 s. A thread that onCreate did not reach is passed over.
                    if (SendELMCmds != null) { SendELMCmds.interrupt();  SendELMCmds.join(80000); }
                    SendELMCmds=null;
                    if (GetELMReplies != null) { GetELMReplies.interrupt(); GetELMReplies.join(60000); }
                    GetELMReplies=null;
                    if (OBD_Proc != null) { OBD_Proc.interrupt(); OBD_Proc.join(60000); }
                    OBD_Proc=null;
                    if (Result_Proc != null) { Result_Proc.interrupt(); Result_Proc.join(60000); }
                    Result_Proc=null;
                    if (GPS_Proc != null) { GPS_Proc.interrupt(); GPS_Proc.join(60000); }
                    GPS_Proc=null;
                    if (Messages != null) { Messages.interrupt(); Messages.join(60000); }
                    Messages=null;
                } catch (InterruptedException e1) { e1.printStackTrace(logFpw); logFpw.flush();
                }
                EndApp = false;

                // finish is followed by killProcess, so the whole process ends, workers included.
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        // read existing settings file
        BufferedReader SFbr = null;
        String[] splitL;
        // Settings format: one key=value per line, with keys compared ignoring case. A line that
        // splits into two parts sets the matching field; CarParkingLocation uses three parts (lat
        // and lng); anything else is logged. Because split drops trailing empty parts, a saved
        // empty value such as "carMake=" splits into one part, is logged as unexpected and leaves
        // the field at its reset value.
        if (SfilePresent) {
            try { SFbr = new BufferedReader(new FileReader(Sfile));
            }
            catch (FileNotFoundException e1) {
                e1.printStackTrace(logFpw); logFpw.flush();
                // A settings file that cannot be opened is read as an empty one.
                SFbr = new BufferedReader(new StringReader(""));
            }
            String line = "";
            // A read error leaves line as the empty string, which is logged as unexpected input
            // before the next read.
            try {
                line = SFbr.readLine();
            }
            catch (IOException e2) {
                e2.printStackTrace(logFpw); logFpw.flush();
            }

            // Numeric fields go through Long.valueOf or Integer.valueOf. A malformed number throws
            // an uncaught NumberFormatException, which the UI-thread handler turns into a full
            // shutdown.
            while (line != null) {
                splitL = line.split("=");
                if (splitL.length == 2) {
                    if (splitL[0].equalsIgnoreCase("BluetoothDeviceName"))
                        BluetoothDeviceName = splitL[1];
                    else
                        // UserID is accepted but ignored
                        if (splitL[0].equalsIgnoreCase("UserID")) { }
                    else
                        if (splitL[0].equalsIgnoreCase("UserPhone")) {
                            // A non-empty phone number marks the profile complete, so the settings
                            // screen is not opened.
                            UserPhone = splitL[1].trim();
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
                               // The protocol type is chosen by the first matching pattern, in the
                               // same order DoAuto_Proc uses. A stored "ISO157654CAN11/500" gives
                               // CAN11, and text that matches no pattern gives UNKNOWN.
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
                            logFpw.println("Unexpected input in settings file: "+line.toString());
                            logFpw.flush();
                        } // else
                } else if (splitL.length == 3) {
                    // CarParkingLocation=lat=lng restores the saved parking spot; the saved form
                    // null=null leaves it null.
                    if (splitL[0].equalsIgnoreCase("CarParkingLocation")) {
                        if (!splitL[1].equalsIgnoreCase("null")) {
                            CarParkingLocation = new Location("savedLocation");
                            // Double.valueOf reverses the Double.toString used by saveSettings; a
                            // malformed number throws and ends the app through the handler.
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
                // Close errors are printed to the standard error stream, not the log.
                SFbr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } // if SfilePresent

        // Device and OS details, logged once per start.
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
        // Every account whose name is an email address overwrites UserEmail, so the last matching
        // account wins over the saved value. UserEmail names the uploaded log files and is sent
        // with message posts.
        AccountManager am = AccountManager.get(getBaseContext());
        Account[] accounts = am.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                UserEmail = account.name;
                logFpw.println("User Email is: "+ UserEmail.toString() );
                logFpw.flush();
            }
        }

        // Without a phone number in settings, the profile screen is opened on top.
        if (!gotProfile) {
            Intent i = new Intent(getApplicationContext(), GetSettingsActivity.class);
            startActivity(i);
        }

        // The six workers are started here. Each installs its own uncaught-exception handler and
        // raises its own Linux priority once running; setPriority is called after start, so each
        // thread may begin at normal priority.
        SendELMCmds = new Thread(new Runnable() {
            public void run() {
                DoSendELMCmds();
            };
        }, "CarConnect SendELMCmds Thread");
        SendELMCmds.start();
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

      // The gravity listener is registered at the fastest rate, and only when the device has a
      // gravity sensor; otherwise the high-G counters stay at their loaded values.
      gravity = new Vector3();
      sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
      if(sensorManager.getSensorList(Sensor.TYPE_GRAVITY).size() > 0) {
        sensorManager.registerListener(gravityListener = new SensorEventListener() {
          public void onAccuracyChanged(Sensor sensor, int accuracy) {}
          public void onSensorChanged(SensorEvent event) {
                gravity.z = event.values[0];
                gravity.x = event.values[1];
                gravity.y = -event.values[2];
                // Vector length: a reading of (0, 9.8, 0) gives 9.8 and counts nothing.
                double g = Math.sqrt(gravity.x*gravity.x+gravity.y*gravity.y+gravity.z*gravity.z);
                // Above 20 a high-G event is counted, highGForce is set and Messages is
                // interrupted, so its 30-minute sleep ends and the alert email goes out. Above 17
                // only the lower counter is raised.
                if (g > 20) {
                    highGForce = true;
                    highGForceCnt++;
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

	/**
	 * Worker loop that repeats until EndApp is set. Each pass refreshes the three info buttons,
	 * starts location listeners if needed, consumes the odometer, speed and GPS queues, and ends
	 * the app when it is dead, idle in the background, or idle while visible.
	 * Many fields here are written by other threads and read by the worker loop. The queues are
	 * CopyOnWriteArrayList, so reads here do not throw ConcurrentModificationException while producers
	 * append.
	 */
	private void DoGPS_Proc()
    {
    	// Same shutdown handler as the other workers: log, stop and join all six threads in a
    	// fixed order, then finish and kill the process.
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
		// The loop runs at urgent-audio priority and paces itself with a 5-second sleep at the end
		// of each pass.
		android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    	while (EndApp == false) {

    		// A destroyed activity ends the process at once, before any work in the pass.
    		if (MainActivityState == ActivityState.DEAD) {
    			EndApp = true;
    			finish();
    			android.os.Process.killProcess(android.os.Process.myPid());
    			break;
    		}

    		// Info text 1: the VIN always, then year, fuel, coolant and a battery warning, each
    		// only when its value is known (fuel above 0, coolant above -100, voltage from 1 to
    		// 11999 mV).
    		String returnText = "Car VIN: " + Car_VIN.toString();

    		if (!carYear.equalsIgnoreCase(""))
    			returnText = returnText + "\nCar Year is: " + carYear.toString();
 
    		if (FuelLevel > 0)
    			returnText = returnText + "\nFuel Level is: " + Integer.toString(FuelLevel) + " %";
    		
    		if (EngineCoolantTemp > -100)
    			returnText = returnText + "\nEngine Temp is: " + Integer.toString(EngineCoolantTemp) + " Celsius";
    			
    		if ((BatteryVolatge > 0) && (BatteryVolatge < 12000))
    			returnText += "\nBattery Voltage is low. There maybe problem with battery or related system";

    		textBtnR1C1 = returnText.toString();

    		// Tints are applied in order, and each setColorFilter replaces the previous one. A
    		// known coolant value (-40 or higher) overrides the fuel tint, and a low battery
    		// overrides both: fuel at 50 % with coolant at 105 °C ends orange.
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
    		// Readiness text with the MIL off. 10 or more ready monitors pass, exactly 9 depends
    		// on the model year, and fewer are not ready. Pending DTC counts are appended as
    		// warnings.
    		if (EngineMIL_ON == false && TxMIL_ON == false) {
    			if (NumMonitorsReadyDTC >= 10) {
    				returnText = returnText + "Your vehicle is ready for and will pass emission checks.";
    			} else {
    				if (NumMonitorsReadyDTC >= 9) {
    					if (!carYear.equalsIgnoreCase("")) {
    						// A non-numeric year makes parseInt throw, ending the app through the
    						// uncaught handler. Years up to 2000 take the "will pass" branch,
    						// as the text below says.
    						if (Integer.parseInt(carYear) > 2000) {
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
    			// With a MIL on, the engine DTC count is reported first, and the transmission
    			// count only when the engine has none.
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
    			
    			// Readiness is reported as dropping when the since-cleared ready count is at least
    			// the current-cycle count; equal counts, including both 0, also trigger it.
    			if (NumMonitorsReadyDTC >= NumMonitorsReadyCycle) {
    				logFpw.println("Your vehicle's emission readiness is going down. It needs immediate repairs");
    				logFpw.flush();
    				returnText += "\nYour vehicle's emission readiness is going down. It needs immediate repairs.";
    			}
    			
    			// Fuel at or below 15 %, including -1 for unknown, asks for a fill-up; at or above
    			// 85 % says the tests will run later; levels in between add nothing.
    			if (FuelLevel <= 15 || FuelLevel >= 85) {
    				if (FuelLevel <= 15)
    					returnText += "\nFuel Level is low. Fill up so that vehicle tests can run properly.";
    				else
    					returnText += "\nFuel Level is high. Vehicle tests should run properly after sometime.";
    			}
    		}
    		
    		textBtnR2C1 = returnText.toString();
    		
    		// Tint for info 2: green at 10 or more ready monitors, orange below 9, none at exactly
    		// 9. Pending DTCs force orange and a MIL forces red, since later filters replace
    		// earlier ones.
    		runOnUiThread(new Runnable() {
    			public void run() {
    				tempBtnR2C1.setText(textBtnR2C1.toString());

    				tempBtnR2C1.getBackground().clearColorFilter();
    				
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

			// Starts the location listeners when LocManager is null, which holds on the first pass
			// and after a shutdown path released them. requestLocationUpdates is posted to the UI
			// thread because the call without a Looper argument delivers to the calling thread's
			// Looper, and this worker has none.
			if (LocManager == null) {
				
				LocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				
				if (LocManager != null) {
					
					if (LocManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
						
						GPSavailable = true;
						GPSenabled = LocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
						if (GPSenabled == true) {
							runOnUiThread(new Runnable() {
				    			public void run() {
				    				LocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, GPSLocListener);
				    			}});
							
							// The flag is set when the request is posted, before the UI thread has
							// run it.
							GPSLstnerStarted = true;
							
							// The last known GPS location seeds the bearing arrow, the distance
							// text, the home location and the heading before live updates arrive.
							Location CurrGPSLoc = LocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							
							if (CurrGPSLoc != null) {
							    if ((ImgViewBearing != null) && (CarParkingLocation != null)) {
							        Matrix m2 = ImgViewBearing.getImageMatrix();
							        int w = ImgViewBearing.getWidth();
							        int h = ImgViewBearing.getHeight();
							        RectF viewRect = new RectF(0, 0, w, h);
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
									if (dx > 1000.0f) {
										if (MilesUnits) {
											dist = String.format("%.2f", (dx/1609.34)) + " Miles";
										} else {
											dist = String.format("%.2f", (dx/1000.0f)) + " Kms";	
										}
									} else {
										dist = String.format("%.2f", dx) + " meters";	
									}
									
									final String distText = "Distance to car is = " + dist;
									// The matrix and the text are applied together on the UI
									// thread.
									runOnUiThread(new Runnable() {public void run() {
										if (MyCarDistance != null) {
											MyCarDistance.setText(distText);
										}
										ImgViewBearing.setImageMatrix(m2);
										ImgViewBearing.invalidate();
									}});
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
							
							// LOCKING until a first location exists, LOCKED when a last known
							// location was found.
							if (CurrGPSLoc == null)
								CurrGPSS = GPSState.LOCKING;
							else
								CurrGPSS = GPSState.LOCKED;
						} else {
							// GPS present but switched off: the state becomes OFF and the network
							// decides the home location.
							CurrGPSS = GPSState.OFF;
						}
					} else {
						logFpw.println("Location; GPS is unavailable on this device");
						logFpw.flush();
					}

					// The network listener is started whenever that provider exists and is
					// enabled.
					if (LocManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
						
						if (LocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							
							runOnUiThread(new Runnable() {
				    			public void run() {
				    				LocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, NetLocListener);
				    			}});
							
							NetLstnerStarted = true;

							Location CurrNetLoc = LocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							
							if (CurrNetLoc != null) {
								
								// The network location seeds the bearing arrow only when no GPS
								// locations are queued.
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
										
										final String distText = "Distance to car is = " + dist;
										runOnUiThread(new Runnable() {public void run() {
											if (MyCarDistance != null) {
												MyCarDistance.setText(distText);
											}
											ImgViewBearing.setImageMatrix(m2);
											ImgViewBearing.invalidate();
										}});
								    }
								}
							}
								
							// The network location sets the home location and heading only while
							// GPS is OFF; otherwise NetHeading is marked unknown.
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
				// LocManager is already held here, so only a listener that is not running yet is
				// started, for example GPS after the user enables it following a start with GPS
				// off.
				if ((GPSLstnerStarted == false) && (GPSavailable == true)) {
					GPSenabled = LocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if (GPSenabled == true) {

						runOnUiThread(new Runnable() {
			    			public void run() {
			    				LocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, GPSLocListener);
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
				
				// The network listener is retried the same way on each pass until it starts.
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
    		
			// Sizes are read once; the queues can grow while this pass works on them.
			Integer OdometerEngineSize = OdometerEngine.size();
			Integer OdometerTXSize = OdometerTX.size();

			// The engine odometer list shrinks by one entry per pass while more than one remains;
			// its values are not used for trip totals here.
			if (OdometerEngineSize > 1) {
				OdometerEngine.remove(0);
				OdometerEngineTime.remove(0);
			}
			
			int j;
			// Each transmission reading is differenced with the next one and the older one
			// removed, leaving only the newest. With readings [100, 103, 107] km at minutes [t,
			// t+5, t+12] and both totals at -1, TripDistance becomes 3 then 7 and TripTime 4 then
			// 11. A difference taken from a reading of 0, the baseline after codes are cleared, is
			// skipped.
			if (OdometerTXSize > 1) {
				for (j = 1; j < OdometerTXSize; j++) {
					if (OdometerTX.get(0) > 0) {
						if (TripDistance < 0) {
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
 			// Speed work needs at least two samples, so the head always has a successor to compare
 			// with.
 			if (OBD_SpeedSize > 1) {
  				if (OBD_SpeedSize > OBD_SpeedSize_Threshold.intValue()) {
					// Above the threshold, leading samples are dropped while the first two are
					// both zero. At most one zero is left ahead of the first moving sample. The time
					// list is trimmed with it, and the size is read again afterwards.
					for (j = 1; j < OBD_SpeedSize && ObdSpeed.get(0) == 0 && ObdSpeed.get(1) == 0; j++) {
						ObdSpeed.remove(0);
						ObdSpeedTime.remove(0);
					}
	 				OBD_SpeedSize = ObdSpeed.size();
				}
 				
 				// Drag timing runs only when the oldest sample is 0 km/h, which is treated as a
 				// standing start. Only one sample is removed per pass, so the same start is
 				// evaluated again on later passes as more samples arrive.
 				Long Speed0 = ObdSpeed.get(0);
				Long SpeedTime0 = ObdSpeedTime.get(0);
 				if (Speed0 == 0) {
 					float TdistM = 0;
					for (j = 1; j < OBD_SpeedSize; j++) {
						Long Cspeed = ObdSpeed.get(j);
 						// A top speed above the best raises BestDragTopSpeed and saves
 						// immediately.
 						if (Cspeed > DragTopSpeed) {
 							DragTopSpeed = Integer.parseInt(Long.toString(Cspeed));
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

 						// Distance in meters is km/h times the step in milliseconds, divided by
 						// 3600: 36 km/h for 1000 ms adds 10 m.
 						TdistM += Cspeed * (ObdSpeedTime.get(j) - ObdSpeedTime.get(j-1))/3600.0f;
						// Times are whole seconds from the start sample to a sample whose distance
						// falls in a narrow window: 200–202 m for the eighth mile, 303–307 m for
						// 1000 ft, 399–405 m for the quarter mile. A step that jumps over a
						// window, for example from 199 to 204 m, records no time for it.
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
							// Reached only past 405 m, since 399–405 is tested first; no later
							// sample can fall in any window.
							break;
						}
					}
 					
					// 0-60 time: the first sample between 96 and 100 km/h gives the time in
					// seconds from the start sample; only that first sample is used.
					for (j = 1; j < OBD_SpeedSize; j++) {
						Long SpeedDiff = ObdSpeed.get(j);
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
 				
 				// Braking check against the head sample. The first later sample more than 30 km/h
 				// slower is examined, and the search stops there. A drop reached in 3000–4600 ms
 				// counts as hard, under 3000 ms as very hard, and exactly 3000 ms as neither; both
 				// need more than 20 s since the last counted event. From 80 to 45 km/h in 2500 ms
 				// counts one very hard brake.
 				int SpeedDiff;
				for (j = 1; j < OBD_SpeedSize; j++) {
 					SpeedDiff = (int) (Speed0 - ObdSpeed.get(j));
 					if (SpeedDiff > 30) {
	 					Long InTime  = ObdSpeedTime.get(j) - SpeedTime0; //mSec
	 					Long HBSince = ObdSpeedTime.get(j) - HardBrakingAt;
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
 							// A drop with the same timestamp as the head counts as very hard.
 							logFpw.println("OBD: Found hard braking");
 							logFpw.flush();
	 						VeryHardBrakingCount ++;
 							HardBrakingAt = ObdSpeedTime.get(j);
	 					}
		 				break;
					}
 				}

				// One sample leaves per pass, so the window slides by one sample every 5 seconds,
				// or faster while the backlog is above the threshold and the sleep is skipped.
				ObdSpeed.remove(0);
				ObdSpeedTime.remove(0);
 			}
			
	 		// Times are printed through Float.toString, so 7 seconds shows as "7.0 sec".
	 		if (Z60TimeSec > 0 && BestZ60Time > 0) {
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

	 		// Drag text: each metric shows the current and best value, only the best, a lower
	 		// bound once the car has exceeded 10 km/h, or Unknown.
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

	 		// Trip text appears once TripDistance is positive; 0 or -1 shows just the label.
	 		if (TripDistance > 0) {
	 			returnText = "Trip Distance = " + Long.toString(TripDistance) + " Km";
	 			returnText += "\n================================";
	 			returnText += "\nTrip Time = " + Long.toString(TripTime) + " min";
	 		} else {
	 			returnText = "Trip Distance";
	 		}

	 		textBtn_trip_dist = returnText.toString();
	 		
	 		runOnUiThread(new Runnable() {public void run() {Btn_trip_dist.setText(textBtn_trip_dist.toString());}});
	 		
 			// GPS statistics come from the two oldest locations: the distance between them, the
 			// minutes between their timestamps, and their speeds in m/s. The older one is removed
 			// afterwards, so each pair is counted once.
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
			    // The hour of the newer location, in the device's time zone, decides night
			    // driving; the calendar is reused for it after today's date is formatted for the
			    // log.
			    today.setTimeInMillis(TmpTime1 * 60 * 1000);
			    date = today.getTime();
			    SimpleDateFormat format = new SimpleDateFormat("HH", Locale.US);
			    Integer DayHour = Integer.parseInt(format.format(date));
				Long TmpTimeDiff = TmpTime1 - TmpTime0;//minutes
				
				// Time and distance count toward the totals only when the newer location is
				// moving.
				if (TmpSpeed1 > 0) {
					GPSTotalTime += TmpTimeDiff;
					GPSTotalDist += (int) GPSDist;
				}
 				
 	    		logFpw.println("GPS: Today is: " + formattedDate0 );
 	    		logFpw.flush();
 	    		
 	    		// Speed bands in m/s. Both locations at 35 or more (126 km/h) add to the 80 band.
 	    		// The newer at 35 or more with the older from 26 (93.6 km/h) adds to the 60 band,
 	    		// as does the newer from 26 to under 35 with the older at 26 or more.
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

				// Hours 0 to 4 count, so night covers 00:00 to 04:59; only pairs whose newer
				// location moves above 20 m/s add distance.
				if (DayHour <= 4) {//midnight to 4 AM
					if (TmpSpeed1 > 20) {
						NightKms += Long.valueOf((int) TmpLoc0.distanceTo(TmpLoc1));	
					}
				}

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
			
			// Driving advice text: each rule that fires appends a line, and when none fires the
			// default advice is used.
			returnText = "";
			if (HardBrakingCount > 20 || VeryHardBrakingCount > 10) {
				returnText = "You are braking hard. Keep more distance from vehicle ahead";
				returnText = returnText + "\nYou are wearing vehicle tyres too much";
    		}
			if (MPH80Km > 5000) {
				// The == "" tests hold only while returnText is still the empty literal assigned
				// above; the first rule that fires replaces it with a new string.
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
    				
    				// Red also covers more than 20 high-G events, which have no advice line.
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
    		
    		// Same idle rule as the GPS listener: 5 minutes in the background without an OBD link
    		// releases the location listeners, stops the loops and finishes. The removals run on
    		// the UI thread in an order that nulls LocManager last.
    		if (MainActivityState == ActivityState.BACKGROUND && ELM_RDY == false) {
    			
    			//if this process is in background for more than 5 minutes AND OBD device is not connected, we can kill ourselves
    			if (SystemClock.uptimeMillis() - MainActivityStateUpdate > 300000) {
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
    			MainActivityStateUpdate = SystemClock.uptimeMillis();
    		}
    		
    		// Only VISIBLE counts here, the state set by onStart and onPause. While onResume's
    		// INTERACTING state holds, no timeout applies.
    		if ((MainActivityState == ActivityState.VISIBLE) && (ELM_RDY == false) && (SystemClock.uptimeMillis() - MainActivityStateUpdate > 1800000)) {
    			//if ELM device is not working and User keeps activity running for more than 30 minutes, stop
    			EndApp = true;
    			finish();
    			break;
    		}
    		try {
				// Above the speed backlog threshold the pass repeats without sleeping until the
				// queue is short enough.
				if (OBD_SpeedSize <= OBD_SpeedSize_Threshold.intValue())
					Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace(logFpw);
				logFpw.flush();
			}
    	}
    }

    // Message-handling loop: it uploads queued messages, downloads replies,
    // and queues them for display, and it sets a handler that shuts down the worker threads on error.
	private void Messages_Proc() {

		// Same shutdown handler as the other workers.
		Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable ex) {
				ex.printStackTrace(logFpw); logFpw.flush();

				MainActivity.EndApp=true;

				try {
					SendELMCmds.interrupt();
					SendELMCmds.join(80000);
					SendELMCmds=null;

					GetELMReplies.interrupt();
					GetELMReplies.join(60000);
					GetELMReplies=null;

					OBD_Proc.interrupt();
					OBD_Proc.join(60000);
					OBD_Proc=null;

					Result_Proc.interrupt();
					Result_Proc.join(60000);
					Result_Proc=null;

					GPS_Proc.interrupt();
					GPS_Proc.join(60000);
					GPS_Proc=null;

					Messages.interrupt();
					Messages.join(60000);
					Messages=null;

				} catch (InterruptedException e1) {
					e1.printStackTrace(logFpw); logFpw.flush();
				}

				MainActivity.EndApp=false;
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		android.os.Process.setThreadPriority(android.os.Process.myTid(),android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		Calendar today;
		Long timeMin;
		Integer MsgToUploadSize;

		// Each cycle ends with a 30-minute sleep; the gravity listener interrupts it so that an
		// alert goes out sooner.
		while(!EndApp) {
            today=Calendar.getInstance(); today.getTime();
			// Minutes since the epoch, compared with LastMsgUpload.
			timeMin = new Long(today.getTimeInMillis())/(1000*60);
			MsgToUploadSize=MsgToUpload.size();


			//check internet connectivity
			if( ((timeMin-LastMsgUpload)>240) ||  (MsgToUploadSize>0) || (gotMsgOnce==false) || (highGForce==true) ) {
				// The network is checked only when a post is due: more than 240 minutes since the
				// last success, a queued message, no success yet in this run, or a pending high-G
				// alert.
				cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if(cm!=null) {
					ni=cm.getActiveNetworkInfo();
					if( ni!=null ) {   //null check on ni, otherwise getState on ni throws NPE
						si=ni.getState();
						// Waits in 2 s steps only while the state is CONNECTING; any other state
						// ends the wait. NetworkInfo is a snapshot, so the active network is asked
						// again each step.
						while ((si!=null) && (!si.equals(NetworkInfo.State.CONNECTED)) && (si.equals(NetworkInfo.State.CONNECTING))) {
							try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
							ni=cm.getActiveNetworkInfo();
							si=(ni!=null) ? ni.getState() : null;
						}
						// After the connecting wait, only CONNECTED proceeds; any other state
						// skips this cycle.
						if( (si!=null) && (si.equals(NetworkInfo.State.CONNECTED)) ) {

							// The alert email goes first. highGForce is cleared whether or not an
							// address is set, so one event sends at most one email.
							if (highGForce==true) {
									if (!MainActivity.EmergencyEmailID.equalsIgnoreCase("")) {
										sendEmail(MainActivity.EmergencyEmailID.toString());
										logFpw.println("HighGForce: Sent alert email to id: " + MainActivity.EmergencyEmailID.toString());
										logFpw.flush();
									}
									else {
										logFpw.println("HighGForce: Alert email not sent because alertEmail id is not entered.");
										logFpw.flush();
									}
								highGForce=false;
							}

						   NetConnected=true;
							// Create a new HttpClient and Post Header
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("email", UserEmail));
							if( MsgToUploadSize>0  ) {
								nameValuePairs.add(new BasicNameValuePair("msg", MsgToUpload.get(0)));
							}
							else {
								nameValuePairs.add(new BasicNameValuePair("msg", ""));
							}

							@SuppressWarnings("deprecation")
							HttpClient httpclient = new DefaultHttpClient();
							HttpPost httppost = new HttpPost("https://messages-server.example/Messages.php");

							// Execute HTTP Post Request
							try {
								httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
								HttpResponse response = httpclient.execute(httppost);
								Integer ReturnCode= response.getStatusLine().getStatusCode();
								// Any status other than 200 or 201 leaves the message queued and
								// LastMsgUpload unchanged.
								if( (ReturnCode!=200) && (ReturnCode!=201) ) {
									// There was an error
							        logFpw.println("Messages ERROR: Upload http error code = "+Integer.toString(ReturnCode));
							        logFpw.println("Messages ERROR: HTTP Post Response from server = "+response.getStatusLine().getReasonPhrase());
							        logFpw.flush();
								}
								else { //HTTP Response ok, i.e. 200 or 201
									// Success removes only the posted head, so at most one queued
									// message goes out per cycle.
									if(MsgToUploadSize>0) {
										MsgToUpload.remove(0); //Messages transmitted
									}
									gotMsgOnce=true;
									LastMsgUpload=timeMin;

									// pickup responses for msgs
								    HttpEntity entity=response.getEntity();
								    if(entity!=null) {
								    	// The response replaces earlier downloads, so both lists
								    	// are cleared first.
								    	EmailFromDownload.removeAll(EmailFromDownload);
								    	MsgFromDownload.removeAll(MsgFromDownload);

										String responseBody = EntityUtils.toString(entity);
										// Lines are split on any run of CR or LF. 1 to 39 lines
										// are parsed, and 40 or more are logged as too many.
										String[] splitL=responseBody.split("[\\r\\n]+");
										if( (splitL.length>0) && (splitL.length<40) ) {
											for(int j = 0; j < splitL.length ; j++ ) {
												// Each line is split on "=;=" after non-printable
												// characters are removed. Three fields give a
												// speaker tag (the second field, cut to three
												// characters) and a message (the third); two fields
												// give a message with no tag. "x=;=abcdef=;=Hi"
												// yields tag "abc" and message "Hi".
												String[] splitLitems=splitL[j].trim().split("=;="); //split each received line
												if(splitLitems.length==3) {
													String SpkrID=splitLitems[1].replaceAll("[\\P{Print}]+","").trim();
													splitLitems[1]=SpkrID;
													String Msg=splitLitems[2].replaceAll("[\\P{Print}]+","").trim();
													splitLitems[2]=Msg;
													String SpkrID3L=SpkrID;
													if(SpkrID3L.length()>3) {SpkrID3L=SpkrID3L.substring(0, 3);} //take only the first 3 characters
													MsgFromDownload.add(splitLitems[2]);
													EmailFromDownload.add(SpkrID3L);
												}
												else if (splitLitems.length==2) {
													String Msg=splitLitems[1].replaceAll("[\\P{Print}]+","").trim();
													splitLitems[1]=Msg;
													MsgFromDownload.add(splitLitems[1]);
													EmailFromDownload.add("");
												}
												else {
											        logFpw.println("Messages ERROR: Expecting two or three fields in response line. Response is: "+responseBody);
											        logFpw.flush();
												}
											}

											// The chat list is rebuilt only once page 5 has been
											// created, and only when something was downloaded.
											if ((SVpage5 != null) && (SVpage5 instanceof RelativeLayout)) {
												if(MsgFromDownload.size()>0) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// The adapter is cleared and refilled in order with
															// alternating sides; the download lists are emptied
															// inside this same UI runnable after use.
															adapterListMsg.clear();
															adapterListMsg.notifyDataSetChanged();
															int j = 0;
															for ( j = 0; j < MsgFromDownload.size(); j++) {
																String emailS=EmailFromDownload.get(j);
																if( emailS.length()>0 )
																	adapterListMsg.add(new OneComment(MsgLeft, emailS +": "+ MsgFromDownload.get(j)));
													  			else
													  				adapterListMsg.add(new OneComment(MsgLeft, MsgFromDownload.get(j)));

													  			if(MsgLeft==false) { MsgLeft=true; } else { MsgLeft=false; } //alternate between left and right
										    				}
																EmailFromDownload.removeAll(EmailFromDownload);
													  			MsgFromDownload.removeAll(MsgFromDownload);
														}
													});
												}
											}
										}
										else if (splitL.length==0) {
									        logFpw.println("Messages ERROR: No Msg response lines received: "+responseBody);
									        logFpw.flush();
										}
										else if (splitL.length>10) {
									        logFpw.println("Messages ERROR: Too many response lines received. Num of splitLines is: "+Integer.toString(splitL.length));
									        logFpw.println("Messages ERROR: Too many response lines received. Response is:\n"+responseBody);
									        logFpw.flush();
										}
										else {
											//unexpected response received
									        logFpw.println("Messages ERROR: No Msg response lines received: "+responseBody);
									        logFpw.flush();
										}
								    }
								}
							} catch (ClientProtocolException clpe) {
						        logFpw.println("Messages ERROR: Protocol error = "+clpe.toString());
						        logFpw.flush();
							} catch (IOException ioe) {
						        logFpw.println("Messages ERROR: IO error = "+ioe.toString());
						        logFpw.flush();
							}
						}//successful connectivity
					}//ni!=null
				}//cm!=null
			}//timeMin

			//sleep for 30 min
			try {
    			// 30 minutes; an interrupt ends the sleep early and starts the next cycle.
    			Thread.sleep(1800000);
			} catch (InterruptedException e) {}
		}//while
	}

	/**
	 * Sender loop. While linked it writes the head of OBD_Cmds and refills the queue; while not
	 * linked it finds a paired adapter, connects over RFCOMM and queues the start-up commands. It
	 * sleeps 60 s per pass when unlinked, otherwise SleepTime or ten times it.
	 */
	private void DoSendELMCmds() {
		//The following is to catch any Uncaught exceptions in this thread.
		Thread.currentThread().setUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread,
							Throwable throwable) {
						throwable.printStackTrace(logFpw);
						logFpw.flush();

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

		// Output stream of the socket, set on each successful connect; it is only written while
		// ELM_RDY is true and mmSocket is set.
		OutputStream out = null;

		while (EndApp == false) {
			// Linked branch: the Bluetooth status button is tinted green every pass.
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
					// A command is written only while fewer than SentThreshold unanswered commands
					// are recorded, so the adapter is not flooded.
					if ((OBD_Cmds.isEmpty() == false)
							&& (OBD_SentCmds.size() < SentThreshold)) {
						String Scmd =  OBD_Cmds.get(0);
						out.write(Scmd.getBytes());
						out.flush();

						// Normalization for reply matching: drop the trailing carriage return,
						// remove whitespace, and pad short commands with XXXX.
						Scmd = Scmd.substring(0, Scmd.length() - 1);
						Scmd = Scmd.replaceAll("\\s+", "");
	                    //Remove all white space characters in command. Just in case.
						if (Scmd.length()<4) Scmd=Scmd+"XXXX";
						OBD_SentCmds.add(Scmd);
						OBD_Cmds.remove(0);

						// 01 00 gets an extra 4 × SleepTime (400 ms at 100) to answer.
						if (Scmd.equalsIgnoreCase("0100")) {
							try {
								Thread.sleep(SleepTime * 4);
							} catch (InterruptedException e) {
								e.printStackTrace(logFpw);
								logFpw.flush();
							}
						} else if (Scmd.startsWith("ATZ") == true) {

							// An adapter reset forgets replies, ECUs and protocol, so all of them
							// are learned again afterwards.
							OBD_Replies.removeAll(OBD_Replies);
							OBD_ECU_Names.removeAll(OBD_ECU_Names);
							OBD_ECU_IDs.removeAll(OBD_ECU_IDs);
							EngineECU = "";
							OBD_protocol = "";
							OBD_protocol_details = "";
							CurrProtocol = OBD_protocol_type.UNKNOWN;

							// VIN polling starts counting from zero after a reset.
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
							// Another reset may be queued from now on.
							doELMReset = false;
						} else if (Scmd.equalsIgnoreCase("ATSP0") == true) {

						}
					}

					// The queue is refilled only when it drops below 10 entries. One refill adds
					// 129 commands, plus 7 for the VIN block and 5 for the setup block when those
					// apply, so up to 141. 100 of them are the speed reads queued below.
					if (OBD_Cmds.size() < 10) {
						String cmd;
						// The setup block is repeated while no ECU is known or the protocol is
						// unknown.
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

						cmd = "01 0D"; //start with read of speed

						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);
						// VIN, Mode 9 support and ECU-name requests are repeated while no ECU is
						// known or fewer than 10 VIN requests have been counted.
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

						cmd = "01 0F"; //read Intake air temperature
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

						// The parser only ever sets monitor flags to true, so they are cleared
						// when the 01 01 request is queued and its answer fills them afresh.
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

						for (int j = 0; j < 11; j++) {
							TestSupportedCycle[j] = false;
							TestCompletedCycle[j] = false;
						}

						cmd = "01 41"; //read Monitor test availability
						cmd = cmd + "\r";
						OBD_Cmds.add(cmd);

						String Scmd = "01 0D"; //read speed
						Scmd = Scmd + "\r";
						// 100 speed reads end each refill, so most writes between refills are
						// speed requests feeding ObdSpeed.
						for (int j = 0; j < 100; j++) {
							OBD_Cmds.add(Scmd);
						}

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
						saveSettings();
					}
					// The link is marked down and the socket closed, so the next pass takes the
					// connect branch.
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
				// Unlinked branch: close any stale socket and look for an adapter among the paired
				// devices.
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
					// Bluetooth off: ask the user to enable it and try again after the 60-second
					// sleep.
					if (mBluetoothAdapter.isEnabled() == false) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, 777);
					} else {
						// Paired devices are listed again on each attempt and sorted into the OBD
						// and other lists.
						Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
						if (pairedDevices.size() > 0) {
							Bluetooth_OBD_Devices.removeAll(Bluetooth_OBD_Devices);
							Bluetooth_Other_Devices.removeAll(Bluetooth_Other_Devices);
							Bluetooth_OBD_Devices_Name.removeAll(Bluetooth_OBD_Devices_Name);
							Bluetooth_Other_Devices_Name.removeAll(Bluetooth_Other_Devices_Name);
							// There are paired devices. Get the name of each paired device.
							for (BluetoothDevice device : pairedDevices) {
								String tmpS = device.getName();
								// A device whose name is not known yet is passed over until a later try.
								if (tmpS == null) continue;
								if (tmpS.contains("OBD") || tmpS.contains("ELM327")) {
									Bluetooth_OBD_Devices_Name.add(tmpS);
									Bluetooth_OBD_Devices.add(device);
								} else {
									Bluetooth_Other_Devices_Name.add(tmpS);
									Bluetooth_Other_Devices.add(device);
								}
								// A device whose name equals the saved name is used directly,
								// without a dialog.
								if ((!(BluetoothDeviceName.equalsIgnoreCase(""))) && (tmpS.equalsIgnoreCase(BluetoothDeviceName))) {
									mBluetoothDevice = device;
								}
							}
	
							// Set mBluetoothDevice if it was not already set
							if (mBluetoothDevice == null) {
								// No saved match: a single OBD-named device is taken and its name
								// saved. Several OBD devices are offered in a dialog with a final
								// "not yet connected" entry; with none, all other paired devices
								// are offered.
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
										// n OBD names plus one extra entry. A pick below n selects
										// that device; the extra entry leaves mBluetoothDevice
										// null.
										String[] deviceList = new String[Bluetooth_OBD_Devices.size() + 1];
										for (int j = 0; j < deviceList.length - 1; j++) {
											deviceList[j] = Bluetooth_OBD_Devices_Name.get(j);
										}
										deviceList[deviceList.length - 1] = "OBD Device Not Yet Connected";
										alt_bld_BT1a.setItems(deviceList, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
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
								// Waits up to 20 one-second steps for a choice, then dismisses the
								// dialog. With no choice this pass ends, and the next search
								// starts after 60 s.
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
								// Without cached service UUIDs there is no SPP to find, and a later try asks again.
								if (Device_UUIDs == null) Device_UUIDs = new ParcelUuid[0];

								if (Device_UUIDs.length > 1) {
									logFpw.println("Paired OBD2 device has more than one UUID.");
									logFpw.flush();
								}

								//Device is at least paired. Look for the SPP UUID.
								for (ParcelUuid uuid : Device_UUIDs) {
									OBD_UUID = uuid;
									if (OBD_UUID.equals(SPPuuid)) break;
								}
								// Only a device offering SPP is connected.
								if (SPPuuid.equals(OBD_UUID)) {
									//Device has the SPP UUID. Connect to it and
									//get its output stream.
									try {
										// Any old socket is closed before a new insecure RFCOMM
										// socket is opened; connect blocks until it succeeds or
										// throws.
										if(mmSocket != null){
											try {
												mmSocket.close();
											} catch (IOException e) {e.printStackTrace();}
											mmSocket = null;
										}
										if (mmSocket == null){
											mmSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(OBD_UUID.getUuid());
											mmSocket.connect();
											// The start-up queue begins with echo and linefeeds
											// off, automatic protocol search, protocol display and
											// headers on. Headers are needed because the parser
											// reads the ECU address from them.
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
											
											// Set only after the queue is filled, so the sender's
											// next pass has commands to write.
											ELM_RDY=true;
											//End initializing the OBD2 device
											
											//Reset the location of the car
											CarParkingLocation=null;
											saveSettings();
											
											// While linked, the arrows are set to fixed angles of
											// 20 and 40 degrees and the distance text to Zero.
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
												runOnUiThread(new Runnable() {@Override public void run() {
													ImgViewHeading.setImageMatrix(m2);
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
												runOnUiThread(new Runnable() {@Override public void run() {ImgViewBearing.setImageMatrix(m2); ImgViewBearing.invalidate();}});
											}
											if(MyCarDistance != null) runOnUiThread(new Runnable() {@Override public void run() {MyCarDistance.setText("Distance to car is = Zero");}});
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
										// A connect failure leaves the link down; the sender
										// retries after its 60-second sleep.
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
									logFpw.println("Device UUID is not SSP: " + OBD_UUID);
									logFpw.flush();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast toast = Toast.makeText(getApplicationContext(), "Your bluetooth device is not OBD bluetooth device", Toast.LENGTH_LONG);
											toast.setGravity(Gravity.TOP, 0, 0);
											toast.show();
										}
									});
									// Forgetting the saved name makes the next pass choose a
									// device again.
									mBluetoothDevice = null;
									BluetoothDeviceName = "";
									OBD_UUID = null;
								}
							}
						} else { // There are no paired devices
							// No paired devices at all: an information dialog asks the user to
							// pair one.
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
					// No Bluetooth support: the dialog's EXIT button ends the process.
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
			try {
				// Pacing: 60 s while unlinked; 1 s (10 × SleepTime) until an ECU is known on a CAN
				// protocol; then 100 ms.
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

	/**
	 * Reader loop. While linked it collects bytes up to each '>' prompt and queues the lines in
	 * OBD_Replies. A null socket or a read error marks the link down and records the parking spot.
	 */
	private void DoGetELMReplies() {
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
		// -19 is a Linux thread priority, where lower numbers are more urgent, so this runs well
		// above the default.
		android.os.Process.setThreadPriority(myId, -19);

		while (!EndApp) {
			// Keep looking if mmSocket == null, meaning connection is not made
			if (mmSocket == null) {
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
					} catch (IOException e) {
						e.printStackTrace();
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
			// Without a link the reader idles in 1-second steps and keeps both status buttons red.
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
			try {
				StringBuilder res = new StringBuilder();
				// read until the '>' prompt arrives
				InputStream in = mmSocket.getInputStream();
				while (true) {
					// Each byte becomes one char, so the stream is handled as single-byte text. The
					// end of the stream means the adapter closed the link.
					int c = in.read();
					if (c < 0)
						throw new IOException("Bluetooth stream ended");
					byte b = (byte) c;
					if ((char) b == '>')
						break;
					res.append((char) b);
				}

				// The reply is trimmed, split on runs of CR/LF, and each line trimmed, so "41 0D
				// 32\r\r" becomes the single line "41 0D 32". A reply that is only whitespace
				// still queues one empty line, which OBD_Proc later logs and drops.
				String ress = res.toString().trim();
				String[] splitL = ress.split("[\\r\\n]+");
				for (int j = 0; j < splitL.length; j++) {
					OBD_Replies.add(splitL[j].toString().trim());
				}
				if (res.length() > 0) res.delete(0, res.length() - 1); // only want to delete up to,
													// not including, the last
													// char
				res.setLength(0);
				res.trimToSize();
			} catch (IOException e) {
				// A read error, including the end of the stream, is handled like a lost link:
				// parking spot recorded, socket closed, ELM_RDY cleared, status red.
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
	 * Reply dispatcher. It takes the head of OBD_Replies and classifies it, then either decodes it
	 * against up to three candidate commands from OBD_SentCmds or handles adapter messages such as
	 * AUTO, NO DATA, CAN ERROR and STOPPED.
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

		// How many sent commands beyond the first are offered as candidates, from 0 to 2. It grows
		// as replies arrive while enough commands are outstanding, and drops back to 0 when the
		// unlinked drain runs.
		int currP = 0;
		while (!EndApp) {
			// Reset on every pass, so these are empty unless the hex or AUTO branch below filled
			// them in this same pass.
			String cmd0 = "", cmd1 = "", cmd2 = "";
			// With no replies and no link, stale sent commands are drained one per pass.
			if (OBD_Replies.isEmpty()) {
				if (!ELM_RDY) {
					if (OBD_SentCmds.size() > 0) {
						OBD_SentCmds.remove(0);
						currP = 0;
					}
				}
			} else {
				
				String Reply = OBD_Replies.get(0);
				// Hex replies are decoded by DoOBDReplies_Proc, which also removes the lines it
				// consumes. Only uppercase hex digits and whitespace match here.
				if (Reply.matches("[0-9A-F\\s]+")) { // response is hexadecimal characters only
					numStopped = 0;
					switch (currP) {
					// Missing candidates are filled with blanks or XXXXXX, which never match the
					// mode and PID digits of a hex reply.
					case 0:
						if (OBD_SentCmds.size() > 0) {
							cmd0 = OBD_SentCmds.get(0);
						} else
							cmd0 = "XXXXXX";
						DoOBDReplies_Proc(Reply, cmd0, "        ", "        ");
						// After this reply, the next one may also be matched against the second
						// sent command.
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
					if (OBD_SentCmds.size() > 0) cmd0 = OBD_SentCmds.get(0);
					if (OBD_SentCmds.size() > 1) cmd1 = OBD_SentCmds.get(1);
					if (OBD_SentCmds.size() > 2) cmd2 = OBD_SentCmds.get(2);
					// ATDP in the third slot: the reply is applied, and the oldest sent entry is
					// dropped while more than three remain.
					if (cmd2.equalsIgnoreCase("ATDP")) {
						DoAuto_Proc(Reply);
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
								for (int j = 3; j < ytmpS; j++) {
									if (OBD_SentCmds.get(j).equalsIgnoreCase(
											"ATDP")) {
										found = true;
										// Entries 0 to j-3 are removed so that the matched ATDP
										// moves to index 2; with ATDP at index 5, indices 2, 1 and
										// 0 go.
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
					// For these adapter messages the sent entry is dropped only once the list
					// holds SentThreshold entries; the reply line is always removed.
					if (OBD_SentCmds.size() >= SentThreshold)
						OBD_SentCmds.remove(0);
					OBD_Replies.remove(0);
				} else if (Reply.startsWith("CAN ERROR")) {
					if (OBD_SentCmds.size() >= SentThreshold)
						OBD_SentCmds.remove(0);
					logFpw.println("Found CAN ERROR");
					logFpw.flush();
					// The check runs before the increment, so the first toast comes with the 7th
					// CAN ERROR and later ones with every 6th.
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
					// The dialog is built here and shown from the UI thread; a new builder is made
					// for every such reply.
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

					// Same counting as CAN ERROR: the toast appears on the 7th STOPPED with no hex
					// or OK reply in between, since those replies reset the count.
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

			// Sleeps 5 × SleepTime (500 ms) only when fewer than 10 lines wait, so a backlog is
			// worked off without pauses.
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

	void DoOBDReplies_Proc(String Reply, String cmd0, String cmd1, String cmd2) {
		
		String StripReply = Reply.replaceAll("[\\r\\n\\s]+", "");
		// Older-protocol replies need more than 12 hex digits once whitespace is removed.
		if ((Reply.startsWith("4") || Reply.startsWith("8")) && StripReply.length() > 12)
			{
				// With Mode 9 support known but no ECU-name PID, the first answering ECU is
				// registered as Engine: ID 10 after a 48 header, 12 otherwise.
				if (M9pids[0] && !M9pids[10] && OBD_ECU_Names.size() == 0) {
					if (Reply.startsWith("48"))
						OBD_ECU_IDs.add("10");
					else
						OBD_ECU_IDs.add("12");
					OBD_ECU_Names.add("Engine");
					logFpw.println("Added Engine ECU indirectly as: 10"); logFpw.flush();					
				}
				
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
							{
								tempBtnStatusOBD.getBackground().clearColorFilter();
								tempBtnStatusOBD.getBackground().setColorFilter(Color.rgb(178, 255, 102), PorterDuff.Mode.MULTIPLY);
							}
					});

				String s = Reply.replaceAll("[\\r\\n\\s]+", "");

				// Only logged: an older-protocol reply arrived while stored protocol text names a
				// CAN or unknown type.
				if ((CurrProtocol == OBD_protocol_type.UNKNOWN || CurrProtocol == OBD_protocol_type.CAN11 || CurrProtocol == OBD_protocol_type.CAN29) 
					&& !OBD_protocol.equalsIgnoreCase(""))
					{
						logFpw.println("Either current protocol type is not set or it is incorrect. Expected is PWM or VPW or KWP or ISO9141. Found: " + OBD_protocol.toString());
						logFpw.flush();
					}


				// Older layout: header in digits 0 to 5 with the ECU address at digits 4 and 5,
				// mode and PID at digits 6 to 9, data after that, and a checksum byte in the last
				// two digits. "486B104100BE3EB81132" gives ECU 10, MPID 4100 and value BE3EB811.
				String ECU = s.substring(4, 6);
				// Under 22 digits, the reply fits on one line.
				if (s.length() < 22)
					{
						// Single Line response
						String MPID = s.substring(6, 10);
						String ModeS = s.substring(6, 8);
						String pidS = s.substring(8, 10);
						String Value = s.substring(10, s.length() - 2);
						logFpw.println("Old Protocol - Single Line reply is: " + s.toString() + ". ECU is: " + ECU.toString() + ". MPID is: " + MPID.toString() + ". Value is: " + Value.toString());
						logFpw.flush();

						// A match on the third candidate drops the oldest sent entry while more
						// than three remain.
						if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
							{
								if (ModeS.equalsIgnoreCase("41"))
									CAN11_Mode1_Proc(ECU, pidS, Value);
								else if (ModeS.equalsIgnoreCase("49"))
									CAN11_Mode9_Proc(ECU, pidS, Value);
								else
									{
										logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
										logFpw.flush();
									}
								if (OBD_SentCmds.size() > 3)
									OBD_SentCmds.remove(0);

							}
						else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
							if (ModeS.equalsIgnoreCase("41"))
								CAN11_Mode1_Proc(ECU, pidS, Value);
							else if (ModeS.equalsIgnoreCase("49"))
								CAN11_Mode9_Proc(ECU, pidS, Value);
							else
								{
									logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
									logFpw.flush();
								}
						else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
							if (ModeS.equalsIgnoreCase("41"))
								CAN11_Mode1_Proc(ECU, pidS, Value);
							else if (ModeS.equalsIgnoreCase("49"))
								CAN11_Mode9_Proc(ECU, pidS, Value);
							else
								{
									logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
									logFpw.flush();
								}
						else if (!cmd2.trim().equalsIgnoreCase(""))
							{
								// No match among the three candidates: later sent commands are
								// searched. A match there removes entries 0 to j-3, so the matched
								// command ends up third.
								int tmpS = OBD_SentCmds.size();
								if (tmpS > 3)
									{
										boolean found = false;
										for (int j = 3; j < tmpS; j++)
											{
												if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
													{
														found = true;
														if (ModeS.equalsIgnoreCase("41"))
															CAN11_Mode1_Proc(ECU, pidS, Value);
														else if (ModeS.equalsIgnoreCase("49"))
															CAN11_Mode9_Proc(ECU, pidS, Value);
														else
															{
																logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																logFpw.flush();
															}
														for (int k = j - 3; k >= 0; k--)
															OBD_SentCmds.remove(k);
														break;
													}
											}
										if (!found)
											{
												if (OBD_SentCmds.size() >= SentThreshold)
													OBD_SentCmds.remove(0);
												logFpw.println("Response is for a command not sent. Response is: " + s.toString());
												logFpw.flush();
											}
									}
								else
									{
										if (OBD_SentCmds.size() >= SentThreshold)
											OBD_SentCmds.remove(0);
										logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
										logFpw.flush();
									}	
							}
						else
							{
								if (OBD_SentCmds.size() >= SentThreshold)
									OBD_SentCmds.remove(0);
								logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
								logFpw.flush();
							}
						
						// The single line is consumed whatever the match result.
						OBD_Replies.remove(0);
					}
				else
					{
						// Multi Line response
						List<String> tmp_OBD_Replies = new ArrayList<String>();
						List<String> tmp2_OBD_Replies = new ArrayList<String>();
						// Multi-line replies: following lines from the same ECU with at least 22
						// digits are collected until a line of 7 to 21 digits marks the next
						// reply; endI is the index before that line.
						int tmpS = OBD_Replies.size();
						tmp_OBD_Replies.add(s);
						tmp2_OBD_Replies.add(OBD_Replies.get(0));
						int endI = -1;
						// With four or fewer lines queued, the reply is left for a later pass.
						if (tmpS > 4)
							{
								for (int j = 1; j < tmpS; j++)
									{
										String tmpReply = OBD_Replies.get(j);
										String tmp2Reply = OBD_Replies.get(j);
										tmpReply = tmpReply.replaceAll("[\\r\\n\\s]+", "");
										int tmpReplyS = tmpReply.length();
										if (tmpReplyS > 6)
											{
												// A short line marks the start of the next reply
												if (tmpReplyS < 22)
													{
														endI = j - 1;
														break;
													}
												if (ECU.equalsIgnoreCase(tmpReply.substring(4, 6)))
													{
														tmp_OBD_Replies.add(tmpReply);
														tmp2_OBD_Replies.add(tmp2Reply);
													}
											}
									}
								// At least one further same-ECU line and a following shorter line
								// are needed to treat the reply as multi-line.
								if (endI > 0 && tmp_OBD_Replies.size() > 1)
									{
										// removeAll drops every queued line equal to a collected
										// one.
										OBD_Replies.removeAll(tmp2_OBD_Replies);
										// The lines share header, mode and PID, so sorting them as
										// text orders them by the message-count byte at digits 10
										// and 11.
										Collections.sort(tmp_OBD_Replies);
										String MPID = s.substring(6, 10);
										String ModeS = s.substring(6, 8);
										String pidS = s.substring(8, 10);
										// Values start at digit 12, after the count byte, and lose
										// the final checksum byte; the values of all lines are
										// concatenated in order.
										String Value = s.substring(12, s.length() - 2);
										logFpw.println("Old Protocol - Multi Line reply is: " + s.toString() + ". ECU is: " + ECU.toString() + ". MPID is: " + MPID.toString() + ". Value is: " + Value.toString());
										logFpw.flush();
										for (int k = 1; k < tmp_OBD_Replies.size(); k++)
											{
												String xTmp = tmp_OBD_Replies.get(k);
												Value += xTmp.substring(12, xTmp.length() - 2);
												s += "-" + xTmp;
											}
										logFpw.println("Old Protocol - Full Multi Line reply is: " + s.toString());
										logFpw.flush();
										tmp_OBD_Replies.removeAll(tmp_OBD_Replies);
										if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
											{
												if (ModeS.equalsIgnoreCase("41"))
													CAN11_Mode1_Proc(ECU, pidS, Value);
												else if (ModeS.equalsIgnoreCase("49"))
													CAN11_Mode9_Proc(ECU, pidS, Value);
												else
													{
														logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
														logFpw.flush();
													}
												if (OBD_SentCmds.size() > 3)
													OBD_SentCmds.remove(0);
											}
										else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
											if (ModeS.equalsIgnoreCase("41"))
												CAN11_Mode1_Proc(ECU, pidS, Value);
											else if (ModeS.equalsIgnoreCase("49"))
												CAN11_Mode9_Proc(ECU, pidS, Value);
											else
												{
													logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
													logFpw.flush();
												}
										else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
											if (ModeS.equalsIgnoreCase("41"))
												CAN11_Mode1_Proc(ECU, pidS, Value);
											else if (ModeS.equalsIgnoreCase("49"))
												CAN11_Mode9_Proc(ECU, pidS, Value);
											else
												{
													logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
													logFpw.flush();
												}
										else if (!cmd2.trim().equalsIgnoreCase(""))
											{
												int ytmpS = OBD_SentCmds.size();
												if (ytmpS > 3)
													{
														boolean found = false;
														for (int j = 3; j < ytmpS; j++)
															{
																if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
																	{
																		found = true;
																		if (ModeS.equalsIgnoreCase("41"))
																			CAN11_Mode1_Proc(ECU, pidS, Value);
																		else if (ModeS.equalsIgnoreCase("49"))
																			CAN11_Mode9_Proc(ECU, pidS, Value);
																		else
																			{
																				logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																				logFpw.flush();
																			}
																		for (int k = j - 3; k >= 0; k--)
																			OBD_SentCmds.remove(k);
																		break;
																	}
															}
														if (!found)
															{
																if (OBD_SentCmds.size() >= SentThreshold)
																	OBD_SentCmds.remove(0);
																logFpw.println("Response is for a command not sent. Response is: " + s.toString());
																logFpw.flush();
															}
													}
												else
													{
														if (OBD_SentCmds.size() >= SentThreshold)
															OBD_SentCmds.remove(0);
														logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
														logFpw.flush();
													}	
											}
										else
											{
												if (OBD_SentCmds.size() >= SentThreshold)
													OBD_SentCmds.remove(0);
												logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
												logFpw.flush();
											}
									}
								else if (endI >= 0 && tmp_OBD_Replies.size() == 1)
									{
										// Single line carrying a message count byte
										OBD_Replies.removeAll(tmp2_OBD_Replies);
										// Only the head line was collected, so its value is read
										// after the count byte as a single reply.
										String MPID = s.substring(6, 10);
										String ModeS = s.substring(6, 8);
										String pidS = s.substring(8, 10);
										String Value = s.substring(12, s.length() - 2);
										logFpw.println("Old Protocol - Single line with message count byte reply is: " + s.toString() + ". ECU is: " + ECU.toString() + ". MPID is: " + MPID.toString() + ". Value is: " + Value.toString());
										logFpw.flush();
										tmp_OBD_Replies.removeAll(tmp_OBD_Replies);
										if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
											{
												if (ModeS.equalsIgnoreCase("41"))
													CAN11_Mode1_Proc(ECU, pidS, Value);
												else if (ModeS.equalsIgnoreCase("49"))
													CAN11_Mode9_Proc(ECU, pidS, Value);
												else
													{
														logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
														logFpw.flush();
													}
												if (OBD_SentCmds.size() > 3)
													OBD_SentCmds.remove(0);
											}
										else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
											if (ModeS.equalsIgnoreCase("41"))
												CAN11_Mode1_Proc(ECU, pidS, Value);
											else if (ModeS.equalsIgnoreCase("49"))
												CAN11_Mode9_Proc(ECU, pidS, Value);
											else
												{
													logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
													logFpw.flush();
												}
										else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
											if (ModeS.equalsIgnoreCase("41"))
												CAN11_Mode1_Proc(ECU, pidS, Value);
											else if (ModeS.equalsIgnoreCase("49"))
												CAN11_Mode9_Proc(ECU, pidS, Value);
											else
												{
													logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
													logFpw.flush();
												}
										else if (!cmd2.trim().equalsIgnoreCase(""))
											{
												int ytmpS = OBD_SentCmds.size();
												if (ytmpS > 3)
													{
														boolean found = false;
														for (int j = 3; j < ytmpS; j++)
															{
																if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
																	{
																		found = true;
																		if (ModeS.equalsIgnoreCase("41"))
																			CAN11_Mode1_Proc(ECU, pidS, Value);
																		else if (ModeS.equalsIgnoreCase("49"))
																			CAN11_Mode9_Proc(ECU, pidS, Value);
																		else
																			{
																				logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																				logFpw.flush();
																			}
																		for (int k = j - 3; k >= 0; k--)
																			OBD_SentCmds.remove(k);
																		break;
																	}
															}
														if (!found)
															{
																if (OBD_SentCmds.size() >= SentThreshold)
																	OBD_SentCmds.remove(0);
																logFpw.println("Response is for a command not sent. Response is: " + s.toString());
																logFpw.flush();
															}
													}
												else
													{
														if (OBD_SentCmds.size() >= SentThreshold)
															OBD_SentCmds.remove(0);
														logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
														logFpw.flush();
													}	
											}
										else
											{
												if (OBD_SentCmds.size() >= SentThreshold)
													OBD_SentCmds.remove(0);
												logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
												logFpw.flush();
											}
									}
								else
									{
										// Neither case applies, so the reply stays at the head and
										// is tried again on a later pass.
										logFpw.println("ERROR: Old Protocol Expecting single line response with message count byte - reply is: " + s.toString() + " endI is: " + Integer.toString(endI) + " tmp_OBD_Replies size is: " + Integer.toString(tmp_OBD_Replies.size()));
										logFpw.flush();
									}
							}
					}
			}
		else if (Reply.startsWith("7E") && StripReply.length() > 9)
			{
				// A 7E header means 11-bit CAN, so the protocol type is set from the reply itself.
				CurrProtocol = OBD_protocol_type.CAN11;
				if (M9pids[0] && !M9pids[10] && OBD_ECU_Names.size() == 0) {
					// Implicit engine registration uses the 7E8 address.
					OBD_ECU_IDs.add("7E8");
					OBD_ECU_Names.add("Engine");
					logFpw.println("Added Engine ECU indirectly as: 7E8"); logFpw.flush();					
				}
				
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
							{
								tempBtnStatusOBD.getBackground().clearColorFilter();
								tempBtnStatusOBD.getBackground().setColorFilter(Color.rgb(178, 255, 102), PorterDuff.Mode.MULTIPLY);
							}
					});

				String s = Reply.replaceAll("[\\r\\n\\s]+", "");

				if (CurrProtocol != OBD_protocol_type.CAN11 && !OBD_protocol.equalsIgnoreCase(""))
					{
						logFpw.println("Either current protocol type is not set or it is incorrect. Expected CAN11 Bus. Found: " + OBD_protocol.toString());
						logFpw.flush();
					}


				// 11-bit layout: a three-digit ID, then the PCI digit, where 0 marks a single
				// frame whose length byte (digits 3 and 4) counts the mode, PID and data bytes.
				// "7E803410D32" gives ECU 7E8 and length 3, so (3 - 2) × 2 = 2 data digits, MPID
				// 410D and value 32.
				String ECU = s.substring(0, 3);
				if (s.substring(3, 4).equalsIgnoreCase("0"))
					{
						// Single Line response
						int numB = (Integer.parseInt(s.substring(3, 5).toString(), 16) - 2) * 2;
						String MPID = s.substring(5, 9);
						String ModeS = s.substring(5, 7);
						String pidS = s.substring(7, 9);
						String Value = s.substring(9, s.length());
						// A single frame must carry exactly the announced number of data digits;
						// otherwise it is logged and dropped.
						if (Value.length() == numB)
							{
								if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
									{
										if (ModeS.equalsIgnoreCase("41"))
											CAN11_Mode1_Proc(ECU, pidS, Value);
										else if (ModeS.equalsIgnoreCase("49"))
											CAN11_Mode9_Proc(ECU, pidS, Value);
										else
											{
												logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
												logFpw.flush();
											}
										if (OBD_SentCmds.size() > 3)
											OBD_SentCmds.remove(0);
									}
								else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
									if (ModeS.equalsIgnoreCase("41"))
										CAN11_Mode1_Proc(ECU, pidS, Value);
									else if (ModeS.equalsIgnoreCase("49"))
										CAN11_Mode9_Proc(ECU, pidS, Value);
									else
										{
											logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
											logFpw.flush();
										}
								else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
									if (ModeS.equalsIgnoreCase("41"))
										CAN11_Mode1_Proc(ECU, pidS, Value);
									else if (ModeS.equalsIgnoreCase("49"))
										CAN11_Mode9_Proc(ECU, pidS, Value);
									else
										{
											logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
											logFpw.flush();
										}
								else if (!cmd2.trim().equalsIgnoreCase(""))
									{
										int tmpS = OBD_SentCmds.size();
										if (tmpS > 3)
											{
												boolean found = false;
												for (int j = 3; j < tmpS; j++)
													{
														if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
															{
																found = true;
																if (ModeS.equalsIgnoreCase("41"))
																	CAN11_Mode1_Proc(ECU, pidS, Value);
																else if (ModeS.equalsIgnoreCase("49"))
																	CAN11_Mode9_Proc(ECU, pidS, Value);
																else
																	{
																		logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																		logFpw.flush();
																	}
																for (int k = j - 3; k >= 0; k--)
																	OBD_SentCmds.remove(k);
																break;
															}
													}
												if (!found)
													{
														if (OBD_SentCmds.size() >= SentThreshold)
															OBD_SentCmds.remove(0);
														logFpw.println("Response is for a command not sent. Response is: " + s.toString());
														logFpw.flush();
													}
											}
										else
											{
												if (OBD_SentCmds.size() >= SentThreshold)
													OBD_SentCmds.remove(0);
												logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
												logFpw.flush();
											}	
									}
								else
									{
										if (OBD_SentCmds.size() >= SentThreshold)
											OBD_SentCmds.remove(0);
										logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
										logFpw.flush();
									}
							}
						else
							{
								logFpw.println("Unsupported response found: " + s.toString());
								logFpw.println("Value: Expected size=" + Integer.toString(numB) + "; Found size=" + Integer.toString(Value.length()));
								logFpw.flush();
							}
						OBD_Replies.remove(0);
					}
				else
					{
						// Multi Line response
						List<String> tmp_OBD_Replies = new ArrayList<String>();
						List<String> tmp2_OBD_Replies = new ArrayList<String>();
						// Multi-frame: the head is the first frame, with PCI 1 and its length at
						// digits 5 and 6. Later frames from the same ID are collected until the
						// next single frame (PCI 0).
						int tmpS = OBD_Replies.size();
						tmp_OBD_Replies.add(s);
						tmp2_OBD_Replies.add(OBD_Replies.get(0));
						String MPID;
						String ModeS;
						String pidS;
						String Value;
						int endI = -1;
						if (tmpS > 1)
							{
								for (int j = 1; j < tmpS; j++)
									{
										String tmpReply = OBD_Replies.get(j);
										String tmp2Reply = OBD_Replies.get(j);
										tmpReply = tmpReply.replaceAll("[\\r\\n\\s]+", "");
										int tmpReplyS = tmpReply.length();
										if (tmpReplyS > 4)
											{										
												if (tmpReply.substring(3, 4).equalsIgnoreCase("0"))
													{
														endI = j - 1;
														break;
													}
												if (ECU.equalsIgnoreCase(tmpReply.substring(0, 3)))
													{
														tmp_OBD_Replies.add(tmpReply);
														tmp2_OBD_Replies.add(tmp2Reply);
													}
											}
									}
								// If no single frame follows yet, nothing is removed and the head is
								// parsed again later. When the very next line already is one, the
								// head is taken alone.
								if (endI >= 0)
									{
										OBD_Replies.removeAll(tmp2_OBD_Replies);
										// Sorting as text orders the consecutive frames by their
										// sequence digit (7E821, 7E822, ...).
										Collections.sort(tmp_OBD_Replies);
										// Expected data digits are (length - 2) × 2, so a
										// first-frame length of 0x14 expects 36. Consecutive
										// frames contribute everything after digit 4, so padding
										// can make Value longer, which is accepted.
										int numB = (Integer.parseInt(s.substring(5, 7).toString(), 16) - 2) * 2;
										MPID = s.substring(7, 11);
										ModeS = s.substring(7, 9);
										pidS = s.substring(9, 11);
										// For Mode 9 the value keeps its leading count byte; the
										// VIN decoder strips the control character that byte
										// produces.
										Value = s.substring(11, s.length());
										for (int k = 1; k < tmp_OBD_Replies.size(); k++)
											{
												String xTmp = tmp_OBD_Replies.get(k);
												Value += xTmp.substring(5, xTmp.length());
												s += "-" + xTmp;
											}
										tmp_OBD_Replies.removeAll(tmp_OBD_Replies);
										if (Value.length() >= numB)
											{
												if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
													{
														if (ModeS.equalsIgnoreCase("41"))
															CAN11_Mode1_Proc(ECU, pidS, Value);
														else if (ModeS.equalsIgnoreCase("49"))
															CAN11_Mode9_Proc(ECU, pidS, Value);
														else
															{
																logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																logFpw.flush();
															}
														if (OBD_SentCmds.size() > 3)
															OBD_SentCmds.remove(0);
														
													}
												else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
													if (ModeS.equalsIgnoreCase("41"))
														CAN11_Mode1_Proc(ECU, pidS, Value);
													else if (ModeS.equalsIgnoreCase("49"))
														CAN11_Mode9_Proc(ECU, pidS, Value);
													else
														{
															logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
															logFpw.flush();
														}
												else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
													if (ModeS.equalsIgnoreCase("41"))
														CAN11_Mode1_Proc(ECU, pidS, Value);
													else if (ModeS.equalsIgnoreCase("49"))
														CAN11_Mode9_Proc(ECU, pidS, Value);
													else
														{
															logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
															logFpw.flush();
														}
												else if (!cmd2.trim().equalsIgnoreCase(""))
													{
														int ytmpS = OBD_SentCmds.size();
														if (ytmpS > 3)
															{
																boolean found = false;
																for (int j = 3; j < ytmpS; j++)
																	{
																		if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
																			{
																				found = true;
																				if (ModeS.equalsIgnoreCase("41"))
																					CAN11_Mode1_Proc(ECU, pidS, Value);
																				else if (ModeS.equalsIgnoreCase("49"))
																					CAN11_Mode9_Proc(ECU, pidS, Value);
																				else
																					{
																						logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																						logFpw.flush();
																					}
																				for (int k = j - 3; k >= 0; k--)
																					OBD_SentCmds.remove(k);
																				break;
																			}
																	}
																if (!found)
																	{
																		if (OBD_SentCmds.size() >= SentThreshold)
																			OBD_SentCmds.remove(0);
																		logFpw.println("Response is for a command not sent. Response is: " + s.toString());
																		logFpw.flush();
																	}
															}
														else
															{
																if (OBD_SentCmds.size() >= SentThreshold)
																	OBD_SentCmds.remove(0);
																logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
																logFpw.flush();
															}	
													}
												else
													{
														if (OBD_SentCmds.size() >= SentThreshold)
															OBD_SentCmds.remove(0);
														logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
														logFpw.flush();
													}
											}
										else
											{
												logFpw.println("Unsupported response found: " + s.toString());
												logFpw.println("Value: Expected size=" + Integer.toString(numB) + "; Found size=" + Integer.toString(Value.length()));
												logFpw.flush();
											}
									}
							}
					}
			}
		else if (Reply.startsWith("18") && StripReply.length() > 14)
			{
				// An 18 header means 29-bit CAN.
				CurrProtocol = OBD_protocol_type.CAN29;
				if (M9pids[0] && !M9pids[10] && OBD_ECU_Names.size() == 0) {
					OBD_ECU_IDs.add("10");
					OBD_ECU_Names.add("Engine");
					logFpw.println("Added Engine ECU indirectly as: 10"); logFpw.flush();					
				}
				
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
							{
								tempBtnStatusOBD.getBackground().clearColorFilter();
								tempBtnStatusOBD.getBackground().setColorFilter(Color.rgb(178, 255, 102), PorterDuff.Mode.MULTIPLY);
							}
					});

				String s = Reply.replaceAll("[\\r\\n\\s]+", "");

				if (CurrProtocol != OBD_protocol_type.CAN29 && !OBD_protocol.equalsIgnoreCase(""))
					{
						logFpw.println("Either current protocol type is not set or it is incorrect. Expected CAN29 Bus. Found: " + OBD_protocol.toString());
						logFpw.flush();
					}


				// 29-bit layout: an eight-digit ID whose last two digits name the ECU, then the
				// PCI at digit 8. "18DAF11003410D32" gives ECU 10, length 3, MPID 410D and value
				// 32.
				String ECU = s.substring(6, 8);
				if (s.substring(8, 9).equalsIgnoreCase("0"))
					{
						// Single Line response
						int numB = (Integer.parseInt(s.substring(8, 10).toString(), 16) - 2) * 2;
						String MPID = s.substring(10, 14);
						String ModeS = s.substring(10, 12);
						String pidS = s.substring(12, 14);
						String Value = s.substring(14, s.length());
						if (Value.length() == numB)
							{
								if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
									{
										if (ModeS.equalsIgnoreCase("41"))
											CAN11_Mode1_Proc(ECU, pidS, Value);
										else if (ModeS.equalsIgnoreCase("49"))
											CAN11_Mode9_Proc(ECU, pidS, Value);
										else
											{
												logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
												logFpw.flush();
											}
										if (OBD_SentCmds.size() > 3)
											OBD_SentCmds.remove(0);
									}
								else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
									if (ModeS.equalsIgnoreCase("41"))
										CAN11_Mode1_Proc(ECU, pidS, Value);
									else if (ModeS.equalsIgnoreCase("49"))
										CAN11_Mode9_Proc(ECU, pidS, Value);
									else
										{
											logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
											logFpw.flush();
										}
								else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
									if (ModeS.equalsIgnoreCase("41"))
										CAN11_Mode1_Proc(ECU, pidS, Value);
									else if (ModeS.equalsIgnoreCase("49"))
										CAN11_Mode9_Proc(ECU, pidS, Value);
									else
										{
											logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
											logFpw.flush();
										}
								else if (!cmd2.trim().equalsIgnoreCase(""))
									{
										int tmpS = OBD_SentCmds.size();
										if (tmpS > 3)
											{
												boolean found = false;
												for (int j = 3; j < tmpS; j++)
													{
														if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
															{
																if (ModeS.equalsIgnoreCase("41"))
																	CAN11_Mode1_Proc(ECU, pidS, Value);
																else if (ModeS.equalsIgnoreCase("49"))
																	CAN11_Mode9_Proc(ECU, pidS, Value);
																else
																	{
																		logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																		logFpw.flush();
																	}
																for (int k = j - 3; k >= 0; k--)
																	OBD_SentCmds.remove(k);
																found = true;
																break;
															}
													}
												if (!found)
													{
														if (OBD_SentCmds.size() >= SentThreshold)
															OBD_SentCmds.remove(0);
														logFpw.println("Response is for a command not sent. Response is: " + s.toString());
														logFpw.flush();
													}
											}
										else
											{
												if (OBD_SentCmds.size() >= SentThreshold)
													OBD_SentCmds.remove(0);
												logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
												logFpw.flush();
											}	
									}
								else
									{
										if (OBD_SentCmds.size() >= SentThreshold)
											OBD_SentCmds.remove(0);
										logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
										logFpw.flush();
									}
							}
						else
							{
								logFpw.println("Unsupported response found: " + s.toString());
								logFpw.println("Value: Expected size=" + Integer.toString(numB) + "; Found size=" + Integer.toString(Value.length()));
								logFpw.flush();
							}
						OBD_Replies.remove(0);
					}
				else
					{
						// Multi Line response
						List<String> tmp_OBD_Replies = new ArrayList<String>();
						List<String> tmp2_OBD_Replies = new ArrayList<String>();
						// Multi-frame: the first-frame length is at digits 10 and 11, mode and PID
						// at 12 to 15, and data after them; consecutive frames give everything
						// after digit 9.
						int tmpS = OBD_Replies.size();
						tmp_OBD_Replies.add(s);
						tmp2_OBD_Replies.add(OBD_Replies.get(0));
						String MPID;
						String ModeS;
						String pidS;
						String Value;
						int endI = -1;
						if (tmpS > 1)
							{
								for (int j = 1; j < tmpS; j++)
									{
										String tmpReply = OBD_Replies.get(j);
										String tmp2Reply = OBD_Replies.get(j);
										tmpReply = tmpReply.replaceAll("[\\r\\n\\s]+", "");
										int tmpReplyS = tmpReply.length();
										if (tmpReplyS > 9)
											{										
												if (tmpReply.substring(8, 9).equalsIgnoreCase("0"))
													{
														endI = j - 1;
														break;
													}
												if (ECU.equalsIgnoreCase(tmpReply.substring(6, 8)))
													{
														tmp_OBD_Replies.add(tmpReply);
														tmp2_OBD_Replies.add(tmp2Reply);
													}
											}
									}
								// Without a following single frame this branch returns without
								// removing anything, so the head is parsed again later.
								if (endI >= 0)
									{
										OBD_Replies.removeAll(tmp2_OBD_Replies);
										Collections.sort(tmp_OBD_Replies);
										int numB = (Integer.parseInt(s.substring(10, 12).toString(), 16) - 2) * 2;
										MPID = s.substring(12, 16);
										ModeS = s.substring(12, 14);
										pidS = s.substring(14, 16);
										Value = s.substring(16, s.length());
										logFpw.println("MPID is: " + MPID.toString() + " Value is: " + Value.toString());
										logFpw.flush();
										for (int k = 1; k < tmp_OBD_Replies.size(); k++)
											{
												String xTmp = tmp_OBD_Replies.get(k);
												Value += xTmp.substring(10, xTmp.length());
												s += "-" + xTmp;
											}
										tmp_OBD_Replies.removeAll(tmp_OBD_Replies);
										if (Value.length() >= numB)
											{
												if (MPID.substring(1, 4).equalsIgnoreCase(cmd2.substring(1, 4)))
													{
														if (ModeS.equalsIgnoreCase("41"))
															CAN11_Mode1_Proc(ECU, pidS, Value);
														else if (ModeS.equalsIgnoreCase("49"))
															CAN11_Mode9_Proc(ECU, pidS, Value);
														else
															{
																logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																logFpw.flush();
															}
														if (OBD_SentCmds.size() > 3)
															OBD_SentCmds.remove(0);
													}
												else if (MPID.substring(1, 4).equalsIgnoreCase(cmd1.substring(1, 4)))
													if (ModeS.equalsIgnoreCase("41"))
														CAN11_Mode1_Proc(ECU, pidS, Value);
													else if (ModeS.equalsIgnoreCase("49"))
														CAN11_Mode9_Proc(ECU, pidS, Value);
													else
														{
															logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
															logFpw.flush();
														}
												else if (MPID.substring(1, 4).equalsIgnoreCase(cmd0.substring(1, 4)))
													if (ModeS.equalsIgnoreCase("41"))
														CAN11_Mode1_Proc(ECU, pidS, Value);
													else if (ModeS.equalsIgnoreCase("49"))
														CAN11_Mode9_Proc(ECU, pidS, Value);
													else
														{
															logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
															logFpw.flush();
														}
												else if (!cmd2.trim().equalsIgnoreCase(""))
													{
														int ytmpS = OBD_SentCmds.size();
														if (ytmpS > 3)
															{
																boolean found = false;
																for (int j = 3; j < ytmpS; j++)
																	{
																		if (MPID.substring(1, 4).equalsIgnoreCase(OBD_SentCmds.get(j).substring(1,4)))
																			{
																				if (ModeS.equalsIgnoreCase("41"))
																					CAN11_Mode1_Proc(ECU, pidS, Value);
																				else if (ModeS.equalsIgnoreCase("49"))
																					CAN11_Mode9_Proc(ECU, pidS, Value);
																				else
																					{
																						logFpw.println("Reply for mode other than 41 and 49 found. Reply is: " + s.toString());
																						logFpw.flush();
																					}
																				for (int k = j - 3; k >= 0; k--)
																					OBD_SentCmds.remove(k);
																				found = true;
																				break;
																			}
																	}
																if (!found)
																	{
																		if (OBD_SentCmds.size() >= SentThreshold)
																			OBD_SentCmds.remove(0);
																		logFpw.println("Response is for a command not sent. Response is: " + s.toString());
																		logFpw.flush();
																	}
															}
														else
															{
																if (OBD_SentCmds.size() >= SentThreshold)
																	OBD_SentCmds.remove(0);
																logFpw.println("Expecting response for cmd: " + cmd0.toString() + "; Found response for cmd: " + MPID.toString());
																logFpw.flush();
																return;
															}	
													}
												else
													{
														if (OBD_SentCmds.size() >= SentThreshold)
															OBD_SentCmds.remove(0);
														logFpw.println("cmd2 is empty. So not checking if response is for future command. Response is: " + s.toString());
														logFpw.flush();
														return;
													}
											}
										else
											{
												logFpw.println("Unsupported response found: " + s.toString());
												logFpw.println("Value: Expected size=" + Integer.toString(numB) + "; Found size=" + Integer.toString(Value.length()));
												logFpw.flush();
												return;
											}
									}
								else
									{
										logFpw.println("Expecting to find end of multi line reponse by finding next single line response. But not found.");
										logFpw.flush();
										return;
									}
							}
						else
							{
								logFpw.println("Expecting more lines for this multi line command. But not found");
								logFpw.flush();
								return;
							}
					}
			}
		else if (Reply.startsWith("18") || Reply.startsWith("7E") || Reply.startsWith("48") || Reply.startsWith("86"))
			{
				// A known prefix on a line too short for its branch, such as the "7E8 01 44" answer
				// to a clear, is logged and removed from OBD_Replies.
				logFpw.println("Incomplete OBD response found: " + Reply.toString());
				logFpw.flush();
				if (OBD_Replies.size() > 0)
					OBD_Replies.remove(0);
			}
		else
			{
				// Unrecognized reply: drop it and, once, queue a full ELM reset and init sequence
				logFpw.println("Unexpected OBD response found: " + Reply.toString());
				logFpw.flush();
				if (OBD_Replies.size() > 0)
					OBD_Replies.remove(0);
				if (OBD_SentCmds.size() > 3)
					OBD_SentCmds.remove(0);
				// doELMReset allows one queued reset at a time; the sender clears it after the ATZ
				// command is written and the 4-second wait ends.
				if (!doELMReset)
					{
						doELMReset = true;
						numTimesVINCmd = 0;
						// Both queues are emptied so that the reset goes out first and no old
						// commands wait for replies.
						OBD_Cmds.removeAll(OBD_Cmds);
						OBD_SentCmds.removeAll(OBD_SentCmds);
						// AT Z, followed by the same start-up sequence that a new connection
						// queues.
						String cmd = "AT Z"; cmd += "\r"; OBD_Cmds.add(cmd);
						logFpw.println("Added AT Z reset command to OBD_Cmds");
						logFpw.flush();
						cmd = "AT E0"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "AT L0"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "AT SP 0"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "AT DP"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "AT H1"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 00"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 42"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 05"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 00"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 02"; cmd += "\r"; OBD_Cmds.add(cmd);
						numTimesVINCmd++;
						cmd = "01 0D"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 00"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 0D"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 0A"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 2F"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 0D"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 00"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 0D"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 04"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 06"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 08"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 0D"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "09 00"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 0D"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 1C"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 21"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 4E"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 31"; cmd += "\r"; OBD_Cmds.add(cmd);
						for (int j = 0; j < 11; j++)
							{ TestSupportedDTC[j] = false; TestCompletedDTC[j] = false; }
						cmd = "01 01"; cmd += "\r"; OBD_Cmds.add(cmd);
						for (int j = 0; j < 11; j++)
							{ TestSupportedCycle[j] = false; TestCompletedCycle[j] = false;	}
						cmd = "01 41"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 03"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 05"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 42"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 4D"; cmd += "\r"; OBD_Cmds.add(cmd);

						String Ecmd = "01 0C"; String Scmd = "01 0D"; 
						Ecmd += "\r"; Scmd += "\r";
						OBD_Cmds.add(Ecmd);
						for (int j = 0; j < 10; j++)
							OBD_Cmds.add(Scmd);
						cmd = "AT DP"; cmd += "\r"; OBD_Cmds.add(cmd);
						cmd = "01 2F"; cmd += "\r"; OBD_Cmds.add(cmd);
					}
			}
	}	

	
	/**
	 * Daily report loop. After a minute's delay it saves settings every 30 minutes. Once more than
	 * a day has passed since LastUpload, it logs a readiness summary and the driving counters,
	 * uploads the log and settings files, and resets the counters.
	 */
	private void DoResult_Proc() {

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
		
		try {
			// Gives the other threads a minute to fill in state before the first save.
			Thread.sleep(60000);
        } catch (InterruptedException e) {
           e.printStackTrace();
        }
		
		while(!EndApp) {
			// Settings are saved every cycle, so at most 30 minutes of progress can be lost.
			saveSettings();

			Calendar today = Calendar.getInstance();
	        java.util.Date date = today.getTime();
	        Long timeMin = today.getTimeInMillis()/60000;

	        // The New York time stamp is used only in the log.
	        SimpleDateFormat format = new SimpleDateFormat("yyyyMMMddHHmm", Locale.US);
	        TimeZone tzInAmerica = TimeZone.getTimeZone("America/New_York");
	        format.setTimeZone(tzInAmerica);
	        String NYformattedDate = format.format(date);
	        
			// More than 1440 minutes, one day, since LastUpload.
			if((timeMin - LastUpload) > (60 * 24)) {

				logFpw.println("===================================================================");
				logFpw.println("Car ID is: " + Car_ID.toString());

				logFpw.println("NumMonitorsReadyDTC is: " + Integer.toString(NumMonitorsReadyDTC));
				logFpw.println("NumMonitorsReadyCycle is: " + Integer.toString(NumMonitorsReadyCycle));
				logFpw.flush();

				if(! EngineMIL_ON && ! TxMIL_ON) {
					logFpw.println("MIL lamp is OFF");
					// Readiness rules: 10 or more ready monitors pass. Exactly 9 depends on model
					// year: 2001 or later is not ready, older passes. Fewer than 9 is not ready.
					if (NumMonitorsReadyDTC >= 10) {
						logFpw.println("Your vehicle is ready for and will pass emission checks");
						logFpw.flush();
					} else {
						if (NumMonitorsReadyDTC >= 9) {
							if(!carYear.equalsIgnoreCase("")) {
								if(Integer.parseInt(carYear) > 2000) {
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
						// NetworkInfo is a snapshot, so the active network is asked again each poll.
						while(si != null && !si.equals(NetworkInfo.State.CONNECTED) && si.equals(NetworkInfo.State.CONNECTING)) {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							ni = cm.getActiveNetworkInfo();
							si = (ni != null) ? ni.getState() : null;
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
								// Counters reset only after a real earlier upload. A first upload
								// stores 100, the next cycle uploads again without resetting, and
								// from then on each daily upload resets them.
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
								if(LastUpload == 0) {
									LastUpload = (long) 100;
								} else {
									LastUpload = timeMin;
								}
							} catch (FileNotFoundException e) {
								// A missing log skips the reset and leaves LastUpload unchanged,
								// so the upload is retried next cycle.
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
				// Saved again so that the reset counters and the new LastUpload persist.
				saveSettings();
			}
            try {
            	// 1000 × 3600 × 1 / 2 = 1,800,000 ms, which is 30 minutes.
            	Thread.sleep(1000 * 3600 * 1/2);
            } catch (InterruptedException e) {
               e.printStackTrace(logFpw);
               logFpw.flush();
            }
		}
	}

	//Mode 01 response proc for CAN11 protocol
	private void CAN11_Mode1_Proc(String ECU, String pid, String val) {
		// The PID is read as hex, and the value is converted to binary and left-padded to 32
		// digits, so bit 0 is the first bit of the first byte of a 4-byte value. A shorter value
		// fills only the right end.
		int PIDnum = Integer.parseInt(pid.toString(),16);
		String binS32 = new BigInteger(val, 16).toString(2);
		// binS16 is padded to 16 digits for two-byte values; both paddings use the length measured
		// before padding.
		String binS16 = new BigInteger(val, 16).toString(2);
		int binS32_lgth = binS32.length(); int binS16_lgth = binS32.length();
		int j = 1;
		if (binS32_lgth < 32)
		{
			for (j=1; j <= 32-binS32_lgth; j++) binS32 = "0"+binS32.toString();
			if (binS16_lgth < 16) for (j=1; j <= 16-binS16_lgth; j++) binS16 = "0"+binS16.toString();
		}
        Calendar today = Calendar.getInstance();
        Date date = today.getTime(); 
        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMMddHH", Locale.US); 
        format1.format(date);
        // Milliseconds and minutes since the epoch, used as timestamps for speed and odometer
        // readings.
        Long timeMillSec = today.getTimeInMillis();
        Long timeMin = timeMillSec/(60*1000);
        
         switch (PIDnum){  
         // PID 00: bit j of the 32 marks PID j+1 as supported, so a value starting "BE" (10111110)
         // marks PIDs 01 and 03 to 07. M1pids[0] records that the answer arrived.
         case 0:  
            if(val.length()<=8) {
		        Mode1PIDSupported = val.toString();
				Car_ID = Car_VIN+"-"+EngineECU+"-"+OBD_protocol+"-"+Mode1PIDSupported+"-"+Mode9PIDSupported;
				for (j=0; j<32; j++)
					if (binS32.substring(j, j+1).equalsIgnoreCase("1")) M1pids[j+1] = true;
				M1pids[0] = true;
            }
			else {
				logFpw.println("Mode1, PID0: Expecting max of 4 bytes for response. But received : "+val.toString()); 
				logFpw.flush();
			}
			break;  
         case 1:  
			String EngineID = "";
			// The engine ECU is the first whose name contains Engine, ECU or ECM. Answers from any
			// other ECU, or from every ECU while no such name is known, go to the transmission
			// fields.
			for (j=0; j<=OBD_ECU_Names.size()-1; j++){
				String tmpN = OBD_ECU_Names.get(j);
				if (tmpN.contains("Engine") || tmpN.contains("engine") || tmpN.contains("ECU") || tmpN.contains("ecu") || tmpN.contains("ECM") || tmpN.contains("ecm"))
				{
					EngineID = OBD_ECU_IDs.get(j);
					break;
				}
			}
            if(val.length()<=8) {
				if (ECU.equalsIgnoreCase(EngineID)){  
					// Byte A: bit 0 is the MIL and bits 1 to 7 the DTC count, so a value starting
					// "81" means MIL on with 1 code.
					if (binS32.substring(0, 1).equalsIgnoreCase("1")) { EngineMIL_ON = true; logFpw.println("Engine MIL is ON"); logFpw.flush(); } else { EngineMIL_ON = false; }
					EngineDTC_num = Integer.parseInt(binS32.substring(1, 8).toString(),2);
					logFpw.println("Number of Engine DTC = "+Integer.toString(EngineDTC_num));
				}
				else {  
					if (binS32.substring(0, 1).equalsIgnoreCase("1")) { TxMIL_ON = true; logFpw.println("Transmission MIL is ON"); logFpw.flush(); } else { TxMIL_ON = false; }
					TxDTC_num = Integer.parseInt(binS32.substring(1, 8).toString(),2);
					logFpw.println("Number of Transmission DTC = "+Integer.toString(TxDTC_num));
				}
				 
				// Byte B: bit 12 marks compression ignition, bits 13 to 15 the support of the
				// first three monitors, and bits 9 to 11 their incompleteness, so a 0 there means
				// complete. A byte of "07" marks all three supported and complete.
				if (binS32.substring(13, 14).equalsIgnoreCase("1")) { TestSupportedDTC[0] = true; }
				if (binS32.substring(14, 15).equalsIgnoreCase("1")) { TestSupportedDTC[1] = true; }
				if (binS32.substring(15, 16).equalsIgnoreCase("1")) { TestSupportedDTC[2] = true; }
				if (binS32.substring(12, 13).equalsIgnoreCase("1")) { DieselCar = true; }

				if (!binS32.substring(9, 10).equalsIgnoreCase("1")) { TestCompletedDTC[0] = true; }
				if (!binS32.substring(10, 11).equalsIgnoreCase("1")) { TestCompletedDTC[1] = true; }
				if (!binS32.substring(11, 12).equalsIgnoreCase("1")) { TestCompletedDTC[2] = true; }

				// Bytes C and D: bits 16 to 23 mark support and bits 24 to 31 incompleteness of
				// the remaining eight monitors.
				if (binS32.substring(16, 17).equalsIgnoreCase("1"))	{ TestSupportedDTC[3] = true;}
				if (binS32.substring(17, 18).equalsIgnoreCase("1"))	{ TestSupportedDTC[4] = true;}
				if (binS32.substring(18, 19).equalsIgnoreCase("1"))	{ TestSupportedDTC[5] = true;}
				if (binS32.substring(19, 20).equalsIgnoreCase("1"))	{ TestSupportedDTC[6] = true;}
				if (binS32.substring(20, 21).equalsIgnoreCase("1"))	{ TestSupportedDTC[7] = true;}
				if (binS32.substring(21, 22).equalsIgnoreCase("1"))	{ TestSupportedDTC[8] = true;}
				if (binS32.substring(22, 23).equalsIgnoreCase("1"))	{ TestSupportedDTC[9] = true;}
				if (binS32.substring(23, 24).equalsIgnoreCase("1"))	{ TestSupportedDTC[10] = true;}

				if (!binS32.substring(24, 25).equalsIgnoreCase("1")){ TestCompletedDTC[3] = true;}
				if (!binS32.substring(25, 26).equalsIgnoreCase("1")){ TestCompletedDTC[4] = true;}
				if (!binS32.substring(26, 27).equalsIgnoreCase("1")){ TestCompletedDTC[5] = true;}
				if (!binS32.substring(27, 28).equalsIgnoreCase("1")){ TestCompletedDTC[6] = true;}
				if (!binS32.substring(28, 29).equalsIgnoreCase("1")){ TestCompletedDTC[7] = true;}
				if (!binS32.substring(29, 30).equalsIgnoreCase("1")){ TestCompletedDTC[8] = true;}
				if (!binS32.substring(30, 31).equalsIgnoreCase("1")){ TestCompletedDTC[9] = true;}
				if (!binS32.substring(31, 32).equalsIgnoreCase("1")){ TestCompletedDTC[10] = true;}
	    
				// The ready count is the number of completed flags, 0 to 11.
				NumMonitorsReadyDTC = 0;
				for (j=0; j<11; j++)
				{
					if (TestCompletedDTC[j])
						NumMonitorsReadyDTC++;
				}
			}
			else {
				logFpw.println("Mode1, PID1: Expecting max of 4 bytes for response. But received : "+val.toString()); 
				logFpw.flush();
			}
			break;  
         case 3:
			 if(val.length()<=4) {
				// PID 03 tests bit 4 of the padded 16 bits, which is in the first byte: "0800" has
				// it set and logs the fuel-system warning.
				if (binS16.substring(4, 5).equalsIgnoreCase("1")) {
					logFpw.println("Your vehicle will not pass emission checks and it may be consuming excessive fuel.");
					logFpw.println("Your vehicle likely has problem related to fuel system and sensors");
					logFpw.flush();
				}
			} else {
				logFpw.println("Mode1, PID3: Expecting max of 2 bytes for response. But received : "+val.toString()); 
				logFpw.flush();
			}
			 break;
         case 5:
             if(val.length()<=2) {
				// A - 40 gives °C: "7B" (123) is 83 °C.
				EngineCoolantTemp = Integer.parseInt(val.toString(),16)-40;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						coolant.setSpeed((EngineCoolantTemp));
					}
				});
			} else {
				logFpw.println("Mode1, PID5: Expecting max of 1 bytes for response. But received : "+val.toString());
				logFpw.flush();
			}
            break;
         case 12:
               if(val.length()>4) {
				   logFpw.println("Mode1, PID12: Expecting max of 2 bytes for response. But received : "+val.toString());
				   logFpw.flush();
			   }
               break;
         case 13:
                if(val.length()<=2) {
					// One byte in km/h: "32" is 50. The sample and its millisecond time are queued
					// for DoGPS_Proc's drag and braking checks.
					PresentSpeed = Long.parseLong(val.toString(), 16);
					ObdSpeedTime.add(timeMillSec); ObdSpeed.add(PresentSpeed);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							speedometer.setSpeed((PresentSpeed));
						}

					});
				} else {
                	logFpw.println("Mode1, PID12: Expecting max of 1 bytes for response. But received : "+val.toString());
					logFpw.flush();
                }
                break;
         case 15:
                if(val.length()<=2) {
					// Same A - 40 formula as the coolant temperature.
					AirTemp = Integer.parseInt(val.toString(),16)-40;
					logFpw.println("Air Intake Temp = "+Integer.toString(AirTemp)+" degC");
					logFpw.flush();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							air_temp.setSpeed((AirTemp));
						}
					});
				} else {
					logFpw.println("Mode1, PID15: Expecting max of 1 bytes for response. But received : "+val.toString());
					logFpw.flush();
				}
                break;
         
         case 28:
             if(val.length()<=2) {
        	 	// Compliance code looked up in a fixed table; unlisted codes store the raw value.
        	 	switch (Integer.parseInt(val.toString(),16)){
				case 1: OBD_protocol_details = "OBD - II as defined by the CARB"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 2: OBD_protocol_details = "OBD as defined by the Federal EPA"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 3: OBD_protocol_details = "OBD and OBD - II"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 4: OBD_protocol_details = "OBD - I"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 5: OBD_protocol_details = "Not OBD compliant"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 6: OBD_protocol_details = "EOBD(Europe)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 7: OBD_protocol_details = "EOBD and OBD - II"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 8: OBD_protocol_details = "EOBD and OBD"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 9: OBD_protocol_details = "EOBD, OBD and OBD II"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 10: OBD_protocol_details = "JOBD(Japan)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 11: OBD_protocol_details = "JOBD and OBD II"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 12: OBD_protocol_details = "JOBD and EOBD"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 13: OBD_protocol_details = "JOBD, EOBD, and OBD II"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 17: OBD_protocol_details = "Engine Manufacturer Diagnostics(EMD)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 18: OBD_protocol_details = "Engine Manufacturer Diagnostics Enhanced (EMD +)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 19: OBD_protocol_details = "Heavy Duty On - Board Diagnostics(Child / Partial) (HD OBD - C)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 20: OBD_protocol_details = "Heavy Duty On - Board Diagnostics(HD OBD)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 21: OBD_protocol_details = "World Wide Harmonized OBD (WWH OBD)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 23: OBD_protocol_details = "Heavy Duty Euro OBD Stage I without NOx control(HD EOBD - I)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 24: OBD_protocol_details = "Heavy Duty Euro OBD Stage I with NOx control(HD EOBD - I N)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 25: OBD_protocol_details = "Heavy Duty Euro OBD Stage II without NOx control(HD EOBD - II)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 26: OBD_protocol_details = "Heavy Duty Euro OBD Stage II with NOx control(HD EOBD - II N)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 28: OBD_protocol_details = "Brazil OBD Phase 1 (OBDBr - 1)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 29: OBD_protocol_details = "Brazil OBD Phase 2 (OBDBr - 2)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 30: OBD_protocol_details = "Korean OBD (KOBD)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 31: OBD_protocol_details = "India OBD I(IOBD I)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 32: OBD_protocol_details = "India OBD II(IOBD II)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				case 33: OBD_protocol_details = "Heavy Duty Euro OBD Stage VI (HD EOBD - IV)"; logFpw.println("Supported OBD is: "+OBD_protocol_details); logFpw.flush(); break;
				default: OBD_protocol_details = val.toString(); logFpw.println("Supported OBD is: Unknown. Received : "+val.toString()); logFpw.flush(); break;
				}
            } else {
				logFpw.println("Mode1, PID28: Expecting max of 1 bytes for response. But received : "+val.toString()); 
				logFpw.flush();
			}
             break;
         case 33:
              if(val.length()<=4) {
				logFpw.println("Distance since MIL = "+Integer.toString(Integer.parseInt(val.toString(),16))+" Km");
				logFpw.flush();
			} else {
				logFpw.println("Mode1, PID33: Expecting max of 2 bytes for response. But received : "+val.toString()); 
				logFpw.flush();
			}
             break;
         case 47:
                if(val.length()<=2) {
                 	// With a protocol known, Mode 9 support known and no ECU-name PID, the ECU
                 	// answering here is registered as the engine if no ECU is known yet.
                 	if (CurrProtocol != OBD_protocol_type.UNKNOWN) {
                 		if (M9pids[0]) {
                 			if (!M9pids[10]) {
                 				if (OBD_ECU_Names.size() == 0) { //No ECU name support in Mode9, so this ECU is taken as the engine ECU
                 					OBD_ECU_IDs.add(ECU);
                 					OBD_ECU_Names.add("Engine");
                 					logFpw.println("Added Engine ECU indirectly as: "+ECU.toString());
                 					logFpw.flush();
                 				}
                 			}
                 		}
                 	
                 	}
                    // A × 100 / 255 in integer arithmetic: "80" (128) gives 50 %.
                    FuelLevel = Integer.parseInt(val.toString(),16)*100/255;
                    if (FuelLevel > 15 && FuelLevel < 85)
                    	;
                    else  if (FuelLevel > 15)
                    	;
                    else
                    	;
             } else {
            	 logFpw.println("Mode1, PID47: Expecting max of 1 bytes for response. But received : "+val.toString()); 
            	 logFpw.flush();
             }
                 break;
         case 49:
	            // Distance since codes were cleared, in km. Engine answers feed the engine
	            // odometer list, all others the transmission list that trip distance comes from; a
	            // matching engine name also refreshes EngineECU and Car_ID.
	            Long tmpL = Long.parseLong(val.toString(),16);
			String EngineID1 = "";
			for (int j1=0; j1<=OBD_ECU_Names.size()-1; j1++){
				String tmpN = OBD_ECU_Names.get(j1);
				if (tmpN.contains("Engine") || tmpN.contains("engine") || tmpN.contains("ECU") || tmpN.contains("ecu") || tmpN.contains("ECM") || tmpN.contains("ecm"))
				{
					EngineID1 = OBD_ECU_IDs.get(j1);
					EngineECU = tmpN.toString();
					Car_ID = Car_VIN+"-"+EngineECU+"-"+OBD_protocol+"-"+Mode1PIDSupported+"-"+Mode9PIDSupported;
					break;
				}
			}
			if (ECU.equalsIgnoreCase(EngineID1)) {
				OdometerEngine.add(tmpL); OdometerEngineTime.add(timeMin);
				   if(val.length()<=4) {
						logFpw.println("Engine ECU: "+ECU.toString()+" Distance since codes cleared = "+Long.toString(tmpL)+" Km");
						logFpw.flush();
				   } else {
					   logFpw.println("Mode1, PID49: Expecting max of 2 bytes for response. But received : "+val.toString());
					   logFpw.flush();
				   }
			   } else {
				   OdometerTX.add(tmpL); OdometerTXTime.add(timeMin);
				   if(val.length()<=4) {
						logFpw.println("Transmission ECU: "+ECU.toString()+" Distance since codes cleared = "+Long.toString(tmpL)+" Km");
						logFpw.flush();
				   } else {
					   logFpw.println("Mode1, PID49: Expecting max of 2 bytes for response. But received : "+val.toString());
					   logFpw.flush();
				   }
			   }
               break;
         case 65:
            if(val.length()<=8) {
                // PID 41 uses the same bit layout as bytes B to D of PID 01, for the current drive
                // cycle.
                if (binS32.substring(13, 14).equalsIgnoreCase("1")) { TestSupportedCycle[0] = true; }
                if (binS32.substring(14, 15).equalsIgnoreCase("1")) { TestSupportedCycle[1] = true; }
                if (binS32.substring(15, 16).equalsIgnoreCase("1")) { TestSupportedCycle[2] = true; }

                if (!binS32.substring(9, 10).equalsIgnoreCase("1")) { TestCompletedCycle[0] = true; }
                if (!binS32.substring(10, 11).equalsIgnoreCase("1")) { TestCompletedCycle[1] = true; }
                if (!binS32.substring(11, 12).equalsIgnoreCase("1")) { TestCompletedCycle[2] = true; }

                if (binS32.substring(16, 17).equalsIgnoreCase("1")) { TestSupportedCycle[3] = true; }
                if (binS32.substring(17, 18).equalsIgnoreCase("1")) { TestSupportedCycle[4] = true; }
                if (binS32.substring(18, 19).equalsIgnoreCase("1")) { TestSupportedCycle[5] = true; }
                if (binS32.substring(19, 20).equalsIgnoreCase("1")) { TestSupportedCycle[6] = true; }
                if (binS32.substring(20, 21).equalsIgnoreCase("1")) { TestSupportedCycle[7] = true; }
                if (binS32.substring(21, 22).equalsIgnoreCase("1")) { TestSupportedCycle[8] = true; }
                if (binS32.substring(22, 23).equalsIgnoreCase("1")) { TestSupportedCycle[9] = true; }
                if (binS32.substring(23, 24).equalsIgnoreCase("1")) { TestSupportedCycle[10] = true; }

                if (!binS32.substring(24, 25).equalsIgnoreCase("1")) { TestCompletedCycle[3] = true; }
                if (!binS32.substring(25, 26).equalsIgnoreCase("1")) { TestCompletedCycle[4] = true; }
                if (!binS32.substring(26, 27).equalsIgnoreCase("1")) { TestCompletedCycle[5] = true; }
                if (!binS32.substring(27, 28).equalsIgnoreCase("1")) { TestCompletedCycle[6] = true; }
                if (!binS32.substring(28, 29).equalsIgnoreCase("1")) { TestCompletedCycle[7] = true; }
                if (!binS32.substring(29, 30).equalsIgnoreCase("1")) { TestCompletedCycle[8] = true; }
                if (!binS32.substring(30, 31).equalsIgnoreCase("1")) { TestCompletedCycle[9] = true; }
                if (!binS32.substring(31, 32).equalsIgnoreCase("1")) { TestCompletedCycle[10] = true; }

                NumMonitorsReadyCycle = 0;
                for (j = 0; j < 11; j++) {
                    if (TestCompletedCycle[j])
                        NumMonitorsReadyCycle++;
                }
            }
			else {
				logFpw.println("Mode1, PID41: Expecting max of 4 bytes for response. But received : "+val.toString());
				logFpw.flush();
			}
	           break;
		case 66:
			if(val.length()<=4) {
				// Two bytes in millivolts: "3A98" is 15000, or 15 V; below 12000 a low-battery
				// note is logged.
				BatteryVolatge = Long.parseLong(val.toString(),16);
				if (BatteryVolatge < 12000) {
					logFpw.println("Control Module Voltage is low. Vehicle battery is not fully charged.");
					logFpw.println("If your vehicle is regularly used then there maybe battery problem or related problem.");
					logFpw.flush();
				}
			} else {
				logFpw.println("Mode1, PID66: Expecting max of 2 bytes for response. But received : "+val.toString());
				logFpw.flush();
			}
			break;
		case 77:
	            if(val.length()<=4) {
					int FL = Integer.parseInt(val.toString(),16);
					logFpw.println("Time since MIL is ON = "+Integer.toString(FL)+" mins");
					logFpw.flush();
				} else {
					logFpw.println("Mode1, PID77: Expecting max of 2 bytes for response. But received : "+val.toString());
					logFpw.flush();
				}
	            break;
		case 78:
			// PID 4E gives minutes since the codes were cleared, and subtracting that from now
			// gives when they were cleared. If the oldest engine reading is at or after that time
			// the odometer history stays; otherwise all four lists restart from 0. Now 1,000,000
			// and a value of 100 (0x64) give 999,900: a reading at 999,950 stays, one at 999,800
			// causes a reset. With no readings, a 0 baseline is added.
			Long TtmpL = Long.parseLong(val.toString(),16);
			Integer TtmpI = OdometerEngine.size();
          
            timeMin = timeMin - TtmpL;
			if (TtmpI > 0) {
				if (OdometerEngineTime.get(0) >= timeMin)
				{
					logFpw.println("Engine: DTC not cleared so can keep going");
					logFpw.flush();
				}
				else {
					logFpw.println("Engine: DTC cleared so resetting odometer zero values");
					logFpw.flush();
					OdometerEngine.removeAll(OdometerEngine);
					OdometerEngineTime.removeAll(OdometerEngineTime);
					OdometerTX.removeAll(OdometerTX);
					OdometerTXTime.removeAll(OdometerTXTime);
					OdometerEngine.add(0L); OdometerEngineTime.add(timeMin);
					OdometerTX.add(0L); OdometerTXTime.add(timeMin);
				}
			} else
			{
				logFpw.println("Engine: Setting odometer zero");
				logFpw.flush();
				OdometerEngine.add(0L); OdometerEngineTime.add(timeMin);
				OdometerTX.add(0L); OdometerTXTime.add(timeMin);
			}
	    	   
	        if(val.length()<=4) {
				int FL = Integer.parseInt(val.toString(),16);
				logFpw.println("Time since trouble codes cleared = "+Integer.toString(FL)+" mins");
				logFpw.flush();
			} else {
				logFpw.println("Mode1, PID78: Expecting max of 2 bytes for response. But received : "+val.toString());
				logFpw.flush();
			}
	        break;
         }
		}

/////////////////////////// CAN11_Mode9_Proc /////////////////////////////////////
    private void CAN11_Mode9_Proc(String ECU, String pid, String val)
    {
        int PIDnum = Integer.parseInt(pid.toString(),16);
        // Zero bytes padded past the four bytes of a supported-PIDs answer are stripped first.
        val = val.replaceAll("(?<=^.{8})(00)+$","");
        // Binary, left-padded to 32 digits, for the PID 00 bitmap.
        String binS = new BigInteger(val, 16).toString(2); // base 2
        final String prefix = "0";
        final byte padLen = 32;
        int binS_lgth = binS.length();
        if (binS_lgth < padLen) {
            for (int j=1; j <= 32 - binS_lgth; j++) {
                binS = prefix + binS.toString();
            }
        }
        switch (PIDnum) {
            // Bits 0 to 10 mark PIDs 01 to 0B in M9pids[1..11]. M9pids[0] records that the answer
            // arrived, which enables the implicit engine registration in the reply parsers.
            case 0x00: //0 - Service 09 supported PIDs (01 to 20)
                if (val.length() <= 8 ) {
                    Mode9PIDSupported = val.toString();
                    Car_ID = Car_VIN + "-" + EngineECU + "-" + OBD_protocol + "-" + Mode1PIDSupported + "-" + Mode9PIDSupported;
                    for (int j = 0; j < 11; j++) {
                        String bit = binS.substring(j, j+1);
                        if (bit.equalsIgnoreCase("1")) {
                            M9pids[j+1] = true;
                        }
                    }
                    M9pids[0] = true;
                } else {
                    logFpw.println("Mode9, PID0: Expecting max of 4 bytes for response. But received : " + val.toString());
                    logFpw.flush();
                }
                break;
            case 0x02: //VIN  Should be ASCII and length 17
                String VIN_s = "";
                // Each hex pair becomes one character; non-printable characters, such as the
                // leading count byte, are removed and the result trimmed.
                for (int j=0; j<val.length()/2; ++j) {
                    int x = Integer.parseInt(val.substring((j*2),(j*2)+2).toString(),16);
                    VIN_s = VIN_s + Character.toString((char)x);
                }
                String VIN_ss = VIN_s.replaceAll("[\\P{Print}]+", "");
                // A VIN that differs from a saved non-empty one means another car: every
                // car-specific value, statistic and best time is reset before the new VIN is
                // stored.
                if (!Car_VIN.equalsIgnoreCase("") && (!Car_VIN.equalsIgnoreCase(VIN_ss.trim().toString()))) {
                    carMake = "";
                    carModel = "";
                    carYear = "";
                    carTrim = "";
                    odometer = 0L;
                    odometerTimeMin = 0L;
                    Mode1PIDSupported = "";
                    Mode9PIDSupported = "";
                    Car_ID = "";
                    EngineECU = "";
                    OBD_protocol = "";
                    OBD_protocol_details = "";
                    CurrProtocol = OBD_protocol_type.UNKNOWN;
                    LastUpload = 0L;
                    MPH80Km = 0L;
                    MPH60Km = 0L;
                    MPH80KmTime = 0L;
                    MPH60KmTime = 0L;
                    GPSTotalTime = 0L;
                    GPSTotalDist = 0L;
                    NightKms = 0L;
                    HardBrakingCount = 0;
                    VeryHardBrakingCount = 0;
                    HardBrakingAt = 0L;
                    highGForceCnt = 0L;
                    highGForceLowCnt = 0L;
                    BestZ60Time = -1;
                    BestDragTopSpeed = 0;
                    BestEMTime = -1;
                    BestKFTime = -1;
                    BestQMTime = -1;
                    OBD_ECU_IDs.removeAll(OBD_ECU_IDs);
                    OBD_ECU_Names.removeAll(OBD_ECU_Names);
                    OdometerEngine.removeAll(OdometerEngine);
                    OdometerEngineTime.removeAll(OdometerEngineTime);
                    OdometerTX.removeAll(OdometerTX);
                    OdometerTXTime.removeAll(OdometerTXTime);
                    NumMonitorsReadyDTC = 0;
                    NumMonitorsReadyCycle = 0;
                    for (int j=0; j<33; j++) {
                        M1pids[j] = false;
                    }
                    for (int j=0; j<12; j++) {
                        M9pids[j] = false;
                    }
                    for (int j=0; j<11; j++) {
                        TestSupportedDTC[j] = false;
                        TestCompletedDTC[j] = false;
                        TestSupportedCycle[j] = false;
                        TestCompletedCycle[j] = false;
                    }
                    FuelLevel = -1;
                    EngineDTC_num = -1;
                    TxDTC_num = -1;
                    EngineMIL_ON = false;
                    TxMIL_ON = false;
                    DieselCar = false;
                    EngineCoolantTemp = -1000;
                    BatteryVolatge = -1L;
                }
                Car_VIN = VIN_ss.trim().toString(); // Global
                // The model year is read from the 10th character as a hex digit plus 2000: '5'
                // gives 2005 and 'A' gives 2010. Other characters are only logged.
                if (Car_VIN.length() == 17) {
                String yearS = Car_VIN.substring(9,10);
                    if (!yearS.matches("[0-9A-F]+")) {
                        logFpw.println("Car VIN: Unexpected car Manufacture Year: " + yearS.toString());
                        logFpw.flush();
                    } else {
                        int yearN = Integer.parseInt(yearS,16);
                        yearN = yearN + 2000;
                        carYear = Integer.toString(yearN);
                        logFpw.println("Car VIN: car Manufacture Year: " + carYear.toString());
                        logFpw.flush();
                    }
                } else {
                    logFpw.println("Car VIN: VIN length is not 17");
                    logFpw.flush();
                }
                // Adding 5 moves the counter toward the limit of 10 that stops VIN polling.
                numTimesVINCmd += 5;
                Car_ID = Car_VIN + "-" + EngineECU + "-" + OBD_protocol + "-" + Mode1PIDSupported + "-" + Mode9PIDSupported;
                saveSettings();
                logFpw.println("Mode9, PID2: VIN is : " + Car_VIN.toString());
                logFpw.flush();
                break;
            case 0x04: //4 - CALID
                logFpw.flush();
                break;
            case 0x06: //6 - CVN
                logFpw.flush();
                break;
            case 0x0A: // ECU ID. Should be ASCII and length 20, split on blank
                String ECU_s = "";
                // ECU name text is decoded the same way, and the first token before any separator
                // becomes the name, so "ECM-EngineControl" gives "ECM". The address is inserted at
                // the front of both lists.
                for (int j=0; j<val.length()/2; ++j) {
                    int y = Integer.parseInt(val.substring((j*2),(j*2)+2).toString(),16);
                    ECU_s = ECU_s + Character.toString((char)y);
                }
                ECU_s = ECU_s.replaceAll("[\\P{Print}]+", "");
                String[] splitL = ECU_s.split("[\\s.,:?)(-]+");
                OBD_ECU_IDs.add(0,ECU);
                String tmpN = splitL[0].trim();
                OBD_ECU_Names.add(0,tmpN.toString());
                if (tmpN.contains("Engine") || tmpN.contains("engine") || tmpN.contains("ECU") || tmpN.contains("ecu") || tmpN.contains("ECM") || tmpN.contains("ecm")) {
                    EngineECU = tmpN.toString();
                    Car_ID = Car_VIN + "-" + EngineECU + "-" + OBD_protocol + "-" + Mode1PIDSupported + "-" + Mode9PIDSupported;
                }
                logFpw.println("Mode9, PID10: ECU ID is: " + ECU.toString() + ", ECU name is: " + splitL[0].trim().toString());
                logFpw.flush();
                break;
            default:
                break;
        }
    }

    /**
     * Parses the AT DP answer: non-printable characters are removed, the text is split on spaces
     * and punctuation, the first token (AUTO) is dropped and the rest is joined without
     * separators. "AUTO, ISO 15765-4 (CAN 11/500)" becomes "ISO157654CAN11/500", which matches the
     * CAN 11 pattern. A reply with only one token changes nothing.
     */
    void DoAuto_Proc(String Reply)
    {
        String ss = Reply.replaceAll("[\\P{Print}]+", "");
        String[] splitL = ss.split("[\\s,:?)(-]+");
        if (splitL.length > 1) {
            String tmp_x = "";
            for (int j = 1; j < splitL.length; j++) {
                tmp_x = tmp_x + splitL[j];
            }
            OBD_protocol = tmp_x.toString().trim();
            Car_ID = Car_VIN + "-" + EngineECU + "-" + OBD_protocol + "-" + Mode1PIDSupported + "-" + Mode9PIDSupported;
            logFpw.println("OBD Protocol is: " + OBD_protocol.toString());
            logFpw.flush();
            // Patterns are tried in order: CAN 11 before CAN 29, and the ISO patterns before the
            // SAE ones.
            if (OBD_protocol.matches(".*ISO.*CAN.*11.*")) {
                CurrProtocol = OBD_protocol_type.CAN11;
            } else if (OBD_protocol.matches(".*ISO.*KWP.*")) {
                CurrProtocol = OBD_protocol_type.KWP;
            } else if (OBD_protocol.matches(".*ISO.*9141.*")) {
                CurrProtocol = OBD_protocol_type.ISO9141;
            } else if (OBD_protocol.matches(".*SAE.*PWM.*")) {
                CurrProtocol = OBD_protocol_type.PWM;
            } else if (OBD_protocol.matches(".*SAE.*VPW.*")) {
                CurrProtocol = OBD_protocol_type.VPW;
            } else if (OBD_protocol.matches(".*ISO.*CAN.*29.*")) {
                CurrProtocol = OBD_protocol_type.CAN29;
            } else {
                CurrProtocol = OBD_protocol_type.UNKNOWN;
                logFpw.println("OBD Protocol type is unknown");
                logFpw.flush();
            }
        }
    }

	/**
	 * Rewrites the whole settings file in the key=value format onCreate reads, on external storage
	 * or in the private files directory as sdcardPresent says. CarParkingLocation is written as
	 * lat=lng or null=null, and the last line has no newline. Errors go to the standard error
	 * stream. Values are not escaped, so a value containing "=" is read back as an unexpected
	 * line.
	 */
	void saveSettings() {		
		BufferedWriter Sfilebw; Writer wr;
		try	{					
			if (sdcardPresent)
				Sfilebw = new BufferedWriter(new FileWriter(SettingsFile, false));				
			else {
				File Sfile=new File(getFilesDir(), "Settings.txt");				 
				wr = new FileWriter(Sfile,false);					
				Sfilebw = new BufferedWriter(wr);
			}
			
			StringBuilder sb = new StringBuilder("");
			sb.delete(0,sb.length()); sb.trimToSize();
			StringBuilder sb1 = new StringBuilder("BluetoothDeviceName="+BluetoothDeviceName.toString());
			Sfilebw.write(sb1.toString()); Sfilebw.newLine(); sb1.delete(0,sb1.length()); sb1.trimToSize();
			StringBuilder sb2 = new StringBuilder("UserPhone="+UserPhone.toString());
			Sfilebw.write(sb2.toString()); Sfilebw.newLine(); sb2.delete(0,sb2.length()); sb2.trimToSize();
			StringBuilder sb3 = new StringBuilder("UserEmail="+UserEmail.toString());
			Sfilebw.write(sb3.toString()); Sfilebw.newLine(); sb3.delete(0,sb3.length()); sb3.trimToSize();
			StringBuilder sb4 = new StringBuilder("UserEmailSec="+UserEmailSec.toString());
			Sfilebw.write(sb4.toString()); Sfilebw.newLine(); sb4.delete(0,sb4.length()); sb4.trimToSize();
			StringBuilder sb5 = new StringBuilder("EmergencyEmailID="+EmergencyEmailID.toString());
			Sfilebw.write(sb5.toString()); Sfilebw.newLine(); sb5.delete(0,sb5.length()); sb5.trimToSize();
			StringBuilder sb6 = new StringBuilder("carMake="+carMake.toString());
			Sfilebw.write(sb6.toString()); Sfilebw.newLine(); sb6.delete(0,sb6.length()); sb6.trimToSize();
			StringBuilder sb7 = new StringBuilder("carModel="+carModel.toString());
			Sfilebw.write(sb7.toString()); Sfilebw.newLine(); sb7.delete(0,sb7.length()); sb7.trimToSize();
			StringBuilder sb8 = new StringBuilder("carYear="+carYear.toString());
			Sfilebw.write(sb8.toString()); Sfilebw.newLine(); sb8.delete(0,sb8.length()); sb8.trimToSize();
			StringBuilder sb9 = new StringBuilder("carTrim="+carTrim.toString());
			Sfilebw.write(sb9.toString()); Sfilebw.newLine(); sb9.delete(0,sb9.length()); sb9.trimToSize();
			StringBuilder sb10 = new StringBuilder("odometer="+Long.toString(odometer));
			Sfilebw.write(sb10.toString()); Sfilebw.newLine(); sb10.delete(0,sb10.length()); sb10.trimToSize();
			StringBuilder sb11 = new StringBuilder("odometerTimeMin="+Long.toString(odometerTimeMin));
			Sfilebw.write(sb11.toString()); Sfilebw.newLine(); sb11.delete(0,sb11.length()); sb11.trimToSize();
			StringBuilder sb12 = new StringBuilder("BestZ60Time="+Integer.toString(BestZ60Time));
			Sfilebw.write(sb12.toString()); Sfilebw.newLine(); sb12.delete(0,sb12.length()); sb12.trimToSize();
			StringBuilder sb13 = new StringBuilder("BestDragTopSpeed="+Integer.toString(BestDragTopSpeed));
			Sfilebw.write(sb13.toString()); Sfilebw.newLine(); sb13.delete(0,sb13.length()); sb13.trimToSize();
			StringBuilder sb14 = new StringBuilder("BestEMTime="+Integer.toString(BestEMTime));
			Sfilebw.write(sb14.toString()); Sfilebw.newLine(); sb14.delete(0,sb14.length()); sb14.trimToSize();
			StringBuilder sb15 = new StringBuilder("BestKFTime="+Integer.toString(BestKFTime));
			Sfilebw.write(sb15.toString()); Sfilebw.newLine(); sb15.delete(0,sb15.length()); sb15.trimToSize();
			StringBuilder sb16 = new StringBuilder("BestQMTime="+Integer.toString(BestQMTime));
			Sfilebw.write(sb16.toString()); Sfilebw.newLine(); sb16.delete(0,sb16.length()); sb16.trimToSize();
						
			StringBuilder sb17 = new StringBuilder("Car_VIN="+Car_VIN.toString());
			Sfilebw.write(sb17.toString()); Sfilebw.newLine(); sb17.delete(0,sb17.length()); sb17.trimToSize();
			StringBuilder sb18 = new StringBuilder("Mode1PIDSupported="+Mode1PIDSupported.toString());
			Sfilebw.write(sb18.toString()); Sfilebw.newLine(); sb18.delete(0,sb18.length()); sb18.trimToSize();
			StringBuilder sb19 = new StringBuilder("Mode9PIDSupported="+Mode9PIDSupported.toString());
			Sfilebw.write(sb19.toString()); Sfilebw.newLine(); sb19.delete(0,sb19.length()); sb19.trimToSize();
			StringBuilder sb20 = new StringBuilder("Car_ID="+Car_ID.toString());
			Sfilebw.write(sb20.toString()); Sfilebw.newLine(); sb20.delete(0,sb20.length()); sb20.trimToSize();
			StringBuilder sb21 = new StringBuilder("EngineECU="+EngineECU.toString());
			Sfilebw.write(sb21.toString()); Sfilebw.newLine(); sb21.delete(0,sb21.length()); sb21.trimToSize();
			StringBuilder sb22 = new StringBuilder("OBD_protocol="+OBD_protocol.toString());
			Sfilebw.write(sb22.toString()); Sfilebw.newLine(); sb22.delete(0,sb22.length()); sb22.trimToSize();
			StringBuilder sb23 = new StringBuilder("OBD_protocol_details="+OBD_protocol_details.toString());
			Sfilebw.write(sb23.toString()); Sfilebw.newLine(); sb23.delete(0,sb23.length()); sb23.trimToSize();
			
			StringBuilder sb24 = new StringBuilder("LastUpload="+Long.toString(LastUpload));
			Sfilebw.write(sb24.toString()); Sfilebw.newLine(); sb24.delete(0,sb24.length()); sb24.trimToSize();
			StringBuilder sb25 = new StringBuilder("MPH80Km="+Long.toString(MPH80Km));
			Sfilebw.write(sb25.toString()); Sfilebw.newLine(); sb25.delete(0,sb25.length()); sb25.trimToSize();
			StringBuilder sb26 = new StringBuilder("MPH60Km="+Long.toString(MPH60Km));
			Sfilebw.write(sb26.toString()); Sfilebw.newLine(); sb26.delete(0,sb26.length()); sb26.trimToSize();
			StringBuilder sb27 = new StringBuilder("MPH80KmTime="+Long.toString(MPH80KmTime));
			Sfilebw.write(sb27.toString()); Sfilebw.newLine(); sb27.delete(0,sb27.length()); sb27.trimToSize();
			StringBuilder sb28 = new StringBuilder("MPH60KmTime="+Long.toString(MPH60KmTime));
			Sfilebw.write(sb28.toString()); Sfilebw.newLine(); sb28.delete(0,sb28.length()); sb28.trimToSize();
			StringBuilder sb29 = new StringBuilder("GPSTotalTime="+Long.toString(GPSTotalTime));
			Sfilebw.write(sb29.toString()); Sfilebw.newLine(); sb29.delete(0,sb29.length()); sb29.trimToSize();
			StringBuilder sb30 = new StringBuilder("GPSTotalDist="+Long.toString(GPSTotalDist));
			Sfilebw.write(sb30.toString()); Sfilebw.newLine(); sb30.delete(0,sb30.length()); sb30.trimToSize();
			StringBuilder sb31 = new StringBuilder("NightKms="+Long.toString(NightKms));
			Sfilebw.write(sb31.toString()); Sfilebw.newLine(); sb31.delete(0,sb31.length()); sb31.trimToSize();
			StringBuilder sb32 = new StringBuilder("HardBrakingCount="+Integer.toString(HardBrakingCount));
			Sfilebw.write(sb32.toString()); Sfilebw.newLine(); sb32.delete(0,sb32.length()); sb32.trimToSize();
			StringBuilder sb33 = new StringBuilder("VeryHardBrakingCount="+Integer.toString(VeryHardBrakingCount));
			Sfilebw.write(sb33.toString()); Sfilebw.newLine(); sb33.delete(0,sb33.length()); sb33.trimToSize();
			StringBuilder sb34 = new StringBuilder("HardBrakingAt="+Long.toString(HardBrakingAt));
			Sfilebw.write(sb34.toString()); Sfilebw.newLine(); sb34.delete(0,sb34.length()); sb34.trimToSize();
			StringBuilder sb35 = new StringBuilder("highGForceCnt="+Long.toString(highGForceCnt));
			Sfilebw.write(sb35.toString()); Sfilebw.newLine(); sb35.delete(0,sb35.length()); sb35.trimToSize();
			StringBuilder sb36 = new StringBuilder("highGForceLowCnt="+Long.toString(highGForceLowCnt));
			Sfilebw.write(sb36.toString()); Sfilebw.newLine(); sb36.delete(0,sb36.length()); sb36.trimToSize();
			
			// MilesUnits is written as true or false, the only forms the loader distinguishes.
			if(MilesUnits) 
				sb = new StringBuilder("MilesUnits=true");			
			else 
				sb = new StringBuilder("MilesUnits=false");
			Sfilebw.write(sb.toString()); Sfilebw.newLine(); sb.delete(0,sb.length()); sb.trimToSize();
			// Double.toString writes enough digits for Double.valueOf to read back the same value.
			if(CarParkingLocation==null)
				sb = new StringBuilder("CarParkingLocation=null=null");			
			else
				sb = new StringBuilder("CarParkingLocation="+Double.toString(CarParkingLocation.getLatitude())+"="+Double.toString(CarParkingLocation.getLongitude()));	
			Sfilebw.write(sb.toString()); Sfilebw.newLine(); sb.delete(0,sb.length()); sb.trimToSize();
			StringBuilder sb39 = new StringBuilder("HomeLocaton_Lat="+HomeLocaton_Lat.toString());
			Sfilebw.write(sb39.toString()); Sfilebw.newLine(); sb39.delete(0,sb39.length()); sb39.trimToSize();
			StringBuilder sb40 = new StringBuilder("HomeLocaton_Lng="+HomeLocaton_Lng.toString());
			Sfilebw.write(sb40.toString()); sb40.delete(0,sb40.length()); sb40.trimToSize();		
			Sfilebw.flush();
			Sfilebw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a fixed alert message to one address over SMTPS on port 465 with login; failures are
	 * logged, not thrown. The properties are put into System.getProperties, so they change the
	 * process-wide system properties that getDefaultInstance reads.
	 */
	public static void sendEmail(String RecepientEmail) {	
		  Properties props = System.getProperties();
	      props.put("mail.transport.protocol", "smtps");
	      props.put("mail.smtps.host", "smtp.gmail.com");
	      props.put("mail.smtps.starttls.enable","true");
	      props.put("mail.smtps.port", "465");
	      props.put("mail.smtps.auth", "true");	      
	      Session session = Session.getDefaultInstance(props);
	      // debug output would print the SMTP login exchange
	      session.setDebug(false);
	      try {
			  MimeMessage message = new MimeMessage(session);
		      message.setFrom(new InternetAddress("alerts@mailer.example"));
		      message.addRecipient(Message.RecipientType.TO, new InternetAddress(RecepientEmail));		      
		      message.setSubject("JoyRide: Unusual Event");		      
		      message.setContent("Dangerous event detected by JoyRide Mobile App. Drive safe.", "text/html; charset=utf-8");		      
		      // The transport logs in with the host, port and account given to connect, then sends
		      // to the TO recipients only.
		      Transport transport = session.getTransport();
		      transport.connect("smtp.gmail.com",465, "alerts@mailer.example","PASSWORD_PLACEHOLDER");
		      transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
		      transport.close();
	      } catch (MessagingException mex) {
	         mex.printStackTrace(logFpw); logFpw.flush();
	      }			
	}
	
	// keeps the last five values
	public List<Float> roll(List<Float> list, float newMember){
	    // At exactly 5 entries the oldest is removed first, so [1,2,3,4,5] with 6 becomes
	    // [2,3,4,5,6]; the same list is modified and returned.
	    if(list.size() == 5){
	        list.remove(0);
	    }
	    list.add(newMember);
	    return list;
	}
	
	/**
	 * Arithmetic mean of the list; an empty list gives 0 / 0, which is NaN in float arithmetic.
	 */
	public float averageList(List<Float> tallyUp){
	    float total = 0;
	    for(float item : tallyUp){
	        total += item;
	    }
	    return total / tallyUp.size();
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops every worker loop before the joins below.
		EndApp = true;
		if (logFpw != null) {
			logFpw.println("In OnDestroy"); logFpw.flush();
		}
		// Unregistered only if a gravity sensor existed and the listener was registered.
		if (gravityListener != null) sensorManager.unregisterListener(gravityListener);
		// onDestroy runs on the UI thread, where runOnUiThread executes its runnable immediately,
		// so the listeners are removed before the joins.
		if (LocManager != null) {
			if (NetLstnerStarted && GPSLstnerStarted) {
				runOnUiThread(new Runnable() {
					public void run() {
						GPSenabled = false;
						logFpw.println("Removing Net location listener"); logFpw.flush();
						MainActivity.this.NetLstnerStarted = false;
						LocManager.removeUpdates(NetLocListener);
						logFpw.println("Removing GPS location listener"); logFpw.flush();
						MainActivity.this.GPSLstnerStarted = false;
						LocManager.removeUpdates(GPSLocListener);	
						LocManager = null;										
					}
				});
			}
			else {
				if (NetLstnerStarted) {
					runOnUiThread(new Runnable() {
						public void run() {
							logFpw.println("Removing Net location listener"); logFpw.flush();
							MainActivity.this.NetLstnerStarted = false;
							LocManager.removeUpdates(NetLocListener);								
						}
					});
				}
				if (GPSLstnerStarted) {
					runOnUiThread(new Runnable() {
						public void run() {
							GPSenabled = false;
							logFpw.println("Removing GPS location listener"); logFpw.flush();
							MainActivity.this.GPSLstnerStarted = false;
							LocManager.removeUpdates(GPSLocListener);	
							LocManager = null;										
						}
					});
				}
				else
					runOnUiThread(new Runnable() {
						public void run() {
							LocManager = null;						
						}
					});
			}
		}
		try {
			// A thread that was never created, or was already ended by an error handler, is
			// passed over. An InterruptedException skips the remaining joins. In the worst case
			// the joins wait 80 + 5 × 60 = 380 s in total.
			if (SendELMCmds != null) { SendELMCmds.interrupt(); SendELMCmds.join(80000); } SendELMCmds = null;
			if (GetELMReplies != null) { GetELMReplies.interrupt(); GetELMReplies.join(60000); } GetELMReplies = null;
			if (OBD_Proc != null) { OBD_Proc.interrupt(); OBD_Proc.join(60000); } OBD_Proc = null;
			if (Result_Proc != null) { Result_Proc.interrupt(); Result_Proc.join(60000); } Result_Proc = null;
			if (GPS_Proc != null) { GPS_Proc.interrupt(); GPS_Proc.join(60000); } GPS_Proc = null;
			if (Messages != null) { Messages.interrupt(); Messages.join(60000); } Messages = null;
		} catch (InterruptedException e1) {
			e1.printStackTrace(logFpw);
			logFpw.flush();
		}

		// EndApp is cleared and the state set to DEAD before the process is killed.
		EndApp = false;
		MainActivityState = ActivityState.DEAD;
		MainActivityStateUpdate = SystemClock.uptimeMillis();	
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// VISIBLE makes the 30-minute idle rule apply until onResume runs.
		MainActivityState = ActivityState.VISIBLE;
		MainActivityStateUpdate = SystemClock.uptimeMillis();	
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // INTERACTING disables both idle timeouts while the user is on the screen.
        MainActivityState = ActivityState.INTERACTING;
        MainActivityStateUpdate = SystemClock.uptimeMillis();
    	if (logFpw != null) {
    		logFpw.println("In OnResume"); logFpw.flush();
    	}    	    	
		// Opens the profile screen on every resume until a phone number is saved.
		if (!gotProfile) {
			Intent i = new Intent(getApplicationContext(), GetSettingsActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
    }
    
	@Override
	public void onBackPressed() {
		// super is asked only to pop the fragment back stack: with nothing to pop it would finish
		// this activity, and onDestroy would end the app instead of leaving it in the background.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
			super.onBackPressed();
		// The task goes to the background with the workers still running; onStop then marks the
		// state BACKGROUND and the 5-minute idle rule starts.
		moveTaskToBack(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A paused activity is marked VISIBLE, so the 30-minute idle rule applies until onResume
		// or onStop.
		MainActivityState = ActivityState.VISIBLE;
		MainActivityStateUpdate = SystemClock.uptimeMillis();			
		if (logFpw != null) {
			logFpw.println("In OnPause"); logFpw.flush();
		}
	}
	
    @Override
    public void onStop() {
        super.onStop();
		if (logFpw != null) {
			logFpw.println("In OnStop i.e Background"); logFpw.flush();
		}    	
		// BACKGROUND starts the 5-minute idle rule, which applies only while there is no OBD link.
		MainActivityState = ActivityState.BACKGROUND;
		MainActivityStateUpdate = SystemClock.uptimeMillis();
    }
}
