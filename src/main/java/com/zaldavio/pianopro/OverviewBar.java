/*
 * Draws a thumbnail of the whole keyboard and dims the parts outside the visible white-key range.
 * The keyboard reports moves through onKeyboardMoved, which stores the new range and posts a
 * redraw through myHandler. Touching or dragging converts the x position into a left key so that
 * the touched key sits in the middle of the view, then asks the bound KeyBoards to jump there.
 */
package com.zaldavio.pianopro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class OverviewBar extends View implements KeyBoards.OnMovedListener{
	
	
	public static final int INVALIDATE_MSG = 1;
	
	public float mWidth;
	public float mHeight;
	
	private float mKeyWidth;
	
	private KeyBoards mKeyBoards;

	
	/**
	 * Redraws on the thread that created the view, so onKeyboardMoved can be called from any
	 * thread.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INVALIDATE_MSG:
				forceLayout();
				invalidate();
				break;
			}
		}
	};
	
	// by default the visible range starts at white key 23 and spans the
	// configured number of keys.
	private float leftWhiteKey = 23.0f;
	private float rightWhiteKey = 23 + Prefs.getKeysNumber(this.getContext()); 
	

	public OverviewBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With a key width of 10, keys 23 to 33 leave x 230 to 340 undimmed; the +1 covers the
		// full width of the right-hand key.
		float startP = leftWhiteKey * mKeyWidth;
		float endP = (rightWhiteKey + 1) * mKeyWidth;

		// draw pictures
		Bitmap bitmap = GameResources.overviewBitmap;
		final RectF rect = new RectF(0, 0, mWidth, mHeight);

		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		try {
		// If the shared bitmap is null, the draw throws. The catch decodes the resource into
		// GameResources, asks for another draw and skips the overlay this time.
		canvas.drawBitmap(bitmap, null, rect, paint);
		}catch(NullPointerException e) {
			GameResources.overviewBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.overviewbar);
			invalidate();
			return ;
		}

		// draw overlay
		Paint pp = new Paint();
		pp.setColor(Color.BLACK);
		pp.setAlpha(127);

		// Half-transparent black over everything left of startP and right of endP.
		canvas.drawRect(0, 0, startP, mHeight, pp);
		canvas.drawRect(endP, 0, mWidth, mHeight, pp);

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		// 52 white keys in total
		mKeyWidth = mWidth / KeyBoards.TOTAL_WHITE_KEYS;
		forceLayout();
		invalidate();
	}

	@Override
	public void onKeyboardMoved(int startkey, int endkey) {
		Log.e("OverviewBar", "keyboard moved");
		this.leftWhiteKey = startkey;
		this.rightWhiteKey = endkey;
		myHandler.sendEmptyMessage(INVALIDATE_MSG);
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		boolean result;
		int action = event.getAction();
		switch(action ) {
		// Both the first touch and each drag step jump the keyboard, and both are consumed; other
		// actions go to the superclass.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			Log.e("OverviewBar", "x: " + x);
			int left = calcLeftKey(x);
			Log.e("OverviewBar", "left: " + left);
			if(mKeyBoards != null) {
				mKeyBoards.jumpToLeftWhiteKey(left);
			}
			result = true;
			break;
			default:
				result = super.onTouchEvent(event);
				break;
		}
		return result;
	}

	/**
	 * calculate the left White key based on the x position that touched.
	 * @return
	 *    the left White Key number
	 */
	private int calcLeftKey(float x) {
		// With mKeyWidth 10 and 10 visible keys, x 255 gives key 25 and left 20. x 30 gives left
		// -2, which is clamped to 0.
		int key = (int)(x / mKeyWidth);
		Log.e("OverviewBar", "CenterKey: " + key);
		
		int num = getVisibleKeysNum();
		int left = key - (num / 2);
		if(left < 0) {
			left = 0;
		}if( key + (num / 2) > KeyBoards.TOTAL_WHITE_KEYS - 1) {
			left = KeyBoards.TOTAL_WHITE_KEYS - num;
		}
		return left;
	}

	public void bindKeyboards(KeyBoards keyboards) {
		mKeyBoards= keyboards;
	}

	private int getVisibleKeysNum() {
		// 10 is used until bindKeyboards supplies a keyboard.
		int result = 10;
		if(mKeyBoards != null)
			result = mKeyBoards.mVisibleWhiteKeysNum;
		return result;
	}
	
	
}
