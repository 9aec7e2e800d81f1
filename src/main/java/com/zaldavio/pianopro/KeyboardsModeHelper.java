/*
 * Lets an implementer report whether recording is on, the current keyboards mode and the current
 * Recording.
 */
package com.zaldavio.pianopro;

public interface KeyboardsModeHelper {
	
	public boolean isRecording();
	public int getKeyboardsMode();
	public Recording getRecording();
	
}
