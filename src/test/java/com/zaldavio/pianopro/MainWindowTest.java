/*
 * Checks that help shows the version line from the manifest, and that back asks to confirm
 * exiting: cancel keeps the window open, OK finishes it.
 */
package com.zaldavio.pianopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainWindowTest extends App {

	static final int MENU_HELP = 4;

	@Test
	public void helpShowsTheManifestVersion() {
		MainWindow main = start();
		shadowOf(main).clickMenuItem(MENU_HELP);
		HelpActivity help = open(HelpActivity.class, nextStarted(main)).get();
		assertEquals("Perfect Piano: v1.0", ((TextView) help.findViewById(R.id.help_6)).getText().toString());
	}

	@Test
	public void backAsksToConfirmAndOkFinishes() {
		MainWindow main = start();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.really_exit), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the dialog's dismissal run before the window is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Finishing may run later on the looper, so the test waits for it.
		idleUntil(main::isFinishing);
	}
}
