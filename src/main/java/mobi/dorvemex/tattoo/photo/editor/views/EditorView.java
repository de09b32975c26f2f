/*
 * Shows a source bitmap fitted to the view, with stickers over it that can be dragged, pinched and
 * rotated, and renders the stickers back into the image's own pixel space on request. One finger
 * pans the image or drags the sticker under it. Two fingers zoom the image together with every
 * sticker, or scale and rotate one sticker. Both cases rebuild matrices from snapshots taken when
 * the second finger lands. The image matrix and every sticker matrix map into view coordinates and
 * move together, so panning or zooming the image never shifts a sticker relative to it. Drawing
 * goes into an offscreen bitmap that onMeasure creates. Nothing appears until onMeasure has run
 * and setBitmap has supplied a source, and the first frame after that computes the fit scale.
 */
package mobi.dorvemex.tattoo.photo.editor.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Works in two coordinate spaces: imageMatrix places source pixels on screen, and each StickerItem
 * matrix places its sticker on screen directly rather than relative to the image.
 */
public class EditorView extends View {
    static int stickerIndex = 0;
    final Paint mPaintBlack;
    final Paint mPaintWhite;
    final Context mContext;
    /**
     * Held while iterating or changing mStickerList in drawing, export, hit testing and removal.
     */
    private final Object mStickersLock = new Object();
    /**
     * Held while rotateImage replaces srcBitmap and while onDraw draws it.
     */
    private final Object mBitmapLock = new Object();
    /**
     * Holds only uniform scale and translation, since it only ever receives setScale, postScale,
     * postTranslate or a copy of imageMatrixTemp; getResultBitmap relies on this when it inverts
     * it.
     */
    private final Matrix imageMatrix = new Matrix();
    /**
     * Snapshot of imageMatrix taken when a pinch starts; every move restores it before applying
     * the total scale since that start.
     */
    private final Matrix imageMatrixTemp = new Matrix();
    /**
     * Scratch buffer overwritten by getXValues, getYValues, getResultBitmap and the zoom code;
     * read it right after the getValues call that fills it.
     */
    private final float[] matrixValues = new float[9];
    public boolean isInitializing = false;
    /**
     * Bounds of this view.
     */
    final Rect mRect = new Rect();
    /**
     * Set on the first draw to the fit-to-view scale and used as the lowest zoom; the highest is
     * the constant 4 in onTouchEvent.
     */
    private float mZoomScaleMin = 1;
    /**
     * Main source image for the editor.
     */
    private Bitmap srcBitmap;
    /**
     * Used to draw.
     */
    private Canvas mCanvas;
    /**
     * Used as bitmap to draw on.
     */
    private Bitmap overBitmap;
    /**
     * List order is draw order: later stickers draw on top and hit testing walks from the end, so
     * the topmost sticker wins a touch.
     */
    private final ArrayList<StickerItem> mStickerList = new ArrayList<>();
    /**
     * While true, getStickerByPoint finds nothing, so every touch pans or zooms the image.
     */
    private boolean locked;
    private IOnMovmentFinishedListener mOnDragListener;
    private IOnElementSelectedListener mOnElementSelectedListener;
    private int imageWidth, imageHeight;
    /**
     * Time of the first finger going down; a second finger within 350 ms of it cancels the drift
     * made in between.
     */
    private long prevTime;
    private boolean acceptTouchEvents = true;
    /**
     * Ids of the first and second tracked fingers, INVALID_POINTER_ID when that slot is free; ids
     * stay stable across events while indices can shift.
     */
    private int pointerId = MotionEvent.INVALID_POINTER_ID;
    private int prePointerId = MotionEvent.INVALID_POINTER_ID;
    private PointF point1 = new PointF();
    private PointF point2 = new PointF();
    // 1 is one finger, 2 is two fingers, 0 is no finger
    private int fingerCount = 0;
    // 1 is image touched, 2 is sticker touched
    private int touchTarget = 0;
    /**
     * Finger distance and angle at the start of the current pinch; scale and rotation are measured
     * against these, not against the previous move.
     */
    private float oldDist;
    private float oldRot;
    /**
     * Selected sticker, or null when the image itself is the target.
     */
    private StickerItem current = null;
    /**
     * True after a pinch drops to one finger; that finger then moves nothing until all fingers
     * lift.
     */
    private boolean isTwoFinger = false;
    /**
     * Single-finger movement summed during the first 350 ms, kept so it can be reversed if a
     * second finger follows.
     */
    private float mXValue = 0;
    private float mYValue = 0;
    private int moveMentIndex = -1;
    private boolean isFirstTime = true;
    /**
     * Remaining offset of the recentering animation started by setActive; onDraw consumes about
     * half of it each frame.
     */
    private int diffX = 0, diffY = 0;

    public EditorView(final Context context) {
        this(context, null);
    }

    public EditorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mPaintBlack = new Paint();
        // Both outline paints use 20-on, 20-off dashes; this one's phase of 20 against the white
        // paint's 0 makes the two fill each other's gaps when stroked along the same path.
        mPaintBlack.setARGB(200, 35, 196, 132);
        mPaintBlack.setStyle(Paint.Style.STROKE);
        mPaintBlack.setPathEffect(new DashPathEffect(new float[]{20, 20}, 20));

        mPaintWhite = new Paint();
        mPaintWhite.setARGB(200, 255, 255, 255);
        mPaintWhite.setStyle(Paint.Style.STROKE);
        mPaintWhite.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));
        this.mOnElementSelectedListener = null;
        this.mOnDragListener = null;
    }

    public void setOnDragListener(final IOnMovmentFinishedListener listener) {
        this.mOnDragListener = listener;
    }

    public void setOnElementSelectedListener(final IOnElementSelectedListener listener) {
        this.mOnElementSelectedListener = listener;
    }

    public boolean canTouch() {
        return acceptTouchEvents;
    }

    public void setAcceptTouchEvents(final boolean value) {
        this.acceptTouchEvents = value;
    }

    /**
     * Flips the lock and returns the new state; locking also clears the selection and reports null
     * to the selection listener through invalidateStickers.
     */
    public boolean setAcceptTouchToggle() {
        locked = !locked;
        if (locked) {
            current = null;
            invalidateStickers();
            invalidate();
        }
        return locked;
    }

    /**
     * Delegates the toggle to the selected sticker and returns its id, or -1 with nothing
     * selected.
     */
    public final int getLockedToggle() {
        int id = -1;
        if (current != null) {
            current.getLockedToggle();
            invalidate();
            id = current.mElementId;
        }
        return id;
    }

    /**
     * Adds a new sticker to the canvas and selects it.
     *
     * @return element Id
     */
    public final int addSticker(final String filePath) {
        // create new Item and add to list
        current = new StickerItem(this, filePath, -1);
        // Runs before the add, so existing stickers lose their selection flag while the new one,
        // already in current, is marked selected.
        invalidateStickers();
        // Appended last, so it draws on top and is the first candidate in hit tests.
        mStickerList.add(current);
        invalidate();
        return current.mElementId;
    }

    public final Bitmap getImageSrcBitmap() {
        return srcBitmap;
    }

    /**
     * Leaves imageMatrix as is; the fit-to-view scale is computed only while isFirstTime is true
     * in onDraw.
     */
    public void setBitmap(final Bitmap srcBitmap) {
        this.srcBitmap = srcBitmap;
        imageWidth = this.srcBitmap.getWidth();
        imageHeight = this.srcBitmap.getHeight();
        invalidate();
    }

    /**
     * Replaces srcBitmap with a rotated copy and rereads its size, since a 90 degree turn swaps
     * them (800×600 becomes 600×800); imageMatrix and the stickers are left untouched.
     */
    void rotateImage(final int degrees) {
        synchronized (this.mBitmapLock) {
            final Matrix matrix = new Matrix();
            matrix.setRotate(degrees, imageWidth / 2, imageHeight / 2);
            this.srcBitmap = Bitmap.createBitmap(this.srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
            imageWidth = this.srcBitmap.getWidth();
            imageHeight = this.srcBitmap.getHeight();
        }
    }

    /**
     * Renders the Stickers on the Source Image.
     *
     * @return combined bitmap
     */
    public final Bitmap getResultBitmap() {
        // Output is at source resolution, independent of the current zoom and pan.
        final Bitmap combinedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        final Canvas combinedCanvas = new Canvas(combinedBitmap);

        combinedCanvas.drawBitmap(srcBitmap, 0, 0, null);
        // Maps sticker matrices from view space back to image pixels by undoing the image
        // translation, then its scale. Example: image scale 0.5, offset (100, 40); a sticker point
        // at view (300, 240) becomes (200, 200), then (400, 400) in the image.
        imageMatrix.getValues(matrixValues);
        final float scale = 1f / matrixValues[Matrix.MSCALE_X];
        final float transx = -matrixValues[Matrix.MTRANS_X];
        final float transy = -matrixValues[Matrix.MTRANS_Y];
        synchronized (this.mStickersLock) {
            Matrix m = new Matrix();
            for (StickerItem item : mStickerList) {
                // draw all the current stickers
                m.set(item.matrix);
                m.postTranslate(transx, transy);
                m.postScale(scale, scale);
                combinedCanvas.drawBitmap(item.stickerBitmap, m, item.paint);
            }
        }

        return combinedBitmap;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw,
                                 final int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The offscreen bitmap is reallocated only when the size actually changes, which avoids a
        // new ARGB_8888 buffer on every measure pass.
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        if (w != mRect.width() || h != mRect.height()) {
            mRect.set(0, 0, w, h);
            overBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(overBitmap);
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Consuming the event while disabled or initializing keeps later events in the gesture
        // coming here without starting any movement.
        if (this.isInitializing || !this.acceptTouchEvents)
            return true;

        int pointerIndex = 0;
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            // Only ACTION_MOVE leaves the switch to reach the movement code below; every other
            // action returns inside it.
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_DOWN://0
                moveMentIndex = -1;
                pointerIndex = MotionEventCompat.getActionIndex(event);
                point1.set(
                        MotionEventCompat.getX(event, pointerIndex),
                        MotionEventCompat.getY(event, pointerIndex));
                pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                fingerCount = 1;

                // Topmost sticker under the finger, or null when none is hit or the view is
                // locked; the result fixes whether this gesture drives the image or that sticker.
                current = getStickerByPoint(point1);
                if (current == null) {
                    touchTarget = 1; // unlocked image is touched
                } else {
                    touchTarget = 2; //  sticker is touched
                }
                // Reports the selection to the listener on every first touch, even when it did not
                // change.
                this.invalidateStickers();
                prevTime = System.currentTimeMillis();
                mXValue = mYValue = 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL://3
            case MotionEvent.ACTION_UP://1
                pointerId = MotionEvent.INVALID_POINTER_ID;
                prePointerId = MotionEvent.INVALID_POINTER_ID;
                isTwoFinger = false;
                // The listener is called only while fingerCount is 1. A two-finger state that
                // never dropped back to one finger reports nothing.
                if (mOnDragListener != null && fingerCount == 1) {
                    this.mOnDragListener.onMovementAt(moveMentIndex);
                    return true;
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch only when exactly one finger is tracked and the
                // second slot is free; a third finger falls through to the pointer-up handling,
                // which retakes baselines.
                if (fingerCount == 1 && prePointerId == MotionEvent.INVALID_POINTER_ID) {
                    pointerIndex = MotionEventCompat.getActionIndex(event);
                    point2.set(
                            MotionEventCompat.getX(event, pointerIndex),
                            MotionEventCompat.getY(event, pointerIndex));
                    oldDist = spacing(point1, point2);
                    oldRot = rotate(point1, point2);
                    prePointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                    // Example: the first finger drifted 12 px right in 200 ms before the second
                    // landed; the sticker or image is moved 12 px back so the pinch starts from
                    // where the first finger landed.
                    if (System.currentTimeMillis() - prevTime <= 350) {
                        // undo the movement made just before the second finger went down
                        if (mXValue != 0 || mYValue != 0) {
                            if (this.touchTarget == 1) // unlocked image scrolling
                            {
                                // The undo for the image goes through the same bounds clamp as
                                // panning so it cannot push the image past the view edges.
                                mXValue = getXValues(mXValue);
                                mYValue = getYValues(mYValue);
                                imageMatrix.postTranslate(-mXValue, -mYValue);

                                translateStickers(-mXValue, -mYValue);
                            } else
                                // unlocked sticker transformation
                                current.matrix.postTranslate(-mXValue, -mYValue);
                            mXValue = mYValue = 0;
                        }
                        // Closes the 350 ms window so later single-finger moves no longer
                        // accumulate into mXValue and mYValue.
                        prevTime = System.currentTimeMillis() - 350;
                    }
                    // A pinch that began on the image switches to a sticker if the second finger
                    // lands on one.
                    if (this.touchTarget == 1) {
                        current = this.getStickerByPoint(point2);
                        if (current != null) {
                            this.touchTarget = 2;
                            invalidateStickers();
                        }
                    }
                    // An image pinch snapshots the image and every sticker because they all scale
                    // together; a sticker pinch snapshots only that sticker.
                    if (this.touchTarget == 1) {
                        this.imageMatrixTemp.set(imageMatrix);

                        for (StickerItem i : this.mStickerList) {
                            i.matrixTemp.set(i.matrix);
                        }
                    } else
                        this.current.matrixTemp.set(current.matrix);
                    this.fingerCount = 2;
                    return true;
                }
                // otherwise handled like a pointer going up
            case MotionEvent.ACTION_POINTER_UP://6
                // getPointerCount still includes the finger being lifted, so a count of 2 means
                // one finger remains.
                final int pointerIndexPointerUp = MotionEventCompat.getActionIndex(event);
                final int pointerIdMain = MotionEventCompat.getPointerId(event, pointerIndexPointerUp);
                final int pointerCount = event.getPointerCount();
                // The remaining finger becomes the only tracked pointer; isTwoFinger keeps it from
                // panning, so the view stays as the pinch left it.
                if (pointerCount == 2) {
                    if (pointerIndexPointerUp == 0)
                        pointerIndex = 1;
                    else
                        pointerIndex = 0;
                    point1.set(MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex));
                    pointerId = prePointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                    prePointerId = MotionEvent.INVALID_POINTER_ID;
                    fingerCount = 1;
                    isTwoFinger = true;
                } else {
                    // With three or more fingers down, if a tracked finger lifts, another
                    // still-down pointer takes its place. The distance and angle baselines and the
                    // matrix snapshots are then retaken so the pinch continues from the current
                    // state.
                    if (pointerIdMain == pointerId) {
                        pointerId = MotionEvent.INVALID_POINTER_ID;
                        for (int i = 0; i < pointerCount; i++) {
                            final int id = event.getPointerId(i);
                            if (id != pointerIdMain && id != prePointerId) {
                                pointerIndex = i;
                                point1.set(MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex));
                                pointerId = event.getPointerId(pointerIndex);
                                oldDist = spacing(point1, point2);
                                if (this.touchTarget == 1)
                                    imageMatrixTemp.set(imageMatrix);
                                else
                                    current.matrixTemp.set(current.matrix);
                                break;
                            }
                        }
                        // After the search, point1 and both baselines are read again from
                        // pointerIndex, so the angle baseline is refreshed as well as the distance
                        // before the snapshots are retaken.
                        point1.set(MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex));
                        pointerId = event.getPointerId(pointerIndex);
                        oldDist = spacing(point1, point2);
                        oldRot = rotate(point1, point2);
                        if (this.touchTarget == 1) {
                            imageMatrixTemp.set(imageMatrix);
                            for (StickerItem i : this.mStickerList) {
                                i.matrixTemp.set(i.matrix);
                            }
                        } else
                            current.matrixTemp.set(current.matrix);

                    } else if (pointerIdMain == prePointerId) {
                        // Mirrors the case above for the second finger: another still-down pointer
                        // takes over point2 and the baselines and snapshots are retaken.
                        prePointerId = MotionEvent.INVALID_POINTER_ID;
                        for (int i = 0; i < pointerCount; i++) {
                            final int id = event.getPointerId(i);
                            if (id != pointerIdMain && id != pointerId) {
                                pointerIndex = i;
                                point2.set(MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex));
                                prePointerId = event.getPointerId(pointerIndex);
                                oldDist = spacing(point1, point2);
                                if (this.touchTarget == 1)
                                    imageMatrixTemp.set(imageMatrix);
                                else
                                    current.matrixTemp.set(current.matrix);
                                break;
                            }
                        }
                        point2.set(MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex));
                        prePointerId = event.getPointerId(pointerIndex);
                        oldDist = spacing(point1, point2);
                        oldRot = rotate(point1, point2);
                        if (this.touchTarget == 1) {
                            imageMatrixTemp.set(imageMatrix);
                            for (StickerItem i : this.mStickerList) {
                                i.matrixTemp.set(i.matrix);
                            }
                        } else
                            current.matrixTemp.set(current.matrix);
                    }
                }
                return true;
            default:
                return true;
        }

        // Indices are looked up by id on every move because a pointer's index can change between
        // events while its id does not; pointerIndex2 is read only in the two-finger branch.
        pointerIndex = MotionEventCompat.findPointerIndex(event, pointerId);
        int pointerIndex2 = MotionEventCompat.findPointerIndex(event, prePointerId);
        float xx = MotionEventCompat.getX(event, pointerIndex);
        float yy = MotionEventCompat.getY(event, pointerIndex);
        // Handle touch events here...
        if (fingerCount == 1) {
            // moveMentIndex reports the gesture to the drag listener on ACTION_UP: -1 means no
            // move, 0 means a drag, 1 means a pinch beyond ±20 %, and 2 means a rotation beyond
            // the threshold below.
            // After a two-finger gesture, the single remaining finger only updates point1 and
            // moves nothing, so the pinch or rotation stays the reported movement.
            if (!isTwoFinger) {
                moveMentIndex = 0;
                float xDiff = xx - point1.x;
                float yDiff = yy - point1.y;
                if (System.currentTimeMillis() - prevTime < 350) {
                    // remember the early movement in case a second finger follows
                    mXValue = mXValue + xDiff;
                    mYValue = mYValue + yDiff;
                }
                // The image pan is clamped first and the stickers move by the clamped amount, so
                // they stay fixed on the image even at an edge.
                if (touchTarget == 1) {
                    // unlocked image scrolling
                    xDiff = getXValues(xDiff);
                    yDiff = getYValues(yDiff);
                    imageMatrix.postTranslate(xDiff, yDiff);
                    translateStickers(xDiff, yDiff);
                } else
                    // unlocked sticker moving
                    current.matrix.postTranslate(xDiff, yDiff);
            }
            // Storing the position makes the next move's delta incremental.
            point1.set(xx, yy);


        } else if (fingerCount == 2) {
            float xx2 = MotionEventCompat.getX(event, pointerIndex2);
            float yy2 = MotionEventCompat.getY(event, pointerIndex2);
            float midX = (xx2 + xx) / 2f;
            float midY = (yy2 + yy) / 2f;
            point1.set(xx, yy);
            point2.set(xx2, yy2);
            // The scale is total since the pinch began. Example: baseline 200 px, fingers now 260
            // px apart gives 1.3, which is past the ±20 % mark and sets moveMentIndex to 1.
            float newDist = spacing(point1, point2);
            float scale = newDist / oldDist;

            if (scale > 1.2 || scale < 0.8) {
                moveMentIndex = 1;
            }
            if (touchTarget == 1) { // unlocked image zoom
                // Starting from the snapshot, the total zoom is limited to the range from
                // mZoomScaleMin to 4. Example: snapshot scale 0.5, minimum 0.5, pinch factor 0.8
                // gives 0.4, so scale becomes 1 and the zoom stays put.
                this.imageMatrix.set(imageMatrixTemp);
                this.imageMatrix.getValues(matrixValues);
                final float tempScale = matrixValues[Matrix.MSCALE_X] * scale;
                if (tempScale < mZoomScaleMin)
                    scale = mZoomScaleMin / matrixValues[Matrix.MSCALE_X];
                else if (tempScale > 4)
                    scale = 4 / matrixValues[Matrix.MSCALE_X];

                // Scaling about the finger midpoint keeps the content under the fingers roughly
                // still.
                this.imageMatrix.postScale(scale, scale, midX, midY);

                // Each sticker restarts from its own snapshot and gets the same scale and pivot as
                // the image, keeping its place on it.
                for (StickerItem i : this.mStickerList) {
                    // scale all the current stickers with the image
                    i.matrix.set(i.matrixTemp);
                    i.matrix.postScale(scale, scale, midX, midY);
                }
                // After zooming, the image is recentered if smaller than the view or pulled back
                // to the edges if larger, and the stickers follow.
                resetTrans();
            } else { // unlocked sticker zoom and rotation
                // Sticker scale is not limited, unlike the image zoom above.
                current.matrix.set(this.current.matrixTemp);
                // scale
                current.matrix.postScale(scale, scale, midX, midY);
                // rotate
                final float newrot = rotate(point1, point2);
                // r is the change in the angle of the line between the fingers since the pinch
                // began, in degrees, applied about the midpoint.
                final float r = newrot - this.oldRot;

                current.matrix.postRotate(r, midX, midY);

                // The change is measured relative to the starting angle. Example: start 45°, now
                // 60°, r is 15 and the ratio 0.33 marks a rotation with moveMentIndex 2.
                final float rotDiff = r / oldRot;
                if (rotDiff > 0.2 || rotDiff < -0.2) {
                    moveMentIndex = 2;
                }
            }
        }

        invalidate();
        return true;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        boolean reDraw = false;
        // Nothing is drawn until setBitmap has supplied a source and onMeasure has created the
        // offscreen canvas.
        if (srcBitmap != null) {
            if (this.mCanvas != null) {
                if (diffX != 0 || diffY != 0) {
                    reDraw = true;
                    int dx = 0, dy = 0;
                    // Each frame moves half of what remains, at least 1 px. Example: diffX 100
                    // moves 50, 25, 12, 6, 3, 2, 1, 1, reaching 0 after eight frames.
                    dx = Math.max(Math.abs(diffX) / 2, 1);
                    if (diffX > 0) {
                        diffX -= dx;
                    } else if (diffX < 0) {
                        diffX += dx;
                        dx = -dx;
                    } else
                        dx = 0;
                    dy = Math.max(Math.abs(diffY) / 2, 1);
                    if (diffY > 0) {
                        diffY -= dy;
                    } else if (diffY < 0) {
                        diffY += dy;
                        dy = -dy;
                    } else
                        dy = 0;

                    // The step is clamped like a pan; an axis whose step clamps to 0 has hit an
                    // edge, and its remaining offset is dropped so the animation ends.
                    dx = (int) getXValues(dx);
                    dy = (int) getYValues(dy);
                    if (dx == 0) diffX = 0;
                    if (dy == 0) diffY = 0;
                    imageMatrix.postTranslate(dx, dy);

                    translateStickers(dx, dy);
                }
                // Cleared to black each frame, so any area the fitted image leaves uncovered shows
                // black.
                this.mCanvas.drawColor(Color.BLACK);
                // Draw the background image
                if (isFirstTime) {
                    isFirstTime = false;
                    // Fit scale is the smaller of the two ratios. Example: view 1080×1920, image
                    // 2000×1000 gives 0.54 and 1.92, so 0.54; the image draws 1080×540 and
                    // resetTrans centers it with a top offset of 690.
                    float scaleWidth = mRect.width() / (float) imageWidth;
                    float scaleHeight = mRect.height() / (float) imageHeight;

                    if (scaleWidth >= scaleHeight) {
                        scaleWidth = scaleHeight;
                    }
                    // The fit scale becomes the lowest zoom a pinch may reach.
                    this.mZoomScaleMin = scaleWidth;
                    this.imageMatrix.setScale(scaleWidth, scaleWidth);
                    resetTrans();
                }
                synchronized (this.mBitmapLock) {
                    this.mCanvas.drawBitmap(srcBitmap, imageMatrix, null);
                }

                synchronized (this.mStickersLock) {
                    for (StickerItem item : mStickerList) {
                        // draw all the current stickers
                        item.drawSticker(this.mCanvas);
                    }
                }
                // The finished frame is copied to the screen in one draw.
                canvas.drawBitmap(overBitmap, 0, 0, null);
            }
        }
        // Keeps requesting frames while the setActive animation has offset left.
        if (reDraw)
            this.invalidate();
    }

    /**
     * Marks only current as selected and reports it, which may be null, to the selection listener.
     */
    private void invalidateStickers() {
        for (StickerItem item : mStickerList) {
            // deactivate all the stickers
            item.selected = false;
        }
        if (current != null)
            current.selected = true;
        if (this.mOnElementSelectedListener != null) {
            this.mOnElementSelectedListener.onElementSelected(current);
        }
    }

    /**
     * Applied whenever the image pans so every sticker keeps its place on the image.
     */
    private void translateStickers(final float xDiff, final float yDiff) {

        for (StickerItem item : mStickerList) {
            // move all the current stickers
            item.matrix.postTranslate(xDiff, yDiff);
        }
    }

    /**
     * Walks from the end so the sticker drawn on top wins where stickers overlap; returns null
     * when locked or when nothing contains the point.
     */
    private StickerItem getStickerByPoint(final PointF point) {
        synchronized (this.mStickersLock) {
            StickerItem item;
            if (!this.locked)
                for (int i = mStickerList.size() - 1; i >= 0; i--) {
                    item = mStickerList.get(i);
                    if (item.isIntersect(point))
                        return item;
                }
            return null;
        }
    }

    /**
     * With a zero request, the bounds functions return just the correction needed to satisfy the
     * bounds: centering a smaller image or closing a gap at an edge.
     */
    private void resetTrans() {
        float xDiff = getXValues(0);
        float yDiff = getYValues(0);
        this.imageMatrix.postTranslate(xDiff, yDiff);
        translateStickers(xDiff, yDiff);
    }

    /**
     * Returns the horizontal shift actually allowed for a requested xDiff. An image no wider than
     * the view ignores the request and is centered; otherwise a move that would leave a gap on
     * either side is cut so that edge lands on the view edge. Example: view 1080, image drawn 2160
     * wide at x −500; a request of +600 returns 500, putting the left edge at 0, and −700 returns
     * −580, putting the right edge at 1080.
     */
    private float getXValues(final float xDiff) {
        imageMatrix.getValues(this.matrixValues);
        final float transx = this.matrixValues[Matrix.MTRANS_X];
        float scalex = this.matrixValues[Matrix.MSCALE_X] * imageWidth;
        final float newTransx = transx + xDiff;
        float newX = 0;
        if (scalex <= mRect.width()) {
            if (transx != ((mRect.width() - scalex) / 2f)) {
                newX = ((mRect.width() - scalex) / 2f) - transx;
            }
        } else if (newTransx > 0) {
            newX = -transx;
        } else if (newTransx + scalex < mRect.width()) {
            newX = mRect.width() - (transx + scalex);
        } else
            newX = xDiff;
        return newX;
    }

    /**
     * Vertical counterpart of getXValues with the same rules, using the view height and drawn
     * image height.
     */
    private float getYValues(final float yDiff) {
        imageMatrix.getValues(this.matrixValues);
        final float transy = this.matrixValues[Matrix.MTRANS_Y];
        float scaley = this.matrixValues[Matrix.MSCALE_Y] * imageHeight;
        final float newTransy = transy + yDiff;
        float newY = 0;
        if (scaley <= mRect.height()) {
            if (transy != ((mRect.height() - scaley) / 2f)) {
                newY = ((mRect.height() - scaley) / 2f) - transy;
            }
        } else if (newTransy > 0) {
            newY = -transy;
        } else if (newTransy + scaley < mRect.height()) {
            newY = mRect.height() - (transy + scaley);
        } else
            newY = yDiff;
        return newY;
    }

    /**
     * Straight-line distance between the two fingers, the basis of the pinch scale ratio.
     */
    private static float spacing(final PointF p1, final PointF p2) {
        final float x = p2.x - p1.x;
        final float y = p2.y - p1.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Angle of the line from p1 to p2 in degrees, from atan2 in the range −180 to 180. Example:
     * (0, 0) to (10, 10) gives 45; screen y grows downward, so positive angles turn clockwise on
     * screen.
     */
    private static float rotate(final PointF p1, final PointF p2) {
        return (float) Math.toDegrees(Math.atan2(p2.y - p1.y, p2.x - p1.x));
    }

    /**
     * This setter and those below act on the selected sticker only, do nothing when none is
     * selected, and redraw after a change.
     */
    public final void setOpacity(final int opacity) {
        if (current != null) {
            current.setOpacity(opacity);
            invalidate();
        }
    }

    /**
     * Defaults to white when nothing is selected.
     */
    public final int getColor() {
        int color = Color.WHITE;
        if (current != null) {
            color = current.getColor();
        }
        return color;
    }

    public final void setColor(final int color) {
        if (current != null) {
            current.setColor(color);
            invalidate();
        }
    }

    public final void setHue(int hue) {
        if (current != null) {
            current.setHue(hue);
            invalidate();
        }
    }

    public final void setSaturation(int saturatioon) {
        if (current != null) {
            current.setSaturation(saturatioon);
            invalidate();
        }
    }

    public final void setBrightness(int brightness) {
        if (current != null) {
            current.setBrightness(brightness);
            invalidate();
        }
    }


    public final void setContrast(int contrast) {
        if (current != null) {
            current.setContrast(contrast);
            invalidate();
        }
    }

    /**
     * This getter and the ones below return the caller's default when nothing is selected.
     */
    public final int getSelectedOpacity(int defaultValue) {
        int opacity = defaultValue;
        if (current != null) {
            opacity = current.getOpacity();
        }
        return opacity;
    }

    public final int getSelectedHue(int defaultValue) {
        int hue = defaultValue;
        if (current != null) {
            hue = current.getHue();
        }
        return hue;
    }

    public final int getSelectedSaturation(int defaultValue) {
        int val = defaultValue;
        if (current != null) {
            val = current.getSaturation();
        }
        return val;
    }

    public final int getSelectedBrightness(int defaultValue) {
        int val = defaultValue;
        if (current != null) {
            val = current.getBrightness();
        }
        return val;
    }

    public final int getSelectedConstast(int defaultValue) {
        int val = defaultValue;
        if (current != null) {
            val = current.getContrast();
        }
        return val;
    }


    /**
     * The mirror, rotate, scale and nudge actions below are button equivalents of gestures; they
     * delegate to the selected sticker and ignore calls with none selected.
     */
    public void onClick_MirrorHorizontal() {
        if (current != null) {
            current.flipHorizontal();
            invalidate();
        }
    }

    public void onClick_MirrorVertical() {
        if (current != null) {
            current.flipVertical();
            invalidate();
        }
    }

    public final void rotateStickerNeg() {
        if (current != null) {
            current.rotateNeg();
            invalidate();
        }
    }

    public final void rotateStickerPos() {
        if (current != null) {
            current.rotatePos();
            invalidate();
        }
    }

    public final void scaleStickerDown() {
        if (current != null) {
            current.scaleDown();
            invalidate();
        }
    }

    public final void scaleStickerUp() {
        if (current != null) {
            current.scaleUp();
            invalidate();
        }
    }

    public final void translateStickerLeft() {
        if (current != null) {
            current.translateLeft();
            invalidate();
        }
    }

    public final void translateStickerRight() {
        if (current != null) {
            current.translateRight();
            invalidate();
        }
    }

    public final void translateStickerUp() {
        if (current != null) {
            current.translateUp();
            invalidate();
        }
    }

    public final void translateStickerDown() {
        if (current != null) {
            current.translateDown();
            invalidate();
        }
    }

    /**
     * Returns the removed sticker's id, or -1 when nothing is selected; the listener is told null
     * directly because current is cleared here.
     */
    public int onClick_Remove() {
        int id = -1;
        if (current == null)
            return id;

        id = current.mElementId;
        synchronized (mStickersLock) {
            // Remove from list
            mStickerList.remove(current);
            current = null;

            // Nothing is selected any more
            if (mOnElementSelectedListener != null) {
                mOnElementSelectedListener.onElementSelected(null);
            }
        }
        invalidate();
        return id;
    }

    // All Sticker Stuff Below
    public final ArrayList<StickerItem> getStickersList() {
        // Returns the live list, not a copy, so changes a caller makes show up in the next draw
        // and export.
        return mStickerList;
    }

    public final int getStickersCount() {
        return mStickerList.size();
    }

    public final StickerItem getCurrentStickerItem() {
        return current;
    }

    /**
     * Selects the sticker with this id and, if its bounds are not fully inside the view, starts
     * the animation that moves image and stickers until the sticker is centered. Example: view
     * 1080 wide, sticker 200 wide at left −300; centered left is 440, so diffX becomes 740. The
     * loop does not stop at a match, so if several stickers share the id the last one ends up
     * selected.
     */
    public final void setActive(int elementId) {
        for (StickerItem item : mStickerList) {
            if (item.mElementId == elementId) {
                current = item;
                invalidateStickers();

                if (current != null) {
                    Rect stickerRect = new Rect(current.getMLeft(), current.getMTop(), current.getMLeft() + current.getMWidth(), current.getMTop() + current.getMHeight());
                    if (!mRect.contains(stickerRect)) {
                        int xDiff = (mRect.width() - stickerRect.width()) / 2;
                        int yDiff = (mRect.height() - stickerRect.height()) / 2;
                        diffX = xDiff - (stickerRect.left);
                        diffY = yDiff - (stickerRect.top);
                    }
                }


                invalidate();
            }
        }
    }

    /**
     * Returns the first sticker with this id, or null if none has it.
     */
    StickerItem getStickerByElementId(int elementId) {
        StickerItem stickerItem = null;

        for (StickerItem item : mStickerList) {
            if (item.mElementId == elementId) {
                stickerItem = item;
                break;
            }
        }
        return stickerItem;
    }

    /**
     * Called with the newly selected sticker, or null when the selection is cleared.
     */
    public interface IOnElementSelectedListener {

        void onElementSelected(StickerItem item);
    }

    /**
     * Receives moveMentIndex when the last finger lifts: -1 for no move, 0 for a drag, 1 for a
     * pinch, 2 for a rotation.
     */
    public interface IOnMovmentFinishedListener {

        void onMovementAt(int index);
    }
}
