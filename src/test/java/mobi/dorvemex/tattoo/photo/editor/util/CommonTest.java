/*
 * Checks Common's ColorMatrix updaters and its colour-thumb builder through fixed entries of the
 * 4x5 row-major matrix array. Index 0 is red-from-red, 4 the red offset, 5 green-from-red, 6
 * green-from-green, 9 the green offset, 11 blue-from-green, 12 blue-from-blue, 14 the blue offset
 * and 18 the alpha scale. Every updater is applied to a fresh identity matrix, and hue,
 * saturation, brightness and contrast must leave it unchanged at 0 and clamp values past their
 * range.
 */
package mobi.dorvemex.tattoo.photo.editor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.drawable.BitmapDrawable;

import mobi.dorvemex.tattoo.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    private static final float[] IDENTITY = new ColorMatrix().getArray();

    /**
     * Lets the updaters, passed as method references, share the matrix helper below.
     */
    private interface Update {
        void apply(ColorMatrix matrix, int value);
    }

    private static float[] matrix(Update update, int value) {
        ColorMatrix matrix = new ColorMatrix();
        update.apply(matrix, value);
        return matrix.getArray();
    }

    @Test
    public void hueTurnsAboutTheLuminanceAxisAndStopsAtHalfATurn() {
        assertArrayEquals(IDENTITY, matrix(Common::updateHue, 0), 0);
        float[] quarter = matrix(Common::updateHue, 90);
        assertEquals(0, quarter[0], 1e-6);
        // At 90 degrees the green-from-red weight is 0.143 + 0.213 = 0.356, and red keeps none of
        // its own value.
        assertEquals(0.143f + 0.213f, quarter[5], 1e-6);
        assertArrayEquals(matrix(Common::updateHue, 180), matrix(Common::updateHue, 400), 0);
    }

    @Test
    public void saturationTriplesUpwardAndGreysDownward() {
        assertArrayEquals(IDENTITY, matrix(Common::updateSaturation, 0), 0);
        float[] full = matrix(Common::updateSaturation, 100);
        // Full saturation acts as a factor of 4: red-from-red is 4 - 3 x 0.3086 = 3.0742 and
        // red-from-green is -3 x 0.6094 = -1.8282.
        assertEquals(-3 * .3086f + 4, full[0], 1e-6);
        assertEquals(-3 * .6094f, full[1], 1e-6);
        float[] grey = matrix(Common::updateSaturation, -100);
        // At -100 the red and green rows take the red weight 0.3086 and the blue row the green
        // weight 0.6094, the luminance weights that make a grey.
        assertEquals(.3086f, grey[0], 1e-6);
        assertEquals(.3086f, grey[5], 1e-6);
        assertEquals(.6094f, grey[11], 1e-6);
        assertArrayEquals(full, matrix(Common::updateSaturation, 500), 0);
    }

    @Test
    public void brightnessAndOpacityOffsetAndScale() {
        assertArrayEquals(IDENTITY, matrix(Common::updateBrightness, 0), 0);
        float[] bright = matrix(Common::updateBrightness, 40);
        assertEquals(40, bright[4], 0);
        assertEquals(40, bright[9], 0);
        assertEquals(40, bright[14], 0);
        // Brightness below -100 is held at -100.
        assertEquals(-100, matrix(Common::updateBrightness, -300)[4], 0);
        // Opacity 51 scales alpha by 51 / 255 = 0.2.
        assertEquals(.2f, matrix(Common::updateOpacity, 51)[18], 1e-6);
    }

    @Test
    public void contrastCurveFlattensAtTheBottomAndSteepensToElevenFold() {
        assertArrayEquals(IDENTITY, matrix(Common::updateContrast, 0), 0);
        float[] flat = matrix(Common::updateContrast, -100);
        assertEquals(0, flat[0], 1e-6);
        // The offset is 63.5 x (1 - scale), so a level of 63.5 stays fixed: scale 0 gives 63.5,
        // 0.5 gives 31.75, 2 gives -63.5 and 11 gives -635.
        assertEquals(63.5f, flat[4], 1e-4);
        float[] half = matrix(Common::updateContrast, -50);
        assertEquals(.5f, half[0], 1e-6);
        assertEquals(31.75f, half[4], 1e-4);
        float[] middle = matrix(Common::updateContrast, 50);
        assertEquals(2, middle[6], 1e-6);
        assertEquals(-63.5f, middle[9], 1e-4);
        float[] top = matrix(Common::updateContrast, 100);
        assertEquals(11, top[12], 1e-5);
        assertEquals(-635, top[14], 1e-3);
        assertArrayEquals(top, matrix(Common::updateContrast, 250), 0);
    }

    @Test
    public void thumbKeepsTheArtSizeForEveryColourAndPastTheEnd() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Bitmap art = BitmapFactory.decodeResource(res, R.drawable.ic_seekcolor_thumb);
        // Index length is one past the colour table yet still gives a thumb of the art's size,
        // while -1 below throws.
        for (int index : new int[] {0, Common.progressColors.length - 1, Common.progressColors.length}) {
            Bitmap thumb = ((BitmapDrawable) Common.getThumbDrawable(res, index)).getBitmap();
            assertEquals(art.getWidth(), thumb.getWidth());
            assertEquals(art.getHeight(), thumb.getHeight());
        }
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void thumbRejectsANegativeColour() {
        Common.getThumbDrawable(RuntimeEnvironment.getApplication().getResources(), -1);
    }
}
