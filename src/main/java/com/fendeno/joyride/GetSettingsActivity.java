/*
 * Collects the user's phone number, two email addresses, car make and model, and odometer reading
 * with its unit, and prefills each field from MainActivity's static profile values. On save, the
 * listener normalizes and checks each entry, writes only the accepted ones back into those static
 * fields, and logs every outcome to MainActivity.logFpw. It then clicks MainActivity's
 * save-settings button and closes itself once enough fields passed or on the second press.
 */
package com.fendeno.joyride;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Calendar;
import java.util.regex.Pattern;

public class GetSettingsActivity extends Activity{
	private EditText phoneNumText;
	private EditText emergencyemailText;
	private EditText emailText;
	private EditText carMakeText;
	private EditText carModelText;
	private EditText odometerText;
	private RadioGroup radioGroup;
	private RadioButton milesBtn;
	private RadioButton kmsBtn;
	/**
	 * Counts accepted entries during one save press; it is reset at the start of each press.
	 */
	private Integer numInputs = 0;
	/**
	 * Counts save presses since the screen was created; the second press closes the screen
	 * whatever was entered.
	 */
	private Integer numTries = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.get_settings);
		numInputs = 0;
		numTries = 0;

		// Installed on the current thread only, so a crash there writes its stack trace to the
		// log, closes this screen and kills the whole process.
		Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace(MainActivity.logFpw);
				MainActivity.logFpw.flush();
				GetSettingsActivity.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		phoneNumText = (EditText) findViewById(R.id.phoneNum);
		// Each field is filled only when a stored value exists: a non-empty string, or an odometer
		// above zero.
		if (!MainActivity.UserPhone.equalsIgnoreCase(""))		
			phoneNumText.setText(MainActivity.UserPhone);
		emailText = (EditText) findViewById(R.id.emailId);
		if (!MainActivity.UserEmailSec.equalsIgnoreCase(""))		
			emailText.setText(MainActivity.UserEmailSec);
		emergencyemailText = (EditText) findViewById(R.id.emergencyemailId);
		if (!MainActivity.EmergencyEmailID.equalsIgnoreCase(""))		
			emergencyemailText.setText(MainActivity.EmergencyEmailID);
		carMakeText = (EditText) findViewById(R.id.carMake);
		if (!MainActivity.carMake.equalsIgnoreCase(""))		
			carMakeText.setText(MainActivity.carMake);
		carModelText = (EditText) findViewById(R.id.carModel);
		if (!MainActivity.carModel.equalsIgnoreCase(""))		
			carModelText.setText(MainActivity.carModel);
		odometerText = (EditText) findViewById(R.id.carOdometer);
		if (MainActivity.odometer > 0)		
			odometerText.setText(Long.toString(MainActivity.odometer));
		radioGroup = (RadioGroup) findViewById(R.id.myRadioGroup);
		milesBtn = (RadioButton) findViewById(R.id.miles);
		kmsBtn = (RadioButton) findViewById(R.id.kms);
		// Kilometers is checked unless miles were stored, so one unit is always selected on open.
		if (MainActivity.MilesUnits)		
			radioGroup.check(milesBtn.getId());
		else 
			radioGroup.check(kmsBtn.getId());
		Button btn = (Button) findViewById(R.id.saveProfile);
		btn.setOnClickListener(saveProfilebtnListener);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Moves the whole task to the background after the default back handling.
		moveTaskToBack(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GetSettingsActivity.this.finish();
	}
	//---- Click Listener for button: saveProfile ----
	private View.OnClickListener saveProfilebtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Integer countryCode = 0;
			// Counters restart here so counts from an earlier press don't carry over.
			MainActivity.gotProfile = false;
			numTries++;
			numInputs = 0;
			String tempStr = phoneNumText.getText().toString();
			String tempPh = tempStr.toString();
			// Drops groups like "(0)", then all non-digits, then leading zeros; "0044 (0) 123"
			// becomes "0044  123", then "0044123", then "44123".
			tempStr = tempStr.replaceAll("\\(0*\\)", "");
			tempStr = tempStr.replaceAll("\\D+", "");
			tempStr = tempStr.replaceAll("^0+","").trim();
			numInputs++;
			// Three digits or fewer is logged as incorrect without parsing.
			if (tempStr.length() > 3) {
				if (!tempStr.substring(0,1).equalsIgnoreCase("+")){
					// With an empty default region, the parser needs a leading "+" to read the
					// first digits as the country calling code, so "44123" becomes "+44123".
					tempStr = "+" + tempStr;
				}
				try {
					Phonenumber.PhoneNumber numberProto = phoneUtil.parse(tempStr, "");
					countryCode = numberProto.getCountryCode();
					PhoneNumberUtil.PhoneNumberType numberType = phoneUtil.getNumberType(numberProto);
					if (phoneUtil.isValidNumber(numberProto)) {
						// Stored without the "+"; an invalid or unparsable number leaves the
						// previously stored value untouched.
						MainActivity.UserPhone = tempStr.substring(1);
						MainActivity.logFpw.println("Entered phone number is valid: " + tempStr.toString());
						MainActivity.logFpw.println("Country code is: " + Integer.toString(countryCode));
						MainActivity.logFpw.println("Phone number type is: " + numberType.toString());
						MainActivity.logFpw.flush();
					} else {
						MainActivity.logFpw.println("Entered invalid phone number is: " + tempPh.toString());
						MainActivity.logFpw.println("Entered phone number is invalid: " + tempStr.toString());
						MainActivity.logFpw.flush();
					}
				} catch (NumberParseException e) {
					MainActivity.logFpw.println("Entered incorrect phone number is: " + tempPh.toString());
					MainActivity.logFpw.flush();
					e.printStackTrace(MainActivity.logFpw);
					MainActivity.logFpw.flush();
				}
			} else {
				MainActivity.logFpw.println("Entered incorrect phone number is: " + tempPh.toString());
				MainActivity.logFpw.flush();
			}
			numInputs++;
			tempStr = emergencyemailText.getText().toString().trim();
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			// Uses Android's EMAIL_ADDRESS pattern on the trimmed text; a non-matching entry is
			// only logged, and the stored address is kept.
			if (emailPattern.matcher(tempStr).matches()) {
				MainActivity.EmergencyEmailID = tempStr;
				MainActivity.logFpw.println("Emergency email is: " + tempStr.toString());
				MainActivity.logFpw.flush();
			} else {
				MainActivity.logFpw.println("Emergency email is invalid: " + tempStr.toString());
				MainActivity.logFpw.flush();
			}
			tempStr = emailText.getText().toString().trim();
			if (emailPattern.matcher(tempStr).matches()) {
				MainActivity.UserEmailSec = tempStr;
				MainActivity.logFpw.println("Entered email is: " + tempStr.toString());
				MainActivity.logFpw.flush();
			} else {
				MainActivity.logFpw.println("Entered email is invalid: " + tempStr.toString());
				MainActivity.logFpw.flush();
			}
			tempStr = carMakeText.getText().toString().trim();
			// Make and model each need at least three characters after trimming to be stored and
			// counted.
			if (tempStr.length() > 2) {
				MainActivity.carMake = tempStr;
				numInputs++;
			}
			tempStr = carModelText.getText().toString().trim();
			if (tempStr.length() > 2) {
				MainActivity.carModel = tempStr;
				numInputs++;
			}
			tempStr = odometerText.getText().toString().trim();
			// Requires two or more digits and nothing else; any other entry is skipped without a
			// message.
			if (tempStr.matches("\\d{2,}")) {
				try {
					// Digits-only input still throws here when it exceeds the long range, which
					// shows the toast below.
					Long tmpL = Long.parseLong(tempStr.toString());
					int selectedId = radioGroup.getCheckedRadioButtonId();
					Calendar today = Calendar.getInstance();
					// A miles reading is converted and truncated: 20000 miles gives 32186.8,
					// stored as 32186. The saved time is in whole minutes since the epoch.
					if (selectedId == milesBtn.getId()) {
						MainActivity.MilesUnits = true;
						numInputs++;
						// odometer is stored in kilometers
						MainActivity.odometer = (long)(tmpL * 1.60934);
						MainActivity.odometerTimeMin = today.getTimeInMillis()/60000;						
					} else if (selectedId == kmsBtn.getId()) {
						MainActivity.MilesUnits = false;
						numInputs++;
						MainActivity.odometer = tmpL;
						MainActivity.odometerTimeMin = today.getTimeInMillis()/60000;						
					} else {
						// With no unit selected, the reading is neither stored nor counted, and
						// the user is asked to pick one.
						MainActivity.MilesUnits = false;
						Toast toast = Toast.makeText(getApplicationContext(), "Please select if odometer reading is in miles or kilometers", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				} catch (NumberFormatException e) {
					Toast toast = Toast.makeText(getApplicationContext(), "Odometer reading can only have numbers. Eg: 20000", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
				}
			}	
			MainActivity.gotProfile = true; 
			if (MainActivity.gotProfile) {
				// Runs the click handling of MainActivity's save-settings button after the static
				// fields above were updated.
				MainActivity.Btn_saveSettings.performClick();
				// The phone and email steps always add 2, so at least one of make, model or
				// odometer must be accepted; a valid make alone gives 3 and closes the screen.
				if (numInputs > 2)						
					GetSettingsActivity.this.finish();
				else if (numTries >= 2)
					GetSettingsActivity.this.finish();
				else {
					Toast toast = Toast.makeText(getApplicationContext(), "Please enter all details", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "Please enter all required details", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
