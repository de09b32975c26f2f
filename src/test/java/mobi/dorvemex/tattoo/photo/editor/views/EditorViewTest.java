/*
 * Robolectric tests of EditorView inside EditingActivity, driven by real multi-finger MotionEvents
 * sent through the window and by the activity's buttons. start opens the editor on a photo of the
 * given size, draws a frame, adds one sticker and returns it. touch turns editor-local points into
 * window coordinates and builds one event per call, and pinch chains five such calls into a
 * two-finger gesture. Assertions read the sticker's matrix values, its bounding rectangle in view
 * pixels, its paint and the editor's selection state after each gesture or click.
 */
package mobi.dorvemex.tattoo.photo.editor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import mobi.dorvemex.tattoo.photo.editor.EditingActivity;
import mobi.dorvemex.tattoo.photo.editor.Host;
import mobi.dorvemex.tattoo.photo.editor.R;
import mobi.dorvemex.tattoo.photo.editor.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;

@RunWith(RobolectricTestRunner.class)
public class EditorViewTest {

    private EditingActivity activity;
    private EditorView editor;
    /**
     * Kept from the last ACTION_DOWN, so every later event of the gesture carries the same down
     * time.
     */
    private long downTime;

    /** Opens the editor on a photo, draws its first frame, and adds the anchor sticker. */
    private StickerItem start(int width, int height) throws Exception {
        activity = Host.editor(width, height);
        editor = (EditorView) activity.findViewById(R.id.image_view_editor);
        Host.frame(editor);
        Host.addSticker(activity, 0);
        return editor.getCurrentStickerItem();
    }

    /** Sends a touch through the window, with one point (x, y) in the editor per finger. */
    private void touch(int action, float... points) {
        touch(action, new int[] {0, 1, 2}, points);
    }

    /** The same, with the fingers' pointer ids in the order of their points. */
    private void touch(int action, int[] ids, float... points) {
        // The event goes to the decor view, so editor points are shifted by the editor's place in
        // the window.
        int[] offset = new int[2];
        editor.getLocationInWindow(offset);
        // Two numbers per finger; a stray last number is dropped by the division.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = offset[0] + points[2 * i];
            coords[i].y = offset[1] + points[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // The trailing arguments give no meta or button state, a precision of 1, and zero device,
        // edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
    }

    /**
     * Pointer index 1 sits in the action's index bits, so the second listed point is the one going
     * down or up.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** A two-finger gesture: the first finger stays at (x, y), the second goes from one point to another. */
    private void pinch(float x, float y, float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(SECOND_DOWN, x, y, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, x, y, toX, toY);
        touch(SECOND_UP, x, y, toX, toY);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private static float[] values(StickerItem sticker) {
        float[] values = new float[9];
        sticker.matrix.getValues(values);
        return values;
    }

    private static Rect bounds(StickerItem sticker) {
        return new Rect(sticker.getMLeft(), sticker.getMTop(),
                sticker.getMLeft() + sticker.getMWidth(), sticker.getMTop() + sticker.getMHeight());
    }

    /** Negative when the sticker is mirrored an odd number of times. */
    private static float determinant(StickerItem sticker) {
        float[] v = values(sticker);
        // Turns and uniform zooms keep this positive; each mirror flips its sign.
        return v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y];
    }

    @Test
    public void touchesDragPinchAndTurnTheTouchedSticker() throws Exception {
        StickerItem sticker = start(600, 400);
        // canTouch is false before any touch and true after the down on the sticker.
        assertFalse(editor.canTouch());
        int left = sticker.getMLeft(), top = sticker.getMTop(), size = sticker.getMWidth();
        // Centred, half the view high.
        assertEquals(editor.mRect.height() / 2, sticker.getMHeight());
        assertEquals((editor.mRect.width() - size) / 2, left, 1);

        float cx = left + size / 2f, cy = top + size / 2f;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        assertTrue(editor.canTouch());
        touch(MotionEvent.ACTION_MOVE, cx + 30, cy + 20);
        touch(MotionEvent.ACTION_UP, cx + 30, cy + 20);
        // A one-finger drag moves the sticker by exactly the finger's 30 by 20 pixels.
        assertEquals(left + 30, sticker.getMLeft());
        assertEquals(top + 20, sticker.getMTop());

        // The second finger goes from 20 px right of the first to 40 px below it: twice as far,
        // a quarter turn clockwise.
        cx += 30;
        cy += 20;
        float scale = values(sticker)[Matrix.MSCALE_X];
        pinch(cx, cy, cx + 20, cy, cx, cy + 40);
        float[] turned = values(sticker);
        // With turn t and zoom k, the matrix has MSCALE_X = k cos t and MSKEW_Y = k sin t, so 90
        // degrees at twice the scale gives 0 and 2 x scale.
        assertEquals(0, turned[Matrix.MSCALE_X], 1e-3);
        assertEquals(2 * scale, turned[Matrix.MSKEW_Y], 1e-3);
    }

    @Test
    public void touchesAwayFromStickersZoomAndPanThePhotoWithThem() throws Exception {
        StickerItem sticker = start(600, 400);
        int size = sticker.getMWidth();
        // The second finger goes from 20 to 40 pixels away from the first, off any sticker, so the
        // photo zooms two-fold and the sticker's width grows with it.
        pinch(10, 10, 30, 10, 50, 10);
        assertEquals(2 * size, sticker.getMWidth(), 1);

        PointF free = new PointF(5, editor.mRect.height() - 5);
        // A point near the bottom-left corner, checked to lie off the sticker, so the drag pans
        // the photo and the sticker moves along by 10 and -10.
        assertFalse(sticker.isIntersect(free));
        int left = sticker.getMLeft(), top = sticker.getMTop();
        touch(MotionEvent.ACTION_DOWN, free.x, free.y);
        touch(MotionEvent.ACTION_MOVE, free.x + 10, free.y - 10);
        assertEquals(left + 10, sticker.getMLeft());
        assertEquals(top - 10, sticker.getMTop());
    }

    @Test
    public void aThirdFingerTakingOverThePhotoZoomKeepsTheStickersZoomAndACancelEndsIt() throws Exception {
        StickerItem sticker = start(600, 400);
        int size = sticker.getMWidth();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(SECOND_DOWN, 10, 10, 30, 10);
        touch(MotionEvent.ACTION_MOVE, 10, 10, 50, 10);
        assertEquals(2 * size, sticker.getMWidth(), 1);
        // A third finger goes down, the first lifts, and the second and third stand still.
        touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 50, 10, 70, 10);
        touch(MotionEvent.ACTION_POINTER_UP, 10, 10, 50, 10, 70, 10);
        // The remaining fingers, ids 1 and 2, hold still 20 pixels apart, and the two-fold zoom
        // reached before must hold.
        touch(MotionEvent.ACTION_MOVE, new int[] {1, 2}, 50, 10, 70, 10);
        assertEquals(2 * size, sticker.getMWidth(), 1);

        // The system cancels the gesture while two fingers are still down.
        touch(MotionEvent.ACTION_CANCEL, new int[] {1, 2}, 50, 10, 70, 10);
        // The cancel leaves the zoom as it stood.
        assertEquals(2 * size, sticker.getMWidth(), 1);
    }

    @Test
    public void transformButtonsNudgeTurnFlipAndZoom() throws Exception {
        StickerItem sticker = start(600, 400);
        activity.findViewById(R.id.image_trans).performClick();
        int left = sticker.getMLeft(), top = sticker.getMTop();
        activity.findViewById(R.id.image_tranf_right).performClick();
        activity.findViewById(R.id.image_tranf_down).performClick();
        activity.findViewById(R.id.image_tranf_down).performClick();
        // Each nudge moves the sticker one view pixel, so one right and two downs give +1 and +2.
        assertEquals(left + 1, sticker.getMLeft());
        assertEquals(top + 2, sticker.getMTop());
        activity.findViewById(R.id.image_tranf_left).performClick();
        activity.findViewById(R.id.image_tranf_up).performClick();
        assertEquals(left, sticker.getMLeft());
        assertEquals(top + 1, sticker.getMTop());

        float scale = values(sticker)[Matrix.MSCALE_X];
        activity.findViewById(R.id.image_zoom_in).performClick();
        // Each zoom-in click multiplies the scale by 1.005 and each zoom-out by 0.995, so the pair
        // leaves 0.999975 of it.
        assertEquals(scale * 1.005f, values(sticker)[Matrix.MSCALE_X], 1e-4);
        activity.findViewById(R.id.image_zoom_out).performClick();
        assertEquals(scale * 1.005f * .995f, values(sticker)[Matrix.MSCALE_X], 1e-4);

        activity.findViewById(R.id.image_rotate_right).performClick();
        float[] v = values(sticker);
        // The angle is read as atan2(MSKEW_Y, MSCALE_X); each rotate click turns one degree, so
        // one right and then two lefts end at -1.
        assertEquals(1, Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])), 1e-3);
        activity.findViewById(R.id.image_rotate_left).performClick();
        activity.findViewById(R.id.image_rotate_left).performClick();
        v = values(sticker);
        assertEquals(-1, Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])), 1e-3);

        activity.findViewById(R.id.image_flip_horizontal).performClick();
        activity.findViewById(R.id.image_flip_vertical).performClick();
        // Two mirrors cancel out in the determinant's sign, and a third makes it negative.
        assertTrue(determinant(sticker) > 0);
        activity.findViewById(R.id.image_flip_vertical).performClick();
        assertTrue(determinant(sticker) < 0);
    }

    @Test
    public void selectingALayerPansItsStickerIntoView() throws Exception {
        StickerItem sticker = start(600, 400);
        // A zoom about the top-left corner pushes the sticker past the right edge.
        pinch(10, 10, 30, 10, 40, 10);
        Rect view = editor.mRect;
        assertFalse(view.contains(bounds(sticker)));

        activity.findViewById(R.id.image_elements).performClick();
        final ListView layers = (ListView) activity.findViewById(R.id.recycler_elements);
        // Waits for the layers list to show its single row before clicking it.
        Host.await(() -> layers.getChildCount() == 1);
        layers.performItemClick(layers.getChildAt(0), 0, 0);
        // Twenty frames are drawn before the check, giving a pan carried out across frames time to
        // finish.
        for (int i = 0; i < 20; i++) {
            Host.frame(editor);
        }
        assertTrue(view.contains(bounds(sticker)));
    }

    @Test
    public void resultTakesStickersFromViewToImagePixels() throws Exception {
        start(640, 400);
        // The photo is fitted to the view's width at scale w / 640 and centred vertically.
        float scale = Math.min(editor.mRect.width() / 640f, editor.mRect.height() / 400f);
        // Example: a 320 by 400 view gives scale 0.5 and top (400 - 200) / 2 = 100.
        float top = (editor.mRect.height() - scale * 400) / 2f;
        // The result is at the photo's own 640 by 400 size.
        android.graphics.Bitmap result = editor.getResultBitmap();
        assertEquals(640, result.getWidth());
        assertEquals(400, result.getHeight());
        String drawn = ((ShadowLegacyBitmap) Shadow.extract(result)).getDescription();
        // The recorded drawing ends in the inverse of the view fit, translating by -top and
        // scaling by 1 / scale, so sticker positions in view pixels land on image pixels; with the
        // example above that is a shift of -100 and a scale of 2.
        assertTrue(drawn, drawn.endsWith("translate -0.0 " + (-top) + ", scale " + (1f / scale) + " " + (1f / scale) + "]]"));
    }

    @Test
    public void lockedStickersTakeNoTouchesAndRemovalDeselects() throws Exception {
        StickerItem sticker = start(600, 400);
        PointF centre = new PointF(sticker.getMLeft() + sticker.getMWidth() / 2f, sticker.getMTop() + sticker.getMHeight() / 2f);
        // The first toggle locks the current sticker and returns its id. A locked sticker reports
        // no hit even at its centre, and the second toggle unlocks it.
        assertEquals(sticker.mElementId, editor.getLockedToggle());
        assertTrue(sticker.isLocked());
        assertFalse(sticker.isIntersect(centre));
        editor.getLockedToggle();
        assertTrue(sticker.isIntersect(centre));

        // Turning touch acceptance on returns true and clears the selection, and a tap on the
        // sticker then selects nothing.
        assertTrue(editor.setAcceptTouchToggle());
        assertNull(editor.getCurrentStickerItem());
        touch(MotionEvent.ACTION_DOWN, centre.x, centre.y);
        touch(MotionEvent.ACTION_UP, centre.x, centre.y);
        assertNull(editor.getCurrentStickerItem());
        // With nothing selected, the lock toggle returns -1.
        assertEquals(-1, editor.getLockedToggle());
        assertFalse(editor.setAcceptTouchToggle());
        touch(MotionEvent.ACTION_DOWN, centre.x, centre.y);
        assertSame(sticker, editor.getCurrentStickerItem());

        // Remove returns the removed sticker's id, clears the selection and empties the editor;
        // with nothing left it returns -1.
        assertEquals(sticker.mElementId, editor.onClick_Remove());
        assertNull(editor.getCurrentStickerItem());
        assertEquals(0, editor.getStickersCount());
        assertEquals(-1, editor.onClick_Remove());
    }

    @Test
    public void opacityRidesOnTheTintOrOnTheColourMatrix() throws Exception {
        StickerItem sticker = start(600, 400);
        sticker.setColor(3);
        sticker.setOpacity(100);
        assertEquals(new PorterDuffColorFilter(Common.progressColors[3], PorterDuff.Mode.SRC_IN), sticker.paint.getColorFilter());
        // While tinted, opacity goes to the paint's alpha beside the SRC_IN filter of colour 3.
        assertEquals(100, sticker.paint.getAlpha());

        // Any adjustment leaves the tint; opacity then goes into the colour matrix.
        sticker.setHue(StickerItem.Consts.HUE[1]);
        // A hue change drops the tint, shown by colour -1, and puts the paint alpha back to 255.
        assertEquals(-1, sticker.getColor());
        assertEquals(255, sticker.paint.getAlpha());
        sticker.setHue(StickerItem.Consts.HUE[2]);
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) sticker.paint.getColorFilter()).getColorMatrix(matrix);
        // Opacity 100 now sits in the matrix's alpha scale as 100 / 255, about 0.392, while
        // red-from-red stays 1.
        assertEquals(100 / 255f, matrix.getArray()[18], 1e-6);
        assertEquals(1, matrix.getArray()[0], 1e-6);
    }
}
