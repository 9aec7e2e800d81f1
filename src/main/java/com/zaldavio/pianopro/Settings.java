/*
 * Presents the app's settings screen and keeps each control in step with the values held by Prefs.
 * Every resume rebuilds the controls through initViews, loading each stored value into its widget
 * and attaching a listener that writes user changes straight back to Prefs. Seek bars hold
 * whole-number progress, so each stored value passes through a linear mapping in both directions,
 * and the restore buttons write a default and move their bar to the matching position. Other
 * buttons open market pages through view intents or show an about dialog.
 */
package com.zaldavio.pianopro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class Settings extends Activity {
	SeekBar mPressureSeeker;
	SeekBar mSustainSeeker;
	SeekBar mSpeedSeeker;
	CheckBox mPressureCtrl;
	CheckBox mLabelCtrl;
    RadioGroup mAutoPlayRadios;
    TextView  mKeysNum;
    /**
     * Inclusive bounds for the white-key count; the plus and minus buttons stop at these values.
     */
    static public final int MIN_WHITE_KEYS = 6;
    static public final int MAX_WHITE_KEYS = 15;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
    }
	
	/**
	 * Views are read here rather than in onCreate, so coming back to the screen shows any value
	 * changed in Prefs while it was hidden.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		initViews();
	}
	
	void initViews(){
		mPressureCtrl = (CheckBox)findViewById(R.id.pressure_onoff);
		mPressureCtrl.setChecked(Prefs.isPressureDetectEnable(this));
		mPressureCtrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Prefs.setPressureDetecting(Settings.this, isChecked);
			}	
		});
		mPressureSeeker = (SeekBar)findViewById(R.id.seek_pressure);
		float progress = Prefs.getPressureRatio(this);
		Log.e("Settings", "read ratio: " + (int)(progress*100));
		// The stored ratio is scaled to percent and truncated: 0.19 gives progress 19, and 0.195
		// would also give 19.
		mPressureSeeker.setProgress((int)(progress*100));
		mPressureSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.e("Settings", "fromUser: "+fromUser);
				Log.e("Settings", "progress: "+progress);
				// Only user drags are saved; progress set from code, such as the initial value or
				// a restore button, does not write back.
				if(fromUser){
					float ratio = (float)progress/100;
					Log.e("Settings", "set ratio: "+ratio);
					Prefs.setPressureRatio(Settings.this, ratio);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});
		
		mSustainSeeker = (SeekBar)findViewById(R.id.seek_sustain);
		// Stored sustain time minus 100, in steps of 10: 400 gives progress 30, and integer
		// division drops the remainder, so 405 also gives 30.
		int time = (Prefs.getSustainTime(this)-100)/10;
		Log.e("Settings", "read time: "+time);
		mSustainSeeker.setProgress(time);
		mSustainSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.e("Settings", "fromUser: "+fromUser);
				Log.e("Settings", "progress: "+progress);
				if(fromUser){
					// Inverse of the read mapping: progress 30 gives 400, and progress 0 gives the
					// floor of 100.
					int delay = progress*10 + 100;
					Log.e("Settings", "set delay: "+delay);
					Prefs.setSustainTime(Settings.this, delay);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		Button pressureRstBtn = (Button)findViewById(R.id.btn_restore1);
		pressureRstBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The default is written to Prefs here because the setProgress call below is not
				// from the user, so its listener will not save it.
				Prefs.setPressureRatio(Settings.this, 0.19f);
				mPressureSeeker.setProgress(19);
			}
		});
		Button sustainRstBtn = (Button)findViewById(R.id.btn_restore2);
		sustainRstBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A sustain of 400 matches progress 30 under the (time - 100) / 10 mapping.
				Prefs.setSustainTime(Settings.this, 400);
				mSustainSeeker.setProgress(30);
			}
		});
		
		Button btnMore = (Button)findViewById(R.id.btn_search_zaldavio);
		btnMore.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Opens a market search URI through whatever app handles ACTION_VIEW for it.
				Uri uri = Uri.parse("market://search?q=com.zaldavio.*");
		    	Intent it = new Intent(Intent.ACTION_VIEW, uri);
		    	startActivity(it); 
			}});
		
		Button btnPaid = (Button)findViewById(R.id.btn_search_full);
		btnPaid.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=com.zaldavio.pianoha");
		    	Intent it = new Intent(Intent.ACTION_VIEW, uri);
		    	startActivity(it); 
			}
		});
		
		Button btnAbout = (Button)findViewById(R.id.btn_about);
		btnAbout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
				builder.setMessage(R.string.about);
				builder.setTitle(R.string.menu_about);
				builder.setNegativeButton(R.string.ok, null).create().show();
			}	
		});
		
		
		// Shown as stored, without checking the 6 to 15 bounds.
		int number = Prefs.getKeysNumber(Settings.this);
		mKeysNum = (TextView)findViewById(R.id.keys_num);
		mKeysNum.setText(String.valueOf(number));
		
		ImageButton plusButton = (ImageButton)findViewById(R.id.plus);
		plusButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Each tap reads the count from Prefs rather than from the label, so the label
				// always follows the stored value; at 15 the tap changes nothing.
				int current_num = Prefs.getKeysNumber(Settings.this);
				if(current_num < MAX_WHITE_KEYS){
					current_num++;
					Prefs.setKeysNumber(Settings.this,current_num);
					mKeysNum.setText(String.valueOf(current_num));
				}
			}
		});

		ImageButton reduceButton = (ImageButton)findViewById(R.id.reduce);
		reduceButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				int current_num = Prefs.getKeysNumber(Settings.this);
				// At 6 the tap is ignored; from 7 it stores and shows 6.
				if(current_num > MIN_WHITE_KEYS){
					current_num--;
					Prefs.setKeysNumber(Settings.this,current_num);
					mKeysNum.setText(String.valueOf(current_num));
				}
			}
		});
		
		mLabelCtrl = (CheckBox)findViewById(R.id.label_ctrl);
		mLabelCtrl.setChecked(Prefs.isDrawLabelEnable(this));
		mLabelCtrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Prefs.setDrawLabel(Settings.this, isChecked);
			}	
		});
		
		// auto play mode: 0 = disabled, 1 = outside, 2 = all
		mAutoPlayRadios = (RadioGroup)findViewById(R.id.learn2play_radio);
		// Any mode other than outside-only or all, including an unknown stored value, selects the
		// disable radio.
		int mode = Prefs.getLearnModeAutoPlayMode(this);
		if(mode == DropArea.AUTOPLAY_OUTSIDE_ONLY){
			mAutoPlayRadios.check(R.id.radio_outside);
		}else if(mode == DropArea.AUTOPLAY_ALL){
			mAutoPlayRadios.check(R.id.radio_all);
		}else{
			mAutoPlayRadios.check(R.id.radio_disable);
		}
		
		// Attached after the initial check call, so on first setup the starting selection does not
		// write to Prefs.
		mAutoPlayRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.radio_all){
					Prefs.setLearnModeAutoPlayMode(Settings.this,DropArea.AUTOPLAY_ALL);
				}else if(checkedId == R.id.radio_outside){
					Prefs.setLearnModeAutoPlayMode(Settings.this,DropArea.AUTOPLAY_OUTSIDE_ONLY);
				}else if(checkedId == R.id.radio_disable){
					Prefs.setLearnModeAutoPlayMode(Settings.this,DropArea.AUTOPLAY_DISABLE);
				}
			}	
		});
		
		//fast/slow ratio
		mSpeedSeeker = (SeekBar)findViewById(R.id.speed_ratio);
		// The stored ratio minus 1, as a percentage: 1.0 gives 0 and 1.5 gives 50.
		int pro = (int)((Prefs.getSpeedRatio(this)-1)*100);
		Log.e("Settings", "speed progress: "+pro);
		mSpeedSeeker.setProgress(pro);
		mSpeedSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.e("Settings", "fromUser: "+fromUser);
				Log.e("Settings", "progress: "+progress);
				if(fromUser){
					// Progress 50 gives 1.5, and progress 0 gives 1.0, the value the restore
					// button writes.
					float slow_ratio = ((float)progress)/100+1;
					Log.e("Settings", "slow: "+slow_ratio);
					Prefs.setSpeedRatio(Settings.this, slow_ratio);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});
		
		Button speedRstBtn = (Button)findViewById(R.id.btn_restore3);
		speedRstBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Prefs.setSpeedRatio(Settings.this, 1f);
				mSpeedSeeker.setProgress(0);
			}
		});
		
	}
}
