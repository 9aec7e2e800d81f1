/*
 * Hosts the piano screen in one of two layouts, single or double keyboard, and drives recording
 * and playback through the options menu. Menu choices move mPlayMode between normal, recording and
 * playback. Recording takes keyboard positions from the KeyBoards objects. Playback runs a
 * PlaybackEngine thread that replays a Recording's events into the keyboards and posts
 * MSG_PLAYBACK_END to myHandler when it ends, so onPlayBackStop clears playback state on the UI
 * thread. Any switch of layout calls setContentView and then initViews, which re-reads keyboards
 * and keyboards2.
 */
package com.zaldavio.pianopro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.zaldavio.pianopro.sprite.StatusIcon;

/**
 * the main window
 * 
 */
public class MainWindow extends Activity implements KeyboardsModeHelper {
	/**
	 * Picks which layout is inflated (main or double_layout) and whether keyboards2 is set. Read
	 * by startRecording, restoreKeyboardsWidth and the menu titles.
	 */
	public int mKeyBoardMode = SINGLEMODE;
	public static final int SINGLEMODE = 1;
	public static final int DOUBLEMODE = 2;

	/**
	 * menu group and item ids
	 */
	private static final int MENU_GROUP = Menu.FIRST;
	private static final int MENU_ROW = Menu.FIRST + 1;
	private static final int MENU_LEARN = Menu.FIRST + 2;
	private static final int MENU_HELP = Menu.FIRST + 3;
	private static final int MENU_MORE = Menu.FIRST + 4;
	private static final int MENU_SETTINGS = Menu.FIRST + 5;
	private static final int MENU_REC = Menu.FIRST + 6;
	private static final int MENU_RECS_LIST = Menu.FIRST + 7;

	private CMIDIPlayer mMidiPlayer;
	PianoView mPiano;
	PianoView mPiano2;

	KeyBoards keyboards;
	KeyBoards keyboards2;

	boolean noHardMenuKey = false;

	public static final int PLAY_MODE_RECORDING = 1;
	public static final int PLAY_MODE_PLAYBACK = 2;
	public static final int PLAY_MODE_NORMAL = 3;
	/**
	 * Only PLAY_MODE_NORMAL allows a new recording or playback to start; startRecording and
	 * startPlayback do nothing in the other two modes.
	 */
	private int mPlayMode = PLAY_MODE_NORMAL;

	public Recording mRecording;
	PlaybackEngine mPlaybackEngine;
	StatusIcon mStatusIcon;

	public static final int MSG_PLAYBACK_END = 1;

	/**
	 * Created on the UI thread, so messages sent from the playback thread are handled there. This
	 * lets onPlayBackStop touch views.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLAYBACK_END:
				onPlayBackStop();
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		Log.e("Main", "onCreate: "+ Build.VERSION.SDK_INT);
		// On API levels below 11 the window is made fullscreen without a title bar;
		// requestWindowFeature has to run before setContentView.
		if (Build.VERSION.SDK_INT < 11) {
			// pre-Honeycomb devices have a hardware menu key; run without title bar in fullscreen
			noHardMenuKey = false;

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			noHardMenuKey = true;
		}

		GameResources.loadResources(getResources());

		// Makes the hardware volume keys adjust the music stream that the piano sound plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mMidiPlayer = CMIDIPlayer.getInstance(getApplicationContext());
		mKeyBoardMode = SINGLEMODE;

		mPlayMode = PLAY_MODE_NORMAL;

		setContentView(R.layout.main);

		initViews();

	}

	/**
	 * Must run after every setContentView, because the old PianoView objects are dropped. Tags 1
	 * and 2 match the routing in PlaybackEngine.handleEvent, where tag 2 goes to keyboards2.
	 */
	void initViews() {
		initAdWhirl();

		mPiano = (PianoView) findViewById(R.id.piano);
		keyboards = mPiano.mKeyboards;
		keyboards.setKeyboardTag(1);

		// keyboards2 is assigned only in double mode; in single mode it keeps whatever value it
		// held before.
		if (mKeyBoardMode == DOUBLEMODE) {
			mPiano2 = (PianoView) findViewById(R.id.piano2);
			keyboards2 = mPiano2.mKeyboards;
			keyboards2.setKeyboardTag(2);
		}

	}

	/**
	 * Caps the ad area at 320x52 density-independent pixels converted to screen pixels; at density
	 * 1.5 that is 480x78. The config timeout is 8 minutes in milliseconds.
	 */
	void initAdWhirl() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 8);

		AdWhirlTargeting.setTestMode(false);
		int ad_width = 320;
		int ad_height = 52;
		final float scale = this.getResources().getDisplayMetrics().density;
		ad_width = (int) (ad_width * scale);
		ad_height = (int) (ad_height * scale);
		AdWhirlLayout adWhirlLayout = (AdWhirlLayout) findViewById(R.id.adwhirl_layout);
		adWhirlLayout.setMaxWidth(ad_width);
		adWhirlLayout.setMaxHeight(ad_height);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e("Main", "onStart");
		// The screen stays on only between onStart and onStop, that is, while the activity is
		// visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	protected void onStop() {
		super.onStop();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("Main", "onDestroy");

		// Recording or playback is stopped before the MIDI player exits, so no further notes reach
		// it.
		stopRecOrPlayback();

		if (mMidiPlayer != null) {
			mMidiPlayer.exit();
			Prefs.resetPrefChangeListener(this, mMidiPlayer);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The title names the mode the item switches to: in double mode it reads "single".
		menu.add(MENU_GROUP, MENU_ROW, Menu.NONE,
				mKeyBoardMode == DOUBLEMODE ? R.string.menu_single
						: R.string.menu_double).setIcon(R.drawable.switcher);
		menu.add(MENU_GROUP, MENU_LEARN, Menu.NONE, R.string.menu_learning)
				.setIcon(R.drawable.learn);
		menu.add(MENU_GROUP, MENU_REC, Menu.NONE,
				mPlayMode == PLAY_MODE_NORMAL ? R.string.menu_rec
						: R.string.menu_stop).setIcon(
				mPlayMode == PLAY_MODE_NORMAL ? R.drawable.record
						: R.drawable.stop);
		menu.add(MENU_GROUP, MENU_RECS_LIST, Menu.NONE, R.string.menu_rec_list)
				.setIcon(R.drawable.ic_list);
		menu.add(MENU_GROUP, MENU_SETTINGS, Menu.NONE, R.string.menu_settings)
				.setIcon(R.drawable.settings);
		menu.add(MENU_GROUP, MENU_HELP, Menu.NONE, R.string.menu_help).setIcon(
				R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called each time the menu opens, so titles and icons follow the current keyboard mode
		// and play mode after onCreateOptionsMenu built them once.
		MenuItem menuItem = menu.findItem(MENU_ROW);
		menuItem.setTitle(mKeyBoardMode == DOUBLEMODE ? R.string.menu_single
				: R.string.menu_double);
		menu.findItem(MENU_REC)
				.setTitle(
						mPlayMode == PLAY_MODE_NORMAL ? R.string.menu_rec
								: R.string.menu_stop)
				.setIcon(
						mPlayMode == PLAY_MODE_NORMAL ? R.drawable.record
								: R.drawable.stop);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		case MENU_LEARN:
			stopRecOrPlayback();
			Intent learnIntent = new Intent(getApplicationContext(),
					LearnModeActivity.class);
			startActivity(learnIntent);
			break;
		case MENU_ROW:
			stopRecOrPlayback();
			if (mKeyBoardMode == DOUBLEMODE) {// change to single mode
				changeToSinglePianoMode();

			} else {// change to double piano mode
				changeToDoublePianoMode();
			}
			break;
		case MENU_REC:
			// The same item starts a recording or stops whatever recording or playback is running.
			if (mPlayMode == PLAY_MODE_NORMAL)
				startRecording();
			else
				stopRecOrPlayback();
			break;
		case MENU_SETTINGS:
			stopRecOrPlayback();
			Intent intent = new Intent(getApplicationContext(), Settings.class);
			startActivity(intent);
			break;
		case MENU_HELP:
			Intent helpIntent = new Intent(getApplicationContext(),
					HelpActivity.class);
			// Both this activity and the recordings list use request code 0, so either one
			// returning RESULT_OK with a "KEY" extra starts playback in onActivityResult.
			startActivityForResult(helpIntent, 0);
			break;
		case MENU_MORE:
			stopRecOrPlayback();
			String packageName = "com.zaldavio.*";
			Uri uri = Uri.parse("market://search?q=" + packageName);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case MENU_RECS_LIST:
			stopRecOrPlayback();
			Intent listIntent = new Intent(getApplicationContext(),
					RecordingsListActivity.class);
			startActivityForResult(listIntent, 0);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Does nothing when already in double mode; otherwise inflates the two-piano layout and
	 * rebinds the keyboards.
	 */
	public void changeToDoublePianoMode() {
		if (mKeyBoardMode != DOUBLEMODE) {// change to double piano mode
			mKeyBoardMode = DOUBLEMODE;
			setContentView(R.layout.double_layout);
			initViews();
		}
	}

	public void changeToSinglePianoMode() {
		if (mKeyBoardMode != SINGLEMODE) {
			mKeyBoardMode = SINGLEMODE;
			setContentView(R.layout.main);
			initViews();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK reply carries the recording key under "KEY"; any other result for code 0 is
		// ignored.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String key = data.getStringExtra("KEY");
				startPlayback(key);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void startPlayback(String key) {
		// Sets mRecording before starting the engine, since PlaybackEngine.start reads it and
		// returns early when it is null.
		if (mPlayMode == PLAY_MODE_NORMAL) {
			// load recording
			mRecording = Recording.load(key, this);

			// start playback engine
			mPlaybackEngine = new PlaybackEngine();
			mPlaybackEngine.start();
			mPlayMode = PLAY_MODE_PLAYBACK;

			showStatusIcon(StatusIcon.STATUS_IS_PLAYBACK);
		}
	}

	/**
	 * Only raises the stop flag; mPlayMode stays PLAY_MODE_PLAYBACK until the thread exits and
	 * MSG_PLAYBACK_END reaches onPlayBackStop.
	 */
	public void stopPlayback() {
		if (mPlayMode == PLAY_MODE_PLAYBACK && mRecording != null
				&& mPlaybackEngine != null) {
			mPlaybackEngine.stop();
		}
	}

	/**
	 * called when playback finished.
	 */
	public void onPlayBackStop() {
		// restoreKeyboardsWidth runs before mRecording is set to null because it compares against
		// the recording's initial keyboard width.
		mPlayMode = PLAY_MODE_NORMAL;

		// restore keyboards width
		restoreKeyboardsWidth();

		mPlaybackEngine = null;
		mRecording = null;

		removeStatusIcon();

		Toast.makeText(this, R.string.playback_stop_prompt, Toast.LENGTH_SHORT).show();
	}

	public void stopRecOrPlayback() {
		if (mPlayMode == PLAY_MODE_PLAYBACK) {
			stopPlayback();
		} else if (mPlayMode == PLAY_MODE_RECORDING) {
			stopRecording();
		}
	}

	public void startRecording() {
		if (mPlayMode == PLAY_MODE_NORMAL) {
			if (mKeyBoardMode == SINGLEMODE) {
				// In single mode the second keyboard position is passed as 0.
				mRecording = Recording.createNewRecording(this,
						keyboards.getLeftWhiteKeyNum(), 0);
			} else {
				mRecording = Recording.createNewRecording(this,
						keyboards.getLeftWhiteKeyNum(),
						keyboards2.getLeftWhiteKeyNum());
			}
			mRecording.startRecording();
			showStatusIcon(StatusIcon.STATUS_IS_RECORD);
			mPlayMode = PLAY_MODE_RECORDING;
		}
	}

	public void stopRecording() {
		if (mPlayMode == PLAY_MODE_RECORDING && mRecording != null) {
			// The mode goes back to normal before the recording is saved, and mRecording is
			// cleared afterward so isRecording turns false.
			mPlayMode = PLAY_MODE_NORMAL;
			mRecording.stopRecording(this);
			mRecording = null;
			removeStatusIcon();
			Toast.makeText(this, R.string.recording_stop_prompt, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public int getKeyboardsMode() {
		return mKeyBoardMode;
	}

	@Override
	public boolean isRecording() {
		return mPlayMode == PLAY_MODE_RECORDING && mRecording != null;
	}

	/**
	 * Before play back finish, need restore the piano keys number if been
	 * changed.
	 */
	void restoreKeyboardsWidth() {
		int currentKeyBoardsWidth = Prefs.getKeysNumber(this);
		Log.e("MainWindow", "restore keys num: " + currentKeyBoardsWidth
				+ " recording: " + mRecording._initialStatus._keyboardWidth);
		// Widths are reset only if the recording's stored width differs from the preference value,
		// for each keyboard in the current mode.
		if (mRecording == null
				|| mRecording._initialStatus == null
				|| (currentKeyBoardsWidth == mRecording._initialStatus._keyboardWidth)) {
			// don't need to restore keys number
		} else {
			Log.e("MainWindow", "restore keys num: " + currentKeyBoardsWidth);
			if (mKeyBoardMode == SINGLEMODE) {
				keyboards.updateKeyBoardWidth(currentKeyBoardsWidth);
			} else if (mKeyBoardMode == DOUBLEMODE) {
				keyboards.updateKeyBoardWidth(currentKeyBoardsWidth);
				keyboards2.updateKeyBoardWidth(currentKeyBoardsWidth);
			}
		}
	}

	/**
	 * show recording status
	 */
	void showStatusIcon(int type) {
		// The icon is added at the top-left of the root FrameLayout; removeStatusIcon later
		// removes it and clears mStatusIcon.
		FrameLayout root = (FrameLayout) findViewById(R.id.root);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT
						| Gravity.TOP);
		mStatusIcon = new StatusIcon(this, type);
		root.addView(mStatusIcon, params);
	}

	void removeStatusIcon() {
		if (mStatusIcon != null) {
			FrameLayout root = (FrameLayout) findViewById(R.id.root);
			// Refresh is stopped before the view is detached.
			mStatusIcon.stopRefresh();
			root.removeView(mStatusIcon);
			mStatusIcon = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		// Back shows a confirm dialog instead of leaving: OK calls finish and Cancel only closes
		// the dialog.
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.notice);
			builder.setMessage(R.string.really_exit);
			builder.setPositiveButton(R.string.ok,
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.create().show();
			// Returning true consumes the key, so the default back handling does not also finish
			// the activity.
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;

		}
		return result;
	}

	@Override
	public Recording getRecording() {
		return mRecording;
	}

	/**
	 * Replays mRecording in real time on a background thread, using the enclosing activity's
	 * keyboards and handler.
	 */
	class PlaybackEngine {
		private Thread thread;
		private volatile boolean isRunning;

		public void start() {
			if (mRecording == null)
				return;
			// Sets the layout, left key and width that the recording was made with before any
			// event is played.
			initPianoStartStatus();
			isRunning = true;
			thread = new Thread() {
				@Override
				public void run() {
					Recording.RecordEvent[] array = mRecording._events;
					int length = array.length;
					int current_event = 0;
					long start_time = System.currentTimeMillis();
					try {
						while (isRunning && current_event < length) {
							Recording.RecordEvent event = array[current_event];
							long current_time = System.currentTimeMillis()
									- start_time;
							// An event plays on the first check after the elapsed time passes its
							// _time, and only one event plays per 5 ms sleep. Events at 0 and 2 ms
							// play on the second and third passes, about 5 and 10 ms after start.
							if (current_time > event._time) {// should play now
								handleEvent(event);
								current_event++;
							}
							// wait a while
							sleep(5);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						// Sent however the loop ends: last event played, stop called, or
						// interruption. Playback state is therefore always reset on the UI thread.
						myHandler.sendEmptyMessage(MSG_PLAYBACK_END);
					}
				}
			};
			thread.start();
		}

		public void stop() {
			// isRunning is volatile, so the playback thread sees the change on its next loop
			// check.
			isRunning = false;
		}

		void initPianoStartStatus() {
			Recording.PianoStatus status = mRecording._initialStatus;
			if (status._keyboardMode == DOUBLEMODE) {
				// The mode switch reinflates the views and reassigns keyboards and keyboards2, so
				// the position updates below reach the new views.
				changeToDoublePianoMode();
				keyboards.updateKeyBoardsLeftAndWidth(status._leftWhiteKeyNote,
						status._keyboardWidth);
				keyboards2.updateKeyBoardsLeftAndWidth(
						status._leftWhiteKeyNote2, status._keyboardWidth);

			} else {
				changeToSinglePianoMode();
				keyboards.updateKeyBoardsLeftAndWidth(status._leftWhiteKeyNote,
						status._keyboardWidth);
			}
		}

		/**
		 * handle a event
		 * 
		 * @param event
		 */
		void handleEvent(Recording.RecordEvent event) {
			// Tag 2 is the upper piano; every other tag goes to the first keyboard.
			if (event._tag == 2) {// upper piano
				keyboards2.handleRecordEvent(event);
			} else {
				keyboards.handleRecordEvent(event);
			}
		}

	}

}
