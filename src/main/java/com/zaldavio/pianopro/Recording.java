/*
 * Captures a performance and stores it through Prefs as JSON under _key. createNewRecording
 * snapshots the keyboard mode, left white keys and key count, startRecording sets the clock, key
 * and title and empties the buffer, addEvent stamps each event with its offset from the start, and
 * stopRecording copies the buffer into _events and saves. load and fromJSON rebuild a Recording
 * from that JSON, so the two formats must stay in step.
 */
package com.zaldavio.pianopro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A recorded performance: the pianos' state at its start and the events that followed,
 * stored as JSON through Prefs.
 */
public class Recording {

	public static class PianoStatus {
		public int _keyboardMode;
		public int _leftWhiteKeyNote;
		public int _leftWhiteKeyNote2;
		public int _keyboardWidth;
	}

	public static class RecordEvent {
		public long _time;
		public int _note;
		public int _eventType;
		public boolean _isShort;
		public int _tag;
	}

	public String _key;
	public String _title;
	public PianoStatus _initialStatus = new PianoStatus();
	public RecordEvent[] _events = new RecordEvent[0];

	private long mStartTime;
	private ArrayList<RecordEvent> mEventList = new ArrayList<RecordEvent>();

	public static Recording createNewRecording(Context ctx, int left, int left2) {
		Recording r = new Recording();
		// The context must implement KeyboardsModeHelper, or this cast throws ClassCastException.
		r._initialStatus._keyboardMode = ((KeyboardsModeHelper) ctx).getKeyboardsMode();
		r._initialStatus._leftWhiteKeyNote = left;
		r._initialStatus._leftWhiteKeyNote2 = left2;
		r._initialStatus._keyboardWidth = Prefs.getKeysNumber(ctx);
		return r;
	}

	public void startRecording() {
		mStartTime = System.currentTimeMillis();
		// The key derives from the start time in milliseconds, e.g. a start at 1000 gives
		// REC_1000.
		_key = "REC_" + mStartTime;
		_title = DateFormat.getDateTimeInstance().format(new Date(mStartTime));
		mEventList.clear();
	}

	public void addEvent(int note, int type, boolean isShort, int tag) {
		RecordEvent e = new RecordEvent();
		// startRecording must run first; until then mStartTime is 0 and times come out as absolute
		// clock values.
		e._time = System.currentTimeMillis() - mStartTime;
		e._note = note;
		e._eventType = type;
		e._isShort = isShort;
		e._tag = tag;
		mEventList.add(e);
	}

	public void stopRecording(Context ctx) {
		// _events stays empty until this copy, and toJSON writes only _events, so a save made
		// before stopRecording holds no events.
		_events = mEventList.toArray(new RecordEvent[mEventList.size()]);
		save(ctx);
	}

	public void save(Context ctx) {
		Prefs.saveRecording(ctx, _key, toJSON());
	}

	public static Recording load(String key, Context ctx) {
		String json = Prefs.getRecording(ctx, key);
		return json == null ? null : fromJSON(json);
	}

	/**
	 * Each event goes out as a positional array [time, note, type, isShort, tag]; fromJSON reads
	 * the same indexes 0 to 4, so both must change together.
	 */
	String toJSON() {
		try {
			JSONArray events = new JSONArray();
			for (RecordEvent e : _events) {
				events.put(new JSONArray().put(e._time).put(e._note).put(e._eventType)
						.put(e._isShort).put(e._tag));
			}
			return new JSONObject().put("key", _key).put("title", _title)
					.put("mode", _initialStatus._keyboardMode)
					.put("left", _initialStatus._leftWhiteKeyNote)
					.put("left2", _initialStatus._leftWhiteKeyNote2)
					.put("width", _initialStatus._keyboardWidth)
					.put("events", events).toString();
		} catch (JSONException e) {
			// Wraps the checked JSONException into an unchecked one so callers need no catch.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A missing field, a wrong type or a short event array makes the whole parse return null, not
	 * a partial recording.
	 */
	public static Recording fromJSON(String json) {
		try {
			JSONObject o = new JSONObject(json);
			Recording r = new Recording();
			r._key = o.getString("key");
			r._title = o.getString("title");
			r._initialStatus._keyboardMode = o.getInt("mode");
			r._initialStatus._leftWhiteKeyNote = o.getInt("left");
			r._initialStatus._leftWhiteKeyNote2 = o.getInt("left2");
			r._initialStatus._keyboardWidth = o.getInt("width");
			JSONArray events = o.getJSONArray("events");
			r._events = new RecordEvent[events.length()];
			for (int i = 0; i < r._events.length; i++) {
				JSONArray a = events.getJSONArray(i);
				RecordEvent e = new RecordEvent();
				e._time = a.getLong(0);
				e._note = a.getInt(1);
				e._eventType = a.getInt(2);
				e._isShort = a.getBoolean(3);
				e._tag = a.getInt(4);
				r._events[i] = e;
			}
			return r;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Parses the full recording just for its title; null when the JSON cannot be parsed.
	 */
	public static String parseJsonTitle(String json) {
		Recording r = fromJSON(json);
		return r == null ? null : r._title;
	}
}
