/*
 * Shows the image files of one assets subfolder under "tattoo/" in a RecyclerView. load replaces
 * the list with the file names in that folder and remembers the folder in parent. Binding joins
 * parent and a file name into a full asset path, which is used both to display the image through
 * ImageLoader and to report a tap to EditingActivity.onStickerSelected.
 */
package mobi.dorvemex.tattoo.photo.editor;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.dorvemex.tattoo.photo.editor.imageloader.ImageLoader;

public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.Holder> {

    private List<String> mList = new ArrayList<String>();
    private EditingActivity activity;
    private String parent = "";

    public StickersAdapter(EditingActivity activity) {
        this.activity = activity;
        // ImageLoader is initialised here so that getInstace can be used when rows are bound.
        ImageLoader.init(activity.getApplicationContext());
    }

    /**
     * For example, load("x") lists "tattoo/x". On an IOException the list stays empty and parent
     * keeps its old value, but the view is still refreshed, so an empty grid is shown.
     */
    public void load(String s) {
        mList.clear();
        try {
            String[] arr = activity.getAssets().list("tattoo/" + s);
            mList.addAll(Arrays.asList(arr));
            parent = s;
        } catch (IOException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onBindViewHolder(Holder viewholder, final int position) {
        // With parent "x" and an entry "a.png", the asset path is "tattoo/x/a.png".
        ImageLoader.getInstace().displayImage("tattoo/" + parent + "/" + mList.get(position), viewholder.imageView);
        viewholder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when the row was bound.
                activity.onStickerSelected("tattoo/" + parent + "/" + mList.get(position));
            }
        });

    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(activity.getLayoutInflater().inflate(R.layout.item_stickers, parent, false));
    }

    static class Holder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public Holder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_item);
        }
    }
}
