/*
 * Holds one or two piano rows and, when the activity reports double mode, routes touches to
 * whichever row's keyboard lies under each pointer. Views are looked up once after inflation, and
 * the hosting context must implement KeyboardsModeHelper. Each routed event is shifted into the
 * target keyboard's own coordinates before it is handed over. Touches that hit neither row fall
 * back to the normal LinearLayout handling.
 */
package com.zaldavio.pianopro;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class DoubleRowContainer extends LinearLayout {
	PianoView mPiano2;
	KeyBoards keyboards;
	KeyBoards keyboards2;
	KeyboardsModeHelper mKeyboardsMode;
	public DoubleRowContainer(Context context, AttributeSet attrs, int defStyle) 
	{// XML创建控件入口
		super(context, attrs, defStyle);
	}

	public DoubleRowContainer(Context context, AttributeSet attrs) 
	{// XML创建控件入口
		super(context, attrs);
	}

	public DoubleRowContainer(Context context) 
	{
		super(context);
	}
	
	@Override
	protected void onFinishInflate() 
	{
		// Runs after the children are inflated, so findViewById can find both pianos.
		initViews();
		super.onFinishInflate();
	}
	
	private void initViews()
	{
		// The cast throws unless the hosting activity implements KeyboardsModeHelper.
		mKeyboardsMode = (KeyboardsModeHelper)getContext();
		PianoView mPiano = (PianoView)findViewById(R.id.piano);
		keyboards = (KeyBoards)mPiano.findViewById(R.id.keyboard);
		
		// two rows of keyboards
		if(mKeyboardsMode.getKeyboardsMode() == MainWindow.DOUBLEMODE)
		{
			// The second row is looked up only in double mode, which is also the only mode in
			// which onTouchEvent splits events and uses keyboards2.
			mPiano2 = (PianoView)findViewById(R.id.piano2);
			keyboards2 = (KeyBoards)mPiano2.findViewById(R.id.keyboard);
		}
	}
	
	public boolean onTouchEvent (MotionEvent event)
	{
		if(mKeyboardsMode.getKeyboardsMode() == MainWindow.DOUBLEMODE && splitEvent(event))
			return true;
		else
			return super.onTouchEvent(event);
	}
	
	/**
	 * Returns true when a pointer landed on either row's keyboard.
	 */
	private boolean splitEvent(MotionEvent event) 
	{
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		
		boolean ret = false;
		if(actionCode == MotionEvent.ACTION_MOVE)
		{
			// A move event carries every active pointer, so each one is tested and routed
			// separately with its own index.
			for(int index = 0; index < event.getPointerCount(); index++)
			{
				float event_x = event.getX(index);
				float event_y = event.getY(index);
				
				Rect region = new Rect();
				keyboards.getHitRect(region);
				
				if(region.contains((int)(event_x), (int)(event_y)))
				{
					//进入第一排
					int top = keyboards.getTop();
					// Shift into keyboard coordinates and undo it afterwards, because the same
					// event object is reused for the next pointer.
					event.offsetLocation(0,-top);
					
					keyboards.handleRowTouchEvent(event, index);
					//还原event
					event.offsetLocation(0, top);
					
					ret = true;
				}
				else
				{
					int piano2Top = mPiano2.getTop();
					Rect region2 = new Rect();
					keyboards2.getHitRect(region2);

					// getHitRect is relative to the second piano, so its top is added to compare
					// against container coordinates: a keyboard at y 0–200 in a piano whose top is
					// 300 covers y 300–500 here.
					region2.offset(0, piano2Top);
					
					if(region2.contains((int)(event_x), (int)(event_y)))
					{
						//进入第二排
						int top = keyboards2.getTop();
						event.offsetLocation(0,-(piano2Top + top));
						
						
						keyboards2.handleRowTouchEvent(event, index);
						//还原event
						event.offsetLocation(0, piano2Top + top);
						ret = true;
					}
				}
			}
		}
		else
		{
			// For down and up actions the pointer index is packed into the high bits of the
			// action.
			int index = (action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			float event_x = event.getX(index);
			float event_y = event.getY(index);
			
			Rect region = new Rect();
			keyboards.getHitRect(region);
			
			if(region.contains((int)(event_x), (int)(event_y)))
			{
				//进入第一排
				event.offsetLocation(0,-keyboards.getTop());
				
				// The shift is not undone on this path because the method returns immediately and
				// the event is not used again here.
				keyboards.handleRowTouchEvent(event, 0);
				return true;
			}
			else
			{
				int piano2Top = mPiano2.getTop();
				Rect region2 = new Rect();
				keyboards2.getHitRect(region2);

				region2.offset(0, piano2Top);
				
				if(region2.contains((int)(event_x), (int)(event_y)))
				{
					//进入第二排
					event.offsetLocation(0,-(keyboards2.getTop() + piano2Top));
					keyboards2.handleRowTouchEvent(event, 0);
					return true;
				}
			}
		}
		// Reached on every move event and on any other action that hit neither row.
		Log.e("MainWindow", "control touched");
		
	    return ret;
	}
}
