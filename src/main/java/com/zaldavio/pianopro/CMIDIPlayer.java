/*
 * Plays piano key samples through one shared SoundPool and stops short notes after a configurable
 * delay. getInstance creates the single player, taking its starting level from the music stream.
 * loadAllSounds must run before play, since it builds the pool and the key-to-sample table that
 * play and unloadAllSounds read. play returns a stream id, which stop passes to a Handler that
 * stops the stream once the sustain time has passed. The sustain time follows the shared
 * preferences through the change listener, and exit unloads and releases the pool.
 */
package com.zaldavio.pianopro;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class CMIDIPlayer implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static CMIDIPlayer instance=null;
	private SoundPool soundPool;
	/**
	 * Maps a key index to the sample id that SoundPool.load returned; filled by loadAllSounds.
	 */
	private int[] mSoundPoolArray;
	/**
	 * Playback level on the music stream's own scale, not SoundPool's 0..1 range; play divides it
	 * by mMaxVolume.
	 */
	private int volume;
	private int mMaxVolume;
	/**
	 * Replaced on every getInstance call, so the constructor, sample loads and toasts all use
	 * whichever context was passed last.
	 */
	private static Context mContext;
	public static final int TOAST_MSG = 2;
	private int mSustainTime;
	public static final int STOP_STREAM = 1; 
	public static int StreamsChannels = 8;	
	/**
	 * One raw sample per key, lowest first; loadAllSounds indexes it by key number, so it needs at
	 * least KeyBoards.TOTAL_KEYS entries.
	 */
	private static final int SOUND_RES_IDS[] = {
		R.raw.a0, R.raw.a0m, R.raw.b0, R.raw.c1, R.raw.c1m, R.raw.d1, R.raw.d1m,
		R.raw.e1, R.raw.f1, R.raw.f1m, R.raw.g1, R.raw.g1m, R.raw.a1, R.raw.a1m, 
		R.raw.b1, R.raw.c2, R.raw.c2m, R.raw.d2, R.raw.d2m, R.raw.e2, R.raw.f2, 
		R.raw.f2m, R.raw.g2, R.raw.g2m, R.raw.a2, R.raw.a2m, R.raw.b2, R.raw.c3, 
		R.raw.c3m, R.raw.d3, R.raw.d3m, R.raw.e3, R.raw.f3, R.raw.f3m, R.raw.g3, 
		R.raw.g3m, R.raw.a3, R.raw.a3m, R.raw.b3, R.raw.c4, R.raw.c4m, R.raw.d4, 
		R.raw.d4m, R.raw.e4, R.raw.f4, R.raw.f4m, R.raw.g4, R.raw.g4m, R.raw.a4, 
		R.raw.a4m, R.raw.b4, R.raw.c5, R.raw.c5m, R.raw.d5, R.raw.d5m, R.raw.e5, 
		R.raw.f5, R.raw.f5m, R.raw.g5, R.raw.g5m, R.raw.a5, R.raw.a5m, R.raw.b5, 
		R.raw.c6, R.raw.c6m, R.raw.d6, R.raw.d6m, R.raw.e6, R.raw.f6, R.raw.f6m, 
		R.raw.g6, R.raw.g6m, R.raw.a6, R.raw.a6m, R.raw.b6, R.raw.c7, R.raw.c7m, 
		R.raw.d7, R.raw.d7m, R.raw.e7, R.raw.f7, R.raw.f7m, R.raw.g7, R.raw.g7m, 
		R.raw.a7, R.raw.a7m, R.raw.b7, R.raw.c8, 
	};
	/**
	 * Once set it is never cleared, so the load-failure toast from play appears at most once.
	 */
	private static boolean mNoticed = false;
	private CMIDIPlayer()
	{
		//determine start volume
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		mMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Start at half the current music level, raised to 1 if that comes out as zero: a level of
		// 1 halves to 0 and becomes 1.
		volume = volume/2;
		
		if(volume <= 0)
			volume = 1;
		mSustainTime = Prefs.getSustainTime(mContext);
		Prefs.setPrefChangeListener(mContext, this);
	}
	
	/**
	 * Built with the no-argument constructor, so delayed stops and toasts run on the looper of the
	 * thread that created the player.
	 */
	Handler myHandler = new Handler(){
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case STOP_STREAM:
				{
					try{
						int id = msg.arg1;
						// A NullPointerException here means the pool was never built, so the user
						// sees the failure message instead.
						soundPool.stop(id);
					}catch(NullPointerException e){
							Toast.makeText(mContext, R.string.fail, 600).show();
					}
				
				}
				break;
				case TOAST_MSG:
				{
					if(mNoticed == false){
						Toast.makeText(mContext, R.string.fail, 600).show();
						mNoticed = true;
					}
				}
				default:break;
			}
		}
	};
	
	/*
	 * Get the player instance
	 */
	public static CMIDIPlayer getInstance(Context context){
		// Set before construction because the constructor reads mContext.
		mContext=context;
		if(instance==null){
			instance = new CMIDIPlayer();
		}
		return instance;
	}
	
	/*
	 * load all sounds, reporting progress to the given handler
	 */
	public void loadAllSounds(Handler progressHandler){
		soundPool = new SoundPool(StreamsChannels, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolArray = new int[KeyBoards.TOTAL_KEYS];
				
		final int tot_sounds = SOUND_RES_IDS.length;
		
		if(tot_sounds != KeyBoards.TOTAL_KEYS){
			Log.e("CMIDIPlayer", "CRITICAL ERROR: sound number is not 88!!!" );
		}
		for(int i = 0; i< KeyBoards.TOTAL_KEYS; i++){
			loadSound( i, SOUND_RES_IDS[i]);
			// Progress is sent on every even index, so 88 keys give 44 updates; index 15 is odd,
			// so the background message reaches the else branch exactly once.
			if((i&1)==0){
				// progress update
				progressHandler.sendEmptyMessage(Splash.UPDATE_PROGRESSBAR);
			}
			else if(i==15){
				// start animation
				progressHandler.sendEmptyMessage(Splash.UPDATE_BG);
			}
		}
		// loading finished
		progressHandler.sendEmptyMessage(Splash.DISMISS_PROGRESSBAR);
	}
	
	private void loadSound( int array_id, int sound_id){
		final int SOUND_PRIORITY = 0; 												 			
		// SoundPool loads asynchronously, so the id is stored at once even though the sample may
		// not be playable yet.
		mSoundPoolArray[array_id] = soundPool.load(mContext,sound_id, SOUND_PRIORITY);		
	}
	
	public void unloadAllSounds(){
		// Any exception, such as a null table when nothing was loaded, ends the loop quietly and
		// leaves the remaining samples loaded.
		try{
			int tot = mSoundPoolArray.length;
			for( int i = 0; i < tot; i++ ){
				final int sound_id = mSoundPoolArray[i];
				soundPool.unload(sound_id);
			}
		}catch(Exception e){
			
		}
		
		
	}
	
	public void exit(){
		unloadAllSounds();
		if(soundPool != null)
			soundPool.release();
	}
	
	/**
	 * Returns the SoundPool stream id, or 0 when the pool or table is missing, in which case one
	 * failure toast is queued.
	 */
	public int play(int midi_note, boolean isShort){
		int stream=0;
		try{
		// plays a sound and returns id to stop that sound
			int sound_id = mSoundPoolArray[midi_note];
			// SoundPool takes a volume from 0 to 1: the level as a share of the stream's maximum
			float vol;
			// Long notes play two steps louder: with a stream maximum of 15 and volume 5, a short
			// note plays at 5/15 ≈ 0.33 and a long one at 7/15 ≈ 0.47.
			if(isShort)
				vol = (float)volume / mMaxVolume;
			else
				vol = (float)(volume + 2) / mMaxVolume;
			
			stream = soundPool.play(sound_id, vol, vol, 1, 0, 1.0f);
			
		}catch(NullPointerException e){
			myHandler.sendEmptyMessage(TOAST_MSG);
		}
		
		return stream;
		
	}
	
	/**
	 * Only short notes are stopped here, after mSustainTime milliseconds, so the note rings
	 * briefly after release; a long note is not stopped by this method.
	 */
	public void stop(boolean isShort, int streamID)
	{
		// stop a short sound after the sustain time
		if(isShort){
			Message msg= new Message();
			msg.what = STOP_STREAM;
			msg.arg1 = streamID;
			myHandler.sendMessageDelayed(msg, mSustainTime);
		}
	}
	
	void setVolume(int v){
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		float factor = (float)v/100.0f;
		// v is a percentage of the current music level, without the halving used elsewhere: v = 50
		// with a level of 10 gives 5.
		volume = (int)(factor*volume);
	}
	
	void updateVolume(){
		AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Same halving as the constructor but without the minimum of 1, so a level of 1 gives 0.
		volume = volume/2;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
	{
		// Only the sustain-time key is acted on; other preference changes are ignored.
		if(key.equals(Prefs.SUSTAIN_TIME))
		{
			mSustainTime = Prefs.getSustainTime(mContext);
		}
	}
	/**
	 * Sets the sustain time directly, without touching the stored preference.
	 */
	public void updateSustainTime(int sustainTime)
	{
		mSustainTime = sustainTime;
	}
}
