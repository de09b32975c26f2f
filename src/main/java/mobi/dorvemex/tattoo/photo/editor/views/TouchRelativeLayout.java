/*
 * Gives a RelativeLayout whose touch input is gated by a listener: each event is passed on to the
 * layout's normal dispatch only when a listener is set and its onDispach returns true.
 */
package mobi.dorvemex.tattoo.photo.editor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchRelativeLayout extends RelativeLayout {
	private DispatchTouchEventListener listener = null;
	
	public interface DispatchTouchEventListener {
		public boolean onDispach();
	}
	
	public void setDispachTouchEventListener(DispatchTouchEventListener listener) {
		this.listener = listener;
	}
	
	public TouchRelativeLayout(Context context) {
		super(context);
	}

	public TouchRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With no listener, or a false answer, the event is reported unhandled and children never
		// see it.
		return listener != null && listener.onDispach() ? super.dispatchTouchEvent(ev) : false;
	}

}
