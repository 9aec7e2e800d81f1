/*
 * Lists songs or files for the user to pick, in one of three modes chosen by the TYPE extra of the
 * starting intent. In song mode the list is built from the built-in arrays, with a category header
 * before each group, and a click returns the song's index into Preload_Songs_name under SONG_KEY.
 * In external-song mode a click returns the file name under the same key. In recording mode a
 * click imports the file and reports the outcome in a dialog. The adapter shares mFilesInfoList,
 * so updateAdapter must refill that list and notify the adapter after any change such as a delete.
 */
package com.zaldavio.pianopro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FileManagerActivity extends ListActivity {

	LocalFilesAdapter mAdapter;
	ArrayList<String> mFilesInfoList;
	private String mKey;

	static final int DIALOG_IMPORT_RESULT = 1;
	static final int STAGE0 = 0;

	public static final String SONG_KEY = "song";
	public static final String TYPE = "type";
	public static final int TYPE_RECORDING = 2;
	public static final int TYPE_SONG = 3;
	public static final int TYPE_EXTERNAL_SONG = 4;
	/**
	 * Set once in onCreate from the intent and read by list loading, click handling and every row
	 * bind; TYPE_RECORDING, TYPE_SONG and TYPE_EXTERNAL_SONG are the values acted on.
	 */
	private int mType;

	/**
	 * Display titles of each difficulty group; the group lengths feed the STAGE header positions
	 * below, so adding a song here moves every later header.
	 */
	public static final String[] PreloadSongsEasy = { 
			"We Wish You a Merry Christmas",
			"Twinkle Twinkle Little Star",
			"Auld Lang Syne - Scotland Folk Song",
			"Happy Birthday",
			"Bridal Chorus - Wagner",
			"SONG OF JOY - Miguel Ríos",
			"Polish Folk Song"
			};

	public static final String[] PreloadSongsEasyFile = { 
			"wewishyouamerrychristmas.learning",
			"twinkle.learning", 
			"auldlangsyne.learning",
			"happybirthday2.learning", 
			"wedding.learning", 
			"godess.learning",
			"fenshuajiang.learning", 
			};

	public static final String[] PreloadSongsMedium = { 
			"天空の城ラピュタ(Castle in the Sky, 天空之城) - Joe Hisaishi",
			"Kiss The Rain - YIRUMA",
			"Fur Elise - Beethoven",
			"Jingle Bells - James Pierpont",
			"夢をかなえてドラえもん(Doraemon, 哆啦A梦) - 吉川雛野",
			"Super Mario Theme - Unknown",
			"Harry Potter's Theme - John Williams", 
			"Yesterday Once More - Carpenters", 
			"Hey Jude - Beatles", 
			"Yesterday - Beatles",
			"Take Me To Your Heart - MLTR", 
			"Take Me Home Country Road - John Denver",
			"Edelweiss - Richard Rodgers", 
			"Moon River - Henry Mancini" };

	public static final String[] PreloadSongsMediumFile = { 
			"castleinthesky.learning",
			"kisstherain3.learning",
			"furelise.learning", 
			"jinglebell.learning", 
			"doraemon.learning", 
			"supermario.learning",
			"harryportter.learning", 
			"yesterdayoncemore.learning", 
			"heyjude.learning",
			"yesterday.learning", 
			"takemetoyourheart.learning", 
			"takemehomecountryroad.learning",
			"edelweiss.learning", 
			"moonriver.learning" };

	public static final String[] PreloadSongsHard = { 
			"Wedding In the Dream - Richard Clayderman",
			"A Comm Amour - Richard Clayderman",
			"Turkish March - Mozart" };

	public static final String[] PreloadSongsHardFile = {
			"dreamwedding.learning", 
			"acommamour.learning",
			"turkishmarch.learning" };

	public static final String[] PreloadSongsChinese = {
			"月亮代表我的心 - 汤尼", 
			"十年 - Eason Chan", 
			"童 话 - 光良",
			"青花瓷 - 周杰伦", 
			"菊花台 - 周杰伦", 
			"烟花易冷 - 周杰伦"};

	public static final String[] PreloadSongsChineseFile = { 
			"yueliangdaibiaowodexin.learning",
			"tenyear.learning",
			"tonghua.learning",
			"qinghuaci.learning",
			"juhuatai.learning",
			"yanhuayileng.learning"};

	/**
	 * Concatenation of the group arrays in easy, medium, hard, Chinese order; the index returned
	 * by handleOpenPreloadFile counts songs in this same order, so a song added to a group must be
	 * added at the matching spot here and in Preload_Songs_name.
	 */
	public static final String[] Preload_Songs_description = {
			"We Wish You a Merry Christmas",
			"Twinkle Twinkle Little Star",
			"Auld Lang Syne - Scotland Folk Song",
			"Happy Birthday",
			"Bridal Chorus - Wagner",
			"SONG OF JOY - Miguel Ríos",
			"Polish Folk Song",
			"天空の城ラピュタ(Castle in the Sky, 天空之城) - Joe Hisaishi",
			"Kiss The Rain - YIRUMA",
			"Fur Elise - Beethoven",
			"Jingle Bells - James Pierpont",
			"夢をかなえてドラえもん(Doraemon, 哆啦A梦) - 吉川雛野",
			"Super Mario Theme - Unknown",
			"Harry Potter's Theme - John Williams", 
			"Yesterday Once More - Carpenters", 
			"Hey Jude - Beatles", 
			"Yesterday - Beatles",
			"Take Me To Your Heart - MLTR", 
			"Take Me Home Country Road - John Denver",
			"Edelweiss - Richard Rodgers", 
			"Moon River - Henry Mancini",
			"Wedding In the Dream - Richard Clayderman",
			"A Comm Amour - Richard Clayderman",
			"Turkish March - Mozart",
			"月亮代表我的心 - 汤尼", 
			"十年 - Eason Chan", 
			"童 话 - 光良",
			"青花瓷 - 周杰伦", 
			"菊花台 - 周杰伦", 
			"烟花易冷 - 周杰伦" 
			};

	public static final String[] Preload_Songs_name = {
			"wewishyouamerrychristmas.learning",
			"twinkle.learning", 
			"auldlangsyne.learning",
			"happybirthday2.learning", 
			"wedding.learning", 
			"godess.learning",
			"fenshuajiang.learning", 
			"castleinthesky.learning",
			"kisstherain3.learning",
			"furelise.learning", 
			"jinglebell.learning", 
			"doraemon.learning", 
			"supermario.learning",
			"harryportter.learning", 
			"yesterdayoncemore.learning", 
			"heyjude.learning",
			"yesterday.learning", 
			"takemetoyourheart.learning", 
			"takemehomecountryroad.learning",
			"edelweiss.learning", 
			"moonriver.learning",
			"dreamwedding.learning", 
			"acommamour.learning",
			"turkishmarch.learning",
			"yueliangdaibiaowodexin.learning",
			"tenyear.learning",
			"tonghua.learning",
			"qinghuaci.learning",
			"juhuatai.learning",
			"yanhuayileng.learning"
			};
	
	/**
	 * List positions of the medium, hard and Chinese header rows, each one past the previous
	 * header plus its group: with 7 easy, 14 medium and 3 hard songs they come to 8, 23 and 27,
	 * while STAGE0 marks the easy header at 0.
	 */
	static final int STAGE1 = PreloadSongsEasy.length + 1;
	static final int STAGE2 = STAGE1 + PreloadSongsMedium.length + 1;
	static final int STAGE3 = STAGE2 + PreloadSongsHard.length + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// getInt yields 0 when the extras lack TYPE, and 0 matches no mode, so loading falls
		// through to listFiles and clicks do nothing.
		mType = intent.getExtras().getInt(TYPE);
		if (mType == TYPE_SONG) {
			setTitle(R.string.title_local_storage_song); 
		} else if(mType == TYPE_EXTERNAL_SONG){
			setTitle(R.string.title_local_storage_ex_song); 
		}

		// The adapter wraps this very list object, so later changes must go through clear and add
		// on it followed by notifyDataSetChanged, never by replacing the field.
		mFilesInfoList = new ArrayList<String>();
		mAdapter = new LocalFilesAdapter(this, R.layout.recordings_list_item,
				mFilesInfoList);
		setListAdapter(mAdapter);
		updateAdapter();

	}

	/**
	 * Rebuilds the rows from scratch for the current mode; clearing first keeps a reload after a
	 * delete from duplicating entries, and if external storage can't be written listFiles adds
	 * nothing and the list stays empty.
	 */
	private void updateAdapter() {
		mFilesInfoList.clear();
		if (mType == TYPE_SONG) {
			loadPreloadSongs(mFilesInfoList);
		} else {
			FileOperationHelper.listFiles(mFilesInfoList, mType);
		}
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * A header string goes in before each group so that positions line up with STAGE0 through
	 * STAGE3; reordering these four blocks would break the mapping in handleOpenPreloadFile.
	 */
	private void loadPreloadSongs(ArrayList<String> files) {
		files.add(getString(R.string.cat_easy));
		for (String s : PreloadSongsEasy) {
			files.add(s);
		}
		files.add(getString(R.string.cat_medium));
		for (String s : PreloadSongsMedium) {
			files.add(s);
		}
		files.add(getString(R.string.cat_hard));
		for (String s : PreloadSongsHard) {
			files.add(s);
		}
		files.add(getString(R.string.cat_cn));
		for (String s : PreloadSongsChinese) {
			files.add(s);
		}
	}

	/**
	 * The click position indexes mFilesInfoList directly because the adapter shows that list one
	 * row per entry.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {

		switch (mType) {
		case TYPE_RECORDING: {
			String name = mFilesInfoList.get(position);
			handleImportClick(name);
			break;
		}
		case TYPE_SONG: {
			handleOpenPreloadFile(position);
			break;
		}
		case TYPE_EXTERNAL_SONG:{
			String e_name = mFilesInfoList.get(position);
			handleOpenExternalFile(e_name);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Returns a file name string under SONG_KEY, whereas song mode returns an int index under the
	 * same key, so the receiver has to know which mode it started.
	 */
	private void handleOpenExternalFile(String name){
		Intent intent = new Intent();
		intent.putExtra(SONG_KEY, name);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Returns false when index is 0 or one of the running totals of the group lengths (7, 21, 24
	 * and 30), and true otherwise.
	 */
	boolean isIndexValid(int index) {
		if (index == STAGE0 || index == PreloadSongsEasy.length
				|| index == PreloadSongsEasy.length + PreloadSongsMedium.length
				|| index == PreloadSongsEasy.length
						+ PreloadSongsMedium.length
						+ PreloadSongsHard.length
				|| index == PreloadSongsEasy.length
						+ PreloadSongsMedium.length
						+ PreloadSongsHard.length + PreloadSongsChinese.length) {
			return false;
		}
		return true;
	}

	private void handleOpenPreloadFile(int index) {
		// Header rows return without a result, so the picker stays open.
		if (index == STAGE0 || index == STAGE1 || index == STAGE2
				|| index == STAGE3) {
			return;
		} else {
			// Skip the category header rows preceding this song
			if (index > STAGE3) {
				// Trace: position 28, the first Chinese song, is past STAGE3 (27), so four headers
				// precede it and it becomes 24, its index in Preload_Songs_name; position 9, the
				// first medium song, becomes 9 - 2 = 7.
				index = index - 4;
			} else if (index > STAGE2) {
				index = index - 3;
			} else if (index > STAGE1) {
				index = index - 2;
			} else {
				index = index - 1;
			}
		}

		Intent intent = new Intent();
		intent.putExtra(SONG_KEY, index);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Copies the named file from the app folder into the stored recordings and only reports the
	 * outcome, leaving the picker open so several files can be imported; reached from both a row
	 * click and the row's import button.
	 */
	private void handleImportClick(String name) {
		boolean result = FileOperationHelper.importFromSdcard(this, name);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_import);
		if (result) {
			builder.setMessage(R.string.msg_import_success);
		} else {
			builder.setMessage(R.string.msg_import_failed);
		}
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Binds each string to a files_list_item row and shows the icon, import and delete controls
	 * according to mType and the row position.
	 */
	public class LocalFilesAdapter extends ArrayAdapter<String> {
		private final LayoutInflater mInflater;

		public LocalFilesAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are recycled, so every control that depends on mode or position is set on each
			// bind; because mType is fixed for the activity, hiding the import or delete button
			// stays correct when a view is reused.
			if (v == null) {
				// Inflate a new view
				v = mInflater
						.inflate(R.layout.files_list_item, parent, false);
			}

			TextView titleView = (TextView) v.findViewById(R.id.title);
			// Captured as final so the import and delete listeners act on this row's name rather
			// than on whatever a recycled view shows later.
			final String name = getItem(position);
			titleView.setText(name);
			ImageView file_icn = (ImageView) v.findViewById(R.id.icon_file);
			if (mType != TYPE_RECORDING) {
				file_icn.setImageResource(R.drawable.song_icn);
			}
			ImageView import_btn = (ImageView) v.findViewById(R.id.import_btn);
			if (mType == TYPE_RECORDING) {
				import_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						handleImportClick(name);
					}
				});
			} else {
				import_btn.setVisibility(View.GONE);
			}
			ImageView delete_btn = (ImageView) v
					.findViewById(R.id.delete_file);
			if (mType == TYPE_SONG) {

				delete_btn.setVisibility(View.GONE);
			} else {
				delete_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								FileManagerActivity.this);
						builder.setTitle(R.string.delete);
						builder.setMessage(R.string.really_delete);

						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int what) {
										// removeFile resolves the name inside the app folder; the
										// list is then reloaded from storage so the removed row
										// disappears.
										FileOperationHelper.removeFile(name);
										updateAdapter();
									}
								});
						builder.setNegativeButton(R.string.cancel, null);
						builder.create().show();
					}
				});

			}
			if (mType == TYPE_SONG) {
				// Header rows in song mode have no icon; the else branch restores it because a
				// recycled header view may come back as a song row.
				if (position == STAGE0 || position == STAGE1
						|| position == STAGE2 || position == STAGE3) {
					file_icn.setVisibility(View.GONE);
				} else {
					file_icn.setVisibility(View.VISIBLE);
				}
			}
			return v;
		}
	}

}
