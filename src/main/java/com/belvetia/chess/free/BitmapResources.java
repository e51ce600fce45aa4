/*
 * Loads the turn-indicator and chess-piece images, enlarges them by a factor taken from the screen
 * width, and keeps them in one shared instance returned by getInstance. loadBitmaps first computes
 * the scale from DisplayMetrics and stores it in scale. It then passes each drawable through
 * loadScaledBitmap. Turn indicators go into four public fields, and piece images go into a
 * piece-by-color-by-selected array that getBitmap reads. Until loadBitmaps has run, the bitmap
 * fields and every array slot are null and scale is 0.0.
 */
package com.belvetia.chess.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import debug.logging.DebugLog;

public class BitmapResources {
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static BitmapResources instance = null;
	/**
	 * Indexed as [piece 0..5][color 0..1][selected 0..1], which gives 6*2*2 = 24 slots, and
	 * loadBitmaps fills every one; an index outside these ranges throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Bitmap [][][] pieceBitmaps = new Bitmap [6][2][2];	
	
	public Bitmap blackTurnSelected = null;
	public Bitmap blackTurnUnselected = null;
	public Bitmap whiteTurnSelected = null;
	public Bitmap whiteTurnUnselected = null;	
	
	/**
	 * Holds the factor from the last loadBitmaps call so other code can size things to match the
	 * bitmaps; it stays 0.0 before the first load.
	 */
	public float scale = 0.0f;
	
	private BitmapResources() {
		super();
	}
	
	/**
	 * Divides the screen width by a 320-pixel base and never returns less than 1.0, so images are
	 * only ever enlarged. For example, 480 px gives 1.5 and 720 px gives 2.25, while 240 px gives
	 * 0.75, which is raised to 1.0.
	 */
	private float computeScale(DisplayMetrics displayMetrics) {
		
		float scale = 0.0f;
		
		float widthRatio = displayMetrics.widthPixels / 320.0f;
		DebugLog.log("BitmapResource", "Width Ratio is: " + widthRatio);
		DebugLog.log("BitmapResource", "Device density is: " + displayMetrics.density);
		
		if (widthRatio < 1.0f) {
			
			// No scaling needed
			scale = 1.0f;
			
    	} else {

    		scale = widthRatio;
    	}
		
		return scale;
		
	}
	
	/**
	 * width and height are the base size in pixels and only matter when scale is above 1. In that
	 * case a new bitmap of the truncated product is made, for example 41x41 at 1.5 becomes 61x61.
	 * Otherwise the drawable's own bitmap is returned unchanged. The cast requires the resource to
	 * be a BitmapDrawable, and any other drawable type throws ClassCastException.
	 */
	private Bitmap loadScaledBitmap (float width, float height, float scale, int resourceId, Context context) {
		
		Bitmap originalBitmap = ((BitmapDrawable)context.getResources().getDrawable(resourceId)).getBitmap();
		
		if (scale > 1.0f) {

			DebugLog.log("BitmapResource", "Scaling bitmap from width: " + originalBitmap.getWidth() + " height: " + originalBitmap.getHeight()
					+ " using ratio: " + scale);
			
			DebugLog.log("BitmapResource", "Bitmap density is: " + originalBitmap.getDensity());
			
			// The true flag asks for filtered resampling; the int casts drop the fraction instead
			// of rounding it.
			return Bitmap.createScaledBitmap(originalBitmap, (int)(width * scale), (int) (height * scale), true);
		} else {
			
			// No scaling needed
			return originalBitmap;
		}		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BitmapResources getInstance() {
		
		if (instance == null) {
			
			instance = new BitmapResources();
		}
		
		return instance;
	}
	
	/**
	 * Index meanings follow loadBitmaps: piece 0 to 5 are pawn, horse, king, rook, queen and
	 * bishop; color 0 uses the black images and 1 the brown ones; selected 1 picks the highlighted
	 * variant. The result is null if loadBitmaps has not run yet.
	 */
	public Bitmap getBitmap(int piece, int color, int selected) {
		
		return pieceBitmaps[piece][color][selected];		
	}

	
	/**
	 * Must run before getBitmap or the turn fields are used. Each call recomputes scale and
	 * reloads all 28 bitmaps, replacing the earlier references.
	 */
	public void loadBitmaps(Context context, DisplayMetrics displayMetrics) {
		
		scale = computeScale(displayMetrics);
		
		// Base size of the turn indicators before scaling.
		float scaledWidth = 32.0f;
		float scaledHeight = 37.0f;
		
		blackTurnSelected = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.game_turn_indicator_black_sel, context);
		blackTurnUnselected = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.game_turn_indicator_black_unsel, context);
		whiteTurnSelected = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.game_turn_indicator_white_sel, context);
		whiteTurnUnselected = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.game_turn_indicator_white_unsel, context);		
		
		// Base size of each piece image before scaling; all 24 piece images share it.
		scaledWidth = 41.0f;
		scaledHeight = 41.0f;		
		
		// Pawns
		pieceBitmaps[0][0][0] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_black_pawn, context);
		pieceBitmaps[0][0][1] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_black_pawn_highlighted, context);
		pieceBitmaps[0][1][0] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_brown_pawn, context);
		pieceBitmaps[0][1][1] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_brown_pawn_highlighted, context);
		
		// Horses
		pieceBitmaps[1][0][0] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_black_horse, context);
		pieceBitmaps[1][0][1] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_black_horse_highlighted, context);
		pieceBitmaps[1][1][0] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_brown_horse, context);
		pieceBitmaps[1][1][1] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_brown_horse_highlighted, context);		
		
		// Kings
		pieceBitmaps[2][0][0] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_black_king, context);
		pieceBitmaps[2][0][1] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_black_king_highlighted, context);
		pieceBitmaps[2][1][0] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_brown_king, context);
		pieceBitmaps[2][1][1] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_brown_king_highlighted, context);
		
		// Rooks
		pieceBitmaps[3][0][0] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_black_rook, context);
		pieceBitmaps[3][0][1] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_black_rook_highlighted, context);
		pieceBitmaps[3][1][0] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_brown_rook, context);
		pieceBitmaps[3][1][1] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_brown_rook_highlighted, context);
		
		// Queens
		pieceBitmaps[4][0][0] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_black_queen, context);
		pieceBitmaps[4][0][1] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_black_queen_highlighted, context);
		pieceBitmaps[4][1][0] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_brown_queen, context);
		pieceBitmaps[4][1][1] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_brown_queen_highlighted, context);
		
		// Bishops
		pieceBitmaps[5][0][0] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_black_bishop, context);
		pieceBitmaps[5][0][1] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_black_bishop_highlighted, context);
		pieceBitmaps[5][1][0] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_brown_bishop, context);
		pieceBitmaps[5][1][1] = loadScaledBitmap(scaledWidth, scaledHeight, scale, R.drawable.piece_brown_bishop_highlighted, context);
	}
}
