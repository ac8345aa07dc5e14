package com.fendeno.joyride;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MainActivity extends FragmentActivity
{	
	/**
	 * Static fields outlive any single activity instance and last until the process is killed in
	 * onDestroy.
	 */
	static Location CarParkingLocation = null;
	static PrintWriter logFpw;
	static boolean EndApp = false;
	static boolean sdcardPresent = false;
	static String SettingsFile = MainActivity.BasePath + "/Settings.txt";	
	static boolean gotProfile = false,	
				   MilesUnits = false;
	static String UserPhone = "", UserEmailSec = "", EmergencyEmailID = "",
				  carMake = "", carModel = "";
	static Long odometer = 0L, odometerTimeMin = 0L;
	static Thread SendELMCmds, Messages;
	Thread GetELMReplies, OBD_Proc, Result_Proc, GPS_Proc;
	
	enum GPSState {	
		LOCKING,
		LOCKED,
		OFF,
		NA;
	}		
	/**
	 * The lifecycle callbacks below step through INTERACTING (resumed), VISIBLE (started or
	 * paused), BACKGROUND (stopped) and DEAD (destroyed).
	 */
	enum ActivityState {
		VISIBLE,
		INTERACTING,
		BACKGROUND,
		DEAD;
	}
	enum OBD_protocol_type {
		CAN11,
		CAN29,
		PWM,
		VPW,
		KWP,
		ISO9141,
		UNKNOWN;
	}
		
	String BluetoothDeviceName = "";
	Long LastUpload = 0L;
	String UserEmail = "";
	String carYear = "", carTrim = "";
	String Car_VIN = "", Mode1PIDSupported = "", Mode9PIDSupported = "", Car_ID = "", EngineECU = "";
	String OBD_protocol = "", OBD_protocol_details = "";
	boolean GPSenabled = false, GPSLstnerStarted = false, NetLstnerStarted = false;
	LocationManager LocManager = null;
	Long MPH80Km = 0L, MPH60Km = 0L, MPH80KmTime = 0L, MPH60KmTime = 0L;
	Long GPSTotalTime = 0L, GPSTotalDist = 0L, NightKms = 0L;
	Integer HardBrakingCount = 0, VeryHardBrakingCount = 0;
	Long HardBrakingAt = 0L;
	String HomeLocaton_Lat = "", HomeLocaton_Lng = "";
	Long highGForceCnt = 0L, highGForceLowCnt = 0L;
	Integer BestZ60Time = -1, BestDragTopSpeed = 0, BestEMTime = -1, BestKFTime = -1, BestQMTime = -1;
	ActivityState MainActivityState = ActivityState.BACKGROUND;
	/**
	 * SystemClock.uptimeMillis does not advance during deep sleep, so this timestamp measures
	 * awake time only.
	 */
	double MainActivityStateUpdate = SystemClock.uptimeMillis();

	void saveSettings() {		
		BufferedWriter Sfilebw; Writer wr;
		try	{					
			// FileWriter with append=false truncates, so every save rewrites the whole file as
			// key=value lines.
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
			// Each boxed value is unboxed here. A null field throws a NullPointerException and
			// stops the save partway through.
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
			
			if(MilesUnits) 
				sb = new StringBuilder("MilesUnits=true");			
			else 
				sb = new StringBuilder("MilesUnits=false");
			Sfilebw.write(sb.toString()); Sfilebw.newLine(); sb.delete(0,sb.length()); sb.trimToSize();
			// Both branches write three '='-separated fields, so the line keeps the same shape
			// when no parking location is set.
			if(CarParkingLocation==null)
				sb = new StringBuilder("CarParkingLocation=null=null");			
			else
				sb = new StringBuilder("CarParkingLocation="+Double.toString(CarParkingLocation.getLatitude())+"="+Double.toString(CarParkingLocation.getLongitude()));	
			Sfilebw.write(sb.toString()); Sfilebw.newLine(); sb.delete(0,sb.length()); sb.trimToSize();
			StringBuilder sb39 = new StringBuilder("HomeLocaton_Lat="+HomeLocaton_Lat.toString());
			Sfilebw.write(sb39.toString()); Sfilebw.newLine(); sb39.delete(0,sb39.length()); sb39.trimToSize();
			StringBuilder sb40 = new StringBuilder("HomeLocaton_Lng="+HomeLocaton_Lng.toString());
			// The last key gets no newLine, so the file ends without a trailing line break.
			Sfilebw.write(sb40.toString()); sb40.delete(0,sb40.length()); sb40.trimToSize();		
			Sfilebw.flush();
			Sfilebw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void sendEmail(String RecepientEmail) {	
		  // These keys are set on the JVM-wide system properties. getDefaultInstance returns the
		  // shared session built on its first call, so later changes to props are not picked up.
		  Properties props = System.getProperties();
	      props.put("mail.transport.protocol", "smtps");
	      props.put("mail.smtps.host", "smtp.gmail.com");
	      props.put("mail.smtps.starttls.enable","true");
	      props.put("mail.smtps.port", "465");
	      props.put("mail.smtps.auth", "true");	      
	      Session session = Session.getDefaultInstance(props);
	      // debug output would print the SMTP login exchange
	      session.setDebug(false);
	      // This blocks on network I/O, so call it off the UI thread. A malformed recipient fails
	      // as a MessagingException and is logged like any other send error.
	      try {
			  MimeMessage message = new MimeMessage(session);
		      message.setFrom(new InternetAddress("alerts@mailer.example"));
		      message.addRecipient(Message.RecipientType.TO, new InternetAddress(RecepientEmail));		      
		      message.setSubject("JoyRide: Unusual Event");		      
		      message.setContent("Dangerous event detected by JoyRide Mobile App. Drive safe.", "text/html; charset=utf-8");		      
		      Transport transport = session.getTransport();
		      transport.connect("smtp.gmail.com",465, "alerts@mailer.example","PASSWORD_PLACEHOLDER");
		      transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
		      transport.close();
	      } catch (MessagingException mex) {
	         // logFpw must be open whenever a send can fail.
	         mex.printStackTrace(logFpw); logFpw.flush();
	      }			
	}
	
	// keeps the last five values
	public List<Float> roll(List<Float> list, float newMember){
	    // The list is capped only when it holds exactly five items. A list passed in with more
	    // than five keeps growing. The list is changed in place and the same object is returned.
	    if(list.size() == 5){
	        list.remove(0);
	    }
	    list.add(newMember);
	    return list;
	}
	
	public float averageList(List<Float> tallyUp){
	    float total = 0;
	    for(float item : tallyUp){
	        total += item;
	    }
	    // An empty list gives 0f / 0 = NaN. For example, [1, 2, 3] gives 6 / 3 = 2.0.
	    return total / tallyUp.size();
	}	
	
	public class MyPagerAdapter extends FragmentStatePagerAdapter {		
		private final String[] TITLES = { "ZERO", "Speed", "Temp", "My Car", "Talk", "Score", "Status", "Clear MIL", "END" };
		
		public MyPagerAdapter(FragmentManager fm) {super(fm);}
		
		@Override
		public CharSequence getPageTitle(int position) {return (position == 0 ? TITLES[TITLES.length-2] : (position == TITLES.length-1 ? TITLES[1] : TITLES[position]));}
		
		@Override
		public int getCount() {return TITLES.length;}
		
		@Override
		public Fragment getItem(int position) {
		    // This must stay in step with getPageTitle. Positions 1..7 map to fragment index 0..6.
		    // Position 0 reuses index 6 (length 9 - 3) and position 8 reuses index 0.
		    return (position == 0 ? PagerCardFragment.newInstance(TITLES.length-3) : (position == TITLES.length-1 ? PagerCardFragment.newInstance(0) : PagerCardFragment.newInstance(position-1)));}		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EndApp = true;
		if (logFpw != null) {
			logFpw.println("In OnDestroy"); logFpw.flush();
		}
		if (LocManager != null) {
			if (NetLstnerStarted && GPSLstnerStarted) {
				// onDestroy runs on the UI thread, so runOnUiThread executes these blocks
				// immediately and in order.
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
				// The network listener is removed before the GPS block runs, because that block
				// nulls LocManager. On every path LocManager ends up null.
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
			// All six threads must be non-null or this throws a NullPointerException. An
			// InterruptedException skips the remaining joins. In the worst case the joins wait 80
			// + 5 × 60 = 380 s in total.
			SendELMCmds.interrupt(); SendELMCmds.join(80000); SendELMCmds = null;			
			GetELMReplies.interrupt(); GetELMReplies.join(60000); GetELMReplies = null;			
			OBD_Proc.interrupt(); OBD_Proc.join(60000); OBD_Proc = null;							
			Result_Proc.interrupt(); Result_Proc.join(60000); Result_Proc = null;		
			GPS_Proc.interrupt(); GPS_Proc.join(60000); GPS_Proc = null;		
			Messages.interrupt(); Messages.join(60000); Messages = null;		
		} catch (InterruptedException e1) {
			e1.printStackTrace(logFpw);
			logFpw.flush();
		}

		// EndApp is set back to false only after the worker threads have been joined or have timed
		// out.
		EndApp = false;
		MainActivityState = ActivityState.DEAD;
		MainActivityStateUpdate = SystemClock.uptimeMillis();	
		// This ends the whole process. All static state is lost, so anything to keep must be saved
		// before this point.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		MainActivityState = ActivityState.VISIBLE;
		MainActivityStateUpdate = SystemClock.uptimeMillis();	
	}
	
    @Override
    public void onResume() {
        super.onResume();
        MainActivityState = ActivityState.INTERACTING;
        MainActivityStateUpdate = SystemClock.uptimeMillis();
    	if (logFpw != null) {
    		logFpw.println("In OnResume"); logFpw.flush();
    	}    	    	
		// This runs on every resume until gotProfile becomes true. REORDER_TO_FRONT brings an
		// existing settings activity forward instead of stacking a new one.
		if (!gotProfile) {
			Intent i = new Intent(getApplicationContext(), GetSettingsActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
    }
    
	@Override
	public void onBackPressed() {
		// Unless the fragment back stack has an entry to pop, super finishes this activity, which
		// leads to onDestroy.
		super.onBackPressed();
		moveTaskToBack(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paused means the activity is still started but no longer interacting, so the state drops
		// back to VISIBLE rather than BACKGROUND.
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
		MainActivityState = ActivityState.BACKGROUND;
		MainActivityStateUpdate = SystemClock.uptimeMillis();
    }
 
	class Vector3 {
		float x, y, z;
	}
	
}
