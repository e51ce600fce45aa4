/*
 * Applies the same one-time scaling as the image button to an image view: when the screen is wider
 * than 480 pixels and a background is set, the first measure pass sizes the view to the
 * background's intrinsic size times screen width over 480. Later passes go straight to ImageView's
 * own measuring.
 */
package com.belvetia.chess.free.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class OPImageView extends ImageView {
	
	/**
	 * Limits the resize to once per view instance; on screens 480 pixels wide or narrower, or with
	 * no background, it is still set and nothing is changed.
	 */
	private boolean measured = false;
	
	public OPImageView(Context context) {
		super(context);
	}
	
	public OPImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public OPImageView(Context context, AttributeSet attrs, int defStyle) {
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
