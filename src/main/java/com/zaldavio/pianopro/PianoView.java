/*
 * Once inflated, hands this piano's keyboard child to its navigator child, so the navigator moves
 * these keys and no others.
 */
package com.zaldavio.pianopro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One piano: the Navigator above its KeyBoards, bound together once inflated.
 */
public class PianoView extends LinearLayout {

	KeyBoards mKeyboards;

	public PianoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mKeyboards = (KeyBoards) findViewById(R.id.keyboard);
		Navigator navigator = (Navigator) findViewById(R.id.navigator);
		navigator.bindKeyboards(mKeyboards);
	}
}
