/*
 * Pages through the children of a ViewFlipper, with five dot buttons and left/right arrows showing
 * where the user is. Arrow taps, dot taps and horizontal flings all change the same currentPage
 * field. Every move first calls reset() to switch every arrow and dot to its off image, then
 * changes currentPage, then calls setButtonOn() to show that child and light the current dot and
 * any arrow that still leads somewhere. The page count comes from the launching Intent, and it
 * decides which dots stay visible.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ViewFlipper;

public class Products extends Activity {
	
	static int count = 0;
	
	Button[] dots = new Button[5];
	ViewFlipper viewflip;
	HorizontalScrollView horsc;
	Button left, right;
	int currentPage =0;
	int numPages = 4;
	
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener 
    = new GestureDetector.SimpleOnGestureListener(){

@Override
public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		float velocityY) {
	// A fling counts only when the horizontal travel exceeds 50 pixels. Moving right to left
	// (start X larger than end X) advances like the right arrow, and moving left to right goes
	// back. Shorter flings are still consumed by returning true.
	float sensitvity = 50;
	if((e1.getX() - e2.getX()) > sensitvity){
		
		rightClick(null);
	}else if((e2.getX() - e1.getX()) > sensitvity){
		leftClick(null);
	}
	
	return true;
}
};

/**
 * Field initializers run in order, so the listener above already exists when it is passed here.
 * onTouchEvent feeds this detector.
 */
GestureDetector gestureDetector 
= new GestureDetector(simpleOnGestureListener);
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.products);

		viewflip = (ViewFlipper) findViewById(R.id.viewFlipMAIn);
		// The "NumPages" extra defaults to 4. Dot 0 stays visible, and each dot i is hidden when
		// numPages is at most i; for example, 3 pages hides dots 3 and 4.
		numPages = getIntent().getIntExtra("NumPages", 4);
		left = (Button)findViewById(R.id.button1);
		right = (Button)findViewById(R.id.button2);

		dots[0] = (Button)findViewById(R.id.maindot1);
		dots[1] = (Button)findViewById(R.id.maindot2);
		dots[2] = (Button)findViewById(R.id.maindot3);
		dots[3] = (Button)findViewById(R.id.maindot4);
		dots[4] = (Button)findViewById(R.id.maindot5);

		if(numPages < 2) dots[1].setVisibility(View.GONE);
		if(numPages < 3) dots[2].setVisibility(View.GONE);
		if(numPages < 4) dots[3].setVisibility(View.GONE);
		if(numPages < 5) dots[4].setVisibility(View.GONE);
	}

	void setButtonOn()
	{
		// Maps page index 1 to 4 to its lit dot image; index 0, or any other index, keeps
		// page1mainon.
		int id = R.drawable.page1mainon;
		if(currentPage == 1)
			id = R.drawable.page2mainon;
		else if(currentPage == 2)
			id = R.drawable.page3mainon;
		else if(currentPage == 3)
			id = R.drawable.page4mainon;
		else if(currentPage == 4)
			id = R.drawable.page5mainon;

		viewflip.setDisplayedChild(currentPage);
		dots[currentPage].setBackgroundResource(id);
		// reset() has already turned both arrows off, so an arrow is lit only when a move that way
		// is possible; for example, page 0 of 4 lights only the right arrow.
		if(currentPage > 0)
			left.setBackgroundResource(R.drawable.left_on);
		if(currentPage < numPages-1)
			right.setBackgroundResource(R.drawable.right_on);
	}
	
	public void button(View v)
	{
		reset();
		// Each dot button carries its page index as a String tag; parseInt throws
		// NumberFormatException if the tag is not numeric.
		currentPage = Integer.parseInt((String)v.getTag());
		setButtonOn();
	}
	
	public void reset()
	{
		left.setBackgroundResource(R.drawable.left_off);
		right.setBackgroundResource(R.drawable.right_off);
		
		dots[0].setBackgroundResource(R.drawable.page1_main);
		dots[1].setBackgroundResource(R.drawable.page2_main);
		dots[2].setBackgroundResource(R.drawable.page3_main);
		dots[3].setBackgroundResource(R.drawable.page4_main);
		dots[4].setBackgroundResource(R.drawable.page5_main);
	}
	
	public void leftClick(View v)
	{
		reset();
		currentPage--;
		// Going back from the first page stays on page 0.
		if(currentPage < 0)
			currentPage = 0;
		setButtonOn();
	}
	
	public void rightClick(View v)
	{
		reset();
		currentPage++;
		// Going past the last page stays on page numPages-1; Math.max keeps the index at 0 when
		// numPages is 0 or less.
		if(currentPage >= numPages)
			currentPage = Math.max(numPages-1, 0);
		setButtonOn();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
}
