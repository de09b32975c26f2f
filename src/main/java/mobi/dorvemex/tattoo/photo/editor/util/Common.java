/*
 * Gathers static helpers for the photo editor: a colour-tinted seek-bar thumb, a cached window
 * size, asset bitmap loading, file Uris on external storage, and ColorMatrix adjustments. Each
 * update* method builds a 4x5 matrix and postConcats it onto the caller's ColorMatrix, so the
 * caller's call order decides how the effects combine. The window width and height live in shared
 * static fields that are measured together on first demand and reused afterwards.
 */
package mobi.dorvemex.tattoo.photo.editor.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Common {

	/**
	 * Paints a filled rectangle in progressColors[colorIndex] onto a blank ARGB_8888 bitmap, then
	 * draws the decoded thumb over it with default blending, so the colour shows through wherever
	 * the thumb image is transparent. An index at or past the array length skips the rectangle and
	 * gives a plain copy of the thumb.
	 */
	@SuppressLint({"NewApi"})
	public static Drawable getThumbDrawable(Resources res, int colorIndex) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			options.inMutable = true;// make it mutable in order to put a color on it
		}
		options.inPreferredConfig = Bitmap.Config.ARGB_8888; 
		bitmap = BitmapFactory.decodeResource(res, 
							mobi.dorvemex.tattoo.photo.editor.R.drawable.ic_seekcolor_thumb, options);
		// The output is a separate blank bitmap, so the decoded resource is only read, never
		// painted into.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		if (colorIndex < progressColors.length) {
			final Paint paint = new Paint();
			paint.setColor(progressColors[colorIndex]);
			paint.setStyle(Paint.Style.FILL);
			// Integer division fixes the coloured area; for a 100x94 thumb it spans left 20, top
			// 15, right 80, bottom 60.
			canvas.drawRect(new RectF(bitmap.getWidth() / 5, bitmap.getHeight() / 6, 
							bitmap.getWidth() * 8 / 10, bitmap.getHeight() * 60 / 94), paint);
		}
		final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF dst = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawBitmap(bitmap, src, dst, null);
		return new BitmapDrawable(res, output);
	}

	/**
	 * ARGB colour ints chosen by index in getThumbDrawable and StickerItem.setColor; the valid
	 * indexes run from 0 to length - 1.
	 */
	public static final int[] progressColors = { -1, -2500135, -5723992, -11250604, -14277082, -16777216,
		-6094848, -65536, -43776, -29696, -23808, -25009, -12439, -256, -107, -3342545, -7667968, -16727803,
		-16017354, -16752098, -16758223, -10431616, -9708289, -16661505, -16741633, -16750849, -16761157,
		-16766287, -12255007, -12451712, -10747726, -6408449, -4325145, -3538782, -49447, -53388, -37999,
		-29256, -8820409, -9948416, -12574976 };

	/**
	 * Contrast multipliers indexed directly by a positive contrast value, so the table needs an
	 * entry for every index from 0 to 100. It rises from 0 to 10, with 1 at index 50.
	 */
	private static final double[] colorValues = { 0., .01, .02, .04, .05, .06, .07, .08, .1,
		 .11, .12, .14, .15, .16, .17, .18, .2, .21, .22, .24, .25, .27, .28,
		 .3, .32, .34, .36, .38, .4, .42, .44, .46, .48, .5, .53, .56, .59,
		 .62, .65, .68, .71, .74, .77, .8, .83, .86, .89, .92, .95, .98, 1,
		 1.06, 1.12, 1.18, 1.24, 1.3, 1.36, 1.42, 1.48, 1.54, 1.6, 1.66,
		 1.72, 1.78, 1.84, 1.9, 1.96, 2, 2.12, 2.25, 2.37, 2.5, 2.62, 2.75,
		 2.87, 3, 3.2, 3.4, 3.6, 3.8, 4, 4.3, 4.7, 4.9, 5, 5.5, 6, 6.5, 6.8,
		 7, 7.3, 7.5, 7.8, 8, 8.4, 8.7, 9, 9.4, 9.6, 9.8, 10 };

	/**
	 * A value of 0 means not yet measured; getWindowSize sets both fields together, and once they
	 * are non-zero the first measurement is returned on every later call.
	 */
	private static int _width = 0, _height = 0;

	public static int getWindowWidth(Context ctx) {
		if (_width == 0) {
			getWindowSize(ctx);
		}
		return _width;
	}

	public static int getWindowHeight(Context ctx) {
		if (_height == 0) {
			getWindowSize(ctx);
		}
		return _height;
	}

	/**
	 * Uses Display.getSize from API 13 (HONEYCOMB_MR2) onward, and the older getWidth/getHeight
	 * calls on earlier versions.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static void getWindowSize(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			disp.getSize(size);
			_width = size.x;
			_height = size.y;
		} else {
			_width = disp.getWidth();
			_height = disp.getHeight();
		}
	}

	/**
	 * Returns null when the asset can't be opened or decoded; the exception is printed rather than
	 * thrown, so callers must check for null.
	 */
	public static Bitmap loadAssetBitmap(Context context, String path) {
		Bitmap b = null;
		try {
			InputStream inputStream = context.getAssets().open(path);
			b = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Removes any earlier cropped_photo.jpg in the external cache dir, so the returned Uri names a
	 * path with no stale content. Returns null when external storage is not mounted.
	 */
	public static Uri getCropedMediaFileUri(Context c) {
		Uri bmpUri = null;
		if (hasExternalStorage()) {
			File cacheDir = new File(c.getExternalCacheDir(),"cropped_photo.jpg");
			if (cacheDir.exists()) {
				cacheDir.delete();
			}
			bmpUri = Uri.fromFile(cacheDir);
		}
		return bmpUri;
	}

	/**
	 * Same scheme as getCropedMediaFileUri, but with taken_snap.jpg as the file name.
	 */
	public static Uri getSnapMediaFileUri(Context c) {
		Uri bmpUri = null;
		if (hasExternalStorage()) {
			File cacheDir = new File(c.getExternalCacheDir(),"taken_snap.jpg");
			if (cacheDir.exists()) {
				cacheDir.delete();
			}
			bmpUri = Uri.fromFile(cacheDir);
		}
		return bmpUri;
	}

	/**
	 * Creates the Pictures subfolder if needed and names a timestamped file there without creating
	 * it. Returns null if storage is unmounted or the folder can't be made.
	 */
	public static Uri getOutputMediaFileUri() {
		Uri bmpUri = null;
		if (hasExternalStorage()) {
			final File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), "TattooMyPhotoDream");
			if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
				final File mediaFile = new File(mediaStorageDir, "Tattoo_" + getFileName() + ".jpg");
				bmpUri = Uri.fromFile(mediaFile);
			}
		}
		return bmpUri;
	}

	/**
	 * Has second resolution, so two calls within the same second give the same name and the same
	 * output path.
	 */
	public static String getFileName() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
	}

	private static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Clamps the input to ±180 degrees and converts it to radians, e.g. 90 becomes π/2, giving cos
	 * 0 and sin 1. The matrix rotates hue around the luminance weights 0.213/0.715/0.072, and an
	 * angle of 0 adds nothing.
	 */
	public static void adjustHue(ColorMatrix cm, float value) {
		value = cleanValue(value, 180f) / 180f * (float) Math.PI;
		if (value != 0) {
			float cosVal = (float) Math.cos(value);
			float sinVal = (float) Math.sin(value);
			float lumR = 0.213f;
			float lumG = 0.715f;
			float lumB = 0.072f;
			float[] mat = new float[] { lumR + cosVal * (1 - lumR) + sinVal * (-lumR),
					lumG + cosVal * (-lumG) + sinVal * (-lumG),
					lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
					lumR + cosVal * (-lumR) + sinVal * (0.143f),
					lumG + cosVal * (1 - lumG) + sinVal * (0.14f),
					lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
					lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),
					lumG + cosVal * (-lumG) + sinVal * (lumG),
					lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1 };
			cm.postConcat(new ColorMatrix(mat));
		}
	}

	protected static float cleanValue(float p_val, float p_limit) {
		return Math.min(p_limit, Math.max(-p_limit, p_val));
	}
	
	public static void updateHue(ColorMatrix colorMatrix, float f) {
		adjustHue(colorMatrix, f);
	}
	
	/**
	 * Scales only the alpha row; 255 keeps alpha unchanged and 25 multiplies it by about 0.098.
	 * The input is not clamped.
	 */
	public static void updateOpacity(ColorMatrix colorMatrix, float f) {
		f = f/255;
		ColorMatrix tmpColorMatrix = new ColorMatrix(new float[] { 1, 0, 0, 0, 0,
																0, 1, 0, 0, 0,
																0, 0, 1, 0, 0,
																0, 0, 0, f, 0,
																0, 0, 0, 0, 1	});
		colorMatrix.postConcat(tmpColorMatrix);
	}
	
	/**
	 * Adds the clamped value as an offset to R, G and B; e.g. 40 lifts every channel by 40 on the
	 * 0..255 scale.
	 */
	public static void updateBrightness(ColorMatrix colorMatrix, float f) {
		if (clean(f, 100) != 0) {
			final ColorMatrix tmpColorMatrix = new ColorMatrix(new float[] { 1, 0, 0, 0, clean(
					f, 100), 
																			0, 1, 0, 0, clean(f, 100), 
																			0, 0, 1, 0, clean(f, 100), 
																			0, 0, 0, 1, 0,
																			0, 0, 0, 0, 1 });
			colorMatrix.postConcat(tmpColorMatrix);
		}
	}
	
	/**
	 * Negative input shrinks x linearly, e.g. -50 gives x 63.5, scale 0.5 and offset 31.75.
	 * Positive input reads colorValues[f], e.g. 50 gives x 254, scale 2 and offset -63.5. Because
	 * the offset is 63.5 * (1 - scale), a channel value of 63.5 stays fixed under every setting.
	 */
	public static void updateContrast(ColorMatrix colorMatrix, int progress) { 
	    int f = (int)clean(progress, 100); 
	    if (f != 0) { 
	        float x; 
	        if (f < 0) { 
	            x = 127 + f / 100f * 127; 
	        } else { 
	            x = f % 1 == 0 ? (float) colorValues[f] 
						: (float) (colorValues[(f << 0)  +  1] 
						* (f % 1) + colorValues[f << 0] 
						* (1 - (f % 1))); 
	            x = x * 127 + 127; 
	        } 
	 
	        colorMatrix.postConcat(new ColorMatrix(new float[] { 
	        		x / 127, 0, 0, 0, .5f * (127 - x), 
	        		0, x / 127, 0, 0, .5f * (127 - x), 
	        		0, 0, x / 127, 0, .5f * (127 - x), 
	        		0, 0, 0, 1, 0, 
	        		0, 0, 0, 0, 1, 
	        		})); 
	    } 
	}
	
	/**
	 * Maps the clamped input to a factor f2: -100 gives 0, 0 gives 1, and 100 gives 4. At f2 = 0,
	 * every row equals the weights .3086/.6094/.0820, so each channel receives the same weighted
	 * sum and the result is grey.
	 */
	public static void updateSaturation(ColorMatrix colorMatrix, float f) {
		float f2;
		f = clean(f, 100);
		if (f != 0) {
			if (f > 0) {
				f2 = 3 * f / 100;
			} else {
				f2 = f / 100;
			}
			f2 = 1 + f2;
			final float eigth = 1 - f2;
			final float h1 = .3086f;
			final float h2 = .6094f;
			final float h3 = .0820f;
			final ColorMatrix tmpColorMatrix = new ColorMatrix(new float[] {
																	eigth * h1 + f2,
																			eigth * h2,
																			eigth * h3,
																			0, 0,
																			eigth * h1,
																			eigth * h2 + f2,
																			eigth * h3, 0, 0,
																			eigth * h1,
																			eigth * h2,
																			eigth * h3 + f2,
																			0, 0, 0, 0, 0, 1,
																			0, 0, 0, 0, 0, 1 });
			colorMatrix.postConcat(tmpColorMatrix);
		}
	}	
	private static float clean(float value, float range) {
	    return Math.min(range, Math.max(-range, value));
	}
}
