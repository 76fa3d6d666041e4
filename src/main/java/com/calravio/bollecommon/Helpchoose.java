/*
 * Shows a three-page picture guide in a ViewFlipper and keeps the dot and arrow buttons in step
 * with the visible page. Dot handlers jump straight to a page. The arrow handlers and a horizontal
 * fling step one page back or forward. Each of them finds the current page by comparing the
 * flipper's current child id with the three image ids. In a Korean default locale, each resume
 * swaps the page images for localized ones.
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

public class Helpchoose extends Activity
{

	/**
	 * Holds the three page images. Targets are found with indexOfChild, which gives -1 for a view
	 * that is not a direct child, so each image must sit directly inside this flipper.
	 */
	ViewFlipper viewflip;
	static int count=0;
	Button left;
	Button right;
	Button one;
	Button two;
	Button three;
 	HorizontalScrollView horsc;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	 {
			super.onCreate(savedInstanceState);
	      
			setContentView(R.layout.helpchoosephoto);
			 
			viewflip=(ViewFlipper) findViewById(R.id.viewFlipMAIn);
			left=(Button) findViewById(R.id.button1);
			right=(Button) findViewById(R.id.button2);
			one=(Button) findViewById(R.id.maindot1);
			two=(Button) findViewById(R.id.maindot2);
			three=(Button) findViewById(R.id.maindot3);
 	}
    
    protected void onResume()
    {
    	super.onResume();
		// The locale is checked on every resume rather than once in onCreate. The branch only ever
		// sets the Korean images and never puts others back.
		prepareForKr();
    }
    
	private void prepareForKr() {
		// Locale.equals needs an exact match with ko_KR, so a Korean default without that country
		// keeps the layout's images.
		if(Locale.getDefault().equals(Locale.KOREA))
		{
			//korean translations
			ImageView imgView = (ImageView) findViewById(R.id.imagehelpmainView1);
			imgView.setImageResource(R.drawable.choose_manual_kr_1);
			ImageView imgView1 = (ImageView) findViewById(R.id.imagehelpmainView2);
			imgView1.setImageResource(R.drawable.choose_manual_kr_2);
			ImageView imgView2 = (ImageView) findViewById(R.id.imagehelpmainView3);
			imgView2.setImageResource(R.drawable.choose_manual_kr_3);
		}
	}

	/**
	 * Public with one View parameter, the form a layout click handler needs. It lights only the
	 * third dot and selects page three; the arrow backgrounds are not touched here.
	 */
	public void buttonthree(View v)
	{
		Log.v("viewFlipBut3","Shownext");
		three.setBackgroundResource(R.drawable.page3mainon);
		two.setBackgroundResource(R.drawable.page2_main);
		one.setBackgroundResource(R.drawable.page1_main);
		viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView3)));
	}
	public void buttontwo(View v)
	{
		Log.v("viewFlipBut2","Shownext");
		three.setBackgroundResource(R.drawable.page3_main);
		one.setBackgroundResource(R.drawable.page1_main);
		two.setBackgroundResource(R.drawable.page2mainon);
		viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView2)));
	}
	public void buttonone(View v)
	{
		Log.v("viewFlipBut1","Shownext");
		three.setBackgroundResource(R.drawable.page3_main);
		two.setBackgroundResource(R.drawable.page2_main);
		one.setBackgroundResource(R.drawable.page1mainon);
		viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView1)));
	}
	
	
	/**
	 * Steps back one page. From page three it goes to two with both arrows on; from page two it
	 * goes to one with the left arrow off. On page one neither branch matches and nothing changes.
	 */
	public void leftClick(View v)
	{
			if(viewflip.getCurrentView().getId()==R.id.imagehelpmainView3)
			{
				Log.v("viewFlipBut2","Shownext");
				left.setBackgroundResource(R.drawable.left_on);
				right.setBackgroundResource(R.drawable.right_on);
				three.setBackgroundResource(R.drawable.page3_main);
				one.setBackgroundResource(R.drawable.page1_main);
				two.setBackgroundResource(R.drawable.page2mainon);
				viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView2)));
			}
			else if(viewflip.getCurrentView().getId()==R.id.imagehelpmainView2)
				
			{
				Log.v("viewFlipBut3","Shownext");
				right.setBackgroundResource(R.drawable.right_on);
				left.setBackgroundResource(R.drawable.left_off);
				three.setBackgroundResource(R.drawable.page3_main);
				two.setBackgroundResource(R.drawable.page2_main);
				one.setBackgroundResource(R.drawable.page1mainon);
				viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView1)));
				
			}
		
	}
	
	/**
	 * Steps forward, mirroring leftClick. Page one goes to two with both arrows on, page two goes
	 * to three with the right arrow off, and a click on page three is ignored.
	 */
	public void rightClick(View v)
	{
			if(viewflip.getCurrentView().getId()==R.id.imagehelpmainView1)
			{
				Log.v("viewFlipBut2","Shownext");
				left.setBackgroundResource(R.drawable.left_on);
				right.setBackgroundResource(R.drawable.right_on);
				three.setBackgroundResource(R.drawable.page3_main);
				one.setBackgroundResource(R.drawable.page1_main);
				two.setBackgroundResource(R.drawable.page2mainon);
				viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView2)));
			}
			else if(viewflip.getCurrentView().getId()==R.id.imagehelpmainView2)
				
			{
				Log.v("viewFlipBut3","Shownext");
				right.setBackgroundResource(R.drawable.right_off);
				left.setBackgroundResource(R.drawable.left_on);
				three.setBackgroundResource(R.drawable.page3mainon);
				two.setBackgroundResource(R.drawable.page2_main);
				one.setBackgroundResource(R.drawable.page1_main);
				viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView3)));
				
			}
	}
	
	
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener
    = new GestureDetector.SimpleOnGestureListener(){

@Override
public boolean onFling(MotionEvent e1, MotionEvent e2,
     float velocityX, float velocityY) {

// Minimum horizontal travel in pixels, with velocities ignored. Example: down at x=300 and up at
// x=220 gives 300-220=80 > 50, a leftward swipe, so the next page shows. A 40-pixel move either
// way changes nothing.
float sensitvity = 50;
if((e1.getX() - e2.getX()) > sensitvity){
if(viewflip.getCurrentView().getId()==R.id.imagehelpmainView1)
{
	Log.v("viewFlipBut2","Shownext");
	left.setBackgroundResource(R.drawable.left_on);
	right.setBackgroundResource(R.drawable.right_on);
	three.setBackgroundResource(R.drawable.page3_main);
	one.setBackgroundResource(R.drawable.page1_main);
	two.setBackgroundResource(R.drawable.page2mainon);
	viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView2)));
}
else if(viewflip.getCurrentView().getId()==R.id.imagehelpmainView2)
	
{
	Log.v("viewFlipBut3","Shownext");
	right.setBackgroundResource(R.drawable.right_off);
	left.setBackgroundResource(R.drawable.left_on);
	three.setBackgroundResource(R.drawable.page3mainon);
	two.setBackgroundResource(R.drawable.page2_main);
	one.setBackgroundResource(R.drawable.page1_main);
	viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView3)));
	
}
}else if((e2.getX() - e1.getX()) > sensitvity){
// Reached only for a rightward swipe longer than 50 pixels; it steps back toward page one just as
// leftClick does.
if(viewflip.getCurrentView().getId()==R.id.imagehelpmainView3)
{
	Log.v("viewFlipBut2","Shownext");
	left.setBackgroundResource(R.drawable.left_on);
	right.setBackgroundResource(R.drawable.right_on);
	three.setBackgroundResource(R.drawable.page3_main);
	one.setBackgroundResource(R.drawable.page1_main);
	two.setBackgroundResource(R.drawable.page2mainon);
	viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView2)));
}
else if(viewflip.getCurrentView().getId()==R.id.imagehelpmainView2)
	
{
	Log.v("viewFlipBut3","Shownext");
	right.setBackgroundResource(R.drawable.right_on);
	left.setBackgroundResource(R.drawable.left_off);
	three.setBackgroundResource(R.drawable.page3_main);
	two.setBackgroundResource(R.drawable.page2_main);
	one.setBackgroundResource(R.drawable.page1mainon);
	viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelpmainView1)));
	
}
}

// Reports the fling as handled even when no page changed, such as a short swipe or a swipe past
// either end.
return true;
}

};

GestureDetector gestureDetector
= new GestureDetector(simpleOnGestureListener);

@Override
public boolean onTouchEvent(MotionEvent event) {
// Activity.onTouchEvent receives only touches that no view in the layout consumed; the detector's
// result is returned as is.
return gestureDetector.onTouchEvent(event);
}
	 
}
