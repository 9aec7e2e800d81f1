/*
 * Plays the main window's keyboard with synthesised touches and checks the notes sounded, the key
 * bitmaps drawn, when a light press is stopped, how key count and label settings apply to an open
 * keyboard, and the failure toast when no sounds were loaded.
 */
package com.zaldavio.pianopro;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.zaldavio.pianopro.sprite.Key;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

public class PlayTest extends App {

	@Test
	public void eachKeyPlaysItsOwnSoundAlsoBySlideAndSecondFinger() {
		MainWindow main = start();
		KeyBoards kb = main.keyboards;
		Key cSharp4 = kb.mAllKeys.get(40), e4 = kb.mAllKeys.get(43);
		ShadowWindowSurface.WindowHolder holder = (ShadowWindowSurface.WindowHolder) kb.getHolder();
		// Ten white keys are visible by default, so one white key is a tenth of the view's width.
		int whiteWidth = kb.getWidth() / 10;
		// the leftmost white key is C4, and C#4 stands on the line between it and D4
		kb.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, whiteWidth / 2, kb.getHeight() - 2, 0));
		awaitFrames(kb);
		assertTrue(holder.last.bitmaps.contains(GameResources.whiteKeyDownBitmap));
		// Sliding to the top of the line between C4 and D4 lands on C#4, which now shows down
		// while C4 does not.
		kb.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_MOVE, whiteWidth, 2, 0));
		awaitFrames(kb);
		assertFalse(holder.last.bitmaps.contains(GameResources.whiteKeyDownBitmap));
		assertTrue(holder.last.bitmaps.contains(GameResources.blackKeyDownBitmap));
		// A second pointer lands on E4; the following move repeats both keys, and neither it nor
		// the held C#4 sounds again, so the notes are C4, C#4 and E4.
		kb.dispatchTouchEvent(touch(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 1, 0, cSharp4, e4));
		kb.dispatchTouchEvent(touch(ACTION_MOVE, 1, 0, cSharp4, e4));
		assertEquals(Arrays.asList(39, 40, 43), playedNotes());
	}

	@Test
	public void aLightPressIsShortAndStoppedAfterTheSustainTimeAFirmOneIsNot() {
		MainWindow main = start();
		KeyBoards kb = main.keyboards;
		CMIDIPlayer player = CMIDIPlayer.getInstance(main);
		Key c4 = kb.mAllKeys.get(39), d4 = kb.mAllKeys.get(41);
		kb.dispatchTouchEvent(touch(ACTION_DOWN, 0.1f, 0, d4));
		kb.dispatchTouchEvent(touch(ACTION_UP, 0.1f, 0, d4));
		// A light press is short, so a stop is queued; it is still pending at 390 ms and gone at
		// 410 ms.
		assertTrue(player.myHandler.hasMessages(CMIDIPlayer.STOP_STREAM));
		ShadowLooper shadow = shadowOf(Looper.getMainLooper());
		shadow.idleFor(Duration.ofMillis(390));
		assertTrue(player.myHandler.hasMessages(CMIDIPlayer.STOP_STREAM));
		shadow.idleFor(Duration.ofMillis(20));
		assertFalse(player.myHandler.hasMessages(CMIDIPlayer.STOP_STREAM));

		kb.dispatchTouchEvent(touch(ACTION_DOWN, 0.5f, 0, c4));
		kb.dispatchTouchEvent(touch(ACTION_UP, 0.5f, 0, c4));
		// A firm press queues no stop.
		assertFalse(player.myHandler.hasMessages(CMIDIPlayer.STOP_STREAM));
		// Louder for the firmer press, and capped at 1.
		assertTrue(playbacks().get(0).leftVolume < playbacks().get(1).leftVolume);
		assertTrue(playbacks().get(1).leftVolume <= 1);
	}

	@Test
	public void fingersSlidOffTheKeysLeaveTheOthersPlayingAndAreReleasedWhenLifted() {
		MainWindow main = start();
		KeyBoards kb = main.keyboards;
		ShadowWindowSurface.WindowHolder holder = (ShadowWindowSurface.WindowHolder) kb.getHolder();
		Key c4 = kb.mAllKeys.get(39), e4 = kb.mAllKeys.get(43), g4 = kb.mAllKeys.get(46);
		kb.dispatchTouchEvent(touch(ACTION_DOWN, 1, 0, c4));
		kb.dispatchTouchEvent(touch(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 1, 0, c4, e4));
		// The first finger slides off the keys while the second slides to G4, which sounds; the
		// others stay as they were.
		kb.dispatchTouchEvent(touch(ACTION_MOVE, 1, 0, null, g4));
		assertEquals(Arrays.asList(39, 43, 46), playedNotes());
		kb.dispatchTouchEvent(touch(ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), 1, 0, null, null));
		// Both fingers lift off the keys, yet no key is left down and no pointer is tracked.
		kb.dispatchTouchEvent(touch(ACTION_UP, 1, 0, (Key) null));
		awaitFrames(kb);
		assertFalse(holder.last.bitmaps.contains(GameResources.whiteKeyDownBitmap));
		assertTrue(kb.mPointerMap.isEmpty());
	}

	@Test
	public void keysNumberAndLabelSettingsApplyToAnOpenKeyboard() {
		MainWindow main = start();
		KeyBoards kb = main.keyboards;
		ShadowWindowSurface.WindowHolder holder = (ShadowWindowSurface.WindowHolder) kb.getHolder();
		assertTrue(holder.last.texts.contains("C4"));
		Settings settings = open(Settings.class, null).get();
		// Plus adds a white key, giving 11 visible with 33 rightmost, and the checkbox turns the
		// labels off.
		settings.findViewById(R.id.plus).performClick();
		((CheckBox) settings.findViewById(R.id.label_ctrl)).performClick();
		awaitFrames(kb);
		assertEquals(11, kb.getVisibleWhiteKeyNum());
		assertEquals(33, kb.getRightWhiteKeyNum());
		assertEquals(kb.getWidth() / 11, kb.mAllKeys.get(39).mWidth);
		assertTrue(holder.last.texts.isEmpty());
	}

	@Test
	public void withoutTheSplashNoSoundIsLoadedAndAPressToastsFail() {
		// Opened without Splash, no sound is loaded, so a press toasts the failure message.
		MainWindow main = open(MainWindow.class, null).get();
		press(main.keyboards, 0, main.keyboards.mAllKeys.get(39));
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
	}
}
