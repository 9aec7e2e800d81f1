/*
 * Moves the main keyboard with the four arrows and the overview bar and checks where the visible
 * window of white keys lands.
 */
package com.zaldavio.pianopro;

import static android.view.MotionEvent.ACTION_DOWN;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class NavigatorTest extends App {

	@Test
	public void arrowsAndOverviewMoveTheKeysClampedAtBothEnds() {
		MainWindow main = start();
		KeyBoards kb = main.keyboards;
		View ff = main.findViewById(R.id.ff_arrow), f = main.findViewById(R.id.f_arrow);
		View r = main.findViewById(R.id.r_arrow), rr = main.findViewById(R.id.rr_arrow);
		// From white key 23, ff moves 10 right, f one right, r one left and rr 10 left.
		ff.performClick();
		assertEquals(33, kb.getLeftWhiteKeyNum());
		f.performClick();
		assertEquals(34, kb.getLeftWhiteKeyNum());
		r.performClick();
		assertEquals(33, kb.getLeftWhiteKeyNum());
		rr.performClick();
		assertEquals(23, kb.getLeftWhiteKeyNum());
		for (int i = 0; i < 4; i++) {
			rr.performClick();
		}
		r.performClick();
		// Four more rr clicks and an r stop at 0, with white key 9 the last of the ten shown.
		assertEquals(0, kb.getLeftWhiteKeyNum());
		assertEquals(9, kb.getRightWhiteKeyNum());
		for (int i = 0; i < 6; i++) {
			ff.performClick();
		}
		f.performClick();
		// Moving right stops at 42, so the ten visible keys end at the last white key, 51.
		assertEquals(42, kb.getLeftWhiteKeyNum());
		assertEquals(51, kb.getRightWhiteKeyNum());

		OverviewBar overview = main.findViewById(R.id.overview);
		// A touch at 26.5 of 52 white-key widths along the bar leaves white key 21 at the left.
		overview.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, overview.getWidth() * 26.5f / 52, 1, 0));
		assertEquals(21, kb.getLeftWhiteKeyNum());
		awaitFrames(kb);
		// The white key now leftmost plays its own note once.
		press(kb, 0, kb.mWhiteKeys.get(21));
		assertEquals(1, played(KeyBoards.calculateKeyBoardKey(21)));
	}
}
