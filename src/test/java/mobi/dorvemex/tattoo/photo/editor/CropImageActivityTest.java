/*
 * Drives CropImageActivity under Robolectric on a 400 x 300 JPEG written to the cache directory
 * before each test. Each case opens the screen, waits for the photo to reach the crop view,
 * presses a ratio button and any turn or mirror buttons, then crops or skips, and checks the
 * intent started for EditingActivity. The cropped size is read from the header of the file handed
 * on, so the assertions cover the pixels the editor would get.
 */
package mobi.dorvemex.tattoo.photo.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.RadioGroup;

import com.isseiaoki.simplecropview.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    private Uri photo;

    @Before
    public void setUp() throws Exception {
        // Storage is marked mounted because the cropped file is looked for under
        // getExternalCacheDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        photo = Host.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"), 400, 300);
    }

    private CropImageActivity open() throws Exception {
        // setup() runs create, start and resume, but the photo reaches the crop view later, so the
        // next lines wait for it.
        final CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, new Intent().setData(photo)).setup().get();
        final CropImageView view = (CropImageView) activity.findViewById(R.id.cropImageView);
        Host.await(() -> view.getImageBitmap() != null);
        // Free is the expected starting mode, so each crop's ratio comes only from the button the
        // test presses.
        assertEquals(R.id.rb_free, ((RadioGroup) activity.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
        return activity;
    }

    /** Picks the mode, taps each of the buttons, crops, and returns the size of the file the editor gets. */
    private int[] crop(int mode, int... buttons) throws Exception {
        final CropImageActivity activity = open();
        activity.findViewById(mode).performClick();
        for (int button : buttons) {
            activity.findViewById(button).performClick();
        }
        activity.findViewById(R.id.btn_crop).performClick();
        // Cropping ends asynchronously; the test takes the activity finishing as the sign that the
        // editor intent was started and the file can be read.
        Host.await(activity::isFinishing);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditingActivity.class.getName(), editor.getComponent().getClassName());
        File cropped = new File(activity.getExternalCacheDir(), "cropped_photo.jpg");
        assertEquals(Uri.fromFile(cropped), editor.getData());
        return Host.size(cropped);
    }

    @Test
    public void cropsTheTurnedPhotoToTheChosenRatio() throws Exception {
        // Square on 400 x 300 keeps the full height: 300 x 300.
        assertArrayEquals(new int[] {300, 300}, crop(R.id.rb_square));
        // 400 x 300 turned right is 300 x 400, whose largest centred 3:2 frame is 300 x 200.
        assertArrayEquals(new int[] {300, 200}, crop(R.id.rb_32, R.id.image_rotate_right));
    }

    @Test
    public void turnsBothWaysCancelOutAndMirrorsKeepTheSize() throws Exception {
        // The left and right turns cancel out and the flips keep the size, so 16:9 fits the
        // original 400 x 300: width 400 needs height 225, which fits under 300.
        assertArrayEquals(new int[] {400, 225}, crop(R.id.rb_169, R.id.image_rotate_left, R.id.image_flip_horizontal,
                R.id.image_rotate_right, R.id.image_flip_vertical));
        assertArrayEquals(new int[] {300, 400}, crop(R.id.rb_fit, R.id.image_rotate_left));
        // After a left turn the frame is 300 x 400; 9:16 at full height 400 needs width 225.
        assertArrayEquals(new int[] {225, 400}, crop(R.id.rb_916, R.id.image_rotate_left));
        // 2:3 unturned: full height 300 needs width 200.
        assertArrayEquals(new int[] {200, 300}, crop(R.id.rb_23));
    }

    @Test
    public void skipHandsTheOriginalToTheEditorAndBackLeaves() throws Exception {
        CropImageActivity activity = open();
        activity.findViewById(R.id.btn_skip).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditingActivity.class.getName(), editor.getComponent().getClassName());
        // Skip hands on the same Uri the screen was opened with.
        assertEquals(photo, editor.getData());
        assertTrue(activity.isFinishing());

        CropImageActivity again = open();
        again.findViewById(R.id.image_back).performClick();
        assertTrue(again.isFinishing());
    }
}
