/*
 * Loads the image URI from the launching intent into a CropImageView and lets the user pick a
 * ratio, rotate and flip. Crop saves to a URI from Common and opens EditingActivity with it; skip
 * opens the editor with the original URI. Ratio changes, rotating and flipping each give
 * BaseAdActivity a chance to show an ad.
 */
package mobi.dorvemex.tattoo.photo.editor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioGroup;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import mobi.dorvemex.tattoo.photo.editor.util.Common;

@SuppressLint("NewApi")
public class CropImageActivity extends BaseAdActivity {

	private CropImageView mCropView;
	private RadioGroup mRadioGroup;

	private Uri sourceUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		bindViews();

		sourceUri = getIntent().getData();

		// The load callback later checks the free mode, which runs the listener below.
		if (mCropView.getImageBitmap() == null) {
			mCropView.startLoad(sourceUri, mLoadCallback);
		}
	}

	private void bindViews() {
		mCropView = (CropImageView) findViewById(R.id.cropImageView);
		mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// A checkId of -1 means the selection was cleared, so no mode changes and no ad
				// check runs.
				if (checkId != -1) {
					switch (checkId) {
					case R.id.rb_square:
						mCropView.setCropMode(CropImageView.CropMode.SQUARE);
						break;
					case R.id.rb_free:
						mCropView.setCropMode(CropImageView.CropMode.FREE);
						break;
					case R.id.rb_fit:
						mCropView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
						break;
					case R.id.rb_169:
						mCropView.setCropMode(CropImageView.CropMode.RATIO_16_9);
						break;
					case R.id.rb_916:
						mCropView.setCropMode(CropImageView.CropMode.RATIO_9_16);
						break;
					case R.id.rb_23:
						mCropView.setCustomRatio(2, 3);
						break;
					case R.id.rb_32:
						mCropView.setCustomRatio(3, 2);
						break;
					}
					shouldshowAd();
				}
			}
		});
	}

	public void cropImage() {
		// The dialog stays up until a save callback dismisses it; a null URI takes the same error
		// path, so the dialog is still dismissed.
		showProgress();
		Uri uri = Common.getCropedMediaFileUri(getApplicationContext());
		if (uri == null) {
			mSaveCallback.onError();
		} else {
			mCropView.startCrop(uri, mCropCallback, mSaveCallback);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// The navigation cases return before the ad check; only rotate and flip break out to it.
		case R.id.image_back:
			onBackPressed();
			return;
		case R.id.btn_crop:
			cropImage();
			return;
		case R.id.btn_skip:
			startEditing(sourceUri);

			return;
		case R.id.image_rotate_left:
			mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
			break;
		case R.id.image_rotate_right:
			mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
			break;
		case R.id.image_flip_vertical:
			mCropView.setFlipVertical();
			break;
		case R.id.image_flip_horizontal:
			mCropView.setFlipHorizontal();
			break;
		}

		shouldshowAd();
	}

	private void startEditing(Uri uri) {
		// The finishing check stops a second tap or callback from launching the editor twice.
		if (!isFinishing()) {
			startActivity(new Intent(this, EditingActivity.class).setData(uri));
			finish();
		}
	}

	private final LoadCallback mLoadCallback = new LoadCallback() {
		@Override
		public void onSuccess() {
			dismissProgress();
			mRadioGroup.check(R.id.rb_free);

			new GuideHelper(CropImageActivity.this);
		}

		@Override
		public void onError() {
			dismissProgress();
		}
	};

	/**
	 * Left empty because the editor receives the saved file's URI from mSaveCallback.
	 */
	private final CropCallback mCropCallback = new CropCallback() {
		@Override
		public void onSuccess(Bitmap cropped) {
		}

		@Override
		public void onError() {
		}
	};

	private final SaveCallback mSaveCallback = new SaveCallback() {
		@Override
		public void onSuccess(Uri outputUri) {
			dismissProgress();
			startEditing(outputUri);
		}

		@Override
		public void onError() {
			dismissProgress();
		}
	};

	@Override
	protected FragmentActivity thisActivity() {
		return this;
	}
}
