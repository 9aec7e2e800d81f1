/*
 * Connects a row of four arrow buttons and an overview bar to one KeyBoards object. After
 * inflation, init finds the child views and sets click handlers that step or fast-step the
 * keyboard in either direction. bindKeyboards later provides the keyboard, makes the overview bar
 * its move listener and gives the bar the keyboard for touch jumps. The fast arrows can be tinted
 * red and cleared on demand.
 */
package com.zaldavio.pianopro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Navigator extends LinearLayout {

	private ImageView mFastForwardKey;
	private ImageView mForwardKey;
	private ImageView mFastReverseKey;
	private ImageView mReverseKey;

	private OverviewBar mOverViewBar;

	private KeyBoards mKeyBoards;

	public Navigator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Navigator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	/**
	 * Must be called after inflation finishes, because it uses the overview bar found in init.
	 */
	public void bindKeyboards(KeyBoards keyboards) {
		mKeyBoards = keyboards;
		mKeyBoards.setOnMovedListener(mOverViewBar);

		mOverViewBar.bindKeyboards(mKeyBoards);

	}

	/**
	 * Each click handler checks mKeyBoards, so clicks before bindKeyboards are ignored.
	 */
	private void init() {

		mOverViewBar = (OverviewBar) findViewById(R.id.overview);

		mFastForwardKey = (ImageView) findViewById(R.id.ff_arrow);
		mFastForwardKey.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mKeyBoards != null) {
					mKeyBoards.fastForwardKeyboard();
				}
			}
		});

		mForwardKey = (ImageView) findViewById(R.id.f_arrow);
		mForwardKey.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mKeyBoards != null) {
					mKeyBoards.forwardKeyboard();
				}
			}
		});

		mFastReverseKey = (ImageView) findViewById(R.id.rr_arrow);
		mFastReverseKey.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mKeyBoards != null) {
					mKeyBoards.fastRevertKeyBoard();
				}
			}
		});

		mReverseKey = (ImageView) findViewById(R.id.r_arrow);
		mReverseKey.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mKeyBoards != null) {
					mKeyBoards.revertKeyBoard();
				}
			}
		});

	}

	/**
	 * Removes the red tint from both fast arrows and redraws them; the single-step arrows are
	 * never tinted.
	 */
	public void clearHighlightArrow() {
		mFastForwardKey.clearColorFilter();
		mFastReverseKey.clearColorFilter();
		mFastForwardKey.invalidate();
		mFastReverseKey.invalidate();
	}

	public void highlightFastBackwardArrow() {
		Log.e("Navigator", "Highlight FB Arrow");
		// DARKEN keeps the darker of each pixel and red, tinting the arrow without replacing its
		// shape.
		mFastReverseKey.setColorFilter(Color.RED, PorterDuff.Mode.DARKEN);
	}

	public void highlightFastForwardArrow() {
		Log.e("Navigator", "Highlight FF Arrow");
		mFastForwardKey.setColorFilter(Color.RED, PorterDuff.Mode.DARKEN);
	}
}
