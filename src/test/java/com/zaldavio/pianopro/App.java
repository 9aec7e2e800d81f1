package com.zaldavio.pianopro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.util.SparseIntArray;
import android.view.SurfaceView;
import android.view.View;

import com.zaldavio.pianopro.sprite.Key;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its users do (Splash, then MainWindow) and drives it: the base of the tests
 * and of the start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class App {

	/** Statics outlive a test in the same JVM: each test begins from a fresh process's state. */
	@Before
	public void reset() {
		ReflectionHelpers.setStaticField(Prefs.class, "_preferences", null);
		ReflectionHelpers.setStaticField(CMIDIPlayer.class, "instance", null);
		ReflectionHelpers.setStaticField(CMIDIPlayer.class, "mNoticed", false);
	}

	/**
	 * Shared by all tests. closeActivities empties it after each one.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Activities go at the end of a test, and their surfaces with them. */
	@After
	public void closeActivities() {
		for (ActivityController<?> controller : opened) {
			// Same teardown order the system uses.
			controller.pause().stop().destroy();
		}
		opened.clear();
	}

	/** Splash loads the sounds; the MainWindow it starts is opened and drawn. */
	public static MainWindow start() {
		Splash splash = open(Splash.class, null).get();
		// MainWindow is opened only after Splash finishes, which is when its sounds are loaded.
		idleUntil(splash::isFinishing);
		return open(MainWindow.class, nextStarted(splash)).get();
	}

	/** Opens the activity an intent names, as the system would, and waits for its keyboard. */
	public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		KeyBoards keyboards = controller.get().findViewById(R.id.keyboard);
		// Activities with no keyboard, such as lists and settings, are returned at once.
		if (keyboards != null) {
			awaitFrames(keyboards);
		}
		return controller;
	}

	/**
	 * Runs the main looper until the condition holds, and fails after 20 s. The 5 ms sleep lets
	 * work on other threads move on between checks.
	 */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the view's surface has posted two more frames, so keys have their rectangles. */
	public static void awaitFrames(SurfaceView view) {
		ShadowWindowSurface.WindowHolder holder = (ShadowWindowSurface.WindowHolder) view.getHolder();
		// Waiting for two frames rather than one: the next frame may already have started before
		// the call.
		int target = holder.frames + 2;
		idleUntil(() -> holder.frames >= target);
	}

	/** A touch on the given keys, one pointer each, dy pixels below the keyboard's own top; null is off the keys. */
	public static MotionEvent touch(int action, float pressure, int dy, Key... keys) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[keys.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[keys.length];
		for (int i = 0; i < keys.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// x is the key's centre. y is at 80% of its height, below the 60%-high black keys, so
			// a white key is hit on its own part. -1 lies off every key.
			coords[i].x = keys[i] == null ? -1 : keys[i].mLeft + keys[i].mWidth / 2f;
			coords[i].y = keys[i] == null ? -1 : dy + keys[i].mTop + keys[i].mHeight * 0.8f;
			coords[i].pressure = pressure;
		}
		// One pointer per key with ids 0 upward. The pressure is the same for all of them.
		return MotionEvent.obtain(0, 0, action, keys.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	public static ShadowSoundPool pool() {
		return shadowOf((SoundPool) ReflectionHelpers.getField(CMIDIPlayer.getInstance(null), "soundPool"));
	}

	/** Every sound played so far, in order. */
	public static List<ShadowSoundPool.Playback> playbacks() {
		return new ArrayList<ShadowSoundPool.Playback>(
				ReflectionHelpers.<List<ShadowSoundPool.Playback>>getField(pool(), "playedSounds"));
	}

	/** The notes (0 = A0 to 87 = C8) played so far, in order, told by their own sounds. */
	public static List<Integer> playedNotes() {
		List<Integer> sounds = new ArrayList<Integer>();
		for (int id : ReflectionHelpers.<int[]>getStaticField(CMIDIPlayer.class, "SOUND_RES_IDS")) {
			sounds.add(id);
		}
		SparseIntArray idToRes = ReflectionHelpers.getField(pool(), "idToRes");
		List<Integer> notes = new ArrayList<Integer>();
		for (ShadowSoundPool.Playback p : playbacks()) {
			// A playback's sound id leads to its resource, whose index in SOUND_RES_IDS is the
			// note. A sound not in that table gives -1.
			notes.add(sounds.indexOf(idToRes.get(p.soundId)));
		}
		return notes;
	}

	public static int played(int note) {
		return Collections.frequency(playedNotes(), note);
	}

	/** A press and a release of a key, dy pixels below the keyboard's top, sent to the view. */
	public static void press(View view, int dy, Key key) {
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, dy, key));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, dy, key));
	}

	public static View row(ListActivity list, int position) {
		// Builds a fresh row each call, not one of the list's shown children.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	/** Answers OK to the dialog shown last. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click handler run before the caller checks its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
