package com.fendeno.joyride;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainActivity extends FragmentActivity {

	static String BasePath = Environment.getExternalStorageDirectory()
			+ "/Android/data/ConnectedCars/files";
	// For logging
	static PrintWriter logFpw;
	static boolean sdcardPresent = false, ELM_RDY = false;

	AlertDialog.Builder alt_bld_BT2;

	// OBD Related variables
	List<String> OBD_Cmds = new CopyOnWriteArrayList<>();

	/**
	 * Drag and trip metrics
	 **/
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

	public View.OnClickListener BtnLstnerClearDTC = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Ask for confirmation before clearing the MIL
			if (ELM_RDY) {
				// The dialog is built and shown on the UI thread. OBD_Cmds is a
				// CopyOnWriteArrayList, so the dialog callback can insert while another thread
				// iterates the queue.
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
										String cmd = "04"; // clear DTC
										// The adapter only runs a command once it receives the
										// carriage return.
										cmd += "\r";
										// Insert right after the head of the
										// command queue
										OBD_Cmds.add(1, cmd);
										// Each add(1, ...) places the clear command right behind
										// the head, so the three copies end up consecutive. add(1,
										// ...) throws IndexOutOfBoundsException unless OBD_Cmds
										// already holds at least one entry.
										OBD_Cmds.add(1, cmd);
										OBD_Cmds.add(1, cmd);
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

	public View.OnClickListener BtnLstnerShareIt = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String fileName = "page1.jpg";

			// Screen capture
			File saveFile;

			if (sdcardPresent) {
				saveFile = new File(BasePath + "/" + fileName);
			} else {
				saveFile = new File(MainActivity.this.getFilesDir(), fileName);
			}

			View cur_view;

			cur_view = findViewById(R.id.activity_page1_layout);

			cur_view.getRootView();

			Bitmap bitmap;

			// The drawing cache must be enabled and built before getDrawingCache returns the
			// rendered page.
			cur_view.setDrawingCacheEnabled(true);
			cur_view.buildDrawingCache(true);
			bitmap = cur_view.getDrawingCache();

			try {
				// createNewFile returns false if the file already exists. The stream below
				// truncates it, so each share overwrites the previous page1.jpg.
				saveFile.createNewFile();
				FileOutputStream out = new FileOutputStream(saveFile);

				// Keep only the upper part of the captured page
				bitmap = Bitmap
						.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
								(int) (bitmap.getHeight() / 1.2));

				// With the crop above, a capture 1200 pixels tall keeps its top 1000 rows. Quality
				// 100 is the highest JPEG setting.
				boolean retval = bitmap.compress(Bitmap.CompressFormat.JPEG,
						100, out);

				out.flush();
				out.close();

				// compress returns false if the bitmap could not be written. The stats are logged
				// and the share chooser opened only on success.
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
					// TripDistance and TripTime are Integers. They are unboxed and widened to long
					// here.
					logFpw.println("ShareIt-1"
							+ ": Trip distance is: "
							+ Long.toString(TripDistance) + " Km"
							+ ", Trip Time = " + Long.toString(TripTime)
							+ " min");
					logFpw.flush();

					Uri uri = Uri.fromFile(saveFile);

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
				e.printStackTrace(logFpw);
				logFpw.flush();
			}
			// The drawing cache is released here. recycle frees the cropped copy, or the cache
			// bitmap if the crop never ran.
			cur_view.destroyDrawingCache();
			bitmap.recycle();
		}
	};
}
