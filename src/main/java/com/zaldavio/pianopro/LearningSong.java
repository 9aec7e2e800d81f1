/*
 * Turns a learn-mode song's JSON text into a LearningSong whose events keep the order of the file,
 * each event holding its type, its data and its note indexes.
 */
package com.zaldavio.pianopro;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * A song for the learn mode, read from a JSON *.learning file:
 * {"title", "author", "left_key" (1 to 88), "interval" (ms between events),
 * "events": [{"type": 0, "notes": [key indexes 0 to 87]}, {"type": 4, "data": ms}, {"type": 3}]}
 */
public class LearningSong {

	/**
	 * One entry of the events array; _notes starts as an empty array, so events with no "notes"
	 * key, such as type 4 or 3, still have a non-null array to loop over.
	 */
	public static class ChordEvent {
		public int _eventType;
		public int[] _notes = new int[0];
		public int _data;

		@Override
		public String toString() {
			return "type " + _eventType + " notes " + Arrays.toString(_notes) + " data " + _data;
		}
	}

	public String _title;
	public String _author;
	public int _left_key;
	public int _chord_interval;
	public ChordEvent[] _events;

	/**
	 * Text that is not JSON, or that lacks a required key or has one of the wrong type, raises
	 * JSONException and yields null, so callers must check for null; no value is range-checked.
	 */
	public static LearningSong fromString(String content) {
		try {
			JSONObject o = new JSONObject(content);
			LearningSong song = new LearningSong();
			song._title = o.getString("title");
			song._author = o.getString("author");
			song._left_key = o.getInt("left_key");
			song._chord_interval = o.getInt("interval");
			JSONArray events = o.getJSONArray("events");
			song._events = new ChordEvent[events.length()];
			for (int i = 0; i < song._events.length; i++) {
				JSONObject e = events.getJSONObject(i);
				ChordEvent event = new ChordEvent();
				event._eventType = e.getInt("type");
				// optInt gives 0 when "data" is absent, as for a plain chord.
				event._data = e.optInt("data");
				JSONArray notes = e.optJSONArray("notes");
				if (notes != null) {
					event._notes = new int[notes.length()];
					for (int n = 0; n < event._notes.length; n++) {
						event._notes[n] = notes.getInt(n);
					}
				}
				song._events[i] = event;
			}
			return song;
		} catch (JSONException e) {
			return null;
		}
	}
}
