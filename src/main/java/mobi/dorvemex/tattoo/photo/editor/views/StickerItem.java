/*
 * Represents one sticker on an EditorView, with its asset bitmap, a placement Matrix, selection
 * and lock state, and a Paint whose colour filter comes either from the
 * hue/saturation/brightness/contrast/opacity adjustments or from one flat colour. The adjustment
 * setters rebuild that filter through Common, and setColor replaces it. The transform methods move
 * the matrix in small fixed steps. Hit tests, size queries and the selection outline all map the
 * untransformed bounds through the matrix into the shared scratch rect mappedBounds, so each
 * yields an axis-aligned box.
 */
package mobi.dorvemex.tattoo.photo.editor.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

import mobi.dorvemex.tattoo.photo.editor.util.Common;

public class StickerItem {
	/**
	 * Each array holds two range ends followed by the neutral value; updateValues skips any
	 * adjustment that equals its index-2 entry.
	 */
	public static final class Consts {
		public static final int[] OPACITY = new int[] { 25, 255, 255 };
		public static final int[] HUE = new int[] { -100, 100, 0 };
		public static final int[] SATURATION = new int[] { -100, 100, 0 };
		public static final int[] BRIGHTNESS = new int[] { -100, 100, 0 };
		public static final int[] CONTRAST = new int[] { -100, 100, 0 };
	}
	final EditorView view;
	public final String mAssetPath;
	public final int mElementId;
	Bitmap stickerBitmap;

	final Matrix matrix, matrixTemp = new Matrix();
	final private int myWidth, myHeight;
	// FOR SELECTION
	boolean selected = false;
	private final RectF mappedBounds = new RectF();
	private final RectF bounds = new RectF();
	final Paint paint = new Paint();
	private final ColorMatrix colorMatrix = new ColorMatrix();
	/**
	 * -1 means no flat colour; otherwise it is an index into Common.progressColors. Each
	 * adjustment setter resets it to -1.
	 */
	int mColor = -1;
	int mHue = Consts.HUE[2], mSaturation = Consts.SATURATION[2],
			mBrightness = Consts.BRIGHTNESS[2], mContrast = Consts.CONTRAST[2];
	float mOpacity = Consts.OPACITY[1];
	boolean mLocked = false;

	/**
	 * An elementId of -1 takes the view's next stickerIndex and advances it. The longer side is
	 * scaled to half the view rect and the result centred. Example: in a 1000x800 rect, a 400x200
	 * bitmap gets scale 1.25, becomes 500x250, and is moved to (250, 275).
	 */
	StickerItem(final EditorView photoEditorView, final String pAsset, int elementId) {
		view = photoEditorView;
		stickerBitmap = null;
		if (elementId == -1) {
			mElementId = view.stickerIndex++;
		} else {
			mElementId = elementId;
		}
		mAssetPath = pAsset;
		matrix = new Matrix();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		stickerBitmap = Common.loadAssetBitmap(view.mContext, mAssetPath);

		myWidth = stickerBitmap.getWidth();
		myHeight = stickerBitmap.getHeight();
		float scale;
		if (myWidth > myHeight) {
			scale = view.mRect.width() / 2f / myWidth;
		} else {
			scale = view.mRect.height() / 2f / myHeight;
		}
		matrix.postScale(scale, scale);
		matrix.postTranslate(
				(view.mRect.width() - (int) (myWidth * scale)) / 2,
				(view.mRect.height() - (int) (myHeight * scale)) / 2);

		// Untransformed bounds. mappedBounds is scratch space for bounds mapped through matrix;
		// after a rotation these are axis-aligned bounding boxes.
		bounds.set(0, 0, myWidth, myHeight);
		// With all defaults, including opacity 255, every adjustment is skipped, so the filter
		// starts as the identity matrix.
		updateValues();
	}

	/**
	 * Locked stickers never report a hit, so they can't be picked by touch.
	 */
	final boolean isIntersect(PointF pF) {
		boolean ret = false;
		if (!mLocked) {
			mappedBounds.set(bounds);
			matrix.mapRect(mappedBounds);
			ret = mappedBounds.contains(pF.x, pF.y);
		}
		return ret;
	}

	/**
	 * Rebuilds the matrix from scratch in a fixed order, then installs it, replacing any
	 * PorterDuff filter set by setColor.
	 */
	private void updateValues() { // USED FOR COLOR FILTERS
		colorMatrix.reset();
		if (mHue != Consts.HUE[2])
			Common.updateHue(colorMatrix, mHue);
		if (mSaturation != Consts.SATURATION[2])
			Common.updateSaturation(colorMatrix, mSaturation);
		if (mBrightness != Consts.BRIGHTNESS[2])
			Common.updateBrightness(colorMatrix, mBrightness);
		if (mContrast != Consts.CONTRAST[2])
			Common.updateContrast(colorMatrix, mContrast);
		if (mOpacity != Consts.OPACITY[2])
			Common.updateOpacity(colorMatrix, mOpacity);
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
	}

	public final int getHue() {
		return mHue;
	}

	/**
	 * Choosing an adjustment leaves flat-colour mode: it clears mColor and restores full paint
	 * alpha, which setColor had set to the opacity. An unchanged value does nothing.
	 */
	final void setHue(final int p) {
		if (p != mHue) {
			mHue = p;
			mColor = -1;
			paint.setAlpha(255);
			updateValues();
		}
	}

	public final int getSaturation() {
		return mSaturation;
	}

	final void setSaturation(final int p) {
		if (p != mSaturation) {
			mSaturation = p;
			mColor = -1;
			paint.setAlpha(255);
			updateValues();
		}
	}

	public final int getBrightness() {
		return mBrightness;
	}

	final void setBrightness(final int p) {
		if (p != mBrightness) {
			mBrightness = p;
			mColor = -1;
			paint.setAlpha(255);
			updateValues();
		}
	}

	public final int getContrast() {
		return mContrast;
	}

	final void setContrast(int p) {
		if (p != mContrast) {
			mContrast = p;
			mColor = -1;
			paint.setAlpha(255);
			updateValues();
		}
	}

	public final int getOpacity() {
		return (int) mOpacity;
	}

	/**
	 * Always rebuilds the matrix. If a flat colour is active, it is reapplied, because
	 * updateValues just replaced that filter and colour mode carries opacity in the paint alpha.
	 */
	final void setOpacity(final int p) {
		mOpacity = p;
		updateValues();
		if (mColor != -1) {
			setColor(mColor);
		}
	}

	/**
	 * SRC_IN keeps each pixel's alpha and replaces its colour with the chosen one; opacity then
	 * goes into the paint alpha.
	 */
	final void setColor(final int p) {
		if (p == -1)
			return;
		mColor = p;
		paint.setColorFilter(new PorterDuffColorFilter(Common.progressColors[p],
				PorterDuff.Mode.SRC_IN));
		paint.setAlpha((int) mOpacity);
	}

	public int getColor() {
		return mColor;
	}

	final int getMWidth() {
		mappedBounds.set(bounds);
		matrix.mapRect(mappedBounds);
		return (int) mappedBounds.width();
	}

	final int getMHeight() {
		mappedBounds.set(bounds);
		matrix.mapRect(mappedBounds);
		return (int) mappedBounds.height();
	}

	final int getMLeft() {
		mappedBounds.set(bounds);
		matrix.mapRect(mappedBounds);
		return (int) mappedBounds.left;
	}

	final int getMTop() {
		mappedBounds.set(bounds);
		matrix.mapRect(mappedBounds);
		return (int) mappedBounds.top;
	}

	/**
	 * Flips the lock and returns the new state.
	 */
	final boolean getLockedToggle() {
		mLocked = !mLocked;
		return mLocked;
	}

	public final boolean isLocked() {
		return mLocked;
	}

	/**
	 * Turns one degree about the centre of the current bounding box; rotatePos does the same in
	 * the other direction.
	 */
	final void rotateNeg() {
		matrix.postRotate(-1, getMLeft() + getMWidth() / 2, getMTop()
				+ getMHeight() / 2);
	}

	final void rotatePos() {
		matrix.postRotate(1, getMLeft() + getMWidth() / 2, getMTop()
				+ getMHeight() / 2);
	}

	/**
	 * preScale mirrors in bitmap space about the bitmap centre, before placement, so the sticker
	 * flips in place instead of jumping.
	 */
	final void flipVertical() {
		matrix.preScale(1.0f, -1.0f, myWidth / 2, myHeight / 2);
	}

	final void flipHorizontal() {
		matrix.preScale(-1.0f, 1.0f, myWidth / 2, myHeight / 2);
	}

	/**
	 * Shrinks by 0.5% per call about the box centre, e.g. 200 px wide becomes 199; scaleUp grows
	 * by the same step.
	 */
	final void scaleDown() {
		matrix.postScale(.995f, .995f, getMLeft() + getMWidth() / 2, getMTop()
				+ getMHeight() / 2);
	}

	final void scaleUp() {
		matrix.postScale(1.005f, 1.005f, getMLeft() + getMWidth() / 2, getMTop()
				+ getMHeight() / 2);
	}

	/**
	 * These steps are one pixel in view coordinates, after all other transforms.
	 */
	final void translateLeft() {
		matrix.postTranslate(-1, 0);
	}

	final void translateRight() {
		matrix.postTranslate(1, 0);
	}

	final void translateUp() {
		matrix.postTranslate(0, -1);
	}

	final void translateDown() {
		matrix.postTranslate(0, 1);
	}

	/**
	 * Draws the outline only for a selected, unlocked sticker, using the view's white paint and
	 * then its black paint.
	 */
	final void drawSticker(Canvas canvas) {
		if (stickerBitmap != null) {
			canvas.drawBitmap(stickerBitmap, matrix, paint);
			if (selected && !mLocked) {
				mappedBounds.set(bounds);
				matrix.mapRect(mappedBounds);
				canvas.drawRect(mappedBounds, view.mPaintWhite);
				canvas.drawRect(mappedBounds, view.mPaintBlack);
			}
		}
	}
}
