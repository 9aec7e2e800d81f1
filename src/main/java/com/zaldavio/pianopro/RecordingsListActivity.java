/*
 * Lists saved recordings by the keys Prefs keeps as a JSON array, each row showing the title
 * parsed from that recording's stored JSON along with rename, export and delete buttons. Tapping a
 * row returns its key with RESULT_OK and finishes. onResume reloads the keys, so recordings
 * imported through the file manager appear on return, and rename and delete reload after their
 * change. mKeys is shared by the activity and its adapter.
 */
package com.zaldavio.pianopro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Lists the saved recordings; choosing one returns its key to MainWindow for playback.
 */
public class RecordingsListActivity extends ListActivity {

	private static final int MENU_IMPORT = Menu.FIRST;

	/**
	 * The adapter's backing list; updateList changes it in place and then notifies, so it must
	 * stay the same list object.
	 */
	ArrayList<String> mKeys = new ArrayList<String>();
	RecordingsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_rec_list);
		mAdapter = new RecordingsAdapter(this);
		setListAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateList();
	}

	/**
	 * If the stored text is not a JSON array of strings the error is only printed; keys read
	 * before the failure stay listed, none if the text did not parse at all.
	 */
	void updateList() {
		mKeys.clear();
		try {
			JSONArray keys = new JSONArray(Prefs.getRecordingsKeys(this));
			for (int i = 0; i < keys.length(); i++) {
				mKeys.add(keys.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		// The result carries the chosen recording key under the extra name KEY.
		intent.putExtra("KEY", mKeys.get(position));
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_IMPORT, Menu.NONE, R.string.menu_import);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_IMPORT) {
			Intent intent = new Intent(this, FileManagerActivity.class);
			// Imports go through the file manager in recording mode; they show here because
			// onResume calls updateList on return.
			intent.putExtra(FileManagerActivity.TYPE, FileManagerActivity.TYPE_RECORDING);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void rename(final String key) {
		// The inflated layout's root must be an EditText, or this cast throws.
		final EditText input = (EditText) getLayoutInflater().inflate(R.layout.rename_content, null);
		new AlertDialog.Builder(this).setTitle(R.string.rename).setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The recording is loaded, given the typed title, deleted and saved again
						// under the same key, then the list is reloaded to show the new title.
						Recording r = Recording.load(key, RecordingsListActivity.this);
						r._title = input.getText().toString();
						Prefs.deleteRecording(RecordingsListActivity.this, key);
						r.save(RecordingsListActivity.this);
						updateList();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	void delete(final String key) {
		new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.really_delete)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Deletion happens only after OK; the null cancel listener just dismisses
						// the dialog.
						Prefs.deleteRecording(RecordingsListActivity.this, key);
						updateList();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	class RecordingsAdapter extends ArrayAdapter<String> {

		RecordingsAdapter(Context context) {
			// Passing mKeys makes the adapter read the activity's list directly, so
			// notifyDataSetChanged is enough after updateList.
			super(context, R.layout.recordings_list_item, mKeys);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so the listeners below are set anew on each bind and act on the key
			// now at this position, not an earlier one.
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.recordings_list_item, parent, false);
			}
			final String key = getItem(position);
			((TextView) v.findViewById(R.id.title)).setText(
					Recording.parseJsonTitle(Prefs.getRecording(getContext(), key)));
			v.findViewById(R.id.rename).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					rename(key);
				}
			});
			v.findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The toast reports whether the export call returned true.
					boolean ok = FileOperationHelper.exportToSdcard(RecordingsListActivity.this, key);
					Toast.makeText(RecordingsListActivity.this,
							ok ? R.string.msg_export_success : R.string.msg_export_failed,
							Toast.LENGTH_SHORT).show();
				}
			});
			v.findViewById(R.id.delete_rec).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					delete(key);
				}
			});
			return v;
		}
	}
}
