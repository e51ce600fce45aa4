/*
 * Gives the seek bar a fixed size, padding and thumb offset chosen by screen width bracket, once,
 * on its first measure pass. The brackets are checked from widest down: at least 1080, at least
 * 800, at least 480, and anything narrower; the chosen size goes into both the layout params and
 * the measured dimension before SeekBar's own measuring runs.
 */
package com.belvetia.chess.free.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.SeekBar;

public class OPSeekBar extends SeekBar {

	private boolean measured = false;
	
	public OPSeekBar(Context context) {
		super(context);
	}
	
	public OPSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public OPSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{ 
		if(!measured) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			if(displayMetrics.widthPixels >= 1080) {
				setPadding(2,12,2,12);
				setMinimumHeight(72);
				getLayoutParams().height = 72;
				getLayoutParams().width = 394;
				setThumbOffset(15);
				setMeasuredDimension(394,72);
			} else if(displayMetrics.widthPixels >= 800) {
				setPadding(22,7,23,7);
				getLayoutParams().height = 72;
				getLayoutParams().width = 394;
				setThumbOffset(7);
				setMeasuredDimension(394,72);
			} else if(displayMetrics.widthPixels >= 480) {
				// Only this bracket scales with the screen: at 600px wide the scale is 1.25 and
				// the width becomes 298, while the height stays 43.
				float scale = displayMetrics.widthPixels / 480.0f;
				int scaleWidth = (int)(239 * scale);
				getLayoutParams().height = 43;
				getLayoutParams().width = scaleWidth;
				setThumbOffset(3);
				setMeasuredDimension(scaleWidth,43);
			} else {
				int width = 158; 
	            int height = 25; 
				getLayoutParams().height = height;
				getLayoutParams().width = width;
				setThumbOffset(0);
	            setMeasuredDimension(width, height); 
			}
			measured = true;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
	}
}
