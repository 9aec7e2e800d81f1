/*
 * Drives the recording feature through its menus and screens: recording, listing, playback,
 * rename, delete, export and import. record() makes one recording with a fixed sequence of
 * presses, and every test builds on the key it returns. Recordings live in Prefs under a JSON list
 * of keys, one stored string per key. openList() and title() reach the RecordingsListActivity rows
 * that the tests click and read. Timing checks depend on the sleeps inside record().
 */
package com.zaldavio.pianopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;

public class RecordingTest extends App {

	/**
	 * Options-menu item ids for clickMenuItem. MENU_REC toggles: the first click starts recording
	 * and shows mStatusIcon, and the second stops it and clears the icon.
	 */
	static final int MENU_ROW = 2;
	static final int MENU_REC = 7;
	static final int MENU_RECS_LIST = 8;

	/** Records C4 on the top row, a move of the lower row and G5 on it; returns the key saved. */
	static String record(MainWindow main) throws Exception {
		shadowOf(main).clickMenuItem(MENU_ROW);
		// Both rows are awaited before any press, because press() aims at key positions that exist
		// only once each keyboard has drawn.
		awaitFrames(main.keyboards);
		awaitFrames(main.keyboards2);
		shadowOf(main).clickMenuItem(MENU_REC);
		assertNotNull(main.mStatusIcon);
		View rows = (View) main.mPiano.getParent();
		// Key coordinates are relative to the keyboard, so the keyboard's top is added to place
		// the press inside the rows container.
		press(rows, main.keyboards.getTop(), main.keyboards.mAllKeys.get(39));
		// Sets a gap of at least 400 ms before the lower-row move, which the first test checks as
		// that event's time.
		Thread.sleep(400);
		// The arrow moves the lower row and is itself recorded as an event (type 2, tag 2).
		main.mPiano2.findViewById(R.id.ff_arrow).performClick();
		awaitFrames(main.keyboards2);
		Thread.sleep(150);
		// keyboards2 sits inside mPiano2, so its offset in the container is the sum of both tops.
		press(rows, main.mPiano2.getTop() + main.keyboards2.getTop(), main.keyboards2.mAllKeys.get(58));
		shadowOf(main).clickMenuItem(MENU_REC);
		assertNull(main.mStatusIcon);
		assertEquals(main.getString(R.string.recording_stop_prompt), ShadowToast.getTextOfLatestToast());
		// Keys are kept as a JSON array string and appended in order, so the last entry is the
		// recording just made.
		JSONArray keys = new JSONArray(Prefs.getRecordingsKeys(main));
		return keys.getString(keys.length() - 1);
	}

	static ActivityController<RecordingsListActivity> openList(MainWindow main) {
		shadowOf(main).clickMenuItem(MENU_RECS_LIST);
		return open(RecordingsListActivity.class, nextStarted(main));
	}

	static String title(ListActivity list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Each press records a type 0 and a type 1 event for the same note, tagged 1 for the top row
	 * and 2 for the lower one. The move in between has note 0. Times add up from the sleeps: the
	 * move comes at 400 ms or later, and the second press at 400 + 150 = 550 ms or later.
	 */
	@Test
	public void recordsPressesOnBothRowsAndAMoveAndListsItUnderItsDateAndTime() throws Exception {
		MainWindow main = start();
		long before = System.currentTimeMillis();
		String key = record(main);
		Recording r = Recording.load(key, main);
		assertEquals(2, r._initialStatus._keyboardMode);
		assertEquals(23, r._initialStatus._leftWhiteKeyNote2);
		assertEquals(10, r._initialStatus._keyboardWidth);
		int[][] events = new int[r._events.length][];
		for (int i = 0; i < events.length; i++) {
			events[i] = new int[] { r._events[i]._eventType, r._events[i]._note, r._events[i]._tag };
		}
		assertArrayEquals(new int[][] { { 0, 39, 1 }, { 1, 39, 1 }, { 2, 0, 2 }, { 0, 58, 2 }, { 1, 58, 2 } }, events);
		assertTrue(r._events[2]._time >= 400 && r._events[3]._time >= 550);

		RecordingsListActivity list = openList(main).get();
		assertEquals(1, list.getListAdapter().getCount());
		// The title is the recording's date and time in the default format. It is parsed back, and
		// the 1000 ms slack allows for the precision the formatted text drops.
		long titled = DateFormat.getDateTimeInstance().parse(title(list, 0)).getTime();
		assertTrue(titled > before - 1000 && titled <= System.currentTimeMillis());
	}

	/**
	 * After recording, the test switches back to one row and sets 8 keys, so the checks prove that
	 * playback brings back the recorded state instead of the current one.
	 */
	@Test
	public void playsItBackInOrderWithTheRecordedRowsLeftKeysAndWidth() throws Exception {
		MainWindow main = start();
		String key = record(main);
		shadowOf(main).clickMenuItem(MENU_ROW);
		Prefs.setKeysNumber(main, 8);
		shadowOf(main).clickMenuItem(MENU_RECS_LIST);
		Intent choosing = nextStarted(main);
		ActivityController<RecordingsListActivity> list = open(RecordingsListActivity.class, choosing);
		// Choosing a row finishes the list and returns the recording's key in the KEY extra.
		list.get().getListView().performItemClick(null, 0, 0);
		assertTrue(list.get().isFinishing());
		Intent result = shadowOf(list.get()).getResultIntent();
		assertEquals(key, result.getStringExtra("KEY"));
		int before = playedNotes().size();
		long started = System.currentTimeMillis();
		// Hands the list's result to MainWindow as if the list had returned to it. This starts
		// playback.
		shadowOf(main).receiveResult(choosing, Activity.RESULT_OK, result);

		assertEquals(MainWindow.DOUBLEMODE, main.getKeyboardsMode());
		assertEquals(23, main.keyboards.getLeftWhiteKeyNum());
		assertEquals(23, main.keyboards2.getLeftWhiteKeyNum());
		assertEquals(10, main.keyboards.getVisibleWhiteKeyNum());
		assertNotNull(main.mStatusIcon);
		// Playback ends when mPlaybackEngine is cleared. It must not end before the recorded 550
		// ms have passed.
		idleUntil(() -> main.mPlaybackEngine == null);
		assertTrue(System.currentTimeMillis() - started >= 550);
		List<Integer> notes = playedNotes();
		assertEquals(Arrays.asList(39, 58), notes.subList(before, notes.size()));
		// After playback the lower row keeps the replayed move from 23 to 33. The width falls back
		// to the 8 keys set in Prefs.
		assertEquals(33, main.keyboards2.getLeftWhiteKeyNum());
		assertEquals(8, main.keyboards.getVisibleWhiteKeyNum());
		assertNull(main.mStatusIcon);
		assertEquals(main.getString(R.string.playback_stop_prompt), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The rename and the delete each open a dialog and take effect only after confirm(). The
	 * checks cover both the list row and the stored data.
	 */
	@Test
	public void renamesAndDeletesAfterConfirmation() throws Exception {
		MainWindow main = start();
		String key = record(main);
		RecordingsListActivity list = openList(main).get();
		row(list, 0).findViewById(R.id.rename).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.input_area)).setText("My song");
		confirm();
		assertEquals("My song", title(list, 0));
		assertEquals("My song", Recording.load(key, list)._title);

		row(list, 0).findViewById(R.id.delete_rec).performClick();
		confirm();
		assertEquals(0, list.getListAdapter().getCount());
		// A delete removes both the key from the list of keys and the recording's stored string.
		assertFalse(Prefs.checkKeyExist(list, key));
		assertNull(Prefs.getRecording(list, key));
	}

	@Test
	public void exportsDeletesAndImportsItBackButNotTwice() throws Exception {
		MainWindow main = start();
		String key = record(main);
		String recorded = Prefs.getRecording(main, key);
		ActivityController<RecordingsListActivity> controller = openList(main);
		RecordingsListActivity list = controller.get();
		String title = title(list, 0);
		row(list, 0).findViewById(R.id.export).performClick();
		assertEquals(list.getString(R.string.msg_export_success), ShadowToast.getTextOfLatestToast());
		// The export file name is the title with ':' replaced by '.', ',' by '-', and ' ' by '.'.
		// For example, "a,b c:d" becomes "a-b.c.d.recording".
		String file = title.replace(':', '.').replace(',', '-').replace(' ', '.') + ".recording";
		assertTrue(new File(Environment.getExternalStorageDirectory(), "PerfectPiano/" + file).exists());
		row(list, 0).findViewById(R.id.delete_rec).performClick();
		confirm();

		// The list's first menu item opens FileManagerActivity in recording mode. Its first entry
		// must be the exported file.
		shadowOf(list).clickMenuItem(android.view.Menu.FIRST);
		Intent importing = nextStarted(list);
		assertEquals(FileManagerActivity.TYPE_RECORDING, importing.getIntExtra(FileManagerActivity.TYPE, 0));
		FileManagerActivity files = open(FileManagerActivity.class, importing).get();
		assertEquals(file, files.getListAdapter().getItem(0));
		ListView fileList = files.getListView();
		fileList.performItemClick(null, 0, 0);
		assertEquals(files.getString(R.string.msg_import_success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Importing the same file a second time fails, because that recording now exists again.
		fileList.performItemClick(null, 0, 0);
		assertEquals(files.getString(R.string.msg_import_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Pausing and resuming the list makes it reload, which shows the imported recording.
		controller.pause().resume();
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals(title, title(list, 0));
		// The import restores the same key and a stored string equal to the one first recorded.
		assertEquals(recorded, Prefs.getRecording(list, key));
	}
}
