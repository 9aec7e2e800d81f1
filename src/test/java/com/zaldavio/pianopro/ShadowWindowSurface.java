/*
 * Lets Robolectric run the app's SurfaceView drawing. getHolder() always returns this shadow's
 * WindowHolder, and the holder's bitmap is sized from the view's layout changes. Attaching
 * registers a single layout listener that calls resize(). Detaching destroys the surface and then
 * runs SurfaceView's real detach. Drawing code locks a fresh FrameCanvas and posts it; the holder
 * stores that canvas as last and increments frames, which tests read to wait for and inspect
 * frames.
 */
package com.zaldavio.pianopro;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The window system's part for a SurfaceView, which Robolectric lacks: the surface is created at
 * the view's size once it is laid out, hands out a Bitmap-backed canvas, and is destroyed when
 * the view leaves its window.
 */
@Implements(SurfaceView.class)
public class ShadowWindowSurface extends ShadowSurfaceView {

	@RealObject
	SurfaceView view;

	final WindowHolder holder = new WindowHolder();

	/**
	 * Guards against a second layout listener on re-attach. A second listener would resize the
	 * holder twice per layout.
	 */
	private boolean listening;

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		if (!listening) {
			listening = true;
			// Turns the new bounds into a size. For example, l=0, r=800, t=0, b=200 gives 800 ×
			// 200.
			view.addOnLayoutChangeListener((View v, int l, int t, int r, int b, int ol, int ot,
					int or, int ob) -> holder.resize(r - l, b - t));
		}
	}

	@Implementation
	protected void onDetachedFromWindow() {
		holder.destroy();
		// @Direct runs SurfaceView's own onDetachedFromWindow, bypassing this shadow, so the
		// view's normal detach work still happens.
		reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}

	/** A canvas that notes the texts and bitmaps drawn on it. */
	static class FrameCanvas extends Canvas {
		final List<String> texts = new ArrayList<String>();
		final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

		FrameCanvas(Bitmap bitmap) {
			super(bitmap);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			super.drawText(text, x, y, paint);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			bitmaps.add(bitmap);
			super.drawBitmap(bitmap, src, dst, paint);
		}
	}

	/** Counts the frames posted and keeps what was drawn on the last one. */
	public static class WindowHolder implements SurfaceHolder {
		/**
		 * The copy-on-write list lets a callback add or remove callbacks while resize or destroy
		 * is looping over them. The volatile fields make values written on a drawing thread
		 * visible to the test thread.
		 */
		private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
		private volatile Bitmap bitmap;
		public volatile int frames;
		public volatile FrameCanvas last;

		void resize(int width, int height) {
			Bitmap old = bitmap;
			// A zero size, or the size already held, sends nothing. surfaceCreated is sent only
			// when no bitmap existed before. So 800×200 followed by 800×200 sends one create and
			// one change, and a later 600×200 sends only a change.
			if (width <= 0 || height <= 0
					|| (old != null && old.getWidth() == width && old.getHeight() == height)) {
				return;
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (Callback c : callbacks) {
				if (old == null) {
					c.surfaceCreated(this);
				}
				c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		void destroy() {
			// Only a live surface is destroyed, so callbacks get one surfaceDestroyed per create.
			// Clearing the bitmap makes lockCanvas return null until a later resize creates the
			// surface again.
			if (bitmap != null) {
				for (Callback c : callbacks) {
					c.surfaceDestroyed(this);
				}
				bitmap = null;
			}
		}

		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		public boolean isCreating() {
			return false;
		}

		/**
		 * Size and format come only from layout, so these setters do nothing.
		 */
		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Canvas lockCanvas() {
			Bitmap b = bitmap;
			// Each lock makes a new canvas, so the recorded texts and bitmaps hold only that
			// frame.
			return b == null ? null : new FrameCanvas(b);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			// The cast relies on the canvas having come from lockCanvas.
			last = (FrameCanvas) canvas;
			frames++;
		}

		public Rect getSurfaceFrame() {
			Bitmap b = bitmap;
			return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight());
		}

		public Surface getSurface() {
			return null;
		}
	}
}
