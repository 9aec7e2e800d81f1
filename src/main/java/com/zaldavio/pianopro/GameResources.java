/*
 * Keeps decoded key, note and indicator bitmaps in static fields so all drawing code shares one
 * copy of each. loadResources must run with the app Resources before any of them is drawn, since
 * each field is null until then.
 */
package com.zaldavio.pianopro;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/*
 * Load the images used in the game and store them in static Bitmaps. 
 */
public class GameResources {

	
	/**
	 * Set only after every decode in loadResources has run, so it stays false if a decode throws;
	 * callers can check it to avoid decoding again.
	 */
	public static boolean imagesLoaded = false;
	
	public static Bitmap drop_note;
	public static Bitmap drop_note_b;

	/**
	 * loadResources leaves these half-key bitmaps and noteLabelBitmaps null.
	 */
	public static Bitmap leftHalfBlackKeyUpBitmap;
	public static Bitmap rightHalfBlackKeyUpBitmap;
	public static Bitmap leftHalfBlackkeyDownBitmap;
	public static Bitmap rightHalfBlackkeyDownBitmap;

	public static Bitmap blackKeyUpBitmap;
	public static Bitmap blackKeyDownBitmap;
	public static Bitmap whiteKeyDownBitmap;
	public static Bitmap whiteKeyUpBitmap;
	public static Bitmap overviewBitmap;
	
	public static Bitmap recording_led;
	public static Bitmap playing_ic;
	public static Bitmap empty_ic;

	public static Bitmap[] noteLabelBitmaps;
	
	/*
	 * Load all the images.  
	 */
	public static void loadResources(Resources res) {
			
		whiteKeyUpBitmap = BitmapFactory.decodeResource(res, R.drawable.white_up);
		whiteKeyDownBitmap = BitmapFactory.decodeResource(res, R.drawable.white_down);
		blackKeyUpBitmap = BitmapFactory.decodeResource(res, R.drawable.black_up);
		blackKeyDownBitmap = BitmapFactory.decodeResource(res, R.drawable.black_down);
		overviewBitmap = BitmapFactory.decodeResource(res, R.drawable.overviewbar);
		
		recording_led = BitmapFactory.decodeResource(res, R.drawable.recording_led);
		
		playing_ic = BitmapFactory.decodeResource(res, R.drawable.playing);
		empty_ic = BitmapFactory.decodeResource(res, R.drawable.empty);
		
		drop_note = BitmapFactory.decodeResource(res, R.drawable.drop_note);
		drop_note_b = BitmapFactory.decodeResource(res, R.drawable.drop_note_b);
		
		imagesLoaded = true;
	}
	
}
