/*
 * Keeps the falling notes of one keyboard lane and paints them. addNote queues a note at the top,
 * and calc, run each frame, lays out the lane from the key width and the visible white-key range,
 * moves every note down by DROP_SPEED, and drops notes that reach the bottom, reporting each to
 * the EndNotify listener. draw then paints the lane background and the notes, so calc must run
 * before draw: draw reads the positions and note count that calc stores.
 */
package com.zaldavio.pianopro.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zaldavio.pianopro.GameResources;
import com.zaldavio.pianopro.KeyBoards;

import java.util.ArrayList;

public class NoteChannel {
	
	public static final int DROP_SPEED = 3;
	
	class Note {
		
		public static final long LIFE = 100;
		
		public int _x = 0;
		public int _y = 0;

	}
	
	public boolean 			isVisible; //是否可见（如果键盘向左右移的话很多琴键不可见
	
	public boolean          isWhite;  //是否是白键
	
	private int 			_channel_x;
	
	private int				_channel_width;
	
	private int				_height;
	
	private int				_bg_y;
	
	private ArrayList<Note> mNotes;
	
	public int 				_note_num = 0;
	
	public boolean			_hasNote;
	
	Bitmap                  mNoteBitmap;
	
	private int             mIndex;
	
	private int             mWhiteIndex;
	
	private int             mNearWhiteIndex;
	
	private EndNotify       mEndNotify;
	
	private int             mLeftWhiteKey;
	
	private int             mRightWhiteKey;
	
	
	/**
	 * 黑键音符绘制时的垂直偏移
	 */
	private int             mDrawBlackNoteOffsetY;
	
	public NoteChannel(int index) {
		
		mIndex = index;
		mNotes = new ArrayList<Note>();
		//初始化参数
		mNotes.clear();
		_hasNote = false;
		isVisible = false;
		
		// The field takes the result of the private isWhite() method, which reads only mIndex. So
		// mIndex must be set before this line.
		isWhite = isWhite();
		//根据是否是白键设置音符图片
		if(!isWhite) {
			mNoteBitmap = GameResources.drop_note_b;
			//在黑键的时候，左边的白键索引
			mNearWhiteIndex = KeyBoards.calculateWhiteKey(mIndex - 1);
		}else {
			mNoteBitmap = GameResources.drop_note;
			mWhiteIndex = KeyBoards.calculateWhiteKey(mIndex);
		}
	}
	
	public void addNote() {
		mNotes.add(new Note());
	}
	
	public void calc(int width, int height, int leftBorderKey, int rightBorderKey) {
		int boundary = mNotes.size();
		_hasNote = boundary != 0;
		mLeftWhiteKey = leftBorderKey;
		mRightWhiteKey = rightBorderKey;
		
		isVisible = isVisible();
		
		int realHeight;
		if(isWhite) {
			// A white note is a square 0.6 of the key width, shifted right by a fifth of the key
			// width inside its key.
			_channel_width = (int) (width * 0.6F) ;
			realHeight = _channel_width;
			_channel_x = (mWhiteIndex - mLeftWhiteKey) * width + width/5;
			_height = height;
			_bg_y = 0;
		}else {
			
			_channel_width = (int) (width * 0.48F);
			realHeight = (int) (width * 0.6F);
			// Black notes are narrower, but they are placed so their bottom edge lines up with a
			// white note's. For example, width 100 gives a channel of 48, a realHeight of 60 and
			// an offset of 12.
			mDrawBlackNoteOffsetY = realHeight - _channel_width;
			// Centres the lane on the right edge of the left neighbour. With width 100,
			// mNearWhiteIndex 3 and mLeftWhiteKey 0, that is (3+1)*100-24 = 376.
			_channel_x = (mNearWhiteIndex - mLeftWhiteKey + 1) * width - _channel_width/2;
			
			_height = height ;
			_bg_y = 0;
		}
		//更新音符的位置和状态.
		if(_hasNote) {
			
			// Walks backward so that remove(i) does not shift the notes still to be visited.
			for(int i = boundary - 1; i >= 0; i--) {
				Note n = mNotes.get(i);
				n._x = _channel_x;
				n._y = n._y + DROP_SPEED;
				
				// A note ends once its bottom edge reaches the lane height.
				if(n._y + realHeight >= _height) {
					mNotes.remove(i) ;
					if(mEndNotify != null) {
						mEndNotify.notified(mIndex);
					}
				}
			}
			_note_num = mNotes.size();
		}
	}
	
	public void setEndNotifier(EndNotify notifier) {
		mEndNotify = notifier;
	}
	
	public void draw(Canvas canvas) {
		if(!isVisible || !_hasNote) return;
		
		Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
		background.setColor(0xAFD8BFD8);
		canvas.drawRect(_channel_x, _bg_y, _channel_x + _channel_width, _bg_y + _height, background);
		
		// Uses the _note_num saved by calc rather than the live list size.
		for(int i = _note_num - 1; i >= 0; i--) {
			Note n = mNotes.get(i);
			if(isWhite) {
				canvas.drawBitmap(mNoteBitmap, new Rect(0,0,mNoteBitmap.getWidth(),mNoteBitmap.getHeight()),
						new Rect(n._x, n._y, n._x + _channel_width, n._y + _channel_width), new Paint());
			}else {
				canvas.drawBitmap(mNoteBitmap, new Rect(0,0,mNoteBitmap.getWidth(),mNoteBitmap.getHeight()),
						new Rect(n._x, n._y + mDrawBlackNoteOffsetY, n._x + _channel_width, n._y + _channel_width + mDrawBlackNoteOffsetY), new Paint());
			}
				
		}
	}
	
	private boolean isWhite() {
		// After the +9 shift, remainders 1, 3, 6, 8 and 10 mark black keys. For example, mIndex 1
		// gives 10, which is black, and mIndex 0 gives 9, which is white.
		int index = (mIndex + 9) % 12;
		switch (index) {
		case 1:
		case 3:
		case 6:
		case 8:
		case 10:
			//是否黑键
			return false;
		}
		return true;
	}
	
	public boolean isVisible() {
		//黑键作为一个整体，只要它两边的白键在显示范围内，它就应该显示
		return isWhite ? mWhiteIndex >= mLeftWhiteKey && mWhiteIndex <= mRightWhiteKey + 1
				         : mNearWhiteIndex >= mLeftWhiteKey - 1
				         && mNearWhiteIndex <= mRightWhiteKey + 1;
	}
	
	public static interface EndNotify {
		public void notified(int channelIndex);
	}
}
