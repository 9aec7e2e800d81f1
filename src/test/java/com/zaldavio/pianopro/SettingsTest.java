/*
 * Checks the Settings screen against Prefs: each control writes its preference, and a reopened
 * screen shows the stored value. The key count is held between 6 and 15, the restore buttons bring
 * back the defaults, and the about and store buttons open their dialog and store pages. drag() and
 * progress() work any seek bar by id.
 */
package com.zaldavio.pianopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends App {

	static Settings open() {
		return open(Settings.class, null).get();
	}

	/** Drags a seek bar, as its user would. */
	static void drag(Activity settings, int id, int progress) {
		SeekBar bar = settings.findViewById(id);
		bar.setProgress(progress);
		// Calls the listener by hand with fromUser true, the flag a real drag sets, so the screen
		// saves the value.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	static int progress(Activity settings, int id) {
		return ((SeekBar) settings.findViewById(id)).getProgress();
	}

	/**
	 * The expected values follow the slider mappings these assertions fix. Pressure is
	 * progress/100 (50 gives 0.5). Sustain is progress*10 + 100 ms (60 gives 700). Speed is 1 +
	 * progress/100 (50 gives 1.5). One reduce click from the starting count gives 9.
	 */
	@Test
	public void eachControlWritesItsPreferenceAndShowsItWhenReopened() {
		Settings settings = open();
		settings.findViewById(R.id.pressure_onoff).performClick();
		drag(settings, R.id.seek_pressure, 50);
		drag(settings, R.id.seek_sustain, 60);
		settings.findViewById(R.id.label_ctrl).performClick();
		settings.findViewById(R.id.radio_all).performClick();
		drag(settings, R.id.speed_ratio, 50);
		settings.findViewById(R.id.reduce).performClick();

		assertFalse(Prefs.isPressureDetectEnable(settings));
		assertEquals(0.5f, Prefs.getPressureRatio(settings), 0.001);
		assertEquals(700, Prefs.getSustainTime(settings));
		assertFalse(Prefs.isDrawLabelEnable(settings));
		assertEquals(DropArea.AUTOPLAY_ALL, Prefs.getLearnModeAutoPlayMode(settings));
		assertEquals(1.5f, Prefs.getSpeedRatio(settings), 0.001);
		assertEquals(9, Prefs.getKeysNumber(settings));

		Settings again = open();
		assertFalse(((CheckBox) again.findViewById(R.id.pressure_onoff)).isChecked());
		assertEquals(50, progress(again, R.id.seek_pressure));
		assertEquals(60, progress(again, R.id.seek_sustain));
		assertFalse(((CheckBox) again.findViewById(R.id.label_ctrl)).isChecked());
		assertEquals(R.id.radio_all, ((RadioGroup) again.findViewById(R.id.learn2play_radio)).getCheckedRadioButtonId());
		assertEquals(50, progress(again, R.id.speed_ratio));
		assertEquals("9", ((TextView) again.findViewById(R.id.keys_num)).getText().toString());
	}

	/**
	 * More clicks are made than the range allows, so both ends of the clamp are reached. The label
	 * and the stored preference must agree at each end.
	 */
	@Test
	public void keysNumberStaysWithinSixAndFifteen() {
		Settings settings = open();
		TextView number = settings.findViewById(R.id.keys_num);
		for (int i = 0; i < 8; i++) {
			settings.findViewById(R.id.plus).performClick();
		}
		assertEquals("15", number.getText().toString());
		assertEquals(15, Prefs.getKeysNumber(settings));
		for (int i = 0; i < 12; i++) {
			settings.findViewById(R.id.reduce).performClick();
		}
		assertEquals("6", number.getText().toString());
		assertEquals(6, Prefs.getKeysNumber(settings));
	}

	/**
	 * Each restore button resets its own slider and preference. The defaults are pressure 19 →
	 * 0.19, sustain 30 → 400 ms, and speed 0 → 1.0.
	 */
	@Test
	public void restoreButtonsPutBackTheDefaults() {
		Settings settings = open();
		drag(settings, R.id.seek_pressure, 80);
		drag(settings, R.id.seek_sustain, 90);
		drag(settings, R.id.speed_ratio, 90);
		settings.findViewById(R.id.btn_restore1).performClick();
		settings.findViewById(R.id.btn_restore2).performClick();
		settings.findViewById(R.id.btn_restore3).performClick();
		assertEquals(0.19f, Prefs.getPressureRatio(settings), 0.001);
		assertEquals(19, progress(settings, R.id.seek_pressure));
		assertEquals(400, Prefs.getSustainTime(settings));
		assertEquals(30, progress(settings, R.id.seek_sustain));
		assertEquals(1f, Prefs.getSpeedRatio(settings), 0.001);
		assertEquals(0, progress(settings, R.id.speed_ratio));
	}

	/**
	 * The store buttons start ACTION_VIEW intents with market: URIs, one to search the vendor's
	 * apps and one to a single app's details page.
	 */
	@Test
	public void aboutShowsItsDialogAndStoreButtonsOpenTheStore() {
		Settings settings = open();
		settings.findViewById(R.id.btn_about).performClick();
		assertEquals(settings.getString(R.string.about),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		settings.findViewById(R.id.btn_search_zaldavio).performClick();
		Intent more = nextStarted(settings);
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals("market://search?q=com.zaldavio.*", more.getDataString());
		settings.findViewById(R.id.btn_search_full).performClick();
		assertEquals("market://details?id=com.zaldavio.pianoha", nextStarted(settings).getDataString());
	}
}
