package com.fendeno.joyride;

import android.support.v4.app.FragmentActivity;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainActivity
        extends FragmentActivity
{
    /**
     * These are static, so they are shared across instances and are cleared only on a VIN change.
     */
    static String carMake = "";
    static String carModel = "";
    enum OBD_protocol_type { CAN11, CAN29, PWM, VPW, KWP, ISO9141, UNKNOWN };
    static Long    odometer = 0L;
    static Long    odometerTimeMin = 0L;
    static PrintWriter logFpw = null;
    List<String> OBD_ECU_IDs = new CopyOnWriteArrayList<String>();
    List<String> OBD_ECU_Names = new CopyOnWriteArrayList<String>();
    List<Long> OdometerEngine = new CopyOnWriteArrayList<Long>();
    List<Long> OdometerEngineTime = new CopyOnWriteArrayList<Long>();
    List<Long> OdometerTX = new CopyOnWriteArrayList<Long>();
    List<Long> OdometerTXTime = new CopyOnWriteArrayList<Long>();
    Integer NumMonitorsReadyDTC = 0;
    Integer NumMonitorsReadyCycle = 0;
    Long   LastUpload = 0L;
    String carYear = "";
    String carTrim = "";
    String Car_VIN = "";
    String Mode1PIDSupported = "";
    String Mode9PIDSupported = "";
    String Car_ID = "";
    String EngineECU = "";
    boolean M1pids[] = new boolean[ 33];
    boolean M9pids[] = new boolean[ 12];
    boolean TestSupportedDTC[] = new boolean[11];
    boolean TestCompletedDTC[] = new boolean[11];
    boolean TestSupportedCycle[] = new boolean[11];
    boolean TestCompletedCycle[] = new boolean[11];
    boolean EngineMIL_ON = false;
    boolean TxMIL_ON = false;
    int FuelLevel = -1;
    int EngineDTC_num = -1;
    int TxDTC_num = -1;
    boolean DieselCar = false;
    Integer    numTimesVINCmd = 0;
    Integer    EngineCoolantTemp = -1000;
    Long       BatteryVolatge = -1L;
    String OBD_protocol = "";
    String OBD_protocol_details = "";
    OBD_protocol_type CurrProtocol = OBD_protocol_type.UNKNOWN;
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
    Long highGForceCnt = 0L;
    Long highGForceLowCnt = 0L;
    Integer BestZ60Time = -1;
    Integer BestDragTopSpeed = 0;
    Integer BestEMTime = -1;
    Integer BestKFTime = -1;
    Integer BestQMTime = -1;

/////////////////////////// CAN11_Mode9_Proc /////////////////////////////////////
    private void CAN11_Mode9_Proc(String ECU, String pid, String val)
    {
        // The PID is hex text, so "0A" gives 10.
        int PIDnum = Integer.parseInt(pid.toString(),16);
        // Padded with leading zeros to 32 digits so that digit j is the flag for PID j+1. For
        // example, val "C0000000" gives "11" followed by 30 zeros, marking PIDs 01 and 02. A
        // non-hex or empty val throws NumberFormatException here.
        String binS = new BigInteger(val, 16).toString(2); // base 2
        final String prefix = "0";
        final byte padLen = 32;
        int binS_lgth = binS.length();
        if (binS_lgth < padLen) {
            for (int j=1; j <= 32 - binS_lgth; j++) {
                binS = prefix + binS.toString();
            }
        }
        val.replaceAll("0*$","");
        switch (PIDnum) {
            case 0x00: //0 - Service 09 supported PIDs (01 to 20)
                // At most 8 hex digits, which is the 4-byte bitmap.
                if (val.length() <= 8 ) {
                    Mode9PIDSupported = val.toString();
                    // Car_ID is rebuilt from all five parts whenever any of them changes.
                    Car_ID = Car_VIN + "-" + EngineECU + "-" + OBD_protocol + "-" + Mode1PIDSupported + "-" + Mode9PIDSupported;
                    // Only the first 11 bits are read, for PIDs 01 to 0B. Slot 0 records that PID
                    // 00 itself was answered.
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
                // Each pair of hex digits becomes one character, and a trailing odd digit is
                // ignored. Non-printable characters are stripped afterwards.
                for (int j=0; j<val.length()/2; ++j) {
                    int x = Integer.parseInt(val.substring((j*2),(j*2)+2).toString(),16);
                    VIN_s = VIN_s + Character.toString((char)x);
                }
                String VIN_ss = VIN_s.replaceAll("[\\P{Print}]+", "");
                // A reset happens only when a VIN was already known and the new one differs,
                // ignoring case. It must run before Car_VIN is overwritten, since it compares
                // against the old VIN. The first VIN read after an empty Car_VIN keeps all
                // existing state.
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
                    // removeAll of the list itself empties it.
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
                // The year is taken from the 10th character (index 9) and read as a hex digit plus
                // 2000. For example, '9' gives 2009 and 'A' gives 2010. Letters above F are only
                // logged, and carYear keeps its previous value.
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
                for (int j=0; j<val.length()/2; ++j) {
                    int y = Integer.parseInt(val.substring((j*2),(j*2)+2).toString(),16);
                    ECU_s = ECU_s + Character.toString((char)y);
                }
                ECU_s.replaceAll("[\\P{Print}]+", "");
                // The name is the first token. If the text starts with a separator or is empty,
                // that token is "".
                String[] splitL = ECU_s.split("[\\s.,:?)(-]+");
                // IDs and names are both inserted at index 0, so the two lists stay parallel with
                // the newest ECU first.
                OBD_ECU_IDs.add(0,ECU);
                String tmpN = splitL[0].trim();
                OBD_ECU_Names.add(0,tmpN.toString());
                // Only these exact casings count as the engine ECU.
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
     * logFpw must be open before this runs, as must CAN11_Mode9_Proc.
     */
    void DoAuto_Proc(String Reply)
    {
        String ss = Reply.replaceAll("[\\P{Print}]+", "");
        // The first token is dropped and the rest are joined with no separator. For example,
        // "AUTO, ISO 15765-4 (CAN 11/500)" becomes "ISO157654CAN11/500", which matches CAN11.
        String[] splitL = ss.split("[\\s,:?)(-]+");
        // A reply with a single token leaves OBD_protocol and CurrProtocol unchanged.
        if (splitL.length > 1) {
            String tmp_x = "";
            for (int j = 1; j < splitL.length; j++) {
                tmp_x = tmp_x + splitL[j];
            }
            OBD_protocol = tmp_x.toString().trim();
            Car_ID = Car_VIN + "-" + EngineECU + "-" + OBD_protocol + "-" + Mode1PIDSupported + "-" + Mode9PIDSupported;
            logFpw.println("OBD Protocol is: " + OBD_protocol.toString());
            logFpw.flush();
            // The first matching pattern wins, so moving a test can change which protocol is
            // chosen.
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

}
