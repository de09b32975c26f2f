/*
 * Part of the small replacement for the SimpleCropView library, which no registry here serves:
 * told on the main thread whether CropImageView saves.
 */
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
	void onSuccess(Uri outputUri);

	void onError();
}
