/*
 * Shows a three-page help screen in a ViewFlipper that the user pages through by swipes, arrow
 * buttons or three dot buttons. Each move picks the flipper child by looking up the target page's
 * ImageView id, and repaints the dots so the current page's dot uses its "on" image. The fling and
 * the arrow handlers also switch the left arrow off on page 1 and the right arrow off on page 3.
 * onTouchEvent passes touches to the fling listener, and onResume swaps in Korean page images when
 * the default locale is Korea.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.util.Locale;

public class Help extends Activity{
   ViewFlipper viewflip;
   Button left;
   Button right;
   Button one;
   Button two;
   Button three;
   HorizontalScrollView horsc;
   static int count=0;
   
   /**
    * A horizontal fling of more than 50 pixels moves one page. A finger moving left (start x minus
    * end x > 50) goes forward 1→2→3, and one moving right goes back 3→2→1. A fling of 50 pixels or
    * less, or one past the first or last page, changes nothing, and the event is always reported
    * as consumed.
    */
   GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

	   @Override
	   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	   {
		   float sensitvity=50;
		   
		   if((e1.getX()-e2.getX())>sensitvity)
		   {
			   if(viewflip.getCurrentView().getId() == R.id.imagehelpmainView1)
			   	{
				   Log.v("viewFlipBut2", "Shownext");
					left.setBackgroundResource(R.drawable.left_on);
					right.setBackgroundResource(R.drawable.right_on);
					three.setBackgroundResource(R.drawable.page3_main);
					one.setBackgroundResource(R.drawable.page1_main);
					two.setBackgroundResource(R.drawable.page2mainon);
					viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView2)));
			   	}
			   else if(viewflip.getCurrentView().getId() == R.id.imagehelpmainView2)
			   {
				   Log.v("viewFlipBut3", "Shownext");
					right.setBackgroundResource(R.drawable.right_off);
					left.setBackgroundResource(R.drawable.left_on);
					three.setBackgroundResource(R.drawable.page3mainon);
					two.setBackgroundResource(R.drawable.page2_main);
					one.setBackgroundResource(R.drawable.page1_main);
					viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView3)));
			   }
		   }
		   else if((e2.getX()-e1.getX())>sensitvity)
		   {
			   if(viewflip.getCurrentView().getId() == R.id.imagehelpmainView3)
			   	{
				    Log.v("viewFlipBut2", "Shownext");
					left.setBackgroundResource(R.drawable.left_on);
					right.setBackgroundResource(R.drawable.right_on);
					three.setBackgroundResource(R.drawable.page3_main);
					one.setBackgroundResource(R.drawable.page1_main);
					two.setBackgroundResource(R.drawable.page2mainon);
					viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView2)));
			   	}
			   else if(viewflip.getCurrentView().getId() == R.id.imagehelpmainView2)
			   {
				   Log.v("viewFlipBut3", "Shownext");
					right.setBackgroundResource(R.drawable.right_on);
					left.setBackgroundResource(R.drawable.left_off);
					three.setBackgroundResource(R.drawable.page3_main);
					two.setBackgroundResource(R.drawable.page2_main);
					one.setBackgroundResource(R.drawable.page1mainon);
					viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView1)));
			   }
			   
		   }
		   
		   return true;
		}	   
   };
   
   
   /**
    * Built from the listener above; onTouchEvent feeds it every touch the activity receives.
    */
   GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
   
   
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpmain);
		viewflip = (ViewFlipper) findViewById(R.id.viewFlipMAIn);
		left = (Button) findViewById(R.id.button1);
		right = (Button) findViewById(R.id.button2);
		one = (Button) findViewById(R.id.maindot1);
		two = (Button) findViewById(R.id.maindot2);
		three = (Button) findViewById(R.id.maindot3);
		
	}
	
	
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the locale check is repeated each time the screen returns.
        prepareForKr();

    }
    
    private void prepareForKr() {

        // Compares the whole locale, so only language ko with country KR matches.
        if(Locale.getDefault().equals(Locale.KOREA))
        {
            ImageView imgView = (ImageView)findViewById(R.id.imagehelpmainView1);
            imgView.setImageResource(R.drawable.wifi_setting_manual_kr_1);
            
            imgView = (ImageView)findViewById(R.id.imagehelpmainView2);
            imgView.setImageResource(R.drawable.wifi_setting_manual_kr_2);
            
            imgView = (ImageView)findViewById(R.id.imagehelpmainView3);
            imgView.setImageResource(R.drawable.wifi_setting_manual_kr_3);
         
        }
    }

	/**
	 * Dot buttons jump straight to their page and repaint the three dots; they leave the arrow
	 * images as they were.
	 */
	public void buttonthree(View view)
	{
		Log.v("viewFlipBut3", "Shownext");
		three.setBackgroundResource(R.drawable.page3mainon);
		two.setBackgroundResource(R.drawable.page2_main);
		one.setBackgroundResource(R.drawable.page1_main);
		viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView3)));
		
	}
	
	public void buttontwo(View view)
	{
		Log.v("viewFlipBut2", "Shownext");
		three.setBackgroundResource(R.drawable.page3_main);
		one.setBackgroundResource(R.drawable.page1_main);
		two.setBackgroundResource(R.drawable.page2mainon);
		viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView2)));
		
		
	}
	
	public void buttonone(View view)
	{
		Log.v("viewFlipBut1", "Shownext");
		three.setBackgroundResource(R.drawable.page3_main);
		two.setBackgroundResource(R.drawable.page2_main);
		one.setBackgroundResource(R.drawable.page1mainon);
		viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView1)));
		
	}
		
	/**
	 * Same steps as a rightward fling: page 3 goes to 2, and page 2 goes to 1, where the left
	 * arrow is shown off; on page 1 nothing happens.
	 */
	public void leftClick(View view) 
	{
		
		if(viewflip.getCurrentView().getId() == R.id.imagehelpmainView3)
	   	{
		   Log.v("viewFlipBut2", "Shownext");
			left.setBackgroundResource(R.drawable.left_on);
			right.setBackgroundResource(R.drawable.right_on);
			three.setBackgroundResource(R.drawable.page3_main);
			one.setBackgroundResource(R.drawable.page1_main);
			two.setBackgroundResource(R.drawable.page2mainon);
			viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView2)));
	   	}
	   else if(viewflip.getCurrentView().getId() == R.id.imagehelpmainView2)
	   {
		   Log.v("viewFlipBut3", "Shownext");
			right.setBackgroundResource(R.drawable.right_on);
			left.setBackgroundResource(R.drawable.left_off);
			three.setBackgroundResource(R.drawable.page3_main);
			two.setBackgroundResource(R.drawable.page2_main);
			one.setBackgroundResource(R.drawable.page1mainon);
			viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView1)));
	   }
	}
	
	/**
	 * Same steps as a leftward fling: page 1 goes to 2, and page 2 goes to 3, where the right
	 * arrow is shown off; on page 3 nothing happens.
	 */
	public void rightClick(View view) 
	{
		if(viewflip.getCurrentView().getId() == R.id.imagehelpmainView1)
	   	{
		   Log.v("viewFlipBut2", "Shownext");
			left.setBackgroundResource(R.drawable.left_on);
			right.setBackgroundResource(R.drawable.right_on);
			three.setBackgroundResource(R.drawable.page3_main);
			one.setBackgroundResource(R.drawable.page1_main);
			two.setBackgroundResource(R.drawable.page2mainon);
			viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView2)));
	   	}
	   else if(viewflip.getCurrentView().getId() == R.id.imagehelpmainView2)
	   {
		   Log.v("viewFlipBut3", "Shownext");
			right.setBackgroundResource(R.drawable.right_off);
			left.setBackgroundResource(R.drawable.left_on);
			three.setBackgroundResource(R.drawable.page3mainon);
			two.setBackgroundResource(R.drawable.page2_main);
			one.setBackgroundResource(R.drawable.page1_main);
			viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView3)));
	   }		
	}

	
	
	/**
	 * Only touches that no child view consumed reach this method; it returns whether the detector
	 * consumed them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	}
