package mobi.dorvemex.tattoo.photo.editor;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

/**
 * Shows the picture that EditingActivity saved, from the intent's data URI.
 */
public class FinalActivity extends BaseAdActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_final);
		((ImageView) findViewById(R.id.image_saved_photo)).setImageURI(getIntent().getData());
	}

	@Override
	protected FragmentActivity thisActivity() {
		return this;
	}
}
