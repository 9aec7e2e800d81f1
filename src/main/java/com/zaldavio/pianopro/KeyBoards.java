/*
 * Shows a sliding window over an 88-key piano, keys 0 to 87, on a SurfaceView and turns touches on
 * it into played notes. The window is held as a range of white-key indices; calculateKeyBoardKey
 * and calculateBlackKey turn its edges into all-key and black-key indices, which DrawThread uses
 * to paint and getTouchKey uses to find the key under a pointer. Each pointer ID gets its own
 * PointerState, so each finger presses and releases its own note through pressKey and releaseKey,
 * which drive CMIDIPlayer. While recording, presses, releases and window moves are logged as
 * numbered events that handleRecordEvent replays through the same methods.
 */
package com.zaldavio.pianopro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zaldavio.pianopro.sprite.Key;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as its own surface callback, so surface creation and destruction start and stop the draw
 * thread, and as a preference listener, so settings changes apply while the view is live.
 */
public class KeyBoards extends SurfaceView implements SurfaceHolder.Callback,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * mWhiteKeys and mBlackKeys are indexed up to these sizes, so the window code keeps white
	 * indices in 0..51 and calculateBlackKey clamps its input so the result stays at or below 35.
	 */
	public static final int TOTAL_BLACK_KEYS = 36;
	public static final int TOTAL_WHITE_KEYS = 52;
	public static final int TOTAL_KEYS = 88;

	/**
	 * Sentinel meaning no key is held; 99 lies outside 0..87, so pressKey, releaseKey and the
	 * replay handlers skip it.
	 */
	public static final int FAKE_NOTE = 99;

	/**
	 * Told of every window update, including ones where the edges did not move.
	 */
	private OnMovedListener mListener;

	private DrawThread mDrawThread;

	private SurfaceHolder mHolder;

	/**
	 * Passed with every recorded event; init sets it to 1 and setKeyboardTag changes it.
	 */
	private int mTag;

	private boolean isDrawLabel;

	/**
	 * Window width in white keys, taken from preferences; the view width is divided by it, so it
	 * must be positive.
	 */
	public int mVisibleWhiteKeysNum;

	/**
	 * Inclusive range into mBlackKeys scanned by getTouchKey; both ends are recomputed whenever
	 * the white-key window changes.
	 */
	private int mCurrentVisibleLeftBlackKey;

	private int mCurrentVisibleRightBlackKey;

	public ArrayList<Key> mAllKeys;

	public ArrayList<Key> mBlackKeys;

	public ArrayList<Key> mWhiteKeys;

	private CMIDIPlayer mMidiPlayer;

	/**
	 * Pressure at or above this value counts as a long press while mEnablePressureDetect is on.
	 */
	float mPressureRatio;

	boolean mEnablePressureDetect;

	/**
	 * Pixel size of one white key: view width divided by mVisibleWhiteKeysNum, and the full view
	 * height.
	 */
	int mKeyHeight;

	int mKeyWidth;

	/**
	 * Inclusive window edges as indices into mWhiteKeys, 0 to 51; after each update right minus
	 * left plus one equals mVisibleWhiteKeysNum.
	 */
	private int mCurrentVisibleLeftWhiteKey;

	private int mCurrentVisibleRightWhiteKey;

	/**
	 * Receives the new left and right white-key indices after each window update.
	 */
	public interface OnMovedListener {
		void onKeyboardMoved(int left, int right);
	}

	/**
	 * Per-pointer touch state: the key and stream that pointer is sounding and the pressure it
	 * pressed with. New instances start with FAKE_NOTE in both key fields, so a pointer's first
	 * press has nothing to release.
	 */
	public class PointerState {
		/**
		 * Replaced by the stream ID from CMIDIPlayer.play on each press and passed to stop on
		 * release.
		 */
		int mPlayingStreamID = 999;
		int mCurrentPresskey = FAKE_NOTE;
		int mLastPressKey = FAKE_NOTE;
		Key lastKey = null;
		float mCurrentPressure = 1.0f;
	}

	/**
	 * Maps a MotionEvent pointer ID, which stays fixed while a finger is down, to its
	 * PointerState; entries are removed on ACTION_UP and ACTION_POINTER_UP.
	 */
	HashMap<Integer, PointerState> mPointerMap = new HashMap<Integer, PointerState>();

	/**
	 * Stream IDs of notes started by recorded playback, keyed by note because replayed events
	 * carry no pointer; a second press of the same note replaces the stored ID.
	 */
	private HashMap<Integer, Integer> mStreamMap = new HashMap<Integer, Integer>();

	/*
	 * Starting from La, in the octave index array, save any interval related to
	 * before the La.
	 * 
	 * For example, *SI* is two intervals related to *LA*, so its inversed
	 * related is plus two from *SI* to *LA*.
	 */
	public static final int[] OFFSET_INSIDE_OCTAVE = new int[] { 0, 2, 4, 5,
			7, 9, 11 };

	/*
	 * Starting from Do, in the octave index array, save the white intervals
	 * between current interval and Do.
	 * 
	 * For example, *SI* is two intervals related to *LA*, and only one interval
	 * between SI and Do. So it can be calculated by plus the number of the *DO*
	 * and the number which get from OFFSET_INSIDE_WHITEOCTAVE
	 */
	public static final int[] OFFSET_INSIDE_WHITEOCTAVE = new int[] { 0, 0, 1,
			1, 2, 3, 3, 4, 4, 5, 5, 6 };

	/*
	 * Starting from Do, in the octave index array, save the black intervals
	 * between current interval and Do.
	 * 
	 * For example, *FA#* is about 2 intervals related to *DO*, and only one
	 * interval between (big) *RE* and *DO*. So it can be calculated by plus the
	 * number of the *DO* and the number which get from OFFSET_INSIDE_BLACKOCTAVE
	 */
	public static final int[] OFFSET_INSIDE_BLACKOCTAVE = new int[] { 0, 0, 0,
			1, 1, 2, 2, 2, 3, 3, 4, 4 };

	/**
	 * All-key indices (0..87) of the leftmost and rightmost visible white keys; keyVisibleStatus
	 * compares against them and the draw thread passes them to Key.draw.
	 */
	private int mLeftKey;

	private int mRightKey;

	public KeyBoards(Context context) {
		super(context);
		init();
	}

	/**
	 * Constructor of <code>KeyBoards</code> for XML.
	 * 
	 * @param context
	 *            Context of this keyboard.
	 * @param attrs
	 *            AttributeSet
	 */
	public KeyBoards(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KeyBoards(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setOnMovedListener(OnMovedListener l) {
		mListener = l;
	}

	/**
	 * Built without a Looper argument, so it runs on the thread that created the view. It ends
	 * notes started by handleAutoPlayKeyClick, reading the stream ID from arg1 and the note from
	 * arg2, and stops them with the short flag set.
	 */
	private Handler mAutoPlayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUTO_PLAY_RELEASE:
				int note = msg.arg2;
				int streamID = msg.arg1;
				Key key = mAllKeys.get(note);
				if (key != null) {
					key.onRelease();
					mMidiPlayer.stop(true, streamID);
				}
				break;
			}
		}
	};

	private KeyboardsModeHelper mModeHelper;

	/**
	 * Message code sent by handleAutoPlayKeyClick and handled by mAutoPlayHandler.
	 */
	public static final int MSG_AUTO_PLAY_RELEASE = 1;

	/**
	 * Initializes the class.
	 */
	private void init() {
		/**
		 * as the activity will always implement the KeyboardsModeHelper
		 * interface, let's cast it here
		 */
		mModeHelper = (KeyboardsModeHelper) getContext();
		Log.e("KeyBoards", "init keyboards");
		// The cast just above throws ClassCastException unless the hosting Context implements
		// KeyboardsModeHelper.
		Prefs.setPrefChangeListener(getContext(), this);
		/* Set displaying keys */
		mCurrentVisibleLeftWhiteKey = 23;
		// The left edge has to be set first because updateKeyBoardWidth derives the right edge
		// from it; white 23 maps to key 39, and with ten keys the window is white 23..32, keys
		// 39..55. The view has no width yet at this point, so key width comes out 0 until the
		// surface is sized.
		updateKeyBoardWidth(Prefs.getKeysNumber(getContext()));
		mMidiPlayer = CMIDIPlayer.getInstance(getContext()
				.getApplicationContext());
		mPressureRatio = Prefs.getPressureRatio(getContext());
		mEnablePressureDetect = Prefs.isPressureDetectEnable(getContext());
		/* Draw key label or not */
		isDrawLabel = Prefs.isDrawLabelEnable(getContext());

		// register our interest in hearing about changes to our surface
		mHolder = getHolder();
		// Makes this view receive surfaceCreated, surfaceChanged and surfaceDestroyed, which
		// start, size and stop the DrawThread.
		mHolder.addCallback(this);

		// initialize AllTheKeys array to record all keys
		mAllKeys = new ArrayList<Key>();
		// initialize WhteKeyList array to record the white keys.
		mWhiteKeys = new ArrayList<Key>();
		// initialize BlackKeyList array to record the black keys.
		mBlackKeys = new ArrayList<Key>();
		// separate all keys into two list according to the note's color.
		for (int i = 0; i < TOTAL_KEYS; i++) {
			// Keys are added in ascending note order, so a key's position in mAllKeys is its note
			// and its position in mWhiteKeys or mBlackKeys is the white or black index the
			// calculate methods return.
			Key aKey = new Key(i);
			mAllKeys.add(aKey);
			// separate all into two lists
			if (aKey.isWhite) {
				mWhiteKeys.add(aKey);
			} else {
				mBlackKeys.add(aKey);
			}
		}

		mTag = 1;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updateKeyWidthHeight();
	}

	/**
	 * Recomputes the per-key pixel size and hands it to a running draw thread, so a change of
	 * window width redraws at the new scale.
	 */
	private void updateKeyWidthHeight() {
		mKeyWidth = this.getWidth() / mVisibleWhiteKeysNum;
		mKeyHeight = this.getHeight();

		if (mDrawThread != null) {
			mDrawThread.setKeyWidthHeight(mKeyWidth, mKeyHeight);
		}
	}

	public void setKeyboardTag(int tag) {
		mTag = tag;
	}

	public int getKeyboardTag() {
		return mTag;
	}

	/**
	 * Shifts the window one white key right unless the right edge is already 51, then recomputes
	 * the derived edges. The listener is notified and, while recording, event 4 is logged even
	 * when no shift happened.
	 */
	public void forwardKeyboard() {
		if (mCurrentVisibleRightWhiteKey < TOTAL_WHITE_KEYS - 1) {
			mCurrentVisibleLeftWhiteKey++;
			mCurrentVisibleRightWhiteKey++;
		}

		mLeftKey = calculateKeyBoardKey(mCurrentVisibleLeftWhiteKey);
		mRightKey = calculateKeyBoardKey(mCurrentVisibleRightWhiteKey);
		// The +1 on the right edge reaches one black key further: key 14 gives black index 5, but
		// key 15 gives 6.
		mCurrentVisibleLeftBlackKey = calculateBlackKey(mLeftKey);
		// be sure that can calculate the accuracy black key,so add 1
		mCurrentVisibleRightBlackKey = calculateBlackKey(mRightKey + 1);

		if (mListener != null) {
			mListener.onKeyboardMoved(mCurrentVisibleLeftWhiteKey,
					mCurrentVisibleRightWhiteKey);
		}

		if (mModeHelper.isRecording()) {
			// 4: move one key forward
			mModeHelper.getRecording().addEvent(0, 4,
					false, mTag);
		}
	}

	/**
	 * Moves a whole window width right when that still fits, otherwise snaps the right edge to 51.
	 * With 10 visible keys a right edge of 32 becomes 42, and from 42 the next call gives 42..51.
	 */
	public void fastForwardKeyboard() {
		if (mCurrentVisibleRightWhiteKey < TOTAL_WHITE_KEYS - mVisibleWhiteKeysNum) {
			mCurrentVisibleLeftWhiteKey += mVisibleWhiteKeysNum;
			mCurrentVisibleRightWhiteKey += mVisibleWhiteKeysNum;
		} else {
			if (mCurrentVisibleRightWhiteKey < TOTAL_WHITE_KEYS - 1) {
				mCurrentVisibleRightWhiteKey = TOTAL_WHITE_KEYS - 1;
				mCurrentVisibleLeftWhiteKey = mCurrentVisibleRightWhiteKey
						- mVisibleWhiteKeysNum + 1;
			}
		}

		mLeftKey = calculateKeyBoardKey(mCurrentVisibleLeftWhiteKey);
		mRightKey = calculateKeyBoardKey(mCurrentVisibleRightWhiteKey);
		mCurrentVisibleLeftBlackKey = calculateBlackKey(mLeftKey);
		// We will use mLeftKey to draw and be sure that can calculate the
		// accuracy black key,so add 1
		mCurrentVisibleRightBlackKey = calculateBlackKey(mRightKey + 1);

		if (mListener != null) {
			mListener.onKeyboardMoved(mCurrentVisibleLeftWhiteKey,
					mCurrentVisibleRightWhiteKey);
		}

		if (mModeHelper.isRecording()) {
			// 2: move one page forward
			mModeHelper.getRecording().addEvent(0,
					2, false, mTag);
		}
	}

	/**
	 * Mirror of forwardKeyboard: shifts one white key left unless the left edge is 0, and logs
	 * event 5 while recording.
	 */
	public void revertKeyBoard() {
		if (mCurrentVisibleLeftWhiteKey > 0) {
			mCurrentVisibleLeftWhiteKey--;
			mCurrentVisibleRightWhiteKey--;
		}

		mLeftKey = calculateKeyBoardKey(mCurrentVisibleLeftWhiteKey);
		mRightKey = calculateKeyBoardKey(mCurrentVisibleRightWhiteKey);
		mCurrentVisibleLeftBlackKey = calculateBlackKey(mLeftKey);
		// be sure that can calculate the accuracy black key,so add 1
		mCurrentVisibleRightBlackKey = calculateBlackKey(mRightKey + 1);

		if (mListener != null) {
			mListener.onKeyboardMoved(mCurrentVisibleLeftWhiteKey,
					mCurrentVisibleRightWhiteKey);
		}

		if (mModeHelper.isRecording()) {
			// 5: move one key back
			mModeHelper.getRecording().addEvent(0, 5,
					false, mTag);
		}
	}

	/**
	 * Moves a whole window width left when the left edge is at least that width, otherwise snaps
	 * the left edge to 0. With 10 visible keys a left edge of 15 becomes 5, and the next call
	 * gives 0..9.
	 */
	public void fastRevertKeyBoard() {
		if (mCurrentVisibleLeftWhiteKey >= mVisibleWhiteKeysNum) {
			mCurrentVisibleLeftWhiteKey -= mVisibleWhiteKeysNum;
			mCurrentVisibleRightWhiteKey -= mVisibleWhiteKeysNum;
		} else {
			if (mCurrentVisibleLeftWhiteKey > 0) {
				mCurrentVisibleLeftWhiteKey = 0;
				mCurrentVisibleRightWhiteKey = mCurrentVisibleLeftWhiteKey
						+ mVisibleWhiteKeysNum - 1;
			}
		}

		mLeftKey = calculateKeyBoardKey(mCurrentVisibleLeftWhiteKey);
		mRightKey = calculateKeyBoardKey(mCurrentVisibleRightWhiteKey);
		mCurrentVisibleLeftBlackKey = calculateBlackKey(mLeftKey);

		// We will use mLeftKey to draw and be sure that can calculate the
		// accuracy black key,so add 1
		mCurrentVisibleRightBlackKey = calculateBlackKey(mRightKey + 1);

		if (mListener != null) {
			mListener.onKeyboardMoved(mCurrentVisibleLeftWhiteKey,
					mCurrentVisibleRightWhiteKey);
		}

		if (mModeHelper.isRecording()) {
			// 3: move one page back
			mModeHelper.getRecording().addEvent(0,
					3, false, mTag);
		}
	}

	/**
	 * Sets the window width, keeping the left edge unless the window would run past white key 51,
	 * in which case it is pushed left to end there; left 45 with 10 keys becomes 42..51.
	 * keysNumber must be positive because updateKeyWidthHeight divides by it.
	 */
	public void updateKeyBoardWidth(int keysNumber) {
		mVisibleWhiteKeysNum = keysNumber;
		if (mCurrentVisibleLeftWhiteKey + keysNumber > TOTAL_WHITE_KEYS) {
			mCurrentVisibleRightWhiteKey = TOTAL_WHITE_KEYS - 1;
			mCurrentVisibleLeftWhiteKey = mCurrentVisibleRightWhiteKey
					- mVisibleWhiteKeysNum + 1;
		} else {
			mCurrentVisibleRightWhiteKey = mCurrentVisibleLeftWhiteKey
					+ keysNumber - 1;
		}

		mLeftKey = calculateKeyBoardKey(mCurrentVisibleLeftWhiteKey);
		mRightKey = calculateKeyBoardKey(mCurrentVisibleRightWhiteKey);
		Log.e("KeyBoards", "mRightKey: " + mRightKey);
		mCurrentVisibleLeftBlackKey = calculateBlackKey(mLeftKey);
		// At the top edge mRightKey is 87, so the +1 gives 88, which calculateBlackKey treats as
		// 86 and maps to 35, the last black index.
		mCurrentVisibleRightBlackKey = calculateBlackKey(mRightKey + 1);
		updateKeyWidthHeight();

		if (mListener != null) {
			mListener.onKeyboardMoved(mCurrentVisibleLeftWhiteKey,
					mCurrentVisibleRightWhiteKey);
		}
	}

	/**
	 * Tells whether an all-key index lies left of the window (-1), right of it (1) or inside it
	 * (0); both edge keys count as inside.
	 */
	public int keyVisibleStatus(int key) {
		if (key < mLeftKey) {
			return -1;
		}

		if (key > mRightKey) {
			return 1;
		}

		return 0;
	}

	/**
	 * Sets the left edge with no bounds check, then lets updateKeyBoardWidth derive the right edge
	 * and pull the window back inside 0..51.
	 */
	public void updateKeyBoardsLeftAndWidth(int leftWhiteKey, int visibleKeys) {
		mCurrentVisibleLeftWhiteKey = leftWhiteKey;
		updateKeyBoardWidth(visibleKeys);
	}

	/**
	 * Clamps the requested left edge so the whole window fits; with 10 visible keys a request of
	 * 47 becomes 42. While recording, event 6 stores the clamped edge in the note field, and
	 * replay feeds it back here.
	 */
	public void jumpToLeftWhiteKey(int leftWhiteKey) {
		// Ensure the input is in bounds.
		if (leftWhiteKey < 0) {
			leftWhiteKey = 0;
		}

		if (mVisibleWhiteKeysNum + leftWhiteKey > TOTAL_WHITE_KEYS) {
			leftWhiteKey = TOTAL_WHITE_KEYS - mVisibleWhiteKeysNum;
		}

		updateKeyBoardsLeftAndWidth(leftWhiteKey, mVisibleWhiteKeysNum);
		if (mModeHelper.isRecording()) {
			// 6: jump to the given left white key
			mModeHelper.getRecording().addEvent(leftWhiteKey,
					6, false, mTag);
		}
	}

	/**
	 * Converts an all-key index to a white-key index. Adding 9 puts A0 at offset 9 of a partial
	 * octave 0, where key 0 gives 0 and keys 1 and 2 give 1; each later octave starts at a C with
	 * seven whites after the two below it. Example: key 5 gives octave 1, offset 2, and 0*7 + 2 +
	 * 1 = 3.
	 */
	public static int calculateWhiteKey(int index) {
		// White key number in 1~88 is from 1 to 52, so let the begin to be 0
		// Begin from A0, so add 9

		int octave_index = (index + 9) / 12;
		int offset = 0;
		int offsetOctave = 0;
		int white_Key = 0;
		if (octave_index == 0) {
			if (index == 0) {
				white_Key = 0;
			} else {
				white_Key = 1;
			}
		} else {
			offset = (index + 9) % 12;
			offsetOctave = OFFSET_INSIDE_WHITEOCTAVE[offset];
			white_Key = (octave_index - 1) * 7 + 2 + offsetOctave;
		}
		return white_Key;
	}

	/**
	 * Converts an all-key index to an index into mBlackKeys with the same octave shift, five
	 * blacks per octave after the one in the partial first octave. In an octave, C, C-sharp and D
	 * give the first black, D-sharp and E the second, F, F-sharp and G the third; key 3 gives 1,
	 * key 5 gives 1, key 8 gives 3. Inputs of 87 or more count as 86, which gives 35.
	 */
	public static int calculateBlackKey(int input) {

		int index = input;
		if (index >= 87) {
			index = 86;
		}
		int octave_index = (index + 9) / 12;
		int offset = 0;
		int offsetOctave = 0;
		int black_Key = 0;
		if (octave_index == 0) {
			black_Key = 0;
		} else {
			offset = (index + 9) % 12;
			offsetOctave = OFFSET_INSIDE_BLACKOCTAVE[offset];
			black_Key = (octave_index - 1) * 5 + 1 + offsetOctave;
		}
		return black_Key;
	}

	/**
	 * Convert a white key index into the index among all keys.
	 * 
	 * @param input
	 *            the white key index
	 * @return the key index among all 88 keys
	 */
	public static int calculateKeyBoardKey(int index) {
		// White keys start from A0, which is 5 white keys after C in its
		// octave, so add 5

		int octave_index = (index + 5) / 7;
		// Inverse of calculateWhiteKey: white 0 is key 0, white 1 is key 2, and from white 2 on
		// each group of seven starts at a C, key 3 plus twelve per octave, with
		// OFFSET_INSIDE_OCTAVE giving the semitone step. Example: white 23 gives octave 4, offset
		// 0, so 3*12 + 3 = 39; white 51 gives 87.
		int offset = 0;
		int offsetOctave = 0;
		int key_board_key = 0;
		if (octave_index == 0) {
			if (index == 0) {
				key_board_key = 0;
			} else {
				key_board_key = 2;
			}
		} else {
			offset = (index + 5) % 7;
			offsetOctave = OFFSET_INSIDE_OCTAVE[offset];
			key_board_key = (octave_index - 1) * 12 + 3 + offsetOctave;
		}

		return key_board_key;
	}

	/**
	 * Read by the draw thread on its next frame.
	 */
	public void updateKeyLabelVisibility(boolean visibility) {
		isDrawLabel = visibility;
	}

	/**
	 * Sizes are updated only while a draw thread exists; surfaceCreated runs first and starts one.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mDrawThread != null) {
			mKeyWidth = width / mVisibleWhiteKeysNum;
			mKeyHeight = height;
			mDrawThread.setKeyWidthHeight(mKeyWidth, mKeyHeight);
		}
	}

	/**
	 * Starts a draw thread only if none is running; a new thread draws with zero key sizes until
	 * surfaceChanged or updateKeyWidthHeight supplies them.
	 */
	public void resume() {
		if (mDrawThread == null) {
			mDrawThread = new DrawThread(mHolder, this);
			mDrawThread._isRun = true;
			mDrawThread.start();
		}
	}

	/**
	 * Stops the draw thread by clearing its run flag and waiting for its loop to end; the field is
	 * cleared in finally even when the wait is interrupted, so a later resume can start a new
	 * thread.
	 */
	public void pause() {
		if (mDrawThread != null) {
			mDrawThread._isRun = false;
			try {
				mDrawThread.join();
			} catch (InterruptedException e) {
				return;
			} finally {
				mDrawThread = null;
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		resume();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		pause();
	}

	/**
	 * Redraws the whole keyboard roughly every 30 milliseconds until _isRun is cleared, reading
	 * the window and key lists straight from the view.
	 */
	class DrawThread extends Thread {
		private KeyBoards mKeyboards;
		private int _keyWidth;
		private int _keyHeight;
		public boolean _isRun;
		private SurfaceHolder mHolder;

		public DrawThread(SurfaceHolder holder, KeyBoards keyboards) {
			mHolder = holder;
			mKeyboards = keyboards;
			_isRun = true;
		}

		public void setKeyWidthHeight(int width, int height) {
			_keyWidth = width;
			_keyHeight = height;
		}

		/**
		 * White keys are drawn first and black keys second, so the black keys paint over the white
		 * ones; each key gets the window edges and sizes.
		 */
		private void drawKeyboard(Canvas canvas) {
			int leftKey = mKeyboards.mLeftKey;
			int leftWhiteKey = mKeyboards.mCurrentVisibleLeftWhiteKey;
			int rightKey = mKeyboards.mRightKey;
			int visibleKeyNum = mKeyboards.mVisibleWhiteKeysNum;
			boolean drawLabel = mKeyboards.isDrawLabel;
			int count = mKeyboards.mWhiteKeys.size();
			for (int i = 0; i < count; i++) {
				Key key = mKeyboards.mWhiteKeys.get(i);
				key.draw(canvas, leftKey, leftWhiteKey, rightKey, _keyWidth,
						_keyHeight, visibleKeyNum, drawLabel);
			}
			int bcount = mKeyboards.mBlackKeys.size();
			for (int i = 0; i < bcount; i++) {
				Key key = mKeyboards.mBlackKeys.get(i);
				key.draw(canvas, leftKey, leftWhiteKey, rightKey, _keyWidth,
						_keyHeight, visibleKeyNum, drawLabel);
			}
		}

		@Override
		public void run() {
			while (_isRun) {
				Canvas c = null;
				try {
					sleep(30);
					// lockCanvas returns null while the surface is not ready, and that frame is
					// skipped; a locked canvas is always posted in finally.
					synchronized (mHolder) {
						c = mHolder.lockCanvas();
						if (c != null) {
							drawKeyboard(c);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						mHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}

	/**
	 * Returns the key under pointer pi, or null. Only keys inside the current window are tested,
	 * black ones first because they are drawn over parts of the white keys and must win where both
	 * contain the point.
	 */
	private Key getTouchKey(MotionEvent ev, int pi) {
		int x = (int) ev.getX(pi);
		int y = (int) ev.getY(pi);

		Rect rect;

		// check the visible black keys first, then the visible white keys

		for (int i = mCurrentVisibleLeftBlackKey; i <= mCurrentVisibleRightBlackKey; i++) {
			Key key = mBlackKeys.get(i);
			rect = new Rect(key.mLeft, key.mTop, key.mLeft + key.mWidth,
					key.mTop + key.mHeight);
			if (rect.contains(x, y)) {
				return key;
			}
		}

		for (int i = mCurrentVisibleLeftWhiteKey; i <= mCurrentVisibleRightWhiteKey; i++) {
			Key key = mWhiteKeys.get(i);
			rect = new Rect(key.mLeft, key.mTop, key.mLeft + key.mWidth,
					key.mTop + key.mHeight);
			if (rect.contains(x, y)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Touches are left to DoubleRowContainer while the keyboards are in two rows.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Returning false in double mode leaves the event unconsumed; otherwise every touch is
		// consumed here.
		if (mModeHelper.getKeyboardsMode() == MainWindow.DOUBLEMODE) {
			return false;
		} else {
			handleTouchEvent(ev);
			return true;
		}
	}

	/**
	 * ACTION_DOWN and ACTION_POINTER_DOWN press the key under the new pointer, ACTION_MOVE presses
	 * whatever key each pointer has slid onto after releasing its old one, and the two up actions
	 * release the note and drop the pointer's state. A pointer that lands on or slides to no key
	 * changes nothing, so its last note keeps sounding.
	 */
	private void handleTouchEvent(MotionEvent event) {

		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
			// The shifted action bits give the index of the pointer that went down, which
			// getTouchKey and getPressure take; its ID is looked up from that index.
			int pi = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			// 读取那个点
			Log.e("KeyBoard", "pi: " + pi);
			Key key = getTouchKey(event, pi);
			if (key == null) {
				Log.e("KeyBoard", "can't find view");
			} else {
				int id = event.getPointerId(pi);
				if (!mPointerMap.containsKey(id)) {
					mPointerMap.put(id, new PointerState());
				}

				PointerState pState = mPointerMap.get(id);

				pState.mCurrentPresskey = key.note;
				Log.e("KeyBoard", "Action: " + event.getAction());
				Log.e("KeyBoard", "mCurrentPresskey=" + pState.mCurrentPresskey);
				Log.e("KeyBoard", "mLastPressKey=" + pState.mLastPressKey);
				// Pressure is stored before releaseKey in this branch, so any earlier note is
				// released with the new pressure; for a fresh state mLastPressKey is FAKE_NOTE and
				// releaseKey does nothing.
				if (pState.mLastPressKey != pState.mCurrentPresskey) {
					pState.mCurrentPressure = event.getPressure(pi);
					releaseKey(pState.mLastPressKey, pState);
					pressKey(pState.mCurrentPresskey, key, pState);
					pState.mLastPressKey = pState.mCurrentPresskey;
					pState.lastKey = key;
				}
			}
		} else if (actionCode == MotionEvent.ACTION_DOWN) {
			int pi = 0;
			Key key = getTouchKey(event, pi);
			if (key == null) {
				Log.e("KeyBoard", "can't find view");
			} else {
				int id = event.getPointerId(pi);
				if (!mPointerMap.containsKey(id)) {
					mPointerMap.put(id, new PointerState());
				}
				PointerState pState = mPointerMap.get(id);
				pState.mCurrentPresskey = key.note;
				Log.e("KeyBoard", "Action: " + event.getAction());
				Log.e("KeyBoard", "mCurrentPresskey=" + pState.mCurrentPresskey);
				Log.e("KeyBoard", "mLastPressKey=" + pState.mLastPressKey);
				if (pState.mLastPressKey != pState.mCurrentPresskey) {
					// getPressure() with no index reads pointer 0, the only pointer on
					// ACTION_DOWN.
					pState.mCurrentPressure = event.getPressure();
					releaseKey(pState.mLastPressKey, pState);
					pressKey(pState.mCurrentPresskey, key, pState);
					pState.mLastPressKey = pState.mCurrentPresskey;
					pState.lastKey = key;
				}
			}
		} else if (actionCode == MotionEvent.ACTION_UP) {
			int pi = 0;
			int id = event.getPointerId(pi);
			Log.e("KeyBoard", "pi: " + pi);
			Log.e("KeyBoard", "id=" + id);
			// A pointer that went down off the keys and never reached one has no entry, so the
			// null check skips it.
			PointerState pState = mPointerMap.get(id);
			if (pState != null) {
				Log.e("KeyBoard", "Action: " + event.getAction());
				Log.e("KeyBoard", "mCurrentPresskey="
						+ pState.mCurrentPresskey);
				Log.e("KeyBoard", "mLastPressKey=" + pState.mLastPressKey);
				releaseKey(pState.mLastPressKey, pState);
				mPointerMap.remove(id);
				pState.mCurrentPresskey = FAKE_NOTE;
				pState.mLastPressKey = FAKE_NOTE;
				pState.lastKey = null;
			}

		} else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
			int pi = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			int id = event.getPointerId(pi);
			Log.e("KeyBoard", "pi: " + pi);
			Log.e("KeyBoard", "id=" + id);
			// Same release as ACTION_UP, for the pointer index carried in the action bits.
			PointerState pState = mPointerMap.get(id);
			if (pState != null) {
				releaseKey(pState.mLastPressKey, pState);
				mPointerMap.remove(id);
				pState.mCurrentPresskey = FAKE_NOTE;
				pState.mLastPressKey = FAKE_NOTE;
				pState.lastKey = null;
			}
		} else if (actionCode == MotionEvent.ACTION_MOVE) {
			// A single move event carries every active pointer, so each is checked; a pointer that
			// first touched outside the keys gets its state when it reaches one.
			for (int i = 0; i < event.getPointerCount(); i++) {
				int id = event.getPointerId(i);
				Key key = getTouchKey(event, i);
				if (key == null) {
					continue;
				}
				if (!mPointerMap.containsKey(id)) {
					mPointerMap.put(id, new PointerState());
				}
				PointerState pState = mPointerMap.get(id);

				pState.mCurrentPresskey = key.note;
				// Here the release runs before the new pressure is stored, so the old note is
				// stopped with the pressure it was pressed with.
				if (pState.mLastPressKey != pState.mCurrentPresskey) {
					releaseKey(pState.mLastPressKey, pState);
					pState.mCurrentPressure = event.getPressure(i);
					pressKey(pState.mCurrentPresskey, key, pState);
					pState.mLastPressKey = pState.mCurrentPresskey;
					pState.lastKey = key;
				}
			}
		}
	}

	/**
	 * Same handling as handleTouchEvent for a caller that supplies the event, except that
	 * ACTION_MOVE updates only the pointer at the given index.
	 */
	public void handleRowTouchEvent(MotionEvent event, int index) {

		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
			int pi = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			// 读取那个点
			Log.e("KeyBoard", "pi: " + pi);
			Key key = getTouchKey(event, pi);
			if (key == null) {
				Log.e("KeyBoard", "can't find view");
			} else {
				int id = event.getPointerId(pi);
				if (!mPointerMap.containsKey(id)) {
					mPointerMap.put(id, new PointerState());
				}

				PointerState pState = mPointerMap.get(id);

				pState.mCurrentPresskey = key.note;
				Log.e("KeyBoard", "Action: " + event.getAction());
				Log.e("KeyBoard", "mCurrentPresskey=" + pState.mCurrentPresskey);
				Log.e("KeyBoard", "mLastPressKey=" + pState.mLastPressKey);
				if (pState.mLastPressKey != pState.mCurrentPresskey) {
					pState.mCurrentPressure = event.getPressure(pi);
					releaseKey(pState.mLastPressKey, pState);
					pressKey(pState.mCurrentPresskey, key, pState);
					pState.mLastPressKey = pState.mCurrentPresskey;
					pState.lastKey = key;
				}
			}
		} else if (actionCode == MotionEvent.ACTION_DOWN) {
			int pi = 0;
			Key key = getTouchKey(event, pi);
			if (key != null) {
				int id = event.getPointerId(pi);
				if (!mPointerMap.containsKey(id)) {
					mPointerMap.put(id, new PointerState());
				}
				PointerState pState = mPointerMap.get(id);
				pState.mCurrentPresskey = key.note;
				if (pState.mLastPressKey != pState.mCurrentPresskey) {
					pState.mCurrentPressure = event.getPressure();
					releaseKey(pState.mLastPressKey, pState);
					pressKey(pState.mCurrentPresskey, key, pState);
					pState.mLastPressKey = pState.mCurrentPresskey;
					pState.lastKey = key;
				}
			}
		} else if (actionCode == MotionEvent.ACTION_UP) {
			int pi = 0;
			int id = event.getPointerId(pi);
			Log.e("KeyBoard", "pi: " + pi);
			Log.e("KeyBoard", "id=" + id);
			PointerState pState = mPointerMap.get(id);
			if (pState != null) {
				Log.e("KeyBoard", "Action: " + event.getAction());
				Log.e("KeyBoard", "mCurrentPresskey="
						+ pState.mCurrentPresskey);
				Log.e("KeyBoard", "mLastPressKey=" + pState.mLastPressKey);
				releaseKey(pState.mLastPressKey, pState);
				mPointerMap.remove(id);
				pState.mCurrentPresskey = FAKE_NOTE;
				pState.mLastPressKey = FAKE_NOTE;
				pState.lastKey = null;
			}

		} else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
			int pi = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			int id = event.getPointerId(pi);
			Log.e("KeyBoard", "pi: " + pi);
			Log.e("KeyBoard", "id=" + id);
			PointerState pState = mPointerMap.get(id);
			if (pState != null) {
				releaseKey(pState.mLastPressKey, pState);
				mPointerMap.remove(id);
				pState.mCurrentPresskey = FAKE_NOTE;
				pState.mLastPressKey = FAKE_NOTE;
				pState.lastKey = null;
			}
		} else if (actionCode == MotionEvent.ACTION_MOVE) {
			// index must be a valid pointer index in this event.
			int id = event.getPointerId(index);
			Key key = getTouchKey(event, index);
			if (key != null) {
				if (!mPointerMap.containsKey(id)) {
					mPointerMap.put(id, new PointerState());
				}
				PointerState pState = mPointerMap.get(id);
				pState.mCurrentPresskey = key.note;
				if (pState.mLastPressKey != pState.mCurrentPresskey) {
					releaseKey(pState.mLastPressKey, pState);
					pState.mCurrentPressure = event.getPressure(index);
					pressKey(pState.mCurrentPresskey, key, pState);
					pState.mLastPressKey = pState.mCurrentPresskey;
					pState.lastKey = key;
				}
			}
		}
	}

	/**
	 * Starts a note and marks its key pressed. It is a short press unless pressure detection is on
	 * and the stored pressure reaches mPressureRatio; with ratio 0.5, pressure 0.7 gives a long
	 * press and 0.3 a short one. The stream ID is kept on the pointer so releaseKey stops that
	 * exact sound.
	 */
	void pressKey(int note, Key aKey, PointerState pState) {
		if (note != FAKE_NOTE && aKey != null) {
			boolean isShortPress = true;
			if (mEnablePressureDetect
					&& !(pState.mCurrentPressure < mPressureRatio)) {
				isShortPress = false;
			}

			aKey.onPress();
			pState.mPlayingStreamID = mMidiPlayer.play(note, isShortPress);
			if (mModeHelper.isRecording()) {
				// 0: key press
				mModeHelper.getRecording().addEvent(note,
						0, isShortPress, mTag);
			}
		}
	}

	/**
	 * Uses pState.lastKey instead of looking up lastNote, so callers set lastKey together with
	 * mLastPressKey. The short flag is recomputed from the pointer's current pressure, and event 1
	 * is logged while recording.
	 */
	void releaseKey(int lastNote, PointerState pState) {

		Key aKey = pState.lastKey;

		if (lastNote != FAKE_NOTE && aKey != null) {
			boolean isShortPress = true;
			if (mEnablePressureDetect
					&& !(pState.mCurrentPressure < mPressureRatio)) {
				isShortPress = false;
			}
			aKey.onRelease();
			mMidiPlayer.stop(isShortPress, pState.mPlayingStreamID);

			if (mModeHelper.isRecording()) {
				// 1: key release
				mModeHelper.getRecording().addEvent(lastNote,
						1, isShortPress, mTag);
			}
		}
	}

	/**
	 * Copies each changed setting into its field; a change of key count goes through
	 * updateKeyBoardWidth, which also resizes keys and notifies the listener.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals(Prefs.PRESSURE_STATUS)) {
			mEnablePressureDetect = Prefs.isPressureDetectEnable(getContext());
		}

		if (key.equals(Prefs.PRESSURE_RATIO)) {
			mPressureRatio = Prefs.getPressureRatio(getContext());
		}

		if (key.equals(Prefs.KEYSNUMBER)) {
			int keysNum = Prefs.getKeysNumber(getContext());
			updateKeyBoardWidth(keysNum);
		}

		if (key.equals(Prefs.DRAW_LABEL)) {
			isDrawLabel = Prefs.isDrawLabelEnable(getContext());
		}

	}

	public int getLeftWhiteKeyNum() {
		return mCurrentVisibleLeftWhiteKey;
	}

	public int getRightWhiteKeyNum() {
		return mCurrentVisibleRightWhiteKey;
	}

	public int getVisibleWhiteKeyNum() {
		return mVisibleWhiteKeysNum;
	}

	/*
	 * Dispatch the recording events
	 */
	public void handleRecordEvent(Recording.RecordEvent event) {
		// Codes match those written by pressKey (0), releaseKey (1) and the window moves (2 to 6);
		// moves rerun the same methods, so the listener hears of them as during live play. Unknown
		// codes are ignored.
		switch (event._eventType) {
		case 0: // press
			handleRecordPress(event);
			break;
		case 1: // release
			handleRecordRelease(event);
			break;
		case 2: // one page forward
			fastForwardKeyboard();
			break;
		case 3: // one page back
			fastRevertKeyBoard();
			break;
		case 4: // one key forward
			forwardKeyboard();
			break;
		case 5: // one key back
			revertKeyBoard();
			break;
		case 6: // jump to left white key
			jumpToLeftWhiteKey(event._note);
			break;
		default:
			break;
		}
	}

	private void handleRecordPress(Recording.RecordEvent event) {
		// Plays a recorded press without pointer state; the stream ID is saved by note so the
		// matching release can stop it.
		int note = event._note;
		if (note != KeyBoards.FAKE_NOTE) {
			Key key = mAllKeys.get(note);
			if (key != null) {
				key.onPress();
				int streamID = mMidiPlayer.play(note, event._isShort);
				mStreamMap.put(note, streamID);
			}
		}
	}

	private void handleRecordRelease(Recording.RecordEvent event) {
		// A release with no stored stream for its note only clears the key's pressed state.
		int note = event._note;
		if (note != KeyBoards.FAKE_NOTE) {
			Key key = mAllKeys.get(note);
			if (key != null) {
				key.onRelease();
				Integer streamID = mStreamMap.get(note);
				if (streamID != null) {
					mMidiPlayer.stop(event._isShort, streamID);
				}
			}
		}
	}

	/**
	 * Plays one note and schedules its release on mAutoPlayHandler, 400 ms later for a short note
	 * and 600 ms for a long one. Notes outside 0..87, FAKE_NOTE included, are ignored.
	 */
	public void handleAutoPlayKeyClick(int note, boolean isShort) {

		if (note < 0 || note >= TOTAL_KEYS) {
			return;
		} else {
			Key key = mAllKeys.get(note);
			if (key != null) {
				key.onPress();
				int streamID = mMidiPlayer.play(note, isShort);

				Message message = new Message();
				message.what = MSG_AUTO_PLAY_RELEASE;
				message.arg1 = streamID;
				message.arg2 = note;

				/* release it later */
				int sustain = 400;
				if (!isShort) {
					sustain = 600;
				}
				mAutoPlayHandler.sendMessageDelayed(message, sustain);
			}
		}
	}
}
