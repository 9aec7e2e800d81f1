/*
 * Shows a splash layout while sound loading runs on a background thread, then opens MainWindow.
 * The loader gets mHandler, which is created on the UI thread, so its messages are handled there:
 * they advance the progress bar, reveal the piano background and loading text, or start MainWindow
 * and finish this activity. A separate handler and timer task pair opens MainWindow the same way
 * when MSG_TIMEOUT is posted.
 */
package com.zaldavio.pianopro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Splash extends Activity{

	final int SPLASH_OK = 1;
	final int MSG_TIMEOUT = 0;
    Handler upHandler = new SplashHandler();
    Timer timer = new Timer();
    TimerTask task = new SplashTimerTask();
    CMIDIPlayer mMidiPlayer;
    ProgressBar mProgress;
    int mProgressStatus = 0;
    final static int UPDATE_PROGRESSBAR = 1;
    final static int DISMISS_PROGRESSBAR = 2;
    final static int UPDATE_BG = 3;
    private Handler mHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		if(msg.what == UPDATE_PROGRESSBAR){
    			Log.e("Splash","UPDATE_PROGRESSBAR");
    			// Pre-increment, so each message moves the bar one step past the running count.
    			mProgress.setProgress(++mProgressStatus);
    		}else if(msg.what == DISMISS_PROGRESSBAR){
    			Log.e("Splash","DISMISS_PROGRESSBAR");
    			Intent i = new Intent(Splash.this, MainWindow.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				// Finishing removes the splash, so back does not return to it.
				finish();
    		}else if(msg.what == UPDATE_BG){
    			LinearLayout layout = (LinearLayout)findViewById(R.id.root);
    			layout.setBackgroundResource(R.drawable.piano_bg);
    			mProgress.setVisibility(View.VISIBLE);
    			TextView text = (TextView)findViewById(R.id.loading);
    			text.setVisibility(View.VISIBLE);
    		}
    	}
    };
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        mMidiPlayer = CMIDIPlayer.getInstance(getApplicationContext());
        mProgress = (ProgressBar)findViewById(R.id.progress_bar);
        // Loading runs off the UI thread so the splash stays responsive, and the loader reports
        // only through mHandler.
        new Thread(new Runnable(){
			@Override
			public void run() {
				mMidiPlayer.loadAllSounds(mHandler);
			}
        }).start();
    }
    @Override
    protected void onStop(){
    	super.onStop();
    }
    private class SplashHandler extends Handler{
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_TIMEOUT){
            	Intent i = new Intent(Splash.this, MainWindow.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
            }
        }
	}
    private class SplashTimerTask extends TimerTask{
		@Override
		public void run() {
			// Runs on the timer's thread, so it hands MSG_TIMEOUT to upHandler instead of starting
			// the activity itself.
			Message msg = new Message();
			msg.what = MSG_TIMEOUT;
			upHandler.sendMessage(msg);
		}
    }
}
