/*
 * Shows video frames on an Android SurfaceView, either scaled to cover the view with a centred
 * crop or fitted inside it on white, and shows a placeholder picture from resources while the
 * static-image flag is set. When the surface is created, each constructor's callback paints once,
 * hands the view to AmsipTask and sets running. When the surface is destroyed, the callback clears
 * running, unregisters and recycles the frame bitmap. Frames pass through lockIncomingImage, which
 * returns a bitmap sized to the source frame and works out its on-screen size, then
 * unlockIncomingImage, which draws that same bitmap through onDraw. Both frame methods and the
 * recycle step hold the object's monitor.
 */
package com.beldanix.amsip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evletra.expert.R;

public class VideoDisplay extends SurfaceView {
	private final String mTag = "VideoDisplay";
	/**
	 * Frame bitmap at the source resolution, not the screen size; it is replaced in
	 * lockIncomingImage and recycled in surfaceDestroyed, both under the object's monitor.
	 */
	private Bitmap mIncomingImage;
	/**
	 * Placeholder built lazily by the first onDraw with the static flag set, then kept and reused,
	 * including in the white no-frame case.
	 */
	private Bitmap mStaticImage = null;
	private boolean mShowStaticImage = false;
	private boolean running = false;
	/**
	 * Size the frame should take on screen, set by lockIncomingImage; in crop mode it can exceed
	 * the view, and onDraw uses that to choose which side to trim.
	 */
	private int onscreen_width = 0;
	private int onscreen_height = 0;
	private final int android_scaling = 0;
	/**
	 * Value 1 selects crop (fill the view, trim the overflow); any other value selects fit (white
	 * margins). Nothing here changes it from 1.
	 */
	private int android_crop = 1;
	/**
	 * View size last used to lay out the frame; a value of 0 forces the bitmap and layout to be
	 * rebuilt on the next frame.
	 */
	private int mScreenSizeWidth;
	private int mScreenSizeHeight;
	/**
	 * Reused across frames so onDraw does not allocate two Rects per frame.
	 */
	private Rect orig = null;
	private Rect dest = null;
	private int ratiow = 0;
	private int ratioh = 0;
	private final SurfaceHolder holder;

	public VideoDisplay(final Context context) {
		super(context);
		this.holder = this.getHolder();
		this.holder.addCallback(new SurfaceHolder.Callback() {
			// Paints once so a new surface shows white or the placeholder before any frame
			// arrives; exceptions are swallowed so registration still happens. running becomes
			// true only when an AmsipTask exists, otherwise every frame call returns null and
			// draws nothing.
			@SuppressLint("WrongCall")
			public void surfaceCreated(final SurfaceHolder holder) {
				try {
					final Canvas c = holder.lockCanvas(null);
					VideoDisplay.this.onDraw(c);
					holder.unlockCanvasAndPost(c);
				} catch (final Exception e) {
				}
				final AmsipTask _amsipTask = AmsipTask.getAmsipTask();
				if (_amsipTask != null) {
					_amsipTask.setvideodisplay(VideoDisplay.this);
					VideoDisplay.this.running = true;
					Log.i(VideoDisplay.this.mTag, "videoout: VideoDisplay provided (2)");
				}
			}

			// Size changes are detected instead in lockIncomingImage, which compares the view size
			// on every frame.
			public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
			}

			public void surfaceDestroyed(final SurfaceHolder holder) {
				// Teardown runs only when an AmsipTask exists; otherwise running and the bitmap
				// are left as they are.
				final AmsipTask _amsipTask = AmsipTask.getAmsipTask();
				if (_amsipTask != null) {
					// Clears running before the bitmap is recycled, so lockIncomingImage and
					// unlockIncomingImage stop touching it first; the recycle waits for a frame
					// that they are handling.
					VideoDisplay.this.running = false;
					Log.i(VideoDisplay.this.mTag, "videoout: VideoDisplay removed");
					_amsipTask.setvideodisplay(null);
					synchronized (VideoDisplay.this) {
						if (VideoDisplay.this.mIncomingImage != null) {
							VideoDisplay.this.mIncomingImage.recycle();
						}
						VideoDisplay.this.mIncomingImage = null;
					}
				}
			}
		});
	}

	/**
	 * Same callbacks as the one-argument constructor, for inflation from layout XML.
	 */
	public VideoDisplay(final Context context, AttributeSet attrset) {
		super(context, attrset);
		this.holder = this.getHolder();
		this.holder.addCallback(new SurfaceHolder.Callback() {

			@SuppressLint("WrongCall")
			public void surfaceCreated(final SurfaceHolder holder) {
				try {
					final Canvas c = holder.lockCanvas(null);
					VideoDisplay.this.onDraw(c);
					holder.unlockCanvasAndPost(c);
				} catch (final Exception e) {
				}
				final AmsipTask _amsipTask = AmsipTask.getAmsipTask();
				if (_amsipTask != null) {
					_amsipTask.setvideodisplay(VideoDisplay.this);
					VideoDisplay.this.running = true;
					Log.i(VideoDisplay.this.mTag, "videoout: VideoDisplay provided");
				}
			}

			public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
			}

			public void surfaceDestroyed(final SurfaceHolder holder) {
				final AmsipTask _amsipTask = AmsipTask.getAmsipTask();
				if (_amsipTask != null) {
					VideoDisplay.this.running = false;
					Log.i(VideoDisplay.this.mTag, "videoout: VideoDisplay removed");
					_amsipTask.setvideodisplay(null);
					synchronized (VideoDisplay.this) {
						if (VideoDisplay.this.mIncomingImage != null) {
							VideoDisplay.this.mIncomingImage.recycle();
						}
						VideoDisplay.this.mIncomingImage = null;
					}
				}
			}
		});
	}

	/**
	 * Uses the placeholder as is if it fits the view; otherwise scales by the smaller fit factor,
	 * then to 75%, keeping aspect ratio. Example: 400x300 in a 200x300 view gives factors 0.5 and
	 * 1.0, so 0.5 is used and the result truncates to 150x112.
	 */
	private void buildStaticImage() {
		final Bitmap staticImageOrig = BitmapFactory.decodeResource(this.getResources(), R.drawable.video_off_placeholder);
		final int siWidth = staticImageOrig.getWidth();
		final int siHeight = staticImageOrig.getHeight();

		final int scWidth = this.findViewById(R.id.video_view2).getWidth();
		final int scHeight = this.findViewById(R.id.video_view2).getHeight();

		if ((siWidth <= scWidth) && (siHeight <= scHeight)) {
			this.mStaticImage = staticImageOrig;
		} else {
			final float wFactor = (float) scWidth / siWidth;
			final float hFactor = (float) scHeight / siHeight;
			final float factor = (wFactor < hFactor) ? wFactor : hFactor;
			this.mStaticImage = Bitmap.createScaledBitmap(staticImageOrig, (int) (0.75F * factor * siWidth), (int) (0.75F * factor * siHeight), true);
		}
	}

	/**
	 * Euclid's algorithm: gcd(640, 480) steps to (480, 160), then (160, 0), and returns 160.
	 */
	private static int gcd(final int m, final int n) {
		return (n != 0) ? gcd(n, m % n) : m;
	}

	/**
	 * Stores width:height in lowest terms, so 640x480 becomes 4x3. Both arguments must be
	 * positive; a zero makes the divisor or a ratio zero, and a later division throws
	 * ArithmeticException.
	 */
	private void reduce(final int num, final int denom) {
		final int divisor = gcd(num, denom);
		this.ratiow = num / divisor;
		this.ratioh = denom / divisor;
	}

	/**
	 * Only sets the flag; the picture changes on the next onDraw.
	 */
	public void setShowStaticImage(boolean show) {
		this.mShowStaticImage = show;
	}

	public boolean isStaticImageShowing() {
		return this.mShowStaticImage;
	}

	/**
	 * Returns null while not running. Otherwise the current bitmap is reused unless it is missing,
	 * its size differs from the request, or the view was resized. In those cases the on-screen
	 * size is recomputed and a new RGB_565 bitmap of exactly width x height is allocated. Pixels
	 * written into the returned bitmap before unlockIncomingImage are what get drawn.
	 */
	public synchronized Bitmap lockIncomingImage(final int width, final int height) {
		Bitmap bitmap = null;
		if (this.running) {
			int wtmp = 0;
			int htmp = 0;
			// A resize zeroes mScreenSizeWidth, which the next test treats as a request to
			// rebuild.
			if ((this.mScreenSizeWidth != this.findViewById(R.id.video_view2).getWidth()) || (this.mScreenSizeHeight != this.findViewById(R.id.video_view2).getHeight())) {
				this.mScreenSizeWidth = 0;
			}
			if ((this.mIncomingImage == null) || (this.mIncomingImage.getWidth() != width) || (this.mIncomingImage.getHeight() != height) || (this.mScreenSizeWidth == 0)) {
				Log.i(this.mTag, "videoout: Creating bitmap");
				// Snaps the view size down to multiples of the ratio, then grows the short side so
				// the frame covers the view. Example: 4x3 into 1080x1920 keeps 1080 and 1920;
				// 4*1920 is not below 3*1080, so width becomes 4*1920/3 = 2560, wider than the
				// view, and onDraw trims the sides.
				if (this.android_crop == 1) {
					this.reduce(width, height);
					Log.i(this.mTag, "videoout: transform " + width + "x" + height + " ratio " + this.ratiow + "x" + this.ratioh);
					this.mScreenSizeWidth = this.findViewById(R.id.video_view2).getWidth();
					this.mScreenSizeHeight = this.findViewById(R.id.video_view2).getHeight();
					Log.i(this.mTag, "videoout: transform " + width + "x" + height + " into " + this.mScreenSizeWidth + "x" + this.mScreenSizeHeight);
					wtmp = this.mScreenSizeWidth / this.ratiow;
					wtmp *= this.ratiow;
					htmp = this.mScreenSizeHeight / this.ratioh;
					htmp *= this.ratioh;
					if ((this.ratiow * htmp) < (this.ratioh * wtmp)) {
						htmp = (this.ratioh * wtmp) / this.ratiow;
					} else {
						wtmp = (this.ratiow * htmp) / this.ratioh;
					}
					Log.i(this.mTag, "videoout: transform " + width + "x" + height + " final size " + wtmp + "x" + htmp);
				} else {
					// Same math with the comparison reversed, so the long side shrinks: 4x3 into
					// 1080x1920 gives height 3*1080/4 = 810, a 1080x810 frame.
					this.reduce(width, height);
					Log.i(this.mTag, "videoout: transform " + width + "x" + height + " ratio " + this.ratiow + "x" + this.ratioh);

					final int mVideoViewWidth = this.findViewById(R.id.video_view2).getWidth();
					final int mVideoViewHeight = this.findViewById(R.id.video_view2).getHeight();
					Log.i(this.mTag, "videoout: transform " + width + "x" + height + " into " + mVideoViewWidth + "x" + mVideoViewHeight);

					wtmp = mVideoViewWidth / this.ratiow;
					wtmp *= this.ratiow;
					htmp = mVideoViewHeight / this.ratioh;
					htmp *= this.ratioh;
					if ((this.ratiow * htmp) > (this.ratioh * wtmp)) {
						htmp = (this.ratioh * wtmp) / this.ratiow;
					} else {
						wtmp = (this.ratiow * htmp) / this.ratioh;
					}
					Log.i(this.mTag, "videoout: transform " + width + "x" + height + " final size " + wtmp + "x" + htmp);

					// limit the size on old versions to avoid a crash at memory allocation
					if ((wtmp > (width * 3)) && (Build.VERSION.SDK_INT < 11)) {
						wtmp = width * 3;
						htmp = height * 3;
						Log.i(this.mTag, "videoout: transform " + width + "x" + height + " final size reduced to " + wtmp + "x" + htmp);
					}

					// On API 8 and below the display size is clamped to twice the source when the
					// fit exceeds that, and to the source size otherwise.
					if (Build.VERSION.SDK_INT <= 8) {
						this.onscreen_width = width;
						this.onscreen_height = height;
						if (wtmp > (width * 2)) {
							wtmp = width * 2;
							htmp = height * 2;
							Log.i(this.mTag, "videoout: transform " + width + "x" + height + " final size reduced to " + wtmp + "x" + htmp);
						} else {
							wtmp = width;
							htmp = height;
							Log.i(this.mTag, "videoout: transform " + width + "x" + height + " final size reduced to " + wtmp + "x" + htmp);
						}
					} // if SDK_INT
				} // crop or not-crop
				// The on-screen size is stored before allocation; if createBitmap throws, the null
				// bitmap makes this call return null, onDraw paint white, and the next call retry.
				try {
					this.onscreen_width = wtmp;
					this.onscreen_height = htmp;
					this.mIncomingImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				} catch (final Exception e) {
					this.mIncomingImage = null;
					Log.e(this.mTag, "Bitmap.createBitmap failed -- Exception: " + e.getMessage());
				}
			}
			bitmap = this.mIncomingImage;
		}
		return bitmap;
	}

	/* draw the incoming image onto the surface */
	@SuppressLint("WrongCall")
	public synchronized void unlockIncomingImage() {
		// Sharing the monitor with the recycle in surfaceDestroyed keeps the bitmap alive during
		// the draw; the finally posts the canvas even if onDraw throws, and exceptions are
		// printed, not rethrown.
		try {
			if (this.running) {
				final Canvas c = this.holder.lockCanvas(null);
				try {
					this.onDraw(c);
				} finally {
					this.holder.unlockCanvasAndPost(c);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static flag set: the centred placeholder is drawn without clearing first, which needs the
	 * view measured to build it. No frame: white plus the placeholder if already built. Otherwise
	 * the frame is drawn in crop or fit mode.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		if (this.mShowStaticImage) {
			if (this.mStaticImage == null) {
				this.buildStaticImage();
			}
			final int posx = (this.getWidth() - this.mStaticImage.getWidth()) / 2;
			final int posh = (this.getHeight() - this.mStaticImage.getHeight()) / 2;
			canvas.drawBitmap(this.mStaticImage, posx, posh, null); // Draw this in the middle
		} else if (this.mIncomingImage == null) {
			canvas.drawColor(Color.WHITE);
			if (this.mStaticImage != null) {
				final int posx = (this.getWidth() - this.mStaticImage.getWidth()) / 2;
				final int posh = (this.getHeight() - this.mStaticImage.getHeight()) / 2;
				canvas.drawBitmap(this.mStaticImage, posx, posh, null);
			}
		} else { // mIncomingImage is not null
			if (this.android_crop == 1) {

				final int final_orig_width;
				final int final_orig_height;

				// An overflowing width keeps the full source height and takes a width matching the
				// view's aspect; otherwise full width is kept and height trimmed. Continuing
				// 640x480 in 1080x1920: 480*1080/1920 = 270, so source columns 185 to 455 fill the
				// view.
				if (this.onscreen_width > this.getWidth()) {
					final_orig_width = this.mIncomingImage.getHeight() * this.mScreenSizeWidth / this.mScreenSizeHeight;
					final_orig_height = this.mIncomingImage.getHeight();
				} else {
					final_orig_width = this.mIncomingImage.getWidth();
					final_orig_height = this.mIncomingImage.getWidth() * this.mScreenSizeHeight / this.mScreenSizeWidth;
				}

				final int posx = (this.mIncomingImage.getWidth() - final_orig_width) / 2;
				final int post = (this.mIncomingImage.getHeight() - final_orig_height) / 2;
				final int posr = ((this.mIncomingImage.getWidth() - final_orig_width) / 2) + final_orig_width;
				final int posb = ((this.mIncomingImage.getHeight() - final_orig_height) / 2) + final_orig_height;

				if ((this.orig != null) && (this.dest != null)) {
					this.orig.set(posx, post, posr, posb);
					this.dest.set(0, 0, this.getWidth(), this.getHeight());
				} else {
					this.orig = new Rect(posx, post, posr, posb);
					this.dest = new Rect(0, 0, this.getWidth(), this.getHeight());
				}
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(this.mIncomingImage, this.orig, this.dest, null);
				this.postInvalidate();
			} else {
				// The whole frame is scaled into an onscreen_width x onscreen_height box centred
				// on white; 1080x810 in 1080x1920 leaves 555 pixels above and below.
				final int posx = (this.getWidth() - this.onscreen_width) / 2;
				final int post = (this.getHeight() - this.onscreen_height) / 2;
				final int posr = ((this.getWidth() - this.onscreen_width) / 2) + this.onscreen_width;
				final int posb = ((this.getHeight() - this.onscreen_height) / 2) + this.onscreen_height;

				if ((this.orig != null) && (this.dest != null)) {
					this.orig.set(0, 0, this.mIncomingImage.getWidth(), this.mIncomingImage.getHeight());
					this.dest.set(posx, post, posr, posb);
				} else {
					this.orig = new Rect(0, 0, this.mIncomingImage.getWidth(), this.mIncomingImage.getHeight());
					this.dest = new Rect(posx, post, posr, posb);
				}
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(this.mIncomingImage, this.orig, this.dest, null);
				this.postInvalidate();
			}
		}
	}
}
