/*
 * Draws the falling notes of learn mode on a SurfaceView and reacts when each one reaches the
 * keyboard. Each key has its own NoteChannel: addNote starts a note in that channel and queues its
 * key number. The draw thread, started when the surface is created, recomputes every channel's
 * position and repaints about every 30 ms. When a channel reports its note finished through
 * notified, the head of the queue is dropped, the key may be auto-played depending on the
 * preference, and the activity's arrows are pointed at the next queued key. bindKeyboards must be
 * called before the surface size arrives, because note sizes are computed from the keyboard.
 */
package com.zaldavio.pianopro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zaldavio.pianopro.sprite.NoteChannel;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/***
class DropArea: It is a SurfaceView, that displays the notes are dropping from the top 
				of the screen to the keyboards using all the NoteChannel.
**********************************************/			
public class DropArea extends SurfaceView implements 
									SurfaceHolder.Callback,
									SharedPreferences.OnSharedPreferenceChangeListener,
									NoteChannel.EndNotify  {	
	/**
	 * One channel per key, so a channel's index equals its key number.
	 */
	private final int mNotesNum = KeyBoards.TOTAL_KEYS;
	private ArrayList<NoteChannel> mNoteList;
	private KeyBoards _keyboards;
	/**
	 * Key numbers in the order notes were added; notified removes the head and peeks at the next
	 * one to choose an arrow.
	 */
	private LinkedBlockingQueue<Integer> mDropNotesQueue;
	
	/**
	 * Holds one of the AUTOPLAY_* values, read from preferences in init and again when that
	 * preference changes.
	 */
	int mAutoPlayMode;
	public static final int AUTOPLAY_DISABLE = 0;
	public static final int AUTOPLAY_OUTSIDE_ONLY = 1;
	public static final int AUTOPLAY_ALL = 2;
	
	public class DropAreaDrawThread extends Thread{		
		private SurfaceHolder _holder;			
		private int _noteWidth;
		private int _noteHeight;
		private int _canvas_width;
		private int _canvas_height;
		/**
		 * Cleared by stopDrawing, which ends the run loop after the current frame.
		 */
		private boolean isPlaying;
		
		public DropAreaDrawThread(Context context, SurfaceHolder holder)
		{
			_holder = holder;
			isPlaying = true;
		}
		
		public void stopDrawing(){
			isPlaying=false;
		}
		
		/**
		 * Positions are computed before the canvas is locked, so the locked section only clears
		 * and paints.
		 */
		private void drawDropArea(){
			if(_keyboards==null){
				return;
			}
			int size = mNoteList.size();
			for( int i = 0; i < size; i++){				
				NoteChannel nc = mNoteList.get(i);	
				nc.calc(_noteWidth, 
						_noteHeight,
						_keyboards.getLeftWhiteKeyNum(),
						_keyboards.getRightWhiteKeyNum());
			}
			
			Canvas canvas=_holder.lockCanvas(null);
			try{
				synchronized(_holder){
					if(canvas != null){
						Paint mPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
						mPainter.setColor(Color.BLACK);
						// Clears the whole surface to black each frame, then draws only the
						// channels that hold a note.
						canvas.drawRect(0, 0, _canvas_width, _canvas_height, mPainter);
						
						int tot = mNoteList.size();
						for( int i=0; i<tot; i++){		
							NoteChannel nc = mNoteList.get(i);	
							if(nc._hasNote){																									
								nc.draw(canvas);
							}
						}											
					}						
				}				
			}catch(Exception e){
		    	Log.e("DropAreaDrawThread","Exception here");				
			}finally{
				// The canvas is posted only if it was locked, because lockCanvas returns null when
				// the surface is not ready.
				if( canvas != null)
					_holder.unlockCanvasAndPost(canvas);
			}
		}
		
		@Override
		public void run() 
		{
			try {
				while(isPlaying)
				{
					// An interrupt during this sleep throws and ends the thread, which is how
					// surfaceDestroyed stops it without waiting.
					sleep(30);
					drawDropArea();
				}
			} catch (InterruptedException e) {
				Log.e("DropAreaDrawThread","Exception here");
			}
		}
		
		public void setWidthHeight(int canvas_width, int canvas_height)
		{
			_canvas_width = canvas_width;
			_canvas_height = canvas_height;
			// Each falling note is one white key wide: 800 px over 20 visible white keys gives 40
			// px. _keyboards must already be bound.
			_noteWidth = canvas_width/_keyboards.getVisibleWhiteKeyNum();
			_noteHeight = canvas_height;
		}
	 }
	 private DropAreaDrawThread _drawThread;

	 public DropArea(Context context, AttributeSet attrs)
	 {
		 super(context, attrs);
		 	
		 SurfaceHolder holder = getHolder();
		 holder.addCallback(this);
		 Prefs.setPrefChangeListener(context, this);
		 
		 init();
	 }
	 
	 void init(){
		 // Rebuilds every channel and creates a fresh queue, discarding any notes in flight.
		 if(mNoteList==null){
			 mNoteList = new ArrayList<NoteChannel>();
		 }
		 mNoteList.clear();
		 for (int i=0; i < mNotesNum; i++) {
			 NoteChannel nc = new NoteChannel(i);		 
			 nc.setEndNotifier(this);		 
			 mNoteList.add(nc);
		 }		 
		 mDropNotesQueue = new LinkedBlockingQueue<Integer>();		 
		 
		 if(_drawThread!=null){
			_drawThread.setWidthHeight(getWidth(), getHeight());
		 }
		 
		 mAutoPlayMode = Prefs.getLearnModeAutoPlayMode(getContext());
	 }
	 
     public void bindKeyboards(KeyBoards kb)
     {
    	 _keyboards = kb;
     }
     
     /**
      * nn must be a key index below KeyBoards.TOTAL_KEYS.
      */
     public void addNote(int nn)
     {
    	 NoteChannel nc = mNoteList.get(nn);		
    	 nc.addNote();  
    	 mDropNotesQueue.offer(nn);  
     }    
     
    public void notified(int nn)
	{	    
    	// Removes the head whatever nn is, so the queue stays in step with the channels only while
    	// notes finish in the order they were added.
    	mDropNotesQueue.poll();
    	if(_keyboards!=null){    		
    		//in outside-only mode, auto-play only keys outside the visible keyboards
    		if(mAutoPlayMode == AUTOPLAY_OUTSIDE_ONLY)
    		{
	    		int status = _keyboards.keyVisibleStatus(nn);
	    		if(status!=0){    			
	    			_keyboards.handleAutoPlayKeyClick(nn,true);		
	    		}  
    		}
    		else if(mAutoPlayMode == AUTOPLAY_ALL)
    		{
    			_keyboards.handleAutoPlayKeyClick(nn,true);
    		}
    	}
    	Integer nextnn = mDropNotesQueue.peek();
    	// The cast requires this view to be hosted in a LearnModeActivity.
    	LearnModeActivity learnActivity = (LearnModeActivity)getContext();
    	if(nextnn == null){
    		learnActivity.clearHighlightArrow();
    	}
    	else{
    		if(_keyboards!=null){
	    		// Status 0 means the key is visible; a negative status lights the left arrow and a
	    		// positive one the right.
	    		int status = _keyboards.keyVisibleStatus(nextnn.intValue());
	    		// 0: key is within the visible keyboards
	    		if(status == 0)
	    		{
	    			learnActivity.clearHighlightArrow();
	    		}
	    		else if(status < 0)
	    		{
	    			learnActivity.highlightLeftArrow();
	    		}
	    		else
	    		{
	    			learnActivity.highlightRightArrow();
	    		}
    		}
    	}					
	}
   
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if(_drawThread!=null)
			_drawThread.setWidthHeight(width, height);			
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread is made for each surface, since a Java thread that has finished cannot be
		// started again.
		_drawThread = new DropAreaDrawThread(getContext(), getHolder());	
		_drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        if(_drawThread != null){
        	// Clear the flag, interrupt the sleep, then join so the thread cannot draw on the
        	// destroyed surface.
        	_drawThread.stopDrawing();
        	_drawThread.interrupt();
            try {
				_drawThread.join();
			} catch (Exception e) {				
			} finally {
                _drawThread = null;
            }
        }
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String changedKey) {
		
		// The visible key count changes the note width, so the sizes are recomputed.
		if(changedKey.equals(Prefs.KEYSNUMBER)){
			if(_drawThread!=null)
				_drawThread.setWidthHeight(getWidth(), getHeight());	
		}
		else if(changedKey.endsWith(Prefs.AUTOPLAY_KEY))
		{
			// Matched with endsWith, so any key ending in the auto-play name reloads the mode.
			mAutoPlayMode = Prefs.getLearnModeAutoPlayMode(getContext());
		}
	}

}
