package com.fendeno.joyride;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

// Message-handling loop: it uploads queued messages, downloads replies,
// and queues them for display, and it sets a handler that shuts down the worker threads on error.
// Members used here but declared elsewhere in the class:
//   public static void sendEmail(String RecepientEmail)
public class MainActivity extends FragmentActivity {
	static Thread Messages;
	static Thread SendELMCmds;
	static DiscussArrayAdapter adapterListMsg;
	static PrintWriter logFpw;
	static List<String> MsgToUpload = new CopyOnWriteArrayList<>();
	static List<String> MsgFromDownload = new CopyOnWriteArrayList<>();
	static List<String> EmailFromDownload = new CopyOnWriteArrayList<>();
	static RelativeLayout SVpage5 = null;
	static boolean MsgLeft = false;
	static String EmergencyEmailID = "";
	static boolean EndApp = false;
	Thread GPS_Proc;
	Thread GetELMReplies;
	Thread OBD_Proc;
	Thread Result_Proc;
	boolean gotMsgOnce = false;
	Long LastMsgUpload = 0L;
	String UserEmail = "";
	boolean highGForce = false;
	ConnectivityManager cm = null;
	NetworkInfo.State si = null;
	NetworkInfo ni = null;
	boolean NetConnected = false;

	private void Messages_Proc() {

		Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable ex) {
				ex.printStackTrace(logFpw); logFpw.flush();

				// EndApp is set before any interrupt so that loops testing it stop instead of
				// resuming after the interrupt.
				MainActivity.EndApp=true;

				// An InterruptedException while joining skips every thread after that point; each
				// join waits at most its timeout, 80 s for SendELMCmds and 60 s for the others.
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

		while(!EndApp) {
            today=Calendar.getInstance(); today.getTime();
			// Minutes since the epoch; for example, 7,200,000 ms gives 120.
			timeMin = new Long(today.getTimeInMillis())/(1000*60);
			// This snapshot decides the whole pass, so at most the head message is sent and
			// removed per loop.
			MsgToUploadSize=MsgToUpload.size();


			//check internet connectivity
			if( ((timeMin-LastMsgUpload)>240) ||  (MsgToUploadSize>0) || (gotMsgOnce==false) || (highGForce==true) ) {
				cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if(cm!=null) {
					ni=cm.getActiveNetworkInfo();
					if( ni!=null ) {   //null check on ni, otherwise getState on ni throws NPE
						si=ni.getState();
						// Waits in 2 s steps only while the state is CONNECTING; any other state
						// ends the wait.
						while ((si!=null) && (!si.equals(NetworkInfo.State.CONNECTED)) && (si.equals(NetworkInfo.State.CONNECTING))) {
							try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
							si=ni.getState();
						}
						if( (si!=null) && (si.equals(NetworkInfo.State.CONNECTED)) ) {

							// The flag is cleared even when no address is set, so the alert is not
							// retried.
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
							// With nothing queued, an empty msg is still posted so replies are
							// fetched.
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
								// Only 200 and 201 count as success; any other code leaves the
								// message queued for the next pass.
								if( (ReturnCode!=200) && (ReturnCode!=201) ) {
									// There was an error
							        logFpw.println("Messages ERROR: Upload http error code = "+Integer.toString(ReturnCode));
							        logFpw.println("Messages ERROR: HTTP Post Response from server = "+response.getStatusLine().getReasonPhrase());
							        logFpw.flush();
								}
								else { //HTTP Response ok, i.e. 200 or 201
									if(MsgToUploadSize>0) {
										MsgToUpload.remove(0); //Messages transmitted
									}
									gotMsgOnce=true;

									// pickup responses for msgs
								    HttpEntity entity=response.getEntity();
								    if(entity!=null) {
								    	EmailFromDownload.removeAll(EmailFromDownload);
								    	MsgFromDownload.removeAll(MsgFromDownload);

										String responseBody = EntityUtils.toString(entity);
										// Runs of CR/LF count as one break, so blank lines are
										// dropped. An empty body gives one empty line, which fails
										// the field count; zero lines comes only from a body of
										// line breaks alone.
										String[] splitL=responseBody.split("[\\r\\n]+");
										// Accepts 1 to 39 lines, so the "more than 10" branch
										// below is reached only at 40 or more.
										if( (splitL.length>0) && (splitL.length<40) ) {
											for(int j = 0; j < splitL.length ; j++ ) {
												// Three fields are treated as ignored, speaker and
												// message; two fields as a message with no speaker.
												// For example, "x=;=abcdef=;=hi" shows as "abc: hi".
												String[] splitLitems=splitL[j].trim().split("=;="); //split each received line
												if(splitLitems.length==3) {
													// Removes non-printable characters before trimming.
													String SpkrID=splitLitems[1].replaceAll("[\\P{Print}]+","").trim();
													splitLitems[1]=SpkrID;
													String Msg=splitLitems[2].replaceAll("[\\P{Print}]+","").trim();
													splitLitems[2]=Msg;
													String SpkrID3L=SpkrID;
													if(SpkrID3L.length()>3) {SpkrID3L=SpkrID3L.substring(0, 3);} //take only the first 3 characters
													// MsgFromDownload and EmailFromDownload must stay
													// index-aligned, so two-field lines add an empty
													// speaker.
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

											// Without the page, replies are not shown, and the
											// next successful pass clears them.
											if ((SVpage5 != null) && (SVpage5 instanceof RelativeLayout)) {
												if(MsgFromDownload.size()>0) {
													// The adapter is changed only on the UI thread.
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															adapterListMsg.clear();
															adapterListMsg.notifyDataSetChanged();
															int j = 0;
															for ( j = 0; j < MsgFromDownload.size(); j++) {
																String emailS=EmailFromDownload.get(j);
																if( emailS.length()>0 )
																	adapterListMsg.add(new OneComment(MsgLeft, emailS +": "+ MsgFromDownload.get(j)));
													  			else
													  				adapterListMsg.add(new OneComment(MsgLeft, MsgFromDownload.get(j)));

													  			// MsgLeft is static, so the alternation carries over
													  			// between passes.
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
    			// The interrupt sent by the error handler ends this 30-minute sleep (30 × 60 ×
    			// 1000 ms) early, so the loop re-checks EndApp without waiting out the full
    			// period.
    			Thread.sleep(1800000);
			} catch (InterruptedException e) {}
		}//while
	}
}
