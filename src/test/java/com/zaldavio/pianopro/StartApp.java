package com.zaldavio.pianopro;

import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/**
 * The start: runs Splash as a device would, follows it to MainWindow and prints what the screen
 * then holds. Run it with the README's start command.
 */
public class StartApp extends App {

	@Test
	public void run() {
		MainWindow main = start();
		KeyBoards keyboards = main.keyboards;
		StringBuilder keys = new StringBuilder();
		// The right bound is inclusive, so both edge keys are printed.
		for (int i = keyboards.getLeftWhiteKeyNum(); i <= keyboards.getRightWhiteKeyNum(); i++) {
			keys.append(' ').append(keyboards.mWhiteKeys.get(i).note);
		}
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu sets the row item's title for the current mode.
		main.onPrepareOptionsMenu(menu);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			items.append(" [").append(menu.getItem(i).getTitle()).append(']');
		}
		System.out.println("Activity: " + main.getClass().getSimpleName() + " (" + main.getTitle() + ")");
		System.out.println("Visible white keys, as notes 0 = A0 .. 87 = C8:" + keys);
		// This needs a frame already posted, because last stays null until one is.
		System.out.println("Key labels drawn: " + ((ShadowWindowSurface.WindowHolder) keyboards.getHolder()).last.texts);
		System.out.println("Menu:" + items);
	}
}
