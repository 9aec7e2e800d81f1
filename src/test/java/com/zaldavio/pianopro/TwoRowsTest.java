/*
 * Checks the row menu item: its title flips between the double and single labels as rows are added
 * and removed. In two-row mode each row plays its own key.
 */
package com.zaldavio.pianopro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

public class TwoRowsTest extends App {

	static final int MENU_ROW = 2;

	@Test
	public void menuSwitchesToTwoRowsEachPlayingItsOwnKeysAndBack() {
		MainWindow main = start();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(main.getString(R.string.menu_double), menu.findItem(MENU_ROW).getTitle());
		shadowOf(main).clickMenuItem(MENU_ROW);
		awaitFrames(main.keyboards);
		awaitFrames(main.keyboards2);
		// The title is updated only in onPrepareOptionsMenu, so the menu is prepared again before
		// it is read.
		main.onPrepareOptionsMenu(menu);
		assertEquals(main.getString(R.string.menu_single), menu.findItem(MENU_ROW).getTitle());

		// After the lower row moves, index 58 of keyboards2 is pressed. Both notes must then play
		// in press order.
		main.mPiano2.findViewById(R.id.ff_arrow).performClick();
		awaitFrames(main.keyboards2);
		View rows = (View) main.mPiano.getParent();
		press(rows, main.keyboards.getTop(), main.keyboards.mAllKeys.get(39));
		press(rows, main.mPiano2.getTop() + main.keyboards2.getTop(), main.keyboards2.mAllKeys.get(58));
		assertEquals(Arrays.asList(39, 58), playedNotes());

		shadowOf(main).clickMenuItem(MENU_ROW);
		main.onPrepareOptionsMenu(menu);
		assertEquals(main.getString(R.string.menu_double), menu.findItem(MENU_ROW).getTitle());
		// Going back to one row removes piano2 from the layout.
		assertEquals(null, main.findViewById(R.id.piano2));
	}
}
