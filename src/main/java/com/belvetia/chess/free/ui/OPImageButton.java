/*
 * Enlarges an image button on screens wider than 480 pixels so its background drawable grows in
 * proportion to the screen width. On the first measure pass only, it writes the scaled size into
 * the layout params and the measured size, then marks itself measured; every pass, the first
 * included, still ends in ImageButton's normal measuring.
 */
package com.belvetia.chess.free.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageButton;

public class OPImageButton extends ImageButton {
	
	private boolean measured = false;
	
	public OPImageButton(Context context) {
		super(context);
	}
	
	public OPImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public OPImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(!measured) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Scale the background up relative to a 480px wide screen
			if(displayMetrics.widthPixels > 480 & getBackground() != null) {
				Drawable drawable = getBackground();
				int drawableWidth = drawable.getIntrinsicWidth();
				int drawableHeight = drawable.getIntrinsicHeight();
				// For a 720px wide screen the scale is 1.5, so a 100x40 background becomes 150x60;
				// the int casts drop any fraction.
				float scale = displayMetrics.widthPixels / 480.0f;
				int scaleWidth = (int)(drawableWidth * scale);
				int scaleHeight = (int)(drawableHeight * scale);
				getLayoutParams().height = scaleHeight;
				getLayoutParams().width = scaleWidth;
				setMeasuredDimension(scaleWidth,scaleHeight); 
			}
			measured = true;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
	}
}
