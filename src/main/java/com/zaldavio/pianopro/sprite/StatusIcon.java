/*
 * Shows a blinking status icon that swaps between a record or playback image and an empty image
 * every 500 ms. The constructor picks the image and posts the first refresh message. Each handled
 * message shows the next frame and posts another one while self_refresh stays true. stopRefresh
 * ends the cycle after the next message.
 */
package com.zaldavio.pianopro.sprite;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.zaldavio.pianopro.GameResources;
import com.zaldavio.pianopro.R;

public class StatusIcon extends ImageView {
	
	public static final int MSG_REFRESH_ICON = 1;
	
	public static final int STATUS_IS_RECORD = 0;
	
	public static final int STATUS_IS_PLAYBACK = 1;
	
	static final int[] RECORD_ICON = { R.drawable.recording_led, R.drawable.empty};
	
	static final int[] PLAYBACK_ICON = { R.drawable.playing, R.drawable.empty};
	
	private int frameIndex = 0;
	
	Bitmap []   mIconRes;
	
	boolean     self_refresh;
	
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_ICON:
				// Keeps the index at 0 or 1 so the two frames take turns.
				frameIndex = frameIndex % 2;
				setImageBitmap(mIconRes[frameIndex]);
				invalidate();
				frameIndex ++;
				// Sets up the next frame only while blinking is on. Once stopped, one more pending
				// message can still draw a frame.
				if(self_refresh) {
					mHandler.sendEmptyMessageDelayed(MSG_REFRESH_ICON, 500);
				}
				break;
			}
		}
		
	};
	
	public StatusIcon(Context context, int status) {
		super(context);
		
		init(status);
		
		self_refresh = true;
		
	}
	
	private void init(int status) {
		
		frameIndex = 0;
		mIconRes = new Bitmap[2];
		switch (status) {
		case STATUS_IS_RECORD:
			mIconRes[0] = GameResources.recording_led;
			break;
		case STATUS_IS_PLAYBACK:
			mIconRes[0] = GameResources.playing_ic;
			break;
		// An unknown status returns before any message is posted, so the icon never blinks or
		// shows an image.
		default:
			return;
		}
		mIconRes[1] = GameResources.empty_ic;
		mHandler.sendEmptyMessageDelayed(MSG_REFRESH_ICON, 500);
		
	}
	
	/**
	 * This does not remove a message that has already been queued.
	 */
	public void stopRefresh() {
		self_refresh = false;
	}
}
