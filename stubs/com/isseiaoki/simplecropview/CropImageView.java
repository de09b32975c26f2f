/*
 * Small working replacement for the SimpleCropView library, which no registry here serves. It has
 * only the members the app calls: it loads an image from a Uri, draws it fitted into the view with
 * the crop frame outlined, turns and mirrors it, and cuts the frame out to a JPEG. The frame is the
 * largest centred rectangle of the crop mode's ratio, or the whole image for FREE and FIT_IMAGE; it
 * is not dragged by touch.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.isseiaoki.simplecropview.util.Logger;
import com.isseiaoki.simplecropview.util.Utils;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CropImageView extends View {

	public enum CropMode {
		FIT_IMAGE, FREE, SQUARE, RATIO_16_9, RATIO_9_16, CUSTOM
	}

	public enum RotateDegrees {
		ROTATE_90D(90), ROTATE_M90D(-90);

		private final int degrees;

		RotateDegrees(int degrees) {
			this.degrees = degrees;
		}
	}

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The turns and mirrors applied so far, in the order the user chose them. */
	private final Matrix mTransform = new Matrix();
	private final Paint mFramePaint = new Paint();
	private Bitmap mBitmap;
	private CropMode mCropMode = CropMode.FREE;
	private int mRatioX = 1, mRatioY = 1;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(3);
	}

	public Bitmap getImageBitmap() {
		return mBitmap;
	}

	public void setCropMode(CropMode mode) {
		mCropMode = mode;
		invalidate();
	}

	public void setCustomRatio(int ratioX, int ratioY) {
		mCropMode = CropMode.CUSTOM;
		mRatioX = ratioX;
		mRatioY = ratioY;
		invalidate();
	}

	/** ROTATE_90D turns clockwise, ROTATE_M90D counter-clockwise. */
	public void rotateImage(RotateDegrees degrees) {
		mTransform.postRotate(degrees.degrees);
		invalidate();
	}

	public void setFlipHorizontal() {
		mTransform.postScale(-1, 1);
		invalidate();
	}

	public void setFlipVertical() {
		mTransform.postScale(1, -1);
		invalidate();
	}

	/**
	 * Decodes the image at uri on a worker thread, sampled to the screen's longer side, then shows
	 * it and calls onSuccess on the main thread, or onError when the Uri can't be read.
	 */
	public void startLoad(final Uri uri, final LoadCallback callback) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		final int requestSize = Math.max(metrics.widthPixels, metrics.heightPixels);
		EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap loaded = Utils.decodeSampledBitmapFromUri(getContext(), uri, requestSize);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mBitmap = loaded;
							mTransform.reset();
							// A new image brings a layout pass, as an image view's new drawable does.
							requestLayout();
							invalidate();
							callback.onSuccess();
						}
					});
				} catch (Exception e) {
					Logger.e("Could not load " + uri, e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onError();
						}
					});
				}
			}
		});
	}

	/**
	 * Cuts the frame out of the turned and mirrored image on a worker thread. CropCallback gets the
	 * cut bitmap, then it is written to saveUri as a JPEG and SaveCallback gets saveUri. Both report
	 * onError when something fails.
	 */
	public void startCrop(final Uri saveUri, final CropCallback cropCallback, final SaveCallback saveCallback) {
		final Bitmap source = mBitmap;
		final Matrix transform = new Matrix(mTransform);
		final CropMode mode = mCropMode;
		final int ratioX = mRatioX, ratioY = mRatioY;
		EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				OutputStream out = null;
				try {
					Bitmap turned = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), transform, true);
					Rect frame = getFrame(mode, ratioX, ratioY, turned.getWidth(), turned.getHeight());
					final Bitmap cropped = Bitmap.createBitmap(turned, frame.left, frame.top, frame.width(), frame.height());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							cropCallback.onSuccess(cropped);
						}
					});
					out = getContext().getContentResolver().openOutputStream(saveUri);
					cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							saveCallback.onSuccess(saveUri);
						}
					});
				} catch (Exception e) {
					Logger.e("Could not crop to " + saveUri, e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							cropCallback.onError();
							saveCallback.onError();
						}
					});
				} finally {
					Utils.closeQuietly(out);
				}
			}
		});
	}

	/**
	 * The largest rectangle of the mode's ratio centred in a width x height image, or the whole
	 * image for FREE and FIT_IMAGE.
	 */
	private static Rect getFrame(CropMode mode, int ratioX, int ratioY, int width, int height) {
		float rx, ry;
		switch (mode) {
		case SQUARE:
			rx = ry = 1;
			break;
		case RATIO_16_9:
			rx = 16;
			ry = 9;
			break;
		case RATIO_9_16:
			rx = 9;
			ry = 16;
			break;
		case CUSTOM:
			rx = ratioX;
			ry = ratioY;
			break;
		default:
			return new Rect(0, 0, width, height);
		}
		int frameWidth = width;
		int frameHeight = Math.round(width * ry / rx);
		if (frameHeight > height) {
			frameHeight = height;
			frameWidth = Math.round(height * rx / ry);
		}
		int left = (width - frameWidth) / 2;
		int top = (height - frameHeight) / 2;
		return new Rect(left, top, left + frameWidth, top + frameHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null) {
			return;
		}
		RectF bounds = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mTransform.mapRect(bounds);
		float scale = Math.min(getWidth() / bounds.width(), getHeight() / bounds.height());
		Matrix fit = new Matrix();
		fit.setScale(scale, scale);
		fit.postTranslate((getWidth() - bounds.width() * scale) / 2, (getHeight() - bounds.height() * scale) / 2);

		Matrix matrix = new Matrix(mTransform);
		matrix.postTranslate(-bounds.left, -bounds.top);
		matrix.postConcat(fit);
		canvas.drawBitmap(mBitmap, matrix, null);

		RectF frame = new RectF(getFrame(mCropMode, mRatioX, mRatioY, (int) bounds.width(), (int) bounds.height()));
		fit.mapRect(frame);
		canvas.drawRect(frame, mFramePaint);
	}
}
