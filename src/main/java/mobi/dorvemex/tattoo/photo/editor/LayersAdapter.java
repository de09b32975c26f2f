/*
 * Binds Layer entries to list rows. Each row shows its 1-based position, a divider on every row
 * but the first, a lock marker when the layer is locked, and a thumbnail that ImageLoader loads
 * from thumbPath. toggle and setLocked change the flag in place without refreshing any row, so the
 * marker changes on the next getView.
 */
package mobi.dorvemex.tattoo.photo.editor;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.dorvemex.tattoo.photo.editor.imageloader.ImageLoader;

public final class LayersAdapter extends ArrayAdapter<Layer> {
	
	private EditingActivity activity;
	
    /**
     * Flips the item's lock flag and returns the new value.
     */
    public boolean toggle(int position) {
	    getItem(position).isLocked = !getItem(position).isLocked;
	    return getItem(position).isLocked;
	}
	
	public void setLocked(int position, boolean locked) {
	    getItem(position).isLocked = locked;
	}

	public LayersAdapter( EditingActivity activity) {
		super(activity, R.layout.item_layer);
		this.activity = activity;
		// The shared loader is initialised here, before any getView calls getInstace.
		ImageLoader.init(activity.getApplicationContext());
	}

	@Override
	public View getView( final int position, View convertView, final ViewGroup parent ) {
	    View view = convertView;
	    Holder holder;
		final Layer oneElement = super.getItem(position);
		// Rows without a Holder tag are inflated fresh; tagged recycled rows are reused as they
		// are.
		if ( view == null ||  view.getTag() == null) {
		    view = activity.getLayoutInflater().inflate(R.layout.item_layer, parent, false);
		    holder = new Holder(view);
		    view.setTag(holder);
		}
		// A null item returns the row without binding it.
		if ( oneElement != null ) {
		    holder = (Holder) view.getTag();
			holder.textView.setText(((position + 1) + ":"));
			if (position == 0) {
			    holder.divider.setVisibility(View.GONE);
			} else {
			    holder.divider.setVisibility(View.VISIBLE);
			}
			holder.viewLocked.setVisibility(!oneElement.isLocked ? View.INVISIBLE : View.VISIBLE);
			ImageLoader.getInstace().displayImage(oneElement.thumbPath, holder.image);
		}
        return view;
	}
	
    /**
     * Caches the row's looked-up child views; here it serves as a plain holder for ArrayAdapter
     * rows.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView textView;
        final ImageView image;
        final View divider;
        final View viewLocked;
        
        public Holder(View view) {
            super(view);
            
            this.textView = (TextView) view.findViewById(R.id.later_title);
            this.image = (ImageView) view.findViewById(R.id.layer_thumb);
            this.divider = view.findViewById(R.id.dividerline);
            this.viewLocked = view.findViewById(R.id.layer_lock);
        }
    }

}
