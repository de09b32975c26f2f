/*
 * Part of the small replacement for the SimpleCropView library, which no registry here serves:
 * told on the main thread whether CropImageView loads.
 */
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
	void onSuccess();

	void onError();
}
