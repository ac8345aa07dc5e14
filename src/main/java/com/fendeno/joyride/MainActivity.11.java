package com.fendeno.joyride;

import android.support.v4.app.FragmentActivity;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the OBD state fields and the Mode 1 response parser, which reads a PID reply
 * and updates that state.
 */
public class MainActivity extends FragmentActivity {
	
	/**
	 * Every branch of the Mode 1 parser writes to this log without a null check, so it has to be
	 * open before the first reply is parsed.
	 */
	static PrintWriter logFpw;
	
	/**
	 * The ECU ID and name lists are paired by index: the name at position i belongs to the ID at
	 * position i.
	 */
	List<String> OBD_ECU_IDs = new CopyOnWriteArrayList<>();  					//List of all ECUs identified for the car
	List<String> OBD_ECU_Names = new CopyOnWriteArrayList<>();  				//Corresponding names of ECU
	/**
	 * Each odometer list is paired by index with its time list. Readings are appended in arrival
	 * order, so position 0 holds the oldest reading.
	 */
	List<Long> OdometerEngine = new CopyOnWriteArrayList<>();  				//Odometer reading for engine ECU since dtc cleared
	List<Long> OdometerEngineTime = new CopyOnWriteArrayList<>();  			//Time in minutes of each engine odometer reading
	List<Long> OdometerTX = new CopyOnWriteArrayList<>();  					//Odometer reading for transmission ECU since dtc cleared
	List<Long> OdometerTXTime = new CopyOnWriteArrayList<>();  				//Time in minutes of each transmission odometer reading
	Integer NumMonitorsReadyDTC = 0;  											//No of on board monitors which have run for engine ECU
	Integer NumMonitorsReadyCycle = 0;  										//No of on board monitors which have run since last DTC cleared for engine ECU
	String Car_VIN = "";  														//Car VIN
	String Mode1PIDSupported = "";  											//Mode1 PID supported
	String Mode9PIDSupported = "";  											//Mode9 PID supported
	String Car_ID = "";  														//Car ID = Car_VIN-EngineECU-OBD_protocol-Mode1PIDSupported-Mode9PIDSupported
	String EngineECU = "";  													//Car engine ECU
	/**
	 * The index is the PID number itself. Index 1 to 32 covers PIDs 0x01 to 0x20.
	 */
	boolean[] M1pids = new boolean[33];  										//Array to hold supported Mode1 PIDs. 0th element marks that the list was read.
	boolean[] M9pids = new boolean[12];  										//Array to hold supported Mode9 PIDs.
	boolean[] TestSupportedDTC = new boolean[11];  							//Test supported since load.
	boolean[] TestCompletedDTC = new boolean[11];  							//Test completed since load.
	boolean[] TestSupportedCycle = new boolean[11];  							//Test supported since DTC cleared.
	boolean[] TestCompletedCycle = new boolean[11];  							//Test completed since DTC cleared.
	boolean EngineMIL_ON = false;  											//Engine CEL ON or OFF
	boolean TxMIL_ON = false;  												//Transmission CEL ON or OFF
	int FuelLevel = -1;  	 													//Fuel level percentage.
	int EngineDTC_num = -1;  													//Number of engine DTCs
	int TxDTC_num = -1;  														//Number of transmission DTCs
	boolean DieselCar = false;  												//True if the engine uses compression ignition (Diesel)
	Integer EngineCoolantTemp = -1000;  										//Engine coolant temp in degC
	Long BatteryVolatge = -1L;  												//Battery voltage in MilliVolts 
	List<Long> ObdSpeedTime = new CopyOnWriteArrayList<>();  					//List of Speed read time from OBD
	List<Long> ObdSpeed = new CopyOnWriteArrayList<>();  						//List of Speed read from OBD
	String OBD_protocol = "";  												//OBD protocol supported by car
	String OBD_protocol_details = "";  										//OBD protocol details supported by car
	OBD_protocol_type CurrProtocol = OBD_protocol_type.UNKNOWN;  				//OBD protocol used by car
	static SpeedometerGauge speedometer;  										//Speedometer view
	static SpeedometerGauge coolant = null;  									//Coolant temp view
	static SpeedometerGauge air_temp = null;  									//Air temp view
	Integer AirTemp = -1;  													//Air temp in degC
	Long PresentSpeed = -1L;  													//Car speed in KMPH
	
	/**
	 * CAN11 tells which protocol the car uses. The Mode 1 parser only checks whether this is
	 * UNKNOWN.
	 */
	enum OBD_protocol_type {  													//OBD protocol used by car
		CAN11, CAN29, PWM, VPW, KWP, ISO9141, UNKNOWN
	}
	

	//Mode 01 response proc for CAN11 protocol
	private void CAN11_Mode1_Proc(String ECU, String pid, String val) {
		// The PID arrives in hex, so the case labels below are its decimal value. For example "0D"
		// gives 13 and "4E" gives 78. Both this parse and the BigInteger parses throw
		// NumberFormatException on an empty or non-hex string.
		int PIDnum = Integer.parseInt(pid.toString(),16);
		String binS32 = new BigInteger(val, 16).toString(2);
		String binS16 = new BigInteger(val, 16).toString(2);
		int binS32_lgth = binS32.length(); int binS16_lgth = binS32.length();
		int j = 1;
		if (binS32_lgth < 32)
		{
			// BigInteger drops leading zeros, so the bit string is left-padded to 32 characters.
			// For example "0A" becomes "1010" and then 28 zeros followed by "1010". After padding,
			// character j is bit (31 - j) of the value.
			for (j=1; j <= 32-binS32_lgth; j++) binS32 = "0"+binS32.toString();
			if (binS16_lgth < 16) for (j=1; j <= 16-binS16_lgth; j++) binS16 = "0"+binS16.toString();
		}
        Calendar today = Calendar.getInstance();
        Date date = today.getTime(); 
        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMMddHH", Locale.US); 
        format1.format(date);
        Long timeMillSec = today.getTimeInMillis();
        // This is minutes since the epoch, the unit stored in both odometer time lists and
        // compared in PID 0x4E.
        Long timeMin = timeMillSec/(60*1000);
        
         switch (PIDnum){  
         case 0:  
            // Lengths are counted in hex characters, two per byte, so 8 means at most 4 data
            // bytes.
            if(val.length()<=8) {
		        Mode1PIDSupported = val.toString();
				Car_ID = Car_VIN+"-"+EngineECU+"-"+OBD_protocol+"-"+Mode1PIDSupported+"-"+Mode9PIDSupported;
				// Character j of the bitmap set to "1" marks PID j+1 as supported. A leading "1"
				// means PID 0x01 is supported. Flags are only ever set, never cleared.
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
			// The first ECU whose name contains one of these substrings is taken as the engine. If
			// no name matches, EngineID stays "", and replies from any ECU with a non-empty ID go
			// to the transmission fields.
			String EngineID = "";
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
					// Bit 31 is the MIL flag and the next 7 bits are the DTC count. For example, a
					// first byte of 0x83 means the MIL is on with 3 DTCs.
					if (binS32.substring(0, 1).equalsIgnoreCase("1")) { EngineMIL_ON = true; logFpw.println("Engine MIL is ON"); logFpw.flush(); } else { EngineMIL_ON = false; }
					EngineDTC_num = Integer.parseInt(binS32.substring(1, 8).toString(),2);
					logFpw.println("Number of Engine DTC = "+Integer.toString(EngineDTC_num));
				}
				else {  
					if (binS32.substring(0, 1).equalsIgnoreCase("1")) { TxMIL_ON = true; logFpw.println("Transmission MIL is ON"); logFpw.flush(); } else { TxMIL_ON = false; }
					TxDTC_num = Integer.parseInt(binS32.substring(1, 8).toString(),2);
					logFpw.println("Number of Transmission DTC = "+Integer.toString(TxDTC_num));
				}
				 
				// Flags are only set to true, never reset, so support and the diesel bit
				// accumulate over every PID 0x01 reply seen.
				if (binS32.substring(8, 9).equalsIgnoreCase("1")) { TestSupportedDTC[0] = true; }
				if (binS32.substring(9, 10).equalsIgnoreCase("1")) { TestSupportedDTC[1] = true; }
				if (binS32.substring(10, 11).equalsIgnoreCase("1")) { TestSupportedDTC[2] = true; }
				if (binS32.substring(11, 12).equalsIgnoreCase("1")) { DieselCar = true; }

				// Completion bits are inverted: a 0 bit means the test has completed.
				if (!binS32.substring(12, 13).equalsIgnoreCase("1")) { TestCompletedDTC[0] = true; }
				if (!binS32.substring(13, 14).equalsIgnoreCase("1")) { TestCompletedDTC[1] = true; }
				if (!binS32.substring(14, 15).equalsIgnoreCase("1")) { TestCompletedDTC[2] = true; }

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
	    
				// This is recounted from the accumulated array, so it can only stay the same or
				// grow across replies.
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
				// The value is A - 40. For example 0x5A = 90 gives 50 degC. A one-byte reply
				// therefore covers -40 to 215.
				EngineCoolantTemp = Integer.parseInt(val.toString(),16)-40;
				// The view is updated on the UI thread. The runnable reads the field when it runs,
				// not when it is posted.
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
					PresentSpeed = Long.parseLong(val.toString(), 16);
					// The speed list and the time list stay index-paired. Time here is in
					// milliseconds, unlike the minute-based odometer times.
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
        	 	// Values with no case here, such as 14 to 16, 22 and 27, fall to the default
        	 	// branch, which stores the raw hex string.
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
				// A two-byte reply parsed as one hex number gives A*256 + B. For example "0100"
				// gives 256 km.
				logFpw.println("Distance since MIL = "+Integer.toString(Integer.parseInt(val.toString(),16))+" Km");
				logFpw.flush();
			} else {
				logFpw.println("Mode1, PID33: Expecting max of 2 bytes for response. But received : "+val.toString()); 
				logFpw.flush();
			}
             break;
         case 47:
                if(val.length()<=2) {
                 	// The engine ECU falls back to the first ECU answering PID 0x2F. This happens
                 	// only when the protocol is known, the Mode 9 list has been read, index 10 of
                 	// that list is not set, and no ECU names exist yet.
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
                    // Multiplying before dividing keeps integer precision. 0xFF gives 100 and 0x80
                    // gives 12800/255 = 50.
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
	            // The value is parsed and appended before the length check, so an oversized reply
	            // is still recorded and only logged as unexpected.
	            Long tmpL = Long.parseLong(val.toString(),16);
			String EngineID1 = "";
			// This also refreshes EngineECU and Car_ID from the first name that looks like an
			// engine.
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
			// Any ECU that does not match the engine ID is recorded as the transmission.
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
                // This uses the same bit layout as PID 0x01, but updates the Cycle arrays. The MIL
                // and DTC-count bits are not read here.
                if (binS32.substring(8, 9).equalsIgnoreCase("1")) { TestSupportedCycle[0] = true; }
                if (binS32.substring(9, 10).equalsIgnoreCase("1")) { TestSupportedCycle[1] = true; }
                if (binS32.substring(10, 11).equalsIgnoreCase("1")) { TestSupportedCycle[2] = true; }

                if (!binS32.substring(12, 13).equalsIgnoreCase("1")) { TestCompletedCycle[0] = true; }
                if (!binS32.substring(13, 14).equalsIgnoreCase("1")) { TestCompletedCycle[1] = true; }
                if (!binS32.substring(14, 15).equalsIgnoreCase("1")) { TestCompletedCycle[2] = true; }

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
				// The value is in millivolts. For example 0x3000 = 12288 mV is above the 12000 mV
				// (12.0 V) warning threshold.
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
			Long TtmpL = Long.parseLong(val.toString(),16);
			Integer TtmpI = OdometerEngine.size();
          
            // Subtracting the minutes since codes were cleared gives the clear time in epoch
            // minutes. For example, if now is 1,000,000 and the reply is 0x003C = 60, the clear
            // time is 999,940.
            timeMin = timeMin - TtmpL;
			if (TtmpI > 0) {
				// If the oldest stored engine reading is at or after the clear time, the stored
				// history belongs to the current clear cycle and is kept.
				if (OdometerEngineTime.get(0) >= timeMin)
				{
					logFpw.println("Engine: DTC not cleared so can keep going");
					logFpw.flush();
				}
				else {
					logFpw.println("Engine: DTC cleared so resetting odometer zero values");
					logFpw.flush();
					// Removing a list's own contents empties it. All four lists are then re-seeded
					// with a zero reading at the clear time, so they stay index-paired.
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
				// With no engine reading yet, both odometers start at zero from the clear time.
				// The transmission lists are seeded too, even if they already hold readings.
				OdometerEngine.add(0L); OdometerEngineTime.add(timeMin);
				OdometerTX.add(0L); OdometerTXTime.add(timeMin);
			}
	    	   
	        // The odometer update above runs before this length check, so an oversized reply still
	        // adjusts the lists.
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
	

	}
