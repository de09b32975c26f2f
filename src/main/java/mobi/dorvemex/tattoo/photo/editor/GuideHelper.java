/*
 * Shows one-time help overlays that point at an activity's buttons. couldShowGuide checks a
 * private preference for each group of overlays and marks it seen. The first time, it calls
 * showGuide, which fills the TouchRelativeLayout with one HelpLayout per button. getHelpLayout
 * builds each HelpLayout from the button's on-screen rectangle and a string resource, and each
 * HelpLayout moves itself next to its button when it is measured. A touch passing through the
 * shown container, a click on it, or the public onClick ends in hideGuide. hideGuide fades the
 * container out and sets it GONE when the fade ends; the enhance group needs two clicks before it
 * hides.
 */
package mobi.dorvemex.tattoo.photo.editor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.dorvemex.tattoo.photo.editor.util.Common;
import mobi.dorvemex.tattoo.photo.editor.views.TouchRelativeLayout;

public class GuideHelper {
	/**
	 * GUIDE_INDEX_* values pick a single overlay inside getHelpLayout. They form a separate
	 * numbering from the INDEX_* group values below, so equal numbers in the two sets are read by
	 * different switches and do not clash.
	 */
	private static final int GUIDE_INDEX_ADD = 1;
    private static final int GUIDE_INDEX_SAVE = 2;
    private static final int GUIDE_INDEX_LOCK = 3;
    private static final int GUIDE_INDEX_ENHANCE = 4;
    private static final int GUIDE_INDEX_TRANSFORM = 5;
    private static final int GUIDE_INDEX_DELETE = 6;
    private static final int GUIDE_INDEX_LAYERS = 7;
    private static final int GUIDE_INDEX_LOCKITEM = 8;
    private static final int GUIDE_INDEX_CROP_SKIP = 11;
    private static final int GUIDE_INDEX_CROP_DONE = 12;
    private static final int GUIDE_INDEX_CROP_ROT_LEFT = 13;
    private static final int GUIDE_INDEX_CROP_ROT_RIGHT = 14;
    private static final int GUIDE_INDEX_CROP_FLIP_HORI = 15;
    private static final int GUIDE_INDEX_CROP_FLIP_VERT = 16;
    private static final int GUIDE_INDEX_CANCEL_ADD = 100;
    private static final int GUIDE_INDEX_HAIR = 101;

    private static final int GUIDE_INDEX_OPACITY = 41;
    private static final int GUIDE_INDEX_HUE = 42;
    private static final int GUIDE_INDEX_SATURATION = 43;
    private static final int GUIDE_INDEX_BRIGHTENSS = 44;
    private static final int GUIDE_INDEX_CONTRAST = 45;
    private static final int GUIDE_INDEX_COLOR = 46;
    private static final int GUIDE_INDEX_LEFT = 51;
    private static final int GUIDE_INDEX_UP = 52;
    private static final int GUIDE_INDEX_DOWN = 53;
    private static final int GUIDE_INDEX_RIGHT = 54;
    private static final int GUIDE_INDEX_ROTATE_LEFT = 55;
    private static final int GUIDE_INDEX_ROTATE_RIGHT = 56;
    private static final int GUIDE_INDEX_FLIP_HORI = 57;
    private static final int GUIDE_INDEX_FLIP_VERT = 58;
    private static final int GUIDE_INDEX_ZOOMIN = 59;
    private static final int GUIDE_INDEX_ZOOMOUT = 60;
   
    /**
     * INDEX_* values name a whole group for couldShowGuide and showGuide. The number is also part
     * of the preference key "show_guide_" + index, so renumbering a group makes that guide appear
     * once more.
     */
    public static final int INDEX_CROP_HELP = 0;
    public static final int INDEX_ADD = 1;
    public static final int INDEX_ELEMENT = 3;
    public static final int INDEX_TRANSFORM = 5;
    public static final int INDEX_TRANSFORM_NEXT = 6;
    public static final int INDEX_ENHANCE = 4;
    
    /**
     * Used both for the overlay text and for the measuring paint in getHeightPostion.
     */
    private static final Typeface mTypeFace = Typeface.SANS_SERIF;

	private final Activity activity;
	/**
	 * Reused by every getRectAt call to receive a view's on-screen x and y, so it only holds the
	 * most recent lookup.
	 */
	private int []points;

	private final TouchRelativeLayout relLayoutCustom;
    private final Animation showAnimation, hideAnimation;
    
	private final Resources mResources;
	private final SharedPreferences mPreferences;

	GuideHelper(Activity activity) {
		this.activity = activity;
		// Private preferences file holding one boolean per guide group; a missing key counts as
		// not yet shown.
		mPreferences = this.activity.getSharedPreferences("guide",
                Context.MODE_PRIVATE);
		mResources = activity.getResources();
        points = new int[2];
        // Both fades last 150 ms; the hide fade's listener below turns the container GONE once the
        // fade ends.
        hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setDuration(150);
        showAnimation = new AlphaAnimation(0, 1);
        showAnimation.setDuration(150);
        
    	// The activity's layout must contain a TouchRelativeLayout with id rel_guid, because the
    	// constructor uses it straight away.
    	relLayoutCustom = (TouchRelativeLayout) activity.findViewById(R.id.rel_guid);
    	relLayoutCustom.setDispachTouchEventListener(new TouchRelativeLayout.DispatchTouchEventListener() {
            
            @Override
            public boolean onDispach() {
                // Any touch passing through the container while it is shown dismisses the guide;
                // the listener returns false on every call.
                if (relLayoutCustom.getVisibility() == View.VISIBLE) {
                    hideGuide();
                }
                return false;
            }
        });
    	
    	hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public final void onAnimationStart( final Animation animation ) {
            }
            
            @Override
            public final void onAnimationRepeat( final Animation animation ) {
            }
            
            @Override
            public final void onAnimationEnd( final Animation animation ) {
                // Set GONE only after the fade, so the overlay visibly fades before it leaves the
                // layout.
                relLayoutCustom.setVisibility(View.GONE);
                
            }
        });
    	// Kept VISIBLE until the first layout pass, when the buttons have positions and sizes that
    	// getRectAt can read.
    	relLayoutCustom.setVisibility(View.VISIBLE);
    	relLayoutCustom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                // Removed on the first call, so the startup guide is checked once; later layout
                // passes do not reach this code.
                if (relLayoutCustom.getViewTreeObserver().isAlive()) {
                    relLayoutCustom.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                boolean isVisible = false;
                if (GuideHelper.this.activity instanceof EditingActivity) {
                    // the editor shows the add guide, other screens the crop guide
                    isVisible = couldShowGuide(GuideHelper.INDEX_ADD);
                } else {
                    isVisible = couldShowGuide(GuideHelper.INDEX_CROP_HELP);
                }
                // Already-seen guide: the container becomes INVISIBLE, and a later showGuide sets
                // it VISIBLE again.
                if (!isVisible) {
                    relLayoutCustom.setVisibility(View.INVISIBLE);
                } 
            }
        });
	}
	
	/**
	 * Hides only while shown, so repeated calls don't restart the fade.
	 */
	public void onClick() {
        if (isRelVisible()) {
            hideGuide();
        }
    }
	
	private boolean isRelVisible() {
	    return relLayoutCustom.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Returns true, and shows the group, only the first time for each index. The preference
	 * defaults to true and is set to false before showGuide runs, so even an index that showGuide
	 * ignores is marked seen. apply() writes in the background.
	 */
	boolean couldShowGuide(int index) {
		boolean showGuide = mPreferences.getBoolean("show_guide_" + index, true);
		if (showGuide) {
			mPreferences.edit().putBoolean("show_guide_" + index, false).apply();
			showGuide(index);
		}
		return showGuide;
	}

	/**
	 * Rebuilds the container's children for one group. The second argument to getHelpLayout
	 * (state) raises both text size and arrow length, so overlays for neighbouring buttons get
	 * different heights.
	 */
	private void showGuide(int index) {
	    relLayoutCustom.removeAllViews();
        switch (index) {
        case INDEX_ENHANCE:
            // Six overlays in this order; GuideItemClickListener acts on child positions 0 to 5 at
            // the first click.
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_COLOR, 1, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_OPACITY, 0, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_HUE, 1, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_SATURATION, 2, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_BRIGHTENSS, 3, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_CONTRAST, 4, View.VISIBLE));
            break;
        case INDEX_ADD:
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_ADD, 0, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_SAVE, 0, View.VISIBLE));
            
            break;
        case INDEX_ELEMENT:
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_ENHANCE, 0, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_TRANSFORM, 1, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_DELETE, 2, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_LAYERS, 2, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_LOCKITEM, 1, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_LOCK, 2, View.VISIBLE));
            break;
        case INDEX_TRANSFORM_NEXT:
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_ROTATE_LEFT, 0, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_ROTATE_RIGHT, 1, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_FLIP_HORI, 2, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_FLIP_VERT, 3, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_ZOOMIN, 4, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_ZOOMOUT, 5, View.VISIBLE));
            break;
        case INDEX_TRANSFORM:
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_LEFT, 0, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_UP, 1, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_DOWN, 2, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_RIGHT, 3, View.VISIBLE));
            break;
        case INDEX_CROP_HELP:
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_CROP_SKIP, 1, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_CROP_DONE, 0, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_CROP_FLIP_HORI, 1, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_CROP_FLIP_VERT, 2, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_CROP_ROT_LEFT, 0, View.VISIBLE));
            relLayoutCustom.addView(getHelpLayout(GUIDE_INDEX_CROP_ROT_RIGHT, 0, View.VISIBLE));
            break;
        // An unknown group leaves the container empty, sets no click listener and keeps its
        // current visibility.
        default:
            return;
        }
        // A new listener for each showing, so the enhance group's two-click state starts fresh.
        GuideItemClickListener click = new GuideItemClickListener(this, index);
        relLayoutCustom.setOnClickListener(click);
        relLayoutCustom.setVisibility(View.VISIBLE);
        relLayoutCustom.startAnimation(showAnimation);
    }

    /**
     * One overlay: a text label and an arrow image stacked vertically. It positions itself beside
     * a target rectangle once measured, turning screen coordinates into margins in the parent
     * RelativeLayout.
     */
    private static class HelpLayout extends LinearLayout {
        Rect rect;
        final Activity activity;
        /**
         * Last measured size. onMeasure repositions only when the size differs, so the layout pass
         * triggered by setLayoutParams does not repeat the work.
         */
        int width;
        int height;
        /**
         * Child position of the arrow: 1 when the arrow sits below the text, 0 when it comes
         * first.
         */
        private int imageIndex = 1;

        public HelpLayout(Activity activity, Rect rect, String descString, int state, boolean helpUp) {
            super(activity);
            this.activity = activity;
            this.rect = rect;
            LinearLayout.LayoutParams lpNormal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lpNormal.gravity = Gravity.CENTER_HORIZONTAL;

            // The fixed dimension equals text size × (2·state + 4) pixels: state 0 gives 20 × 4 =
            // 80, and state 2 gives 22 × 8 = 176. The label uses 15 + state sp.
            int textSize = 20 + state;

            int height = getHeightPostion(textSize) * (2 * state + 4);

            ImageView guide = new ImageView(activity);
            LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    height);
            lpImage.gravity = Gravity.CENTER_HORIZONTAL;
            guide.setAdjustViewBounds(true);
            guide.setScaleType(ImageView.ScaleType.FIT_XY);

            TextView tv = new TextView(activity);
            tv.setText(descString);
            tv.setTextSize(15 + state);
            tv.setTypeface(mTypeFace);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTextColor(0xff23c484);

            // Arrow-up layouts put the arrow first and give the fixed height to the text instead
            // of the image.
            if (helpUp) {
                guide.setLayoutParams(lpNormal);
                tv.setLayoutParams(lpImage);
                this.imageIndex = 0;
                guide.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.guide_arrowup));
                this.addView(guide);
                this.addView(tv);
            } else {
                // Arrow-below layouts stretch the arrow to the computed height through FIT_XY and
                // leave the text at its natural size.
                guide.setLayoutParams(lpImage);
                tv.setLayoutParams(lpNormal);
                guide.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.guide_arrow));
                this.addView(tv);
                this.addView(guide);
            }
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int mewasuredWidth = getMeasuredWidth();
            int mewasuredHeight = getMeasuredHeight();
            if (this.width != mewasuredWidth || this.height != mewasuredHeight) {
                // The cast requires the parent to supply RelativeLayout params.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                // Centres the overlay on the target. Example: target left 10 and width 40 with
                // overlay width 200 gives 10 + 20 − 100 = −70.
                int left = rect.left + rect.width() / 2 - mewasuredWidth / 2;
                int limitWidth = Common.getWindowWidth(activity) - mewasuredWidth;
                LinearLayout.LayoutParams lpi = null;
                // Past the left edge, the overlay is pinned at 0 and the arrow's left margin
                // changes by the overflow (−70 in the example), shifting the arrow back toward the
                // target's centre.
                if (left < 0) {
                    ImageView img = (ImageView) getChildAt(imageIndex);
                    lpi = (LinearLayout.LayoutParams) img.getLayoutParams();
                    lpi.leftMargin += left;
                    left = 0;
                } else if (left > limitWidth) {
                    ImageView img = (ImageView) getChildAt(imageIndex);
                    lpi = (LinearLayout.LayoutParams) img.getLayoutParams();
                    lpi.leftMargin = lpi.leftMargin + (left - limitWidth);
                    left = limitWidth;
                }
                lp.leftMargin = left;
                // Puts the overlay's bottom on the target's top edge.
                lp.topMargin = rect.top - mewasuredHeight;
                // An arrow-below overlay taller than the space above the target shortens its arrow
                // by the overflow and starts at 0; a top margin of −30 removes 30 pixels from the
                // arrow. lpi is reused when the horizontal step already fetched the same params.
                if (imageIndex == 1 && lp.topMargin < 0) {
                    View child = getChildAt(imageIndex);
                    LinearLayout.LayoutParams lil = lpi != null ? lpi : (LinearLayout.LayoutParams) child
                            .getLayoutParams();
                    lil.height += lp.topMargin;
                    lp.topMargin = 0;
                }

                // Arrow-up overlays start at the target's top instead.
                if (imageIndex == 0) {
                    lp.topMargin = rect.top;
                }
                // setLayoutParams requests another layout; the size cached below makes that pass
                // skip this block.
                setLayoutParams(lp);
                this.width = mewasuredWidth;
                this.height = mewasuredHeight;
            }
        }
    }

    /**
     * Re-enables editor touch handling, then fades out; the container turns GONE in the hide
     * animation's end callback.
     */
    final void hideGuide() {
	    if (activity instanceof EditingActivity) {
	        ((EditingActivity)activity).mEditorView.setAcceptTouchEvents(true);
	    }
        relLayoutCustom.startAnimation(hideAnimation);
    }
    
    /**
     * Screen-space bounds of a view in the activity. The view must exist and be laid out,
     * otherwise the lookup fails or the rectangle is empty.
     */
    private Rect getRectAt(int r) {
        View view = activity.findViewById(r);
        view.getLocationOnScreen(points);
        return new Rect(points[0], points[1], points[0] + view.getWidth(), points[1] + view.getHeight());
    }
    
    /**
     * Returns the paint's text size as an int, which is the value passed in (20 gives 20).
     */
    static int getHeightPostion(int textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(mTypeFace);
        return (int) paint.getTextSize();
    }
    
    /**
     * Maps one GUIDE_INDEX_* value to its target view and description string; an unhandled index
     * returns null. Crop and transform rotate/flip entries look up the same view ids, so whichever
     * activity is current decides which buttons are measured.
     */
    private LinearLayout getHelpLayout(final int index, final int state, final int visibility) {
        String descString = "";
        Rect rect = null;
        switch (index) {
        case GUIDE_INDEX_ADD:
            rect = getRectAt(R.id.image_add);
            descString = mResources.getString(R.string.help_add);
            break;
        case GUIDE_INDEX_SAVE:
            rect = getRectAt( R.id.image_done);
            descString = mResources.getString(R.string.help_save);
            break;
        case GUIDE_INDEX_ENHANCE:
            rect = getRectAt(R.id.image_effects);
            descString = mResources.getString(R.string.cd_effects);
            break;
        case GUIDE_INDEX_TRANSFORM:
            rect = getRectAt(R.id.image_trans);
            descString = mResources.getString(R.string.cd_transform);
            break;
        case GUIDE_INDEX_CROP_SKIP:
            rect = getRectAt(R.id.btn_skip);
            descString = mResources.getString(R.string.help_skip_crop);
            break;
        case GUIDE_INDEX_CROP_DONE:
            rect = getRectAt(R.id.btn_crop);
            descString = mResources.getString(R.string.help_crop);
            break;
        case GUIDE_INDEX_CROP_ROT_LEFT:
            rect = getRectAt(R.id.image_rotate_left);
            descString = mResources.getString(R.string.cd_rotate_left);
            break;
        case GUIDE_INDEX_CROP_ROT_RIGHT:
            rect = getRectAt(R.id.image_rotate_right);
            descString = mResources.getString(R.string.cd_rotate_right);
            break;
        case GUIDE_INDEX_CROP_FLIP_HORI:
            rect = getRectAt(R.id.image_flip_horizontal);
            descString = mResources.getString(R.string.cd_flip_horizontal);
            break;
        case GUIDE_INDEX_CROP_FLIP_VERT:
            rect = getRectAt(R.id.image_flip_vertical);
            descString = mResources.getString(R.string.cd_flip_vertical);
            break;
        case GUIDE_INDEX_DELETE:
            rect = getRectAt(R.id.image_delete);
            descString = mResources.getString(R.string.cd_remove);
            break;
        case GUIDE_INDEX_LAYERS:
            rect = getRectAt( R.id.image_elements);
            descString = mResources.getString(R.string.cd_elements);
            break;
        case GUIDE_INDEX_LOCKITEM:
            rect = getRectAt(R.id.image_lock_item);
            descString = mResources.getString(R.string.cd_lock);
            break;
        case GUIDE_INDEX_LOCK:
            rect = getRectAt(R.id.image_lock);
            descString = mResources.getString(R.string.help_lock);
            break;
        case GUIDE_INDEX_UP:
            rect = getRectAt(R.id.image_tranf_up);
            descString = mResources.getString(R.string.cd_move_up);
            break;
        case GUIDE_INDEX_DOWN:
            rect = getRectAt(R.id.image_tranf_down);
            descString = mResources.getString(R.string.cd_move_down);
            break;
        case GUIDE_INDEX_LEFT:
            rect = getRectAt(R.id.image_tranf_left);
            descString = mResources.getString(R.string.cd_move_left);
            break;
        case GUIDE_INDEX_RIGHT:
            rect = getRectAt(R.id.image_tranf_right);
            descString = mResources.getString(R.string.cd_move_right);
            break;
        case GUIDE_INDEX_ROTATE_LEFT:
            rect = getRectAt(R.id.image_rotate_left);
            descString = mResources.getString(R.string.cd_rotate_left);
            break;
        case GUIDE_INDEX_ROTATE_RIGHT:
            rect = getRectAt(R.id.image_rotate_right);
            descString = mResources.getString(R.string.cd_rotate_right);
            break;
        case GUIDE_INDEX_FLIP_HORI:
            rect = getRectAt(R.id.image_flip_horizontal);
            descString = mResources.getString(R.string.cd_flip_horizontal);
            break;
        case GUIDE_INDEX_FLIP_VERT:
            rect = getRectAt(R.id.image_flip_vertical);
            descString = mResources.getString(R.string.cd_flip_vertical);
            break;
        case GUIDE_INDEX_ZOOMIN:
            rect = getRectAt(R.id.image_zoom_in);
            descString = mResources.getString(R.string.cd_zoom_in);
            break;
        case GUIDE_INDEX_ZOOMOUT:
            rect = getRectAt(R.id.image_zoom_out);
            descString = mResources.getString(R.string.cd_zoom_out);
            break;
        case GUIDE_INDEX_OPACITY:
            rect = getRectAt(R.id.image_effect_opacity);
            descString = mResources.getString(R.string.cd_opacity);
            break;
        case GUIDE_INDEX_HUE:
            rect = getRectAt(R.id.image_effect_hue);
            descString = mResources.getString(R.string.cd_hue);
            break;
        case GUIDE_INDEX_SATURATION:
            rect = getRectAt(R.id.image_effect_saturation);
            descString = mResources.getString(R.string.cd_saturation);
            break;
        case GUIDE_INDEX_BRIGHTENSS:
            rect = getRectAt(R.id.image_effect_brightness);
            descString = mResources.getString(R.string.cd_brightness);
            break;
        case GUIDE_INDEX_CONTRAST:
            rect = getRectAt(R.id.image_effect_contrast);
            descString = mResources.getString(R.string.cd_contrast);
            break;
        case GUIDE_INDEX_COLOR:
            rect = getRectAt(R.id.image_effect_color);
            descString = mResources.getString(R.string.cd_color);
            break;
        case GUIDE_INDEX_CANCEL_ADD:
            rect = getRectAt(R.id.image_cancel);
            descString = mResources.getString(R.string.help_add_back);
            break;
        case GUIDE_INDEX_HAIR:
            rect = getRectAt(R.id.image_add_item1);
            descString = mResources.getString(R.string.help_add_item);
            break;
        default:
            return null;
        }

        // These four overlays use the arrow-up layout; all others put the arrow below the text.
        boolean helpUp = index == GUIDE_INDEX_LOCK || index == GUIDE_INDEX_SAVE 
                || index == GUIDE_INDEX_CROP_SKIP || index == GUIDE_INDEX_CROP_DONE;
        LinearLayout mGuideLayout = new HelpLayout(activity, rect, descString, state, helpUp);
        mGuideLayout.setOrientation(LinearLayout.VERTICAL);
        mGuideLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mGuideLayout.setVisibility(visibility);
        return mGuideLayout;
    }

	/**
	 * Click handler for one shown group, holding the enhance group's first-click state.
	 */
	static class GuideItemClickListener implements View.OnClickListener {
	    final GuideHelper guideHelper;
        private final int index;
        private boolean hidden;
		GuideItemClickListener(GuideHelper guideHelper, int index) {
            this.guideHelper = guideHelper;
            this.index = index;
            this.hidden = false;
        }
    
        @Override
        public final void onClick(View v) {
            
                // For the enhance group, the first click sets children 0 to 5 INVISIBLE and any
                // later ones VISIBLE while the container stays shown. The next click, and any
                // click on other groups, calls hideGuide.
                if (index == INDEX_ENHANCE && !hidden) {
                    hidden = true;
                    int N = guideHelper.relLayoutCustom.getChildCount();
                    for (int i = 0; i < N; i++) {
                        guideHelper.relLayoutCustom.getChildAt(i).setVisibility(i<6 ? View.INVISIBLE : View.VISIBLE);
                    }
                } else {
                    guideHelper.hideGuide();
                }
        }
    }

}
