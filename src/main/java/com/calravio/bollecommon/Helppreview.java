/*
 * Runs a three-page illustrated guide held in a ViewFlipper, with three dot buttons, two arrow
 * buttons and horizontal flings all moving between the pages. Every navigation path reads the
 * flipper's current child id to decide where it is. It then sets the matching dot to its
 * highlighted background, adjusts the arrows at the ends and selects the target child by index. A
 * Korean default locale replaces all three images on each resume.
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

public class Helppreview extends Activity
{

	/**
	 * Parent of the three guide images. Lookups go through indexOfChild, so the images have to be
	 * its direct children or the computed index is -1.
	 */
	ViewFlipper viewflip;
	Button left;
	Button right;
	Button one;
	Button two;
	Button three;
 	HorizontalScrollView horsc;
	static int count=0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	 {
			// Binds the flipper and buttons once. The click and fling handlers below all read
			// these fields.
			super.onCreate(savedInstanceState);
	      
			setContentView(R.layout.helppreviewphoto);
			 
			viewflip=(ViewFlipper) findViewById(R.id.viewFlipPreview);
			left=(Button) findViewById(R.id.button1);
			right=(Button) findViewById(R.id.button2);
			one=(Button) findViewById(R.id.maindot1);
			two=(Button) findViewById(R.id.maindot2);
			three=(Button) findViewById(R.id.maindot3);
 	}
    
    protected void onResume()
    {
    	super.onResume();
		// The locale check runs each time the activity returns to the front, not just at creation.
		prepareForKr();
    }
    
	private void prepareForKr() {
		// Matches only when the default equals ko_KR in language, country and the other locale
		// fields; any other default leaves the layout images in place.
		if(Locale.getDefault().equals(Locale.KOREA))
		{
			//korean translations
			ImageView imgView = (ImageView) findViewById(R.id.imagehelppreviewView1);
			imgView.setImageResource(R.drawable.wifi_printing_manual_kr_1);
			ImageView imgView1 = (ImageView) findViewById(R.id.imagehelppreviewView2);
			imgView1.setImageResource(R.drawable.wifi_printing_manual_kr_2);
			ImageView imgView2 = (ImageView) findViewById(R.id.imagehelppreviewView3);
			imgView2.setImageResource(R.drawable.wifi_printing_manual_kr_3);
		}
	}

	/**
	 * Click handler with the single View parameter the framework passes. It highlights dot three,
	 * dims the other two and shows page three without changing the arrow backgrounds.
	 */
	public void buttonthree(View v)
	{
		Log.v("viewFlipBut3","Shownext");
		three.setBackgroundResource(R.drawable.page3mainon);
		two.setBackgroundResource(R.drawable.page2_main);
		one.setBackgroundResource(R.drawable.page1_main);
		viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelppreviewView3)));
	}
	public void buttontwo(View v)
	{
		Log.v("viewFlipBut2","Shownext");
		three.setBackgroundResource(R.drawable.page3_main);
		one.setBackgroundResource(R.drawable.page1_main);
		two.setBackgroundResource(R.drawable.page2mainon);
		viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelppreviewView2)));
	}
	/**
	 * Same pattern for page one: only the first dot is highlighted.
	 */
	public void buttonone(View v)
	{
		Log.v("viewFlipBut1","Shownext");
		three.setBackgroundResource(R.drawable.page3_main);
		two.setBackgroundResource(R.drawable.page2_main);
		one.setBackgroundResource(R.drawable.page1mainon);
		viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelppreviewView1)));
	}
	/**
	 * Moves one page back. Page three leads to two with both arrows on, and page two leads to one
	 * with the left arrow set off because no earlier page exists. On page one the click has no
	 * effect.
	 */
	public void leftClick(View v)
	{
			if(viewflip.getCurrentView().getId()==R.id.imagehelppreviewView3)
			{
				Log.v("viewFlipBut2","Shownext");
				left.setBackgroundResource(R.drawable.left_on);
				right.setBackgroundResource(R.drawable.right_on);
				three.setBackgroundResource(R.drawable.page3_main);
				one.setBackgroundResource(R.drawable.page1_main);
				two.setBackgroundResource(R.drawable.page2mainon);
				viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelppreviewView2)));
			}
			else if(viewflip.getCurrentView().getId()==R.id.imagehelppreviewView2)
				
			{
				Log.v("viewFlipBut3","Shownext");
				right.setBackgroundResource(R.drawable.right_on);
				left.setBackgroundResource(R.drawable.left_off);
				three.setBackgroundResource(R.drawable.page3_main);
				two.setBackgroundResource(R.drawable.page2_main);
				one.setBackgroundResource(R.drawable.page1mainon);
				viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelppreviewView1)));
				
			}
		
	}
	
	/**
	 * Moves one page forward. Page one leads to two with both arrows on, and page two leads to
	 * three with the right arrow set off. On page three the click has no effect.
	 */
	public void rightClick(View v)
	{
			if(viewflip.getCurrentView().getId()==R.id.imagehelppreviewView1)
			{
				Log.v("viewFlipBut2","Shownext");
				left.setBackgroundResource(R.drawable.left_on);
				right.setBackgroundResource(R.drawable.right_on);
				three.setBackgroundResource(R.drawable.page3_main);
				one.setBackgroundResource(R.drawable.page1_main);
				two.setBackgroundResource(R.drawable.page2mainon);
				viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelppreviewView2)));
			}
			else if(viewflip.getCurrentView().getId()==R.id.imagehelppreviewView2)
				
			{
				Log.v("viewFlipBut3","Shownext");
				right.setBackgroundResource(R.drawable.right_off);
				left.setBackgroundResource(R.drawable.left_on);
				three.setBackgroundResource(R.drawable.page3mainon);
				two.setBackgroundResource(R.drawable.page2_main);
				one.setBackgroundResource(R.drawable.page1_main);
				viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelppreviewView3)));
				
			}
		
	}
	
	   /**
	    * Maps flings to the same page steps as the arrow buttons, using only the distance between
	    * the first and last touch points.
	    */
	   GestureDetector.SimpleOnGestureListener simpleOnGestureListener
       = new GestureDetector.SimpleOnGestureListener(){

   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2,
        float velocityX, float velocityY) {

   // Swipe threshold in pixels. Example: e1 at x=100 and e2 at x=260 gives 260-100=160 > 50, a
   // rightward swipe, so the previous page shows. A 30-pixel drift in either direction is ignored.
   float sensitvity = 50;
   if((e1.getX() - e2.getX()) > sensitvity){
   if(viewflip.getCurrentView().getId()==R.id.imagehelppreviewView1)
   {
   	Log.v("viewFlipBut2","Shownext");
   	left.setBackgroundResource(R.drawable.left_on);
	right.setBackgroundResource(R.drawable.right_on);
	 	three.setBackgroundResource(R.drawable.page3_main);
		one.setBackgroundResource(R.drawable.page1_main);
		two.setBackgroundResource(R.drawable.page2mainon);
   	viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelppreviewView2)));
   }
   else if(viewflip.getCurrentView().getId()==R.id.imagehelppreviewView2)
   	
   {
   	Log.v("viewFlipBut3","Shownext");
   	right.setBackgroundResource(R.drawable.right_off);
   	left.setBackgroundResource(R.drawable.left_on);
	three.setBackgroundResource(R.drawable.page3mainon);
	two.setBackgroundResource(R.drawable.page2_main);
	one.setBackgroundResource(R.drawable.page1_main);
   	viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelppreviewView3)));
   	
   }
   }else if((e2.getX() - e1.getX()) > sensitvity){
   // Rightward swipe branch; it steps back and mirrors leftClick's backgrounds exactly.
   if(viewflip.getCurrentView().getId()==R.id.imagehelppreviewView3)
   {
   	Log.v("viewFlipBut2","Shownext");
   	left.setBackgroundResource(R.drawable.left_on);
	right.setBackgroundResource(R.drawable.right_on);
	 	three.setBackgroundResource(R.drawable.page3_main);
		one.setBackgroundResource(R.drawable.page1_main);
		two.setBackgroundResource(R.drawable.page2mainon);
   	viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelppreviewView2)));
   }
   else if(viewflip.getCurrentView().getId()==R.id.imagehelppreviewView2)
   	
   {
   	Log.v("viewFlipBut3","Shownext");
   	right.setBackgroundResource(R.drawable.right_on);
   	left.setBackgroundResource(R.drawable.left_off);
	three.setBackgroundResource(R.drawable.page3_main);
	two.setBackgroundResource(R.drawable.page2_main);
	one.setBackgroundResource(R.drawable.page1mainon);
   	viewflip.setDisplayedChild(viewflip.indexOfChild(findViewById(R.id.imagehelppreviewView1)));
   	
   }
   }

   // Returns true whether or not the page changed.
   return true;
   }

   };

   /**
    * Built while the activity object is constructed. The listener touches the view fields only
    * when a fling arrives.
    */
   GestureDetector gestureDetector
   = new GestureDetector(simpleOnGestureListener);

   @Override
   public boolean onTouchEvent(MotionEvent event) {
   // Gets only touches left unconsumed by the layout's views and hands each one to the detector.
   return gestureDetector.onTouchEvent(event);
   }
	 
}
