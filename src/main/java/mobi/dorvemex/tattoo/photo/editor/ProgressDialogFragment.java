package mobi.dorvemex.tattoo.photo.editor;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The progress dialog that BaseAdActivity adds and removes by its tag. The user cannot cancel it.
 */
public class ProgressDialogFragment extends DialogFragment {

	public static ProgressDialogFragment getInstance() {
		return new ProgressDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_progress, container, false);
	}
}
