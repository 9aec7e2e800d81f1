/*
 * One piano key: its note, whether it is white, whether it is pressed, and the rectangle draw last
 * computed for it. draw recomputes that rectangle on every call from the visible window and the
 * key size, then paints the up or down bitmap and, if asked, a note label.
 */
package com.zaldavio.pianopro.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zaldavio.pianopro.GameResources;
import com.zaldavio.pianopro.KeyBoards;

/**
 * One of the 88 piano keys, 0 = A0 to 87 = C8.
 */
public class Key {

	private static final String[] NAMES = { "A", "A#", "B", "C", "C#", "D",
			"D#", "E", "F", "F#", "G", "G#" };

	public int note;

	public boolean isWhite;

	public int mLeft;

	public int mTop;

	public int mWidth;

	public int mHeight;

	private boolean mPressed;

	public Key(int note) {
		this.note = note;
		// a white key is the key its own white index leads back to
		isWhite = KeyBoards.calculateKeyBoardKey(KeyBoards.calculateWhiteKey(note)) == note;
	}

	public void onPress() {
		mPressed = true;
	}

	public void onRelease() {
		mPressed = false;
	}

	public void draw(Canvas canvas, int leftKey, int leftWhiteKey, int rightKey,
			int keyWidth, int keyHeight, int visibleKeyNum, boolean drawLabel) {
		Bitmap bitmap;
		if (isWhite) {
			// White keys sit side by side from the left white key: white index 25, leftWhiteKey 23
			// and keyWidth 100 give mLeft 200.
			mLeft = (KeyBoards.calculateWhiteKey(note) - leftWhiteKey) * keyWidth;
			mWidth = keyWidth;
			mHeight = keyHeight;
			bitmap = mPressed ? GameResources.whiteKeyDownBitmap : GameResources.whiteKeyUpBitmap;
		} else {
			// centred on the line after the white key on its left, as NoteChannel drops its notes
			mWidth = (int) (keyWidth * 0.6F);
			// E.g. keyWidth 100 gives mWidth 60; if the key to its left has white index 24 and
			// leftWhiteKey is 23, mLeft is (24 - 23 + 1) * 100 - 30 = 170.
			mLeft = (KeyBoards.calculateWhiteKey(note - 1) - leftWhiteKey + 1) * keyWidth - mWidth / 2;
			mHeight = (int) (keyHeight * 0.6F);
			bitmap = mPressed ? GameResources.blackKeyDownBitmap : GameResources.blackKeyUpBitmap;
		}
		mTop = 0;
		// The rectangle is updated before this check, so keys out of view still hold current
		// bounds; drawing is skipped only beyond one key outside the visible range, which lets
		// partly visible neighbours still draw.
		if (note < leftKey - 1 || note > rightKey + 1) {
			return;
		}
		Rect rect = new Rect(mLeft, mTop, mLeft + mWidth, mTop + mHeight);
		canvas.drawBitmap(bitmap, null, rect, null);
		if (drawLabel) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.GRAY);
			paint.setTextSize(keyWidth / 3);
			// The name comes from note % 12 and the octave from (note + 9) / 12: note 39 gives
			// NAMES[3] = "C" and 48 / 12 = 4, so "C4"; note 0 gives "A0".
			canvas.drawText(NAMES[note % 12] + (note + 9) / 12, mLeft + 2, mTop + mHeight - 4, paint);
		}
	}
}
