/*
 * Loads the image named by the launching intent's Uri, shows it in an EditorView and lets the user
 * add stickers, adjust colour and tone, move, scale, rotate, flip, lock and delete them, then
 * saves the composited result as a JPEG and opens FinalActivity with it. Decoding and saving run
 * in order on one background thread, and each result is posted back to the main thread through
 * mHandler. Four panels (stickers, effects, transform, layers) share the tool area; the hideAll
 * path keeps at most one of them open. The layers list mirrors the element ids that EditorView
 * returns, and mEffectMode decides what the adjust seek bar writes to the selected element.
 */
package mobi.dorvemex.tattoo.photo.editor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.isseiaoki.simplecropview.util.Logger;
import com.isseiaoki.simplecropview.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import mobi.dorvemex.tattoo.photo.editor.imageloader.ImageLoader;
import mobi.dorvemex.tattoo.photo.editor.util.Common;
import mobi.dorvemex.tattoo.photo.editor.views.EditorView;
import mobi.dorvemex.tattoo.photo.editor.views.StickerItem;

@SuppressLint("NewApi")
public class EditingActivity extends BaseAdActivity implements EditorView.IOnElementSelectedListener {

    /**
     * Each mode's value is also the position of its icon among the ImageView children of the
     * effect container, counted in onEffectValueChanged, so the icon order in the layout must
     * match these constants.
     */
    private static final int MODE_COLOR = 0;
    private static final int MODE_OPACITY = 1;
    private static final int MODE_HUE = 2;
    private static final int MODE_SATURATION = 3;
    private static final int MODE_BRIGHTNESS = 4;
    private static final int MODE_CONTRAST = 5;

    /**
     * A single thread runs the decode task and every save task one at a time, in the order they
     * were submitted.
     */
    private ExecutorService mExecutor;
    EditorView mEditorView;
    private GuideHelper mGuideHelper;
    private View parentElements;
    private LinearLayout mLinearAds;
    private LayersAdapter mAdapter;

    private RecyclerView mRecyclerStickers;
    private StickersAdapter mStickersAdapter;

    /**
     * Open or closed state of the sticker, effects and transform panels; the layers panel is
     * tracked by its own visibility instead.
     */
    private AtomicBoolean isStrickerVisible = new AtomicBoolean(false);
    private AtomicBoolean isEffectVisible = new AtomicBoolean(false);
    private AtomicBoolean isTransformVisible = new AtomicBoolean(false);
    private ImageView viewLayers, viewEffects, viewTransform, viewDelete, imageLock, viewLocked;
    private LinearLayout parentTransform, parentEffects, parentStickers;

    /**
     * Chooses which property the adjust seek bar reads from and writes to; colour mode swaps that
     * bar for the colour bar.
     */
    private int mEffectMode = MODE_COLOR;

    private SeekBar mSeekBar, mSeekBarColor;
    private View mViewColorParent;

    /**
     * Registered as the editor's drag listener but does nothing when a movement finishes.
     */
    private EditorView.IOnMovmentFinishedListener mOnMovmentFinishedListener = new EditorView.IOnMovmentFinishedListener() {

        @Override
        public void onMovementAt(int index) {

        }
    };

    @Override
    public void onLowMemory() {
        // Drops the image loader's cache before the framework call, then asks for a garbage
        // collection.
        ImageLoader.getInstace().clearCache();
        super.onLowMemory();
        System.gc();
    }

    /**
     * Bound to the main looper so background tasks can post their results back to the views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editing);
        setupViews();
        // The executor must exist before startLoad, which submits the decode task to it.
        mExecutor = Executors.newSingleThreadExecutor();
        startLoad(getIntent().getData());
    }

    /**
     * Queued work still runs, then the executor's thread ends.
     */
    @Override
    protected void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    private void setupViews() {
        mGuideHelper = new GuideHelper(this);
        // Initialised with the application context so the loader does not hold on to this
        // activity.
        ImageLoader.init(getApplicationContext());
        parentElements = findViewById(R.id.frame_layers);
        mLinearAds = (LinearLayout) findViewById(R.id.linear_add_1);
        ListView mListView = (ListView) findViewById(R.id.recycler_elements);
        mAdapter = new LayersAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the tapped row to the element id the editor gave that layer and makes it
                // the active element.
                onLayerSelected(mAdapter.getItem(position).elementId);
            }
        });

        mRecyclerStickers = (RecyclerView) findViewById(R.id.recycler_stickers);
        mRecyclerStickers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mStickersAdapter = new StickersAdapter(this);
        mRecyclerStickers.setAdapter(mStickersAdapter);
        mEditorView = (EditorView) findViewById(R.id.image_view_editor);
        mEditorView.setOnElementSelectedListener(this);
        mEditorView.setOnDragListener(mOnMovmentFinishedListener);
        imageLock = (ImageView) findViewById(R.id.image_lock);

        viewLayers = (ImageView) findViewById(R.id.image_elements);
        viewEffects = (ImageView) findViewById(R.id.image_effects);
        viewTransform = (ImageView) findViewById(R.id.image_trans);
        viewDelete = (ImageView) findViewById(R.id.image_delete);
        viewLocked = (ImageView) findViewById(R.id.image_lock_item);
        // The layers and lock buttons stay hidden until the first sticker is added.
        viewLayers.setVisibility(View.INVISIBLE);
        imageLock.setVisibility(View.INVISIBLE);

        parentTransform = (LinearLayout) findViewById(R.id.linear_transform);
        parentEffects = (LinearLayout) findViewById(R.id.linear_effects);
        parentStickers = (LinearLayout) findViewById(R.id.linear_add);
        mViewColorParent = findViewById(R.id.image_color_parent);
        mSeekBarColor = (SeekBar) findViewById(R.id.seek_bar_color);
        // Every progress value is an index into Common.progressColors; with five colours the bar
        // runs from 0 to 4.
        mSeekBarColor.setMax(Common.progressColors.length - 1);
        mSeekBarColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) {
                // The index itself is passed on, and the thumb is redrawn in the colour at that
                // index.
                mEditorView.setColor(progress);
                mSeekBarColor.setThumb(Common.getThumbDrawable(getResources(), progress));
            }
        });
        mSeekBar = (SeekBar) findViewById(R.id.seekbar_adjust);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean arg2) {
                // Treats progress as a percentage; each case maps it linearly onto the property's
                // range, Consts[0] to Consts[1]. For a range of -100 to 100, progress 75 gives
                // (int)(0.75 * 200) - 100 = 50. The fractional part is cut before the minimum is
                // added.
                float value = progress / 100f;
                // Colour mode has no case here because that mode uses the separate colour bar.
                switch (mEffectMode) {
                    case MODE_OPACITY:
                        mEditorView.setOpacity((int) (value * (StickerItem.Consts.OPACITY[1] - StickerItem.Consts.OPACITY[0]))
                                + StickerItem.Consts.OPACITY[0]);
                        break;
                    case MODE_HUE:
                        mEditorView.setHue((int) (value * (StickerItem.Consts.HUE[1] - StickerItem.Consts.HUE[0])) + StickerItem.Consts.HUE[0]);
                        break;

                    case MODE_SATURATION:
                        mEditorView.setSaturation((int) (value * (StickerItem.Consts.SATURATION[1] - StickerItem.Consts.SATURATION[0]))
                                + StickerItem.Consts.SATURATION[0]);
                        break;
                    case MODE_BRIGHTNESS:
                        mEditorView.setBrightness((int) (value * (StickerItem.Consts.BRIGHTNESS[1] - StickerItem.Consts.BRIGHTNESS[0]))
                                + StickerItem.Consts.BRIGHTNESS[0]);
                        break;
                    case MODE_CONTRAST:
                        mEditorView.setContrast((int) (value * (StickerItem.Consts.CONTRAST[1] - StickerItem.Consts.CONTRAST[0]))
                                + StickerItem.Consts.CONTRAST[0]);
                        break;
                }
            }
        });
    }

    /**
     * The view's tag names the sticker category to load and must be set, or toString fails.
     */
    public void onClickItem(View v) {
        // loadStickers clears the tint on every category button first, so after the next line only
        // the tapped one is tinted.
        loadStickers(v.getTag().toString());
        ((ImageView) v).setColorFilter(0xff23c484, PorterDuff.Mode.SRC_ATOP);
    }

    public void onStickerSelected(String path) {
        // The editor returns the id it gave the new element; the layer row stores it so later
        // clicks and deletions can find the same element.
        int elementId = mEditorView.addSticker(path);

        addSticker(path, elementId);
        // Closing the sticker panel through a simulated click sends it through onClick, so the
        // guide and ad hooks there run as well.
        findViewById(R.id.image_cancel).performClick();
        // Posted so that the element guide is checked after the view handles the panel closing.
        findViewById(R.id.image_cancel).post(new Runnable() {

            @Override
            public void run() {
                show(GuideHelper.INDEX_ELEMENT);
            }
        });

    }

    public void onLayerSelected(int elementId) {
        mEditorView.setActive(elementId);
    }

    private void addSticker(String path, int elementId) {
        // Every layer gets the same "1." label; rows are told apart by element id and path.
        mAdapter.add(new Layer(elementId, "1.", path));
        if (viewLayers.getVisibility() == View.INVISIBLE) {
            viewLayers.setVisibility(View.VISIBLE);
            imageLock.setVisibility(View.VISIBLE);
        }
        mAdapter.notifyDataSetChanged();
        // Called after each added sticker, once the list has been refreshed.
        maybeshowAd();
    }

    private void hideAll() {
        // The layers panel is closed directly with its tint cleared, without going through its
        // toggle.
        if (parentElements.getVisibility() == View.VISIBLE) {
            parentElements.setVisibility(View.INVISIBLE);
            viewLayers.clearColorFilter();
        }
        if (isEffectVisible.get()) {
            // Effects and transform close through simulated clicks, so their toggle branches reset
            // the flag, icon tint and panel visibility.
            viewEffects.performClick();
        }
        if (isTransformVisible.get()) {
            viewTransform.performClick();
        }
        if (isStrickerVisible.get()) {
            // The sticker panel is closed directly and, unlike in onBackPressed, the category
            // button tints are left as they are.
            parentStickers.setVisibility(View.GONE);
            mRecyclerStickers.setVisibility(View.GONE);
            isStrickerVisible.set(false);
        }
    }

    private void loadStickers(String parent) {
        // The list is made visible only from GONE; an already visible list stays as it is.
        if (mRecyclerStickers.getVisibility() == View.GONE) {
            mRecyclerStickers.setVisibility(View.VISIBLE);
        }
        resetStickerFilter();
        mStickersAdapter.load(parent);
    }

    private void resetStickerFilter() {
        // Assumes every child of the category row is an ImageView; any other child type would fail
        // the cast.
        for (int i = 0; i < mLinearAds.getChildCount(); i++) {
            ((ImageView) mLinearAds.getChildAt(i)).clearColorFilter();
        }
    }

    private void show(int position) {
        // When the guide for this index can show, touches to the editor are switched off.
        if (mGuideHelper.couldShowGuide(position)) {
            mEditorView.setAcceptTouchEvents(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes only the first open panel in the order effects, transform, stickers; the activity
        // is left only when none of them is open.
        if (isEffectVisible.get()) {
            viewEffects.performClick();
            shouldshowAd();
        } else if (isTransformVisible.get()) {
            viewTransform.performClick();
            shouldshowAd();
        } else if (isStrickerVisible.get()) {
            parentStickers.setVisibility(View.GONE);
            mRecyclerStickers.setVisibility(View.GONE);
            isStrickerVisible.set(false);
            resetStickerFilter();
            shouldshowAd();
        } else
            super.onBackPressed();
    }

    public void onClick(View v) {
        // Runs for every click handled here, before the button's own action.
        mGuideHelper.onClick();
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;

            case R.id.image_rotate_left:
                mEditorView.rotateStickerNeg();
                break;
            case R.id.image_flip_horizontal:
                mEditorView.onClick_MirrorHorizontal();
                break;
            case R.id.image_flip_vertical:
                mEditorView.onClick_MirrorVertical();
                break;
            case R.id.image_rotate_right:
                mEditorView.rotateStickerPos();
                break;
            case R.id.image_lock:
                // The toggle returns the new touch state: true shows the outline lock icon, false
                // the open one.
                boolean touch = mEditorView.setAcceptTouchToggle();
                imageLock.setImageResource(!touch ? R.drawable.ic_lock_open : R.drawable.ic_lock_outline);
                break;
            case R.id.image_done:
                // Panels are closed before the save begins, and onSave then shows its progress.
                hideAll();
                onSave();
                break;

            case R.id.image_effect_color:
                mEffectMode = MODE_COLOR;
                // Re-tints the effect icons and loads the selected element's value for the new
                // mode into the bars.
                onEffectValueChanged();
                break;
            case R.id.image_effect_opacity:
                mEffectMode = MODE_OPACITY;
                onEffectValueChanged();
                break;

            case R.id.image_effect_hue:
                mEffectMode = MODE_HUE;
                onEffectValueChanged();
                break;

            case R.id.image_effect_saturation:
                mEffectMode = MODE_SATURATION;
                onEffectValueChanged();
                break;

            case R.id.image_effect_brightness:
                mEffectMode = MODE_BRIGHTNESS;
                onEffectValueChanged();
                break;

            case R.id.image_effect_contrast:
                mEffectMode = MODE_CONTRAST;
                onEffectValueChanged();
                break;
            case R.id.image_tranf_left:
                mEditorView.translateStickerLeft();
                break;

            case R.id.image_tranf_up:

                mEditorView.translateStickerUp();
                break;

            case R.id.image_tranf_down:
                mEditorView.translateStickerDown();
                break;

            case R.id.image_tranf_right:
                mEditorView.translateStickerRight();
                break;

            case R.id.image_zoom_in:
                mEditorView.scaleStickerUp();
                break;

            case R.id.image_zoom_out:
                mEditorView.scaleStickerDown();
                break;

            case R.id.image_add:
                hideAll();
                isStrickerVisible.set(true);
                parentStickers.setVisibility(View.VISIBLE);
                break;
            case R.id.image_effects:
                // Clicking again while open closes the panel; hideAll relies on this to close it.
                if (isEffectVisible.get()) {
                    isEffectVisible.set(false);
                    viewEffects.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    parentEffects.setVisibility(View.INVISIBLE);
                } else {
                    // hideAll runs while the effects flag is still false, so its simulated click
                    // cannot land back in this branch.
                    hideAll();
                    // The bars are synced with the selected element before the panel becomes
                    // visible.
                    onEffectValueChanged();
                    isEffectVisible.set(true);
                    viewEffects.setColorFilter(0xff23c484, PorterDuff.Mode.SRC_ATOP);
                    parentEffects.setVisibility(View.VISIBLE);
                    // Posted so the guide check runs after the panel's visibility change has been
                    // handled.
                    parentEffects.post(new Runnable() {

                        @Override
                        public void run() {
                            show(GuideHelper.INDEX_ENHANCE);
                        }
                    });
                }
                break;
            case R.id.image_trans:
                if (isTransformVisible.get()) {
                    isTransformVisible.set(false);
                    viewTransform.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    parentTransform.setVisibility(View.INVISIBLE);
                } else {
                    hideAll();
                    viewTransform.setColorFilter(0xff23c484, PorterDuff.Mode.SRC_ATOP);
                    isTransformVisible.set(true);
                    parentTransform.setVisibility(View.VISIBLE);
                    parentTransform.post(new Runnable() {

                        @Override
                        public void run() {
                            // At most one of the two transform guides is shown each time the panel
                            // opens.
                            if (mGuideHelper.couldShowGuide(GuideHelper.INDEX_TRANSFORM)) {
                                mEditorView.setAcceptTouchEvents(false);

                            } else if (mGuideHelper.couldShowGuide(GuideHelper.INDEX_TRANSFORM_NEXT)) {
                                mEditorView.setAcceptTouchEvents(false);
                            }
                        }
                    });
                }
                break;
            case R.id.image_delete:
                // The editor returns the removed element's id, or -1 when nothing was removed, in
                // which case the list is left alone.
                int id = mEditorView.onClick_Remove();
                if (id != -1) {
                    int count = mAdapter.getCount();
                    // Only the first layer with that id is removed; the loop stops there.
                    for (int i = 0; i < count; i++) {
                        Layer oneElement = mAdapter.getItem(i);
                        if (oneElement.elementId == id) {
                            mAdapter.remove(oneElement);
                            break;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    // Once the last layer is gone, the layers and lock buttons are hidden again,
                    // as they were before any sticker was added.
                    if (mAdapter.getCount() == 0 && viewLayers.getVisibility() == View.VISIBLE) {
                        viewLayers.setVisibility(View.INVISIBLE);
                        imageLock.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case R.id.image_lock_item:
                // Returns the id of the element whose lock was toggled, or -1 when there is none.
                int toggleId = mEditorView.getLockedToggle();
                if (toggleId != -1) {

                    int count = mAdapter.getCount();
                    boolean locked = false;
                    for (int i = 0; i < count; i++) {
                        Layer oneElement = mAdapter.getItem(i);
                        if (oneElement.elementId == toggleId) {
                            // The adapter flips the row's lock flag and returns the new state; if
                            // no row has the id, locked stays false and the open icon is shown.
                            locked = mAdapter.toggle(i);
                            break;
                        }
                    }
                    viewLocked.setImageResource(locked ? R.drawable.ic_lock_outline : R.drawable.ic_lock_open);
                    if (locked)
                        viewLocked.setColorFilter(0xff23c484, PorterDuff.Mode.SRC_ATOP);
                    else
                        viewLocked.clearColorFilter();
                    mAdapter.notifyDataSetChanged();
                    if (mAdapter.getCount() == 0 && viewLayers.getVisibility() == View.VISIBLE) {
                        viewLayers.setVisibility(View.INVISIBLE);
                        imageLock.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case R.id.image_elements:
                // Toggles the layers panel; opening it closes every other panel first through
                // hideAll.
                if (parentElements.getVisibility() == View.VISIBLE) {
                    parentElements.setVisibility(View.INVISIBLE);
                    viewLayers.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                } else {
                    hideAll();
                    viewLayers.setColorFilter(0xff23c484, PorterDuff.Mode.SRC_ATOP);
                    parentElements.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.image_cancel:
                // Does something only while the sticker panel is open, so the simulated click in
                // onElementSelected is harmless otherwise.
                if (parentStickers.getVisibility() == View.VISIBLE) {

                    mRecyclerStickers.setVisibility(View.GONE);
                    parentStickers.setVisibility(View.GONE);
                    isStrickerVisible.set(false);
                    resetStickerFilter();
                }
                break;
        }
        // Runs after every handled click, including back and done.
        shouldshowAd();
    }

    private static int getValuePercentage(int start, int end, int current) {
        // Inverse of the seek bar mapping: the share of the range that current covers, as a whole
        // percentage. Start 0, end 255 and current 51 give (51 / 255) * 100 = 20.
        return (int) (((float) (current - start) / (end - start)) * 100);
    }

    private void onEffectValueChanged() {
        LinearLayout mLayout = (LinearLayout) findViewById(R.id.lin_effect_container);
        // i walks every child, while j counts only the ImageViews, so any other view in the
        // container does not shift the match between icons and modes.
        for (int i = 0, j = 0; i < mLayout.getChildCount(); i++) {
            View v = mLayout.getChildAt(i);
            if (v instanceof ImageView) {
                ImageView im = (ImageView) v;
                if (j != mEffectMode) {
                    im.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                } else {
                    im.setColorFilter(0xff23c484, PorterDuff.Mode.SRC_ATOP);
                }
                j++;
            }
        }
        if (mEffectMode == MODE_COLOR) {
            mViewColorParent.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.GONE);
            int color = mEditorView.getColor();
            // -1 from the editor means there is no colour to show, and the bar keeps its position.
            if (color != -1)
                mSeekBarColor.setProgress(color);
        } else {
            mViewColorParent.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.VISIBLE);

            // Each case below overwrites this 100, and Consts[2] is passed as the value to use
            // when no element supplies one.
            int val = 100;
            switch (mEffectMode) {
                case MODE_OPACITY: {
                    val = mEditorView.getSelectedOpacity(StickerItem.Consts.OPACITY[2]);
                    val = getValuePercentage(StickerItem.Consts.OPACITY[0], StickerItem.Consts.OPACITY[1], val);
                }
                break;
                case MODE_HUE: {
                    val = mEditorView.getSelectedHue(StickerItem.Consts.HUE[2]);
                    val = getValuePercentage(StickerItem.Consts.HUE[0], StickerItem.Consts.HUE[1], val);
                }
                break;
                case MODE_SATURATION: {
                    val = mEditorView.getSelectedSaturation(StickerItem.Consts.SATURATION[2]);
                    val = getValuePercentage(StickerItem.Consts.SATURATION[0], StickerItem.Consts.SATURATION[1], val);
                }
                break;
                case MODE_BRIGHTNESS: {
                    val = mEditorView.getSelectedBrightness(StickerItem.Consts.BRIGHTNESS[2]);
                    val = getValuePercentage(StickerItem.Consts.BRIGHTNESS[0], StickerItem.Consts.BRIGHTNESS[1], val);
                }
                break;
                case MODE_CONTRAST: {
                    val = mEditorView.getSelectedConstast(StickerItem.Consts.CONTRAST[2]);
                    val = getValuePercentage(StickerItem.Consts.CONTRAST[0], StickerItem.Consts.CONTRAST[1], val);
                }
                break;
            }
            // SeekBar calls onProgressChanged whenever the value changes, even from code, and the
            // listener there ignores the fromUser flag, so this value is also written back to the
            // selected element.
            mSeekBar.setProgress(val);
        }
    }

    @Override
    public void onElementSelected(StickerItem item) {
        if (isEffectVisible.get()) {
            if (item != null) {
                // With an element selected the effects panel stays open and shows that element's
                // values; with none it closes.
                onEffectValueChanged();
            } else {
                viewEffects.performClick();
            }
        }
        // The transform panel stays open while an element is selected and closes only when the
        // selection is cleared.
        if (isTransformVisible.get() && item == null) {
            viewTransform.performClick();
        }
        // The sticker and layers panels close on every selection event, whether an element is
        // selected or not.
        if (isStrickerVisible.get()) {
            findViewById(R.id.image_cancel).performClick();
        }
        if (parentElements.getVisibility() == View.VISIBLE) {
            viewLayers.performClick();
        }

        if (item == null) {
            // The effects button's visibility is checked for all four tool buttons, since they are
            // always shown and hidden together here.
            if (viewEffects.getVisibility() == View.VISIBLE) {
                viewEffects.setVisibility(View.INVISIBLE);
                viewTransform.setVisibility(View.INVISIBLE);
                viewDelete.setVisibility(View.INVISIBLE);
                viewLocked.setVisibility(View.INVISIBLE);
            }
        } else {
            if (viewEffects.getVisibility() == View.INVISIBLE) {
                viewEffects.setVisibility(View.VISIBLE);
                viewTransform.setVisibility(View.VISIBLE);
                viewDelete.setVisibility(View.VISIBLE);
                viewLocked.setVisibility(View.VISIBLE);
            }
        }
        if (item != null) {
            // The lock button copies the selected element's lock state: outline icon and tint when
            // locked, open icon and no tint otherwise.
            viewLocked.setImageResource(item.isLocked() ? R.drawable.ic_lock_outline : R.drawable.ic_lock_open);
            if (item.isLocked())
                viewLocked.setColorFilter(0xff23c484, PorterDuff.Mode.SRC_ATOP);
            else
                viewLocked.clearColorFilter();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11 is the request code used to open FinalActivity after a save.
        if (requestCode == 11) {
            dismissProgress();
        }
    }

    public void startLoad(final Uri mSourceUri) {
        // Without a Uri the activity ends; this runs on the main thread, so postErrorOnMainThread
        // finishes at once.
        if (mSourceUri == null) {
            postErrorOnMainThread();
            return;
        }
        // After a configuration change the retained source bitmap is reused, so the image is not
        // decoded again and no progress is shown.
        Object lastBitmap = getLastCustomNonConfigurationInstance();
        if (lastBitmap != null && (lastBitmap instanceof Bitmap)) {
            mEditorView.setBitmap((Bitmap) lastBitmap);
            onElementSelected(mEditorView.getCurrentStickerItem());
            return;
        }
        showProgress();
        mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                int mMaxSize = Utils.getMaxSize();
                // Decodes at the larger screen side, such as 1920 for a 1080 by 1920 window, and
                // falls back to Utils.getMaxSize() only when that side is 0.
                int requestSize = Math.max(Common.getWindowWidth(getApplicationContext()),
                        Common.getWindowHeight(getApplicationContext()));
                if (requestSize == 0) {
                    requestSize = mMaxSize;
                }
                try {
                    final Bitmap mSampledImage = Utils.decodeSampledBitmapFromUri(EditingActivity.this, mSourceUri,
                            requestSize);
                    // View changes must happen on the main thread, so the decoded bitmap is handed
                    // over through mHandler.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mEditorView.setBitmap(mSampledImage);
                            onElementSelected(mEditorView.getCurrentStickerItem());
                            dismissProgress();
                        }
                    });
                } catch (OutOfMemoryError e) {
                    Logger.e("OOM Error: " + e.getMessage(), e);
                    postErrorOnMainThread();
                } catch (Exception e) {
                    Logger.e("An unexpected error has occurred: " + e.getMessage(), e);
                    postErrorOnMainThread();
                }
            }
        });
    }

    private void postErrorOnMainThread() {
        // On the main thread it finishes without dismissing, which fits the null-Uri path where no
        // progress has been shown yet.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            finish();
        } else {
            // From the executor thread the progress dialog is dismissed and the activity finished
            // on the main thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    dismissProgress();
                    finish();
                }
            });
        }
    }

    private void onSave() {
        final Uri saveUri = Common.getOutputMediaFileUri();
        // When there is no output Uri, the user sees an error and nothing is queued.
        if (saveUri == null) {
            Toast.makeText(getApplicationContext(), "Error!! Can't save picture to gallery", Toast.LENGTH_SHORT)
                    .show();
        } else {
            showProgress();
            // Queued on the same single thread as the decode, so a save waits for any load still
            // running.
            mExecutor.submit(new Runnable() {

                @Override
                public void run() {
                    try {
                        Bitmap mBitmap = mEditorView.getResultBitmap();
                        saveToFile(mBitmap, saveUri);
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                dismissProgress();
                                Toast.makeText(getApplicationContext(), "Error!! Can't save picture to gallery",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * A null stream or an IOException writes nothing and is thrown on to onSave, which reports it;
     * the scan and FinalActivity launch run only after a write. The stream is closed quietly.
     */
    private void saveToFile(Bitmap bitmap, final Uri uri) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = getContentResolver().openOutputStream(uri);
            if (outputStream != null) {
                // JPEG at quality 100, the highest setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } else {
                throw new IOException("No stream for " + uri);
            }
        } catch (IOException e) {
            Logger.e("An error occurred while saving the image: " + uri, e);
            throw e;
        } finally {
            Utils.closeQuietly(outputStream);
        }
        // Reached only when the write did not throw; the scan and the FinalActivity launch are
        // posted to the main thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                dismissProgress();
                // The scanner is given the Uri's path; its callback's uri parameter shadows the
                // outer one and is the Uri handed to FinalActivity.
                MediaScannerConnection.scanFile(EditingActivity.this, new String[] {uri.getPath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                startActivityForResult(new Intent(EditingActivity.this, FinalActivity.class)
                                        .setData(uri), 11);
                            }
                        });
            }
        });

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the editor's source bitmap so startLoad can reuse it after a configuration
        // change, or null if the editor view is not set.
        return mEditorView == null ? null : mEditorView.getImageSrcBitmap();
    }

    @Override
    protected FragmentActivity thisActivity() {
        return this;
    }
}
