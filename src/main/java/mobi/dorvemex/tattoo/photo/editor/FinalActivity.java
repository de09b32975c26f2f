package mobi.dorvemex.tattoo.photo.editor;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.util.Logger;
import com.isseiaoki.simplecropview.util.Utils;

import mobi.dorvemex.tattoo.photo.editor.util.Common;

/**
 * Shows the picture that EditingActivity saved, from the intent's data URI, sampled to the window
 * size like the editor's photo.
 */
public class FinalActivity extends BaseAdActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_final);
		Uri uri = getIntent().getData();
		try {
			int requestSize = Math.max(Common.getWindowWidth(this), Common.getWindowHeight(this));
			((ImageView) findViewById(R.id.image_saved_photo)).setImageBitmap(Utils.decodeSampledBitmapFromUri(this, uri, requestSize));
		} catch (Exception e) {
			Logger.e("Could not show the saved picture: " + uri, e);
		}
	}

	@Override
	protected FragmentActivity thisActivity() {
		return this;
	}
}
