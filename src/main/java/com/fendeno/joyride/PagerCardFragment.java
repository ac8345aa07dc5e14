/*
 * Builds the content view for each position of a pager and keeps each page's root view in a static
 * field of MainActivity, so later calls detach and reuse that view instead of inflating it again.
 * The position goes from newInstance into the argument bundle, is read back in onCreate, and picks
 * a branch of the switch in onCreateView. On the first build of a page, its widgets are looked up
 * and stored in MainActivity statics, gauges and the chat list are set up, and buttons get
 * listeners that click MainActivity's own buttons or interrupt its threads. MainActivity.logFpw
 * must be open before any page is created, and the position-2 page reads its width from the
 * position-0 page once that page exists.
 */
package com.fendeno.joyride;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PagerCardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PagerCardFragment extends Fragment {
    // the fragment initialization parameter holding the page position
    private static final String ARG_POSITION = "position";

    /**
     * Copied from the arguments in onCreate and used only by the switch in onCreateView. Values 0
     * to 6 select a real page, and any other value selects the placeholder.
     */
    private int position;

    /**
     * The framework recreates fragments through this no-argument constructor, so the position
     * travels in the arguments bundle and not as a constructor parameter.
     */
    public PagerCardFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param position Position.
     * @return A new instance of fragment PagerCardFragment.
     */
    public static PagerCardFragment newInstance(int position) {
        // The bundle set with setArguments is kept by the framework when it recreates the
        // fragment, so the position survives that. For example, newInstance(3) makes onCreate set
        // position to 3, which builds the chat page.
        PagerCardFragment f = new PagerCardFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments returns null unless arguments were set, so this line depends on the
        // fragment being made through newInstance or restored by the framework.
        position = getArguments().getInt(ARG_POSITION);
        // Replaces the handler of the thread running onCreate every time a page fragment is
        // created. Any uncaught throwable on that thread is written to the log and the whole
        // process is then ended.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // The stack trace goes to the same writer the rest of this class logs to.
                ex.printStackTrace(MainActivity.logFpw);
                // Flushed before the kill because killProcess ends the process at once, and
                // buffered text would never reach the log.
                MainActivity.logFpw.flush();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View itemView = null;
        // Only the placeholder branch uses these fill-parent layout params.
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Converts 8 dp to pixels, and the cast truncates. For example, a density of 2.0 gives 16
        // px and a density of 1.5 gives 12 px.
        int pad = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        // Positions map to layouts as follows: 0 gives page1, 1 gives page2, 2 gives page7, 3
        // gives page5, 4 gives page6, 5 gives page3 and 6 gives page4. Each real branch either
        // reuses its stored root or inflates and stores it.
        switch(position) {
            case 0:
                //Reuse View instead of Inflating again if it exists
                if(MainActivity.SVpage1 != null && MainActivity.SVpage1 instanceof ScrollView) {
                    // A view can have only one parent, and adding one that still has a parent
                    // throws IllegalStateException, so the reused page is first detached.
                    // removeAllViews empties the old container completely, removing any siblings
                    // as well as this page.
                    ViewParent pScrollViewPage1 = MainActivity.SVpage1.getParent();
                    if(pScrollViewPage1 != null && pScrollViewPage1 instanceof ViewGroup) {
                        ((ViewGroup) pScrollViewPage1).removeAllViews();
                    } else {
                        // A missing parent is only logged. The stored view is still returned, and
                        // a view with no parent can be added as is.
                        MainActivity.logFpw.println("ERROR: Page1 Parent not found of right type");
                        MainActivity.logFpw.flush();
                    }
                    // The reused tree keeps its earlier widget state, and the widget statics set
                    // during the first inflation still point into it.
                    itemView = MainActivity.SVpage1;
                } else {
                    // attachToRoot is false because the pager adds the returned view itself, and
                    // attaching here as well would add it twice.
                    itemView = inflater.inflate(R.layout.activity_page1, container, false);
                    // The cast requires the root element of activity_page1 to be a ScrollView. If
                    // it is not, the ClassCastException reaches the handler above, which logs it
                    // and ends the process.
                    MainActivity.SVpage1 = (ScrollView) itemView;

                    // Stored statically so that code in MainActivity can reach the gauge after
                    // this fragment returns.
                    MainActivity.speedometer = (SpeedometerGauge) itemView.findViewById(R.id.speedometer);
                    // Add label converter
                    MainActivity.speedometer.setLabelConverter(new SpeedometerGauge.LabelConverter() {
                        @Override
                        public String getLabelFor(double progress, double maxProgress) {
                            // Rounds the value to a whole number for the label. For example, 49.6
                            // gives "50" and 49.4 gives "49", and maxProgress is ignored.
                            return String.valueOf((int) Math.round(progress));
                        }
                    });

                    // configure value range and ticks
                    MainActivity.speedometer.setMaxSpeed(200);
                    // The major tick step and minor tick count are set right after the maximum of
                    // 200 and before the coloured ranges.
                    MainActivity.speedometer.setMajorTickStep(50);
                    MainActivity.speedometer.setMinorTicks(2);

                    // Configure value range colors
                    MainActivity.speedometer.setTitle("SPEED", "Km/Hr");
                    // The three ranges meet end to end, at 60 and at 120, and together cover 0 to
                    // 200, the maximum set above.
                    MainActivity.speedometer.addColoredRange(0, 60, Color.GREEN);
                    MainActivity.speedometer.addColoredRange(60, 120, Color.YELLOW);
                    MainActivity.speedometer.addColoredRange(120, 200, Color.RED);

                    // These three buttons are only stored here and get no listener in this class.
                    MainActivity.Btn_zero_60 = (Button) itemView.findViewById(R.id.zero_60);
                    MainActivity.Btn_quater_mile = (Button) itemView.findViewById(R.id.quater_mile);
                    MainActivity.Btn_trip_dist = (Button)itemView.findViewById(R.id.trip_dist);
                    MainActivity.tempBtnShareIt = (Button)itemView.findViewById(R.id.share_page1);
                    // The listener fields are initialised when the fragment is constructed, so
                    // they are already non-null here even though they are declared later in the
                    // class.
                    MainActivity.tempBtnShareIt.setOnClickListener(this.BtnLstnerShareIt);
                }
                break;
            case 1:
                //Reuse View instead of Inflating again if it exists
                if(MainActivity.SVpage2 != null && MainActivity.SVpage2 instanceof ScrollView) {
                    ViewParent pScrollViewPage2 = MainActivity.SVpage2.getParent();
                    if(pScrollViewPage2 != null && pScrollViewPage2 instanceof ViewGroup) {
                        ((ViewGroup) pScrollViewPage2).removeAllViews();
                    } else {
                        MainActivity.logFpw.println("ERROR: Page2 Parent not found of right type");
                        MainActivity.logFpw.flush();
                    }
                    itemView = MainActivity.SVpage2;
                } else {
                    itemView = inflater.inflate(R.layout.activity_page2, container, false);
                    // The root element of activity_page2 must be a ScrollView, as on page 1.
                    MainActivity.SVpage2 = (ScrollView) itemView;

                    // Both gauges on this page get the same rounding label, a scale to 200 and the
                    // same ticks, and differ only in title and coloured ranges.
                    MainActivity.coolant = (SpeedometerGauge) itemView.findViewById(R.id.coolant);
                    MainActivity.air_temp = (SpeedometerGauge) itemView.findViewById(R.id.air_temp);

                    MainActivity.coolant.setLabelConverter(new SpeedometerGauge.LabelConverter() {
                        @Override
                        public String getLabelFor(double progress, double maxProgress) {
                            // Same rounding as the speed label: 89.5 is shown as "90".
                            return String.valueOf((int) Math.round(progress));
                        }
                    });

                    MainActivity.coolant.setMaxSpeed(200);
                    MainActivity.coolant.setMajorTickStep(50);
                    MainActivity.coolant.setMinorTicks(2);

                    MainActivity.coolant.setTitle("Engine Temp", "degC");
                    // The ranges change colour at 90 and 115, and the red range runs up to the 200
                    // maximum.
                    MainActivity.coolant.addColoredRange(0, 90, Color.GREEN);
                    MainActivity.coolant.addColoredRange(90, 115, Color.YELLOW);
                    MainActivity.coolant.addColoredRange(115, 200, Color.RED);

                    MainActivity.air_temp.setLabelConverter(new SpeedometerGauge.LabelConverter() {
                        @Override
                        public String getLabelFor(double progress, double maxProgress) {
                            return String.valueOf((int) Math.round(progress));
                        }
                    });

                    MainActivity.air_temp.setMaxSpeed(200);
                    MainActivity.air_temp.setMajorTickStep(50);
                    MainActivity.air_temp.setMinorTicks(2);

                    MainActivity.air_temp.setTitle("Air Temp", "degC");
                    // The ranges change colour at 30 and 60, so this gauge's red band starts much
                    // lower than the coolant gauge's.
                    MainActivity.air_temp.addColoredRange(0, 30, Color.GREEN);
                    MainActivity.air_temp.addColoredRange(30, 60, Color.YELLOW);
                    MainActivity.air_temp.addColoredRange(60, 200, Color.RED);
                }
                break;
            case 2:
                //Reuse View instead of Inflating again if it exists
                if(MainActivity.SVpage7 != null && MainActivity.SVpage7 instanceof ScrollView) {
                    ViewParent pScrollViewPage7 = MainActivity.SVpage7.getParent();
                    if (pScrollViewPage7 != null && pScrollViewPage7 instanceof ViewGroup) {
                        ((ViewGroup) pScrollViewPage7).removeAllViews();
                    } else {
                        MainActivity.logFpw.println("ERROR: Page7 Parent not found of right type");
                        MainActivity.logFpw.flush();
                    }
                    itemView = MainActivity.SVpage7;
                } else {
                    itemView = inflater.inflate(R.layout.activity_page7, container, false);
                    // This is the "where is my car" page, whose two arrow images are rotated with
                    // image matrices.
                    MainActivity.SVpage7 = (ScrollView) itemView;

                    // Set "Where is My Car?" Image and other entities for Page7
                    MainActivity.ImgViewBearing = (ImageView)itemView.findViewById(R.id.imageBearing);
                    MainActivity.ImgViewHeading = (ImageView)itemView.findViewById(R.id.imageHeading);
                    MainActivity.MyCarDistance = (TextView)itemView.findViewById(R.id.text7_1b);
                    float angle;
                    int h;
                    int w;
                    // The height comes from the heading drawable, but the width is read from
                    // LL1_layout inside page 1, or from the pager while page 1 is not built yet.
                    Drawable d = getResources().getDrawable(R.drawable.heading);
                    h = d.getIntrinsicHeight();
                    w = d.getIntrinsicWidth();
                    RectF ImageRect = new RectF(0, 0, w, h);
                    // Uses the width of LL1_layout on the position-0 page if that page was built,
                    // and the pager container's width otherwise. Both are sizes from the latest
                    // layout pass.
                    LinearLayout MyLLayout = (MainActivity.SVpage1 == null) ? null : (LinearLayout)MainActivity.SVpage1.findViewById(R.id.LL1_layout);
                    w = (MyLLayout == null) ? container.getWidth() : MyLLayout.getWidth();
                    // The target keeps the drawable's height and takes the chosen width. With
                    // CENTER, a 100x100 drawable in a 500x100 target is scaled by min(500/100,
                    // 100/100) = 1 and shifted right by (500-100)/2 = 200 px.
                    RectF viewRect = new RectF(0,0,w,h);
                    //Left Arrow is for heading
                    Matrix mLeftArrow = MainActivity.ImgViewHeading.getImageMatrix();
                    // setRectToRect overwrites whatever the matrix held, so rotations from an
                    // earlier build do not add up.
                    mLeftArrow.setRectToRect(ImageRect, viewRect, Matrix.ScaleToFit.CENTER);
                    // When either location is missing, the heading arrow gets a fixed 20 degree
                    // turn about (w/2, h/2), using integer halves. Otherwise it stays unrotated.
                    if(MainActivity.CarParkingLocation == null || MainActivity.NetworkLocation == null) {
                        mLeftArrow.postRotate(20, w / 2, h / 2);
                    }
                    MainActivity.ImgViewHeading.setImageMatrix(mLeftArrow);
                    Matrix mRightArrow = MainActivity.ImgViewBearing.getImageMatrix();
                    mRightArrow.setRectToRect(ImageRect, viewRect, Matrix.ScaleToFit.CENTER);
                    if(MainActivity.CarParkingLocation != null && MainActivity.NetworkLocation != null) {
                        // Location.bearingTo returns degrees east of true north in the range -180
                        // to 180. This normalises the angle to 0 to 360, so -90 becomes 270, which
                        // is west.
                        angle = MainActivity.NetworkLocation.bearingTo(MainActivity.CarParkingLocation);
                        if(angle < 0) {
                            angle += 360;
                        }
                        mRightArrow.postRotate(angle, w / 2, h / 2);
                        // distanceTo returns metres as a float. The result is boxed here and
                        // unboxed again for the comparison and the division.
                        Float dx = MainActivity.NetworkLocation.distanceTo(MainActivity.CarParkingLocation);
                        String distanceInString;
                        // A distance of exactly 1000 m falls to the metres branch as "1000.00
                        // meters". For 2500 m, the output is "1.55 Miles" when MilesUnits is true
                        // and "2.50 Kms" otherwise.
                        if (dx > 1000) {
                            if (MainActivity.MilesUnits == true) {
                                // 1609.34 is metres per mile. String.format uses the default
                                // locale, so the decimal separator may be a comma.
                                distanceInString = String.format("%.2f", dx / 1609.34) + " Miles";
                            } else {
                                distanceInString = String.format("%.2f", dx / 1000) + " Kms";
                            }
                        } else {
                            distanceInString = String.format("%.2f", dx) + " meters";
                        }
                        // Only the text is skipped when the view is missing. The arrow matrix is
                        // still applied below.
                        if (MainActivity.MyCarDistance != null) {
                            MainActivity.MyCarDistance.setText("Distance to car is = " + distanceInString);
                        }
                        MainActivity.ImgViewBearing.setImageMatrix(mRightArrow);
                    } else {
                        // When either location is missing, the bearing arrow gets a fixed 40
                        // degrees, which is different from the heading arrow's 20.
                        mRightArrow.postRotate(40, w / 2, h / 2);
                        MainActivity.ImgViewBearing.setImageMatrix(mRightArrow);
                    }
                }
                break;
            case 3:
                //Reuse View instead of Inflating again if it exists
                if(MainActivity.SVpage5 != null && MainActivity.SVpage5 instanceof RelativeLayout) {
                    ViewParent pRelativeLayoutPage5 = MainActivity.SVpage5.getParent();
                    if(pRelativeLayoutPage5 != null && pRelativeLayoutPage5 instanceof ViewGroup) {
                        ((ViewGroup) pRelativeLayoutPage5).removeAllViews();
                    } else {
                        MainActivity.logFpw.println("ERROR: Page5 Parent not found of right type");
                        MainActivity.logFpw.flush();
                    }
                    itemView = MainActivity.SVpage5;
                } else {
                    itemView = inflater.inflate(R.layout.activity_page5, container, false);
                    MainActivity.SVpage5 = (RelativeLayout) itemView;

                    //Set the Chat box here
                    MainActivity.listMsg = (ListView)itemView.findViewById(R.id.listView1);
                    MainActivity.txtMsg = (EditText)itemView.findViewById(R.id.editText1);

                    // The adapter is created once per inflation and stored statically, so later
                    // messages can be added to it from outside this fragment.
                    MainActivity.adapterListMsg = new DiscussArrayAdapter(itemView.getContext(), R.layout.listitem_discuss);

                    MainActivity.listMsg.setAdapter(MainActivity.adapterListMsg);

                    // Only the key-down half of an Enter press sends, so one press queues the text
                    // once.
                    MainActivity.txtMsg.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                String tempTxt;
                                // In Java regex, \p{Print} without the Unicode flag means
                                // printable ASCII, so control and non-ASCII characters are removed
                                // before trimming. For example, "  hi\n" becomes "hi".
                                tempTxt = MainActivity.txtMsg.getText().
                                        toString().replaceAll("[\\P{Print}]+", "").trim();
                                // A box with nothing but blanks sends nothing.
                                if (tempTxt.isEmpty()) return true;
                                // The new entry takes the current MsgLeft side, and the side is
                                // flipped below, so successive entries alternate sides.
                                MainActivity.adapterListMsg.add(new OneComment(MainActivity.MsgLeft, tempTxt));
                                // Clearing the box here means the next Enter sees empty text and
                                // returns early.
                                MainActivity.txtMsg.setText("");
                                MainActivity.txtMsg.setHint("Enter Msg to Send");
                                //Queue up this message for upload
                                MainActivity.MsgToUpload.add(tempTxt);
                                //Alternately flip the layout to indicate change in source
                                if (MainActivity.MsgLeft == false) {
                                    MainActivity.MsgLeft = true;
                                } else {
                                    MainActivity.MsgLeft = false;
                                }
                                // Interrupts the thread held in MainActivity.Messages, signalling
                                // it right after the queue has grown.
                                MainActivity.Messages.interrupt();
                                return true;
                            }
                            return false;
                        }
                    });

                    // Checks each inserted chunk character by character. If any character is not a
                    // letter, digit, whitespace or one of the listed punctuation marks, the whole
                    // chunk is dropped, and returning null keeps it unchanged. For example, typing
                    // or pasting "a-b" inserts nothing because "-" is not in the set.
                    InputFilter filter = new InputFilter() {
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                                   int dstart, int dend) {
                            for (int i = start; i < end; i++) {
                                if (!Character.isLetterOrDigit(source.charAt(i)) &&
                                        !Character.isWhitespace(source.charAt(i)) &&
                                        !Character.toString(source.charAt(i)).matches("[/!@#%^&*)(?+=;:\"|}{_\\/><,.]")) {
                                    return "";
                                }
                            }
                            return null;
                        }
                    };
                    // setFilters replaces any filters the layout declared for this box.
                    MainActivity.txtMsg.setFilters(new InputFilter[] { filter });

                    //If there are downloaded messages, present them now
                    if (MainActivity.MsgFromDownload.size() > 0) {
                        for (int i = 0; i < MainActivity.MsgFromDownload.size(); i++) {
                            String emailS = MainActivity.EmailFromDownload.get(i);
                            if (emailS.length() > 0) {
                                MainActivity.adapterListMsg.add(new OneComment(MainActivity.MsgLeft,
                                        emailS + ": " + MainActivity.MsgFromDownload.get(i)));
                            } else {
                                MainActivity.adapterListMsg.add(new OneComment(MainActivity.MsgLeft,
                                        MainActivity.MsgFromDownload.get(i)));
                            }
                            // Downloaded entries alternate sides in the same way as typed ones,
                            // continuing from the current MsgLeft.
                            if (MainActivity.MsgLeft == false) {
                                MainActivity.MsgLeft = true;
                            } else {
                                MainActivity.MsgLeft = false;
                            }
                        }
                        //Clear the list and flush all earlier downloaded messages
                        MainActivity.EmailFromDownload.removeAll(MainActivity.EmailFromDownload);
                        MainActivity.MsgFromDownload.removeAll(MainActivity.MsgFromDownload);
                    } else {
                        // The greeting is added only when nothing was downloaded, and always on
                        // the false side, without changing MsgLeft.
                        MainActivity.adapterListMsg.add(new OneComment(false, "Hello Mate!"));
                    }

                }
                break;
            case 4:
                //Reuse View instead of Inflating again if it exists
                if(MainActivity.SVpage6 != null && MainActivity.SVpage6 instanceof RelativeLayout) {
                    ViewParent pRelativeLayoutPage6 = MainActivity.SVpage6.getParent();
                    if(pRelativeLayoutPage6 != null && pRelativeLayoutPage6 instanceof ViewGroup) {
                        ((ViewGroup) pRelativeLayoutPage6).removeAllViews();
                    } else {
                        MainActivity.logFpw.println("ERROR: Page6 Parent not found of right type");
                        MainActivity.logFpw.flush();
                    }
                    itemView = MainActivity.SVpage6;
                } else {
                    itemView = inflater.inflate(R.layout.activity_page6, container, false);
                    MainActivity.SVpage6 = (RelativeLayout) itemView;

                    //EcoScores Page
                    MainActivity.ScoreItem1a = (TextView) itemView.findViewById(R.id.text1a);
                    MainActivity.ScoreItem1b = (TextView) itemView.findViewById(R.id.text1b);
                    MainActivity.ScoreItem1c = (TextView) itemView.findViewById(R.id.text1c);
                    MainActivity.ScoreItem2a = (TextView) itemView.findViewById(R.id.text2a);
                    MainActivity.ScoreItem2b = (TextView) itemView.findViewById(R.id.text2b);
                    MainActivity.ScoreItem2c = (TextView) itemView.findViewById(R.id.text2c);
                    MainActivity.ScoreItem3a = (TextView) itemView.findViewById(R.id.text3a);
                    MainActivity.ScoreItem3b = (TextView) itemView.findViewById(R.id.text3b);
                    MainActivity.ScoreItem3c = (TextView) itemView.findViewById(R.id.text3c);
                    MainActivity.ScoreItem4a = (TextView) itemView.findViewById(R.id.text4a);
                    MainActivity.ScoreItem4b = (TextView) itemView.findViewById(R.id.text4b);
                    MainActivity.ScoreItem4c = (TextView) itemView.findViewById(R.id.text4c);
                    MainActivity.ScoreItem5a = (TextView) itemView.findViewById(R.id.text5a);
                    MainActivity.ScoreItem5b = (TextView) itemView.findViewById(R.id.text5b);
                    MainActivity.ScoreItem5c = (TextView) itemView.findViewById(R.id.text5c);
                    MainActivity.ScoreItem6a = (TextView) itemView.findViewById(R.id.text6a);
                    MainActivity.ScoreItem6b = (TextView) itemView.findViewById(R.id.text6b);
                    MainActivity.ScoreItem6c = (TextView) itemView.findViewById(R.id.text6c);
                    MainActivity.ScoreItem10 = (TextView) itemView.findViewById(R.id.text10);

                    MainActivity.CityScoreBtn = (Button)itemView.findViewById(R.id.CityEfficiency);
                    MainActivity.HighwayScoreBtn = (Button)itemView.findViewById(R.id.HighwayEfficiency);

                    // Each score button forwards its click to the matching main button in
                    // MainActivity.
                    MainActivity.CityScoreBtn.setOnClickListener(this.BtnLstnerCityScore);
                    MainActivity.HighwayScoreBtn.setOnClickListener(this.BtnLstnerHighwayScore);

                    //Select the Highway Score by default
                    MainActivity.HighwayScoreBtn.performClick();

                    //Set the VIN Editor
                    MainActivity.txtVIN = (EditText)itemView.findViewById(R.id.editTextVIN);
                    // On Enter key-down, logs the cleaned VIN and rewrites the ScoreItem10 text.
                    // Nothing else is done with the entered value.
                    MainActivity.txtVIN.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                String tempTxt;
                                tempTxt = MainActivity.txtVIN.getText().toString().
                                        replaceAll("[\\P{Print}]+", "").trim();
                                // The same cleaning as the chat box, with non-printable characters
                                // removed and the ends trimmed, is applied before logging.
                                MainActivity.logFpw.println("ScoreVIN: Entered VIN is: " +
                                        tempTxt.toString());
                                MainActivity.logFpw.flush();
                                MainActivity.ScoreItem10.setText("Enter VIN to get your scores: " +
                                        "COMING SOON");
                                return true;
                            }
                            return false;
                        }
                    });

                    // Accepts a chunk only if every character is a letter or digit. A space or a
                    // dash drops the whole chunk, so "AB 12" typed in one paste inserts nothing.
                    // isLetterOrDigit also accepts non-Latin letters.
                    InputFilter filter2 = new InputFilter() {
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                                   int dstart, int dend) {
                            for (int i = start; i < end; i++) {
                                if (!Character.isLetterOrDigit(source.charAt(i))) {
                                    return "";
                                }
                            }
                            return null;
                        }
                    };
                    MainActivity.txtVIN.setFilters(new InputFilter[] { filter2 });
                }
                break;
            case 5:
                //Reuse View instead of Inflating again if it exists
                if(MainActivity.SVpage3 != null && MainActivity.SVpage3 instanceof ScrollView) {
                    ViewParent pScrollViewPage3 = MainActivity.SVpage3.getParent();
                    if(pScrollViewPage3 != null && pScrollViewPage3 instanceof ViewGroup) {
                        ((ViewGroup) pScrollViewPage3).removeAllViews();
                    } else {
                        MainActivity.logFpw.println("ERROR: Page3 Parent not found of right type");
                        MainActivity.logFpw.flush();
                    }
                    itemView = MainActivity.SVpage3;
                } else {
                    itemView = inflater.inflate(R.layout.activity_page3, container, false);
                    MainActivity.SVpage3 = (ScrollView) itemView;

                    // Both status buttons share one listener, so they act the same.
                    MainActivity.tempBtnStatusBT = (Button)itemView.findViewById(R.id.BStatusBT);
                    MainActivity.tempBtnStatusOBD = (Button)itemView.findViewById(R.id.BStatusOBD);

                    MainActivity.tempBtnStatusBT.setOnClickListener(this.BtnLstnerBStatus);
                    MainActivity.tempBtnStatusOBD.setOnClickListener(this.BtnLstnerBStatus);

                    // These row buttons are only stored here and get no listener in this class.
                    MainActivity.tempBtnR1C1 = (Button)itemView.findViewById(R.id.BR1C1);
                    MainActivity.tempBtnR2C1 = (Button)itemView.findViewById(R.id.BR2C1);
                    MainActivity.tempBtnR3C1 = (Button)itemView.findViewById(R.id.BR3C1);
                }
                break;
            case 6:
                //Reuse View instead of Inflating again if it exists
                if(MainActivity.SVpage4 != null && MainActivity.SVpage4 instanceof ScrollView) {
                    ViewParent pScrollViewPage4 = MainActivity.SVpage4.getParent();
                    if(pScrollViewPage4 != null && pScrollViewPage4 instanceof ViewGroup) {
                        ((ViewGroup) pScrollViewPage4).removeAllViews();
                    } else {
                        MainActivity.logFpw.println("ERROR: Page4 Parent not found of right type");
                        MainActivity.logFpw.flush();
                    }
                    itemView = MainActivity.SVpage4;
                } else {
                    itemView = inflater.inflate(R.layout.activity_page4, container, false);
                    // The root element of activity_page4 must be a ScrollView.
                    MainActivity.SVpage4 = (ScrollView) itemView;

                    MainActivity.tempBtnR5C1 = (Button)itemView.findViewById(R.id.BR5C1);
                    // Both buttons on this page forward their clicks to buttons owned by
                    // MainActivity.
                    MainActivity.tempBtnR5C1.setOnClickListener(this.BtnLstnerClearDTC);
                    MainActivity.tempBtnR8C1 = (Button)itemView.findViewById(R.id.BR8C1);
                    MainActivity.tempBtnR8C1.setOnClickListener(this.BtnLstnerR8C1);
                }
                break;
            // Any position outside 0 to 6 gets a new centred TextView each time. Nothing is stored
            // or reused for it, and the call is logged as an error.
            default:
                //Dummy View if page number is outside of range
                MainActivity.logFpw.println("ERROR: In PagerCardFragment OnCreateView default position");
                MainActivity.logFpw.flush();

                // Uses the hosting activity as the context because this view is created in code,
                // not inflated.
                TextView tv = new TextView(getActivity());
                itemView = tv;
                // The 8 dp margin is applied only to this placeholder, inside fill-parent params.
                lParams.setMargins(pad, pad, pad, pad);
                tv.setLayoutParams(lParams);

                tv.setGravity(Gravity.CENTER);
                tv.setText("Dummy Display");
        }
        // Every branch assigns itemView, so the initial null is never returned.
        return itemView;
    }

    //Forwards clicks to the main R8C1 button
    public View.OnClickListener BtnLstnerR8C1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // MainActivity.MainBtnR8C1 must be set before this button is pressed.
            MainActivity.MainBtnR8C1.performClick();
        }
    };

    //Button Trigger for Clear DTCs
    public View.OnClickListener BtnLstnerClearDTC = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Delegates to MainActivity.MainBtnR5C1, so any Clear DTC handling runs in that
            // button's own listener.
            MainActivity.MainBtnR5C1.performClick();
        }
    };

    /**
     * Forwards the share button on page 1 to MainActivity.MainBtnShareIt.
     */
    public View.OnClickListener BtnLstnerShareIt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.MainBtnShareIt.performClick();
        }
    };

    /**
     * The city and highway listeners differ only in which main button they click.
     */
    public View.OnClickListener BtnLstnerCityScore = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.MainCityScoreBtn.performClick();
        }
    };

    public View.OnClickListener BtnLstnerHighwayScore = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This also runs during page-4 creation through the performClick call above.
            MainActivity.MainHighwayScoreBtn.performClick();
        }
    };

    //Button Listeners for Status (BT/OBD) Buttons
    public View.OnClickListener BtnLstnerBStatus = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Either status button interrupts the thread held in MainActivity.SendELMCmds, and the
            // view argument is ignored.
            MainActivity.SendELMCmds.interrupt();
        }
    };

}
