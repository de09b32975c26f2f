/*
 * Part of the small replacement for the SimpleCropView library, which no registry here serves:
 * told on the main thread whether CropImageView crops.
 */
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
	void onSuccess(Bitmap cropped);

	void onError();
}
