/*
 * Part of the small replacement for the SimpleCropView library, which no registry here serves:
 * decodes an image from a Uri at a reduced size, and closes streams.
 */
package com.isseiaoki.simplecropview.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class Utils {

	/** The longest side, in pixels, of any bitmap that decodeSampledBitmapFromUri returns. */
	private static final int MAX_SIZE = 4096;

	private Utils() {
	}

	public static int getMaxSize() {
		return MAX_SIZE;
	}

	/**
	 * Reads the image's bounds first, then decodes it with the largest power-of-two sample size
	 * that keeps the longer side at least requestSize (and at most getMaxSize()).
	 *
	 * @throws IOException when the Uri can't be read or holds no image
	 */
	public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int requestSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			closeQuietly(in);
		}
		int longer = Math.max(options.outWidth, options.outHeight);
		if (longer <= 0) {
			throw new IOException("No image at " + uri);
		}
		int sampleSize = 1;
		while (requestSize > 0 && longer / (sampleSize * 2) >= requestSize) {
			sampleSize *= 2;
		}
		while (longer / sampleSize > MAX_SIZE) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		in = context.getContentResolver().openInputStream(uri);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			if (bitmap == null) {
				throw new IOException("No image at " + uri);
			}
			return bitmap;
		} finally {
			closeQuietly(in);
		}
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}
}
