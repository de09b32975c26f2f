/*
 * Checks the hint overlay rel_guid: which set of hints shows, that a touch anywhere fades it, and
 * that each set shows only on its first occasion, remembered in the "guide" shared preferences.
 * Taps go through the window's decor view as real MotionEvents, and the main looper is advanced
 * past the fade before visibility is read.
 */
package mobi.dorvemex.tattoo.photo.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.isseiaoki.simplecropview.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GuideHelperTest {

    /** A tap in the middle of the screen, then time for the 150 ms fade. */
    private static void touch(EditingActivity activity) {
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // 200 ms runs the looper past the fade's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void eachHintSetShowsOnceAndATouchFadesIt() throws Exception {
        EditingActivity activity = Host.editor(600, 400);
        ViewGroup guide = (ViewGroup) activity.findViewById(R.id.rel_guid);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The editor's first set holds two hint views.
        assertEquals(2, guide.getChildCount());
        touch(activity);
        assertEquals(View.GONE, guide.getVisibility());

        // The first sticker brings the sticker hints; the editor takes no touches until one fades them.
        Host.addSticker(activity, 0);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The sticker set holds six hint views.
        assertEquals(6, guide.getChildCount());
        assertFalse(activity.mEditorView.canTouch());
        touch(activity);
        assertTrue(activity.mEditorView.canTouch());
        Host.addSticker(activity, 1);
        // A second sticker brings no hints, since the sticker set was already seen.
        assertEquals(View.GONE, guide.getVisibility());
        assertTrue(activity.mEditorView.canTouch());

        Context app = RuntimeEnvironment.getApplication();
        // The key defaults to true when absent, so reading false shows show_guide_1 was stored as
        // seen.
        assertFalse(app.getSharedPreferences("guide", Context.MODE_PRIVATE).getBoolean("show_guide_1", true));
        EditingActivity again = Host.editor(600, 400);
        // On later visits the overlay is left INVISIBLE rather than GONE, and the editor takes
        // touches at once.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.rel_guid).getVisibility());
        assertTrue(again.mEditorView.canTouch());
    }

    @Test
    public void cropHintsShowOnTheFirstCropOnly() throws Exception {
        Intent intent = new Intent().setData(Host.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg"), 40, 30));
        // Both visits share the preferences, so only the first may show hints.
        for (int visit = 0; visit < 2; visit++) {
            final CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
            final CropImageView view = (CropImageView) activity.findViewById(R.id.cropImageView);
            final ViewGroup guide = (ViewGroup) activity.findViewById(R.id.rel_guid);
            // The hints are chosen in the first layout pass after the photo loads: wait for what it leaves.
            final boolean first = visit == 0;
            Host.await(() -> view.getImageBitmap() != null
                    && (first ? guide.getChildCount() > 0 : guide.getVisibility() != View.VISIBLE));
            assertEquals(first ? View.VISIBLE : View.INVISIBLE, guide.getVisibility());
            assertEquals(first ? 6 : 0, guide.getChildCount());
        }
    }
}
