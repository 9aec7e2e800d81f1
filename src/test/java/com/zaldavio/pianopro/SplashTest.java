/*
 * Runs Splash until it finishes. It then checks that the progress bar stopped at 44 with the
 * loading views still shown, that MainWindow was started next, and that every note from 0 to 87
 * can then be played.
 */
package com.zaldavio.pianopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;

public class SplashTest extends App {

	@Test
	public void loadsAllSoundsThenOpensMainWindowAndFinishes() {
		Splash splash = open(Splash.class, null).get();
		ProgressBar progress = splash.findViewById(R.id.progress_bar);
		idleUntil(splash::isFinishing);
		assertEquals(44, progress.getProgress());
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.loading).getVisibility());
		assertNotNull(splash.findViewById(R.id.root).getBackground());
		assertEquals(MainWindow.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		for (int note = 0; note < 88; note++) {
			CMIDIPlayer.getInstance(splash).play(note, false);
			// played() counts plays per note, so 1 means each note was played exactly once by its
			// own call.
			assertEquals(1, played(note));
		}
	}
}
