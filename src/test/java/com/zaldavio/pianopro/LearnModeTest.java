/*
 * Drives learn mode as a user would: opens it from the main window's menu, picks rows in the song
 * lists, feeds the chosen result back, and checks the song title, the keyboard's left white key,
 * the notes played, the timing, toasts and file deletion. External songs are JSON written to
 * storage by song() and external(); played notes are read from the sound pool through the App
 * helpers. Each loop waits for playback to end before opening the next song.
 */
package com.zaldavio.pianopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LearnModeTest extends App {

	/**
	 * MENU_LEARN is clicked on MainWindow; the other ids are clicked on LearnModeActivity.
	 */
	static final int MENU_LEARN = 3;
	static final int MENU_NORMAL = 2;
	static final int MENU_OPEN = 4;
	static final int MENU_OPEN_EX = 5;
	static final int MENU_DOWNLOAD = 6;

	/**
	 * Also waits for the drop area's frames, so falling notes can be drawn before a song opens.
	 */
	static LearnModeActivity learn() {
		MainWindow main = start();
		shadowOf(main).clickMenuItem(MENU_LEARN);
		LearnModeActivity learn = open(LearnModeActivity.class, nextStarted(main)).get();
		awaitFrames(learn.mDropArea);
		return learn;
	}

	/** Picks a row of the list that the menu item opens; a chosen song goes back to learn mode. */
	static FileManagerActivity choose(LearnModeActivity learn, int menuItem, int position) {
		shadowOf(learn).clickMenuItem(menuItem);
		Intent intent = nextStarted(learn);
		FileManagerActivity files = open(FileManagerActivity.class, intent).get();
		files.getListView().performItemClick(null, position, 0);
		// Only a list that finished, meaning a song was chosen, has its result passed back; the
		// first test's row 8 leaves the list open.
		if (files.isFinishing()) {
			shadowOf(learn).receiveResult(intent, Activity.RESULT_OK, shadowOf(files).getResultIntent());
		}
		return files;
	}

	/** Writes a song file into PerfectPiano/ on external storage. */
	static File external(String name, String content) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "PerfectPiano/" + name);
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {
			out.write(content);
		}
		return file;
	}

	/** A song starting at C4 (left key 40), one note an event. */
	static String song(int interval, int... notes) {
		StringBuilder events = new StringBuilder();
		for (int note : notes) {
			// E.g. song(500, 39, 70) gives the events {"type": 0, "notes": [39]},{"type": 0,
			// "notes": [70]}.
			events.append(events.length() == 0 ? "" : ",").append("{\"type\": 0, \"notes\": [").append(note).append("]}");
		}
		return "{\"title\": \"Test Song\", \"author\": \"Tester\", \"left_key\": 40, \"interval\": " + interval
				+ ", \"events\": [" + events + "]}";
	}

	@Test
	public void preloadedSongsOfEachCategoryShowMoveAndFallInOrder() {
		LearnModeActivity learn = learn();
		Prefs.setLearnModeAutoPlayMode(learn, DropArea.AUTOPLAY_ALL);
		assertFalse(choose(learn, MENU_OPEN, 8).isFinishing());
		// Each pair is a list row and the index, in the preload arrays, of the song that row
		// should open.
		int[][] positionsAndSongs = { { 1, 0 }, { 9, 7 }, { 24, 21 }, { 28, 24 } };
		for (int[] pick : positionsAndSongs) {
			int before = playedNotes().size();
			choose(learn, MENU_OPEN, pick[0]);
			String name = FileManagerActivity.Preload_Songs_name[pick[1]];
			LearningSong song = FileOperationHelper.parseSongFromAssets(learn, name);
			assertTrue(learn.mSongInfo.getText().toString().startsWith(FileManagerActivity.Preload_Songs_description[pick[1]]));
			assertEquals(KeyBoards.calculateWhiteKey(song._left_key), learn.keyboards.getLeftWhiteKeyNum());
			List<Integer> expected = new ArrayList<Integer>();
			for (LearningSong.ChordEvent event : song._events) {
				// Notes within a chord are expected in ascending order, so each chord is sorted on
				// a copy.
				int[] chord = event._notes.clone();
				Arrays.sort(chord);
				for (int note : chord) {
					expected.add(note);
				}
			}
			// Only sounds after the count taken before opening are compared, so earlier songs'
			// notes do not count.
			idleUntil(() -> playbacks().size() >= before + expected.size());
			List<Integer> notes = playedNotes();
			assertEquals(expected, notes.subList(before, notes.size()));
			idleUntil(() -> !learn.mPlaying);
		}
	}

	@Test
	public void autoPlayAndFastArrowsFollowTheFallingNotes() throws Exception {
		LearnModeActivity learn = learn();
		external("arrows.learning", song(500, 39, 70, 41, 20));
		ImageView fastForward = learn.mPiano.findViewById(R.id.ff_arrow);
		ImageView fastBack = learn.mPiano.findViewById(R.id.rr_arrow);
		// Indexed by autoplay mode, so the loop below needs AUTOPLAY_DISABLE to be 0 and the modes
		// up to AUTOPLAY_ALL to be consecutive: no notes, then 70 and 20 only, then all four.
		List<List<Integer>> expected = Arrays.asList(Arrays.<Integer>asList(), Arrays.asList(70, 20),
				Arrays.asList(39, 70, 41, 20));
		for (int mode = DropArea.AUTOPLAY_DISABLE; mode <= DropArea.AUTOPLAY_ALL; mode++) {
			Prefs.setLearnModeAutoPlayMode(learn, mode);
			int before = playedNotes().size();
			choose(learn, MENU_OPEN_EX, 0);
			// The arrows are lit and then cleared in order, fast forward before fast back; each
			// wait needs the one before it.
			idleUntil(() -> fastForward.getColorFilter() != null);
			idleUntil(() -> fastForward.getColorFilter() == null);
			idleUntil(() -> fastBack.getColorFilter() != null);
			idleUntil(() -> fastBack.getColorFilter() == null);
			List<Integer> notes = playedNotes();
			assertEquals(expected.get(mode), notes.subList(before, notes.size()));
			idleUntil(() -> !learn.mPlaying);
		}
	}

	@Test
	public void speedRatioStretchesTheTimeBetweenNotes() throws Exception {
		LearnModeActivity learn = learn();
		external("speed.learning", song(200, 39, 41, 43, 44));
		Prefs.setSpeedRatio(learn, 2);
		long start = System.currentTimeMillis();
		choose(learn, MENU_OPEN_EX, 0);
		idleUntil(() -> !learn.mPlaying);
		// Four notes at 200 ms with ratio 2 take at least 1600 ms; allowing a tenth of slack gives
		// 1440 ms.
		assertTrue(System.currentTimeMillis() - start >= 4 * 200 * 2 * 9 / 10);
	}

	@Test
	public void externalSongOpensLikeAPreloadedOneAndCanBeDeleted() throws Exception {
		LearnModeActivity learn = learn();
		File file = external("mine.learning", song(100, 48));
		choose(learn, MENU_OPEN_EX, 0);
		assertEquals("Test Song - Tester", learn.mSongInfo.getText().toString());
		// Left key 40 puts white key 23 at the left edge.
		assertEquals(23, learn.keyboards.getLeftWhiteKeyNum());
		idleUntil(() -> !learn.mPlaying);

		shadowOf(learn).clickMenuItem(MENU_OPEN_EX);
		FileManagerActivity files = open(FileManagerActivity.class, nextStarted(learn)).get();
		// Deletion waits for the confirm dialog; after OK the file is gone and the list has no
		// rows.
		row(files, 0).findViewById(R.id.delete_file).performClick();
		confirm();
		assertFalse(file.exists());
		assertEquals(0, files.getListAdapter().getCount());
	}

	@Test
	public void aBrokenFileToastsOpenFailed() throws Exception {
		LearnModeActivity learn = learn();
		// The text is not JSON, so the song cannot be parsed and nothing plays.
		external("broken.learning", "not a song");
		choose(learn, MENU_OPEN_EX, 0);
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(learn.getString(R.string.open_file_failed_prompt), ShadowToast.getTextOfLatestToast());
		assertFalse(learn.mPlaying);
	}

	@Test
	public void backStopsASongThatIsPlaying() throws Exception {
		LearnModeActivity learn = learn();
		external("long.learning", song(1000, 39, 41, 43, 44, 46, 48, 50, 51));
		long start = System.currentTimeMillis();
		choose(learn, MENU_OPEN_EX, 0);
		// Eight notes at 1000 ms would take at least 8 s, so ending sooner shows back stopped the
		// song.
		learn.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idleUntil(() -> !learn.mPlaying);
		assertTrue(System.currentTimeMillis() - start < 8000);
		assertEquals(learn.getString(R.string.playback_stop_prompt), ShadowToast.getTextOfLatestToast());
		assertEquals(learn.getString(R.string.default_title), learn.mSongInfo.getText().toString());
	}

	@Test
	public void downloadOpensTheSongsPageAndPlayReturns() {
		LearnModeActivity learn = learn();
		shadowOf(learn).clickMenuItem(MENU_DOWNLOAD);
		Intent browse = nextStarted(learn);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// The download item opens a web page with a view intent.
		assertEquals("http://www.songsite.example/download/songs", browse.getDataString());
		// Returning to normal play finishes learn mode.
		shadowOf(learn).clickMenuItem(MENU_NORMAL);
		assertTrue(learn.isFinishing());
	}
}
