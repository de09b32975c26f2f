package mobi.dorvemex.tattoo.photo.editor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/** What the tests need of the host: photos made on disk, waiting for worker threads, and frames. */
public final class Host {

    private Host() {
    }

    /** Writes a width x height JPEG and returns its file Uri. */
    public static Uri photo(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** The width and height of the image in a file, read from its header. */
    public static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new int[] {options.outWidth, options.outHeight};
    }

    /** Runs the main looper until the condition holds, while worker threads finish their work. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Draws one frame of the view, as the system would; Robolectric itself draws nothing. */
    public static void frame(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Starts the editor on a photo of the given size and waits until the photo is shown. */
    public static EditingActivity editor(int width, int height) throws Exception {
        Uri uri = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"), width, height);
        final EditingActivity activity = Robolectric.buildActivity(EditingActivity.class, new Intent().setData(uri)).setup().get();
        await(() -> activity.mEditorView.getImageSrcBitmap() != null);
        return activity;
    }

    /** Adds the first sticker of the category at that place in the sticker panel, as a user taps it. */
    public static void addSticker(EditingActivity activity, int category) {
        activity.findViewById(R.id.image_add).performClick();
        ((ViewGroup) activity.findViewById(R.id.linear_add_1)).getChildAt(category).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) activity.findViewById(R.id.recycler_stickers)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
