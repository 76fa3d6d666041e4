/*
 * An image view used as a button that shows its state through transparency. Each constructor
 * removes padding, makes the view focusable and crops the image to fill it. Every drawable state
 * change sets the alpha again.
 */
package com.calravio.bollecommon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AlphaImageButton extends ImageView{

	public AlphaImageButton(Context context) {
		super(context);
		setPadding(0, 0, 0, 0);
		setFocusable(true);
		setScaleType(ScaleType.CENTER_CROP);
	}
	
	public AlphaImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setPadding(0, 0, 0, 0);
		setFocusable(true);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public AlphaImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setPadding(0, 0, 0, 0);
		setFocusable(true);
		setScaleType(ScaleType.CENTER_CROP);
	}
	
	protected void drawableStateChanged() {
		super.drawableStateChanged();
	
		// Pressed takes priority over focus: alpha is 150 when pressed, 100 when only focused,
		// otherwise fully opaque at 255 (range 0 to 255).
		if (isPressed())
		{
			setAlpha(150);		
		}
		else if(hasFocus()){
			setAlpha(100);
		}
		else
		{
			setAlpha(255);
		}
		invalidate();
	}

}
