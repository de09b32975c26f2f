/*
 * Exercises EditingActivity end to end under Robolectric: the photo loading behind a progress
 * dialog, adding stickers from the sticker panel, the effect sliders, the layers list, saving to
 * the gallery, back handling, low memory and recreation. Most tests start from Host.editor, which
 * writes a photo to the cache directory and waits until the editor view holds its bitmap, then tap
 * views by id as a user would. Work the activity does off the main thread is waited for with
 * Host.await, or by completing an empty task on its executor, before results are checked.
 */
package mobi.dorvemex.tattoo.photo.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import mobi.dorvemex.tattoo.photo.editor.imageloader.ImageLoader;
import mobi.dorvemex.tattoo.photo.editor.util.Common;
import mobi.dorvemex.tattoo.photo.editor.views.StickerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class EditingActivityTest {

    /**
     * The highlight colour, as the packed int the activity puts in a SRC_ATOP colour filter on a
     * chosen category or effect icon.
     */
    private static final int HIGHLIGHT = -14433148;

    @Test
    public void showsThePhotoSampledToTheWindowBehindAProgressDialog() throws Exception {
        Uri uri = Host.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.jpg"), 2000, 1000);
        ActivityController<EditingActivity> controller = Robolectric.buildActivity(EditingActivity.class, new Intent().setData(uri));
        final List<String> progress = new ArrayList<>();
        // Fragment attach and detach are recorded so the test sees the progress dialog both appear
        // and go, in that order; registering before setup() keeps the first attach from being
        // missed.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                progress.add("shown " + f.getClass().getSimpleName());
            }

            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                progress.add("gone " + f.getClass().getSimpleName());
            }
        }, false);
        final EditingActivity activity = controller.setup().get();
        // Two events, shown then gone, mean loading has finished.
        Host.await(() -> progress.size() == 2);

        // The window is 320 x 470: 2000 x 1000 is halved until one more halving would take the
        // longer side under 470.
        Bitmap shown = activity.mEditorView.getImageSrcBitmap();
        assertEquals(500, shown.getWidth());
        assertEquals(250, shown.getHeight());
        assertEquals("[shown ProgressDialogFragment, gone ProgressDialogFragment]", progress.toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noPhotoOrAnUnreadableOneFinishes() throws Exception {
        // With no data Uri the activity finishes within setup itself; with a Uri to a file that
        // does not exist it finishes only after the failed load, so that case waits.
        assertTrue(Robolectric.buildActivity(EditingActivity.class, new Intent()).setup().get().isFinishing());

        Uri missing = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg"));
        final EditingActivity activity = Robolectric.buildActivity(EditingActivity.class, new Intent().setData(missing)).setup().get();
        Host.await(activity::isFinishing);
    }

    @Test
    public void addsStickersFromTwoCategoriesToTheEditorAndTheLayers() throws Exception {
        EditingActivity activity = Host.editor(600, 400);
        activity.findViewById(R.id.image_add).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_add).getVisibility());
        ViewGroup categories = (ViewGroup) activity.findViewById(R.id.linear_add_1);
        // The first category button; the path asserted below shows its first sticker is
        // tattoo/anchor/anchor_1.png.
        categories.getChildAt(0).performClick();
        assertEquals(new PorterDuffColorFilter(HIGHLIGHT, PorterDuff.Mode.SRC_ATOP), ((ImageView) categories.getChildAt(0)).getColorFilter());
        RecyclerView stickers = (RecyclerView) activity.findViewById(R.id.recycler_stickers);
        assertEquals(View.VISIBLE, stickers.getVisibility());
        // The wait ends once the recycler has laid out a row, the one tapped below.
        Host.await(() -> stickers.getChildCount() == 1);
        assertNotNull(((ImageView) stickers.getChildAt(0).findViewById(R.id.image_item)).getDrawable());
        stickers.getChildAt(0).performClick();

        // Choosing a sticker closes both the panel and the sticker list and makes the new sticker
        // current.
        assertEquals(View.GONE, activity.findViewById(R.id.linear_add).getVisibility());
        assertEquals(View.GONE, stickers.getVisibility());
        assertEquals("tattoo/anchor/anchor_1.png", activity.mEditorView.getCurrentStickerItem().mAssetPath);

        // Category 10 is the one whose first sticker is tattoo/text/text_1.png, as checked next.
        Host.addSticker(activity, 10);
        assertEquals(2, activity.mEditorView.getStickersCount());
        StickerItem text = activity.mEditorView.getCurrentStickerItem();
        assertEquals("tattoo/text/text_1.png", text.mAssetPath);
        ListView layers = (ListView) activity.findViewById(R.id.recycler_elements);
        // The layers list holds one row per sticker, the newest after the first at position 1.
        assertEquals(2, layers.getAdapter().getCount());
        assertEquals(text.mElementId, ((Layer) layers.getAdapter().getItem(1)).elementId);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_effects).getVisibility());
    }

    @Test
    public void effectSlidersTintAndAdjustTheSelectedSticker() throws Exception {
        EditingActivity activity = Host.editor(600, 400);
        Host.addSticker(activity, 0);
        StickerItem sticker = activity.mEditorView.getCurrentStickerItem();
        activity.findViewById(R.id.image_effects).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_effects).getVisibility());

        SeekBar color = (SeekBar) activity.findViewById(R.id.seek_bar_color);
        // The colour slider has one step per entry of Common.progressColors; the sticker stores
        // the step, so progress 7 reads back as 7.
        assertEquals(Common.progressColors.length - 1, color.getMax());
        color.setProgress(7);
        assertEquals(7, sticker.getColor());
        assertTrue(color.getThumb() instanceof BitmapDrawable);

        SeekBar adjust = (SeekBar) activity.findViewById(R.id.seekbar_adjust);
        activity.findViewById(R.id.image_effect_hue).performClick();
        // Choosing hue highlights its icon, resets the colour icon's filter, shows the adjust
        // slider and hides the colour row.
        assertEquals(new PorterDuffColorFilter(HIGHLIGHT, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) activity.findViewById(R.id.image_effect_hue)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) activity.findViewById(R.id.image_effect_color)).getColorFilter());
        assertEquals(View.VISIBLE, adjust.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.image_color_parent).getVisibility());
        // A fresh sticker is unchanged, with its slider in the middle.
        assertEquals(StickerItem.Consts.HUE[2], sticker.getHue());
        assertEquals(50, adjust.getProgress());
        // Hue moves two units per step from the midpoint: progress 25 gives (25 - 50) x 2 = -50,
        // and 75 gives 50.
        adjust.setProgress(25);
        assertEquals(-50, sticker.getHue());
        adjust.setProgress(75);
        assertEquals(50, sticker.getHue());

        // Saturation, brightness and contrast each start at the midpoint 50 and read 50 after
        // progress 75, the same mapping as hue.
        for (int effect : new int[] {R.id.image_effect_saturation, R.id.image_effect_brightness, R.id.image_effect_contrast}) {
            activity.findViewById(effect).performClick();
            assertEquals(50, adjust.getProgress());
            adjust.setProgress(75);
        }
        assertEquals(50, sticker.getSaturation());
        assertEquals(50, sticker.getBrightness());
        assertEquals(50, sticker.getContrast());

        activity.findViewById(R.id.image_effect_opacity).performClick();
        // Opacity starts with its slider full at 100; progress 50 gives an opacity of 140.
        assertEquals(100, adjust.getProgress());
        adjust.setProgress(50);
        assertEquals(140, sticker.getOpacity());
    }

    @Test
    public void layersSelectLockAndDeleteStickers() throws Exception {
        EditingActivity activity = Host.editor(600, 400);
        Host.addSticker(activity, 0);
        StickerItem first = activity.mEditorView.getCurrentStickerItem();
        Host.addSticker(activity, 1);
        StickerItem second = activity.mEditorView.getCurrentStickerItem();

        activity.findViewById(R.id.image_elements).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_layers).getVisibility());
        final ListView layers = (ListView) activity.findViewById(R.id.recycler_elements);
        // Both rows must be laid out before they can be clicked.
        Host.await(() -> layers.getChildCount() == 2);
        // Clicking row 0 makes the first sticker current again, so the lock below applies to it.
        layers.performItemClick(layers.getChildAt(0), 0, 0);
        assertSame(first, activity.mEditorView.getCurrentStickerItem());

        ImageView lockItem = (ImageView) activity.findViewById(R.id.image_lock_item);
        lockItem.performClick();
        assertTrue(first.isLocked());
        assertEquals(R.drawable.ic_lock_outline, shadowOf(lockItem.getDrawable()).getCreatedFromResId());
        // A row is built fresh from the adapter to read its lock mark, rather than reading the
        // child already on screen.
        View row = layers.getAdapter().getView(0, null, layers);
        assertEquals(View.VISIBLE, row.findViewById(R.id.layer_lock).getVisibility());

        // Selecting the second row and deleting removes only that sticker; the layer left keeps
        // the first sticker's element id.
        layers.performItemClick(layers.getChildAt(1), 1, 1);
        activity.findViewById(R.id.image_delete).performClick();
        assertEquals(1, activity.mEditorView.getStickersCount());
        assertEquals(1, layers.getAdapter().getCount());
        assertEquals(first.mElementId, ((Layer) layers.getAdapter().getItem(0)).elementId);
        assertFalse(activity.mEditorView.getStickersList().contains(second));

        ImageView lockAll = (ImageView) activity.findViewById(R.id.image_lock);
        // The lock-all button swaps its icon between outline and open on each tap.
        lockAll.performClick();
        assertEquals(R.drawable.ic_lock_outline, shadowOf(lockAll.getDrawable()).getCreatedFromResId());
        lockAll.performClick();
        assertEquals(R.drawable.ic_lock_open, shadowOf(lockAll.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void layerRowsShowTheirNumberDividerAndLock() throws Exception {
        EditingActivity activity = Host.editor(600, 400);
        // The adapter is checked on its own, with layers that match no sticker in the editor.
        LayersAdapter adapter = new LayersAdapter(activity);
        adapter.add(new Layer(1, "1.", "tattoo/anchor/anchor_1.png"));
        adapter.add(new Layer(2, "1.", "tattoo/love/love_1.png"));
        // toggle takes a row position and returns its new locked state; after true, false, true
        // the layer at position 1, element id 2, ends locked, while position 0 stays unlocked.
        assertTrue(adapter.toggle(1));
        assertFalse(adapter.toggle(1));
        assertTrue(adapter.toggle(1));

        View first = adapter.getView(0, null, null);
        View second = adapter.getView(1, null, null);
        // The first row has no divider above it.
        assertEquals(View.GONE, first.findViewById(R.id.dividerline).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.dividerline).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.layer_lock).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.layer_lock).getVisibility());
        // The title is the position plus one with a colon, not the Layer's own "1." text, which
        // both layers share.
        assertEquals("2:", ((android.widget.TextView) second.findViewById(R.id.later_title)).getText().toString());
        assertNotNull(((ImageView) second.findViewById(R.id.layer_thumb)).getDrawable());
    }

    @Test
    public void savesTheFullSizePictureToTheGalleryAndShowsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EditingActivity activity = Host.editor(600, 400);
        Host.addSticker(activity, 3);
        activity.findViewById(R.id.image_done).performClick();
        // The save runs off the main thread; the path handed to the media scanner marks its end.
        Host.await(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TattooMyPhotoDream");
        assertEquals(folder, saved.getParentFile());
        // The name is Tattoo_ followed by groups of eight and six digits.
        assertTrue(saved.getName().matches("Tattoo_\\d{8}_\\d{6}\\.jpg"));
        // The file keeps the full 600 x 400 of the source photo.
        assertArrayEquals(new int[] {600, 400}, Host.size(saved));

        // The media scanner answers with the file's Uri, which opens FinalActivity.
        FinalActivity result = Robolectric.buildActivity(FinalActivity.class, new Intent().setData(Uri.fromFile(saved))).setup().get();
        // FinalActivity samples to the window's longer side, 470 here, and 600 x 400 stays whole
        // because one halving, to 300, would fall under 470.
        Bitmap shown = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.image_saved_photo)).getDrawable()).getBitmap();
        assertEquals(600, shown.getWidth());
    }

    @Test
    public void saveWithoutStorageShowsAnErrorAndWritesNothing() throws Exception {
        EditingActivity activity = Host.editor(600, 400);
        // Storage is left unmounted, so the tap fails at once: an error toast, no scan and no
        // folder.
        activity.findViewById(R.id.image_done).performClick();
        assertEquals("Error!! Can't save picture to gallery", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TattooMyPhotoDream").exists());
    }

    @Test
    public void aSaveThatFailsOnItsThreadEndsTheProgressWithAnError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri uri = Host.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"), 600, 400);
        EditingActivity activity = Robolectric.buildActivity(EditingActivity.class, new Intent().setData(uri)).create().get();
        // Done is tapped before the loaded photo reaches the editor, so there is nothing to save.
        activity.findViewById(R.id.image_done).performClick();
        // The activity's private executor is read by reflection; the test takes a later empty task
        // completing as the save's task having run.
        ExecutorService worker = ReflectionHelpers.getField(activity, "mExecutor");
        worker.submit(() -> null).get();
        // Idling the main looper delivers the failure to the UI: the toast is shown and the dialog
        // tagged "ProgressDialog" is gone.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Error!! Can't save picture to gallery", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void backClosesTheOpenPanelBeforeLeaving() throws Exception {
        EditingActivity activity = Host.editor(600, 400);
        Host.addSticker(activity, 0);
        // Each row holds a button, its panel, and the visibility back leaves that panel in:
        // effects and transform become INVISIBLE, the sticker panel GONE.
        int[][] panels = {{R.id.image_effects, R.id.linear_effects, View.INVISIBLE},
                {R.id.image_trans, R.id.linear_transform, View.INVISIBLE}, {R.id.image_add, R.id.linear_add, View.GONE}};
        for (int[] panel : panels) {
            activity.findViewById(panel[0]).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(panel[1]).getVisibility());
            activity.onBackPressed();
            assertEquals(panel[2], activity.findViewById(panel[1]).getVisibility());
            assertFalse(activity.isFinishing());
        }
        // With no panel open, back leaves the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowMemoryEmptiesTheImageCacheAndATurnKeepsThePhoto() throws Exception {
        EditingActivity activity = Host.editor(600, 400);
        ImageView view = new ImageView(activity);
        // The same asset path twice yields the same Bitmap from the cache; onLowMemory empties it,
        // so the third call decodes a new one.
        ImageLoader.getInstace().displayImage("tattoo/man/man_1.png", view);
        Bitmap cached = ((BitmapDrawable) view.getDrawable()).getBitmap();
        ImageLoader.getInstace().displayImage("tattoo/man/man_1.png", view);
        assertSame(cached, ((BitmapDrawable) view.getDrawable()).getBitmap());
        activity.onLowMemory();
        ImageLoader.getInstace().displayImage("tattoo/man/man_1.png", view);
        assertNotSame(cached, ((BitmapDrawable) view.getDrawable()).getBitmap());

        Bitmap photo = activity.mEditorView.getImageSrcBitmap();
        // A second editor opens on the photo.jpg that Host.editor wrote; after recreate(), as on a
        // configuration change, the same bitmap object shows the photo was carried over instead of
        // decoded again.
        ActivityController<EditingActivity> controller = Robolectric.buildActivity(EditingActivity.class,
                new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "photo.jpg")))).setup();
        Host.await(() -> controller.get().mEditorView.getImageSrcBitmap() != null);
        Bitmap before = controller.get().mEditorView.getImageSrcBitmap();
        controller.recreate();
        assertSame(before, controller.get().mEditorView.getImageSrcBitmap());
    }
}
