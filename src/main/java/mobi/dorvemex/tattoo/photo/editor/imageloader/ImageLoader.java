package mobi.dorvemex.tattoo.photo.editor.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import mobi.dorvemex.tattoo.photo.editor.util.Common;

/**
 * Shows sticker thumbnails. An asset path such as tattoo/<category>/<file> is decoded once and
 * kept in a memory cache, sized to an eighth of the heap, for the next view that shows it.
 */
public final class ImageLoader {

	private static ImageLoader instance;

	private final Context context;
	private final LruCache<String, Bitmap> cache;

	private ImageLoader(Context context) {
		this.context = context;
		cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * The first call creates the loader on the application context; later calls keep it.
	 */
	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context.getApplicationContext());
		}
	}

	public static ImageLoader getInstace() {
		return instance;
	}

	public void displayImage(String path, ImageView imageView) {
		Bitmap bitmap = cache.get(path);
		if (bitmap == null) {
			bitmap = Common.loadAssetBitmap(context, path);
			if (bitmap != null) {
				cache.put(path, bitmap);
			}
		}
		imageView.setImageBitmap(bitmap);
	}

	public void clearCache() {
		cache.evictAll();
	}
}
