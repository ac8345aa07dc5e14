package com.fendeno.joyride;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Main screen holding static view references, a network location listener that turns the heading
 * and car-bearing arrows, and two score buttons that fill a table of rows 1 to 6, each with
 * columns a, b and c.
 */
public class MainActivity extends FragmentActivity {
	
	/**
	 * These static views start null and the listener checks the two arrow views for null before
	 * drawing, but the score click listeners do not check theirs, so those views must be set
	 * before a score button can be clicked.
	 */
	static ImageView ImgViewBearing = null;
	static ImageView ImgViewHeading = null;
	static TextView MyCarDistance = null;
	static Button CityScoreBtn = null;
    static Button HighwayScoreBtn = null;
    static TextView ScoreItem1a = null;
    static TextView ScoreItem1b = null;
    static TextView ScoreItem1c = null;
    static TextView ScoreItem2a = null;
    static TextView ScoreItem2b = null;
    static TextView ScoreItem2c = null;
    static TextView ScoreItem3a = null;
    static TextView ScoreItem3b = null;
    static TextView ScoreItem3c = null;
    static TextView ScoreItem4a = null;
    static TextView ScoreItem4b = null;
    static TextView ScoreItem4c = null;
    static TextView ScoreItem5a = null;
    static TextView ScoreItem5b = null;
    static TextView ScoreItem5c = null;
    static TextView ScoreItem6a = null;
    static TextView ScoreItem6b = null;
    static TextView ScoreItem6c = null;
   
    /**
     * False means distances over 1000 m are shown in kilometres.
     */
    static boolean MilesUnits = false;
    
    static android.location.Location NetworkLocation= null;
    static android.location.Location CarParkingLocation = null;

    
    /**
     * Drawing from network fixes depends on this, since the heading and bearing arrows are left to
     * GPS once it is LOCKED.
     */
    GPSState CurrGPSS = GPSState.OFF; 
    enum GPSState  {
    	LOCKING,
    	LOCKED,
    	OFF,
    	NA
    }
    
    /**
     * Minus 400 means no heading: a real heading is kept in 0 to 360, so every check on these
     * values only tests for a negative number.
     */
    Float GPSheading = -400.0F; 
	Float NetHeading = -400.0F; 
	
	boolean LatestIsGPS = false;
	
	enum ActivityState {
    	VISIBLE,
    	INTERACTING,
    	BACKGROUND,
    	DEAD
    }
	/**
	 * Starts as BACKGROUND, so network fixes draw nothing until this state is changed.
	 */
	ActivityState MainActivityState = ActivityState.BACKGROUND;
	
    /**
     * Each network fix is stored, marks the latest fix as non-GPS, turns the heading arrow and
     * then the arrow toward the parked car.
     */
    LocationListener NetLocListener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
        // Called when a new location is found by the network location provider.
        	NetworkLocation = location;
        	LatestIsGPS = false;
        	if( location.hasBearing() ) {
        		NetHeading = location.getBearing();
        		
        		// Keeps the heading in 0 to 360, so -90 becomes 270 and the sentinel test above
        		// stays valid.
        		if( NetHeading < 0 ) NetHeading = 360 + NetHeading;
        		// The network heading is drawn only while GPS is not locked or has no heading of
        		// its own, and only while the activity is not in the background.
        		if( ImgViewHeading != null && ( CurrGPSS != GPSState.LOCKED || GPSheading < 0 )
        				&& MainActivityState != ActivityState.BACKGROUND ) {
        			Matrix Mat2 = ImgViewHeading.getImageMatrix();
        			int w = ImgViewHeading.getWidth();
        			int h = ImgViewHeading.getHeight();
        			RectF ViewRect = new RectF( 0, 0, w, h );
        			Mat2.setRotate( 0, w/2, h/2 );
        			Drawable D = getResources().getDrawable(R.drawable.heading);
        			int Dw = D.getIntrinsicWidth();
        			// The source rect uses the drawable's intrinsic width but the view's height,
        			// so CENTER fit scales the arrow image into the view keeping that aspect.
        			RectF ImageRect = new RectF( 0, 0, Dw, h );
        			// setRectToRect replaces the whole matrix, and postRotate comes after it, so
        			// the rotation is about the view centre in view coordinates.
        			Mat2.setRectToRect( ImageRect, ViewRect, Matrix.ScaleToFit.CENTER ); 
        			Mat2.postRotate( NetHeading, w/2, h/2 );
			        ImgViewHeading.setImageMatrix(Mat2);
			        // The redraw is posted with runOnUiThread so it runs on the UI thread
			        // whichever thread delivers the fix.
			        runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	ImgViewHeading.invalidate();
			            }
			        });
        		}
        		
        	} else {
        		// With no bearing on this fix the heading goes back to the sentinel, so the last
        		// value is never reused.
        		NetHeading = -400.0F;
        	}
  		  
        	// Unlike the heading arrow, the car arrow ignores whether GPS has a heading: any
        	// LOCKED state leaves it to GPS.
        	if( ImgViewBearing != null && CurrGPSS != GPSState.LOCKED ) {
        		// This is the last block of the callback, so returning here only skips the car
        		// arrow and distance redraw.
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

    			// With no parking location the arrow is drawn unrotated and the distance text
    			// keeps its old value.
    			if( CarParkingLocation != null ) {
            		// bearingTo gives degrees east of true north in -180 to 180, so -45 is mapped
            		// to 315.
            		float DirBearing = location.bearingTo(CarParkingLocation);
            		if( DirBearing < 0 ) DirBearing = 360 + DirBearing;
        			Mat2.postRotate( DirBearing, w/2, h/2 );
        			Float Distance = location.distanceTo(CarParkingLocation);
        			String FinalDistance="";
        			// Only distances strictly over 1000 m change unit: 2500 m shows as 1.55 Miles
        			// or 2.50 Kms, and exactly 1000 m shows as 1000.00 meters. String.format uses
        			// the default locale, so the decimal mark can be a comma.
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
   	 * REORDER_TO_FRONT brings a running settings activity forward instead of stacking a second
   	 * one.
   	 */
   	private View.OnClickListener BtnLstnerR8C1= new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent i = new Intent( getApplicationContext(), GetSettingsActivity.class );
			i.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
			startActivity(i);
			
		}
	};
   
   public  View.OnClickListener Btn_saveSettingsLstner= new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			saveSettings();
		}
	};
   
  	/**
  	 * City view fills rows 1 to 5 and shows row 5. In each row, column a holds bold makes, b holds
  	 * models that are not bold, and c holds bold scores. Lines are joined with newlines, so a, b
  	 * and c of a row must have the same number of lines to stay aligned.
  	 */
  	private View.OnClickListener BtnLstnerCityScore= new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			CityScoreBtn.getBackground().clearColorFilter();
			// MULTIPLY tints the existing button background light green rather than replacing it.
			// The other button's tint is cleared at the end, so only the chosen view is
			// highlighted.
			CityScoreBtn.getBackground().setColorFilter( Color.rgb(178, 255, 102), android.graphics.PorterDuff.Mode.MULTIPLY);
            final SpannableStringBuilder longDescription  = new SpannableStringBuilder();
            longDescription.append("Bugatti\n");
            longDescription.append("Tesla");
            int end=longDescription.length();
            // Both spans run from 0 to the full length. EXCLUSIVE_EXCLUSIVE keeps text inserted at
            // either edge from taking the style.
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
            // 0xFF0000FF is an opaque blue in ARGB, used as row 2's colour in both views.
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
	        
	        // Row 5 is shown only in the city view, and row 6 is hidden in both views.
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
  	 * Highway view fills rows 1 to 4 with three or two lines each, then hides rows 5 and 6. Row 5
  	 * keeps the city text but is not visible.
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
	        	        
            // Rows 5 and 6 are hidden here because the city view may have made row 5 visible.
            ScoreItem5a.setVisibility(View.INVISIBLE);
	        ScoreItem5b.setVisibility(View.INVISIBLE);
	        ScoreItem5c.setVisibility(View.INVISIBLE);
	        ScoreItem6a.setVisibility(View.INVISIBLE);
	        ScoreItem6b.setVisibility(View.INVISIBLE);
	        ScoreItem6c.setVisibility(View.INVISIBLE);
	        // Clearing the city tint leaves only the highway button highlighted.
	        CityScoreBtn.getBackground().clearColorFilter();
    	}
	};
	
  
}
