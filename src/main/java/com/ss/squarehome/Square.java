/*
 * Defines the abstract tile view that subclasses fill with content: a tile spans w by h grid cells
 * whose pixel side is the shared static squareSize, set by initializeSquareSize before any
 * measuring. createSquare turns a JSON object into the subclass picked by its "type" number, then
 * fromJSONObject reads the common fields, hands the rest to the subclass's onLoad and applies the
 * style, while toJSONObject writes them back and omits fields left at their defaults. The tile
 * also serves as its own drag source, draws a shrink effect while pressed and a selector while
 * checked or focused, and forwards layout animation to a LayoutAnimator.
 */
package com.ss.squarehome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;
import com.ss.squarehome.widget.SquareBlank;
import com.ss.squarehome.widget.SquarePhotoShow;

import org.json.JSONObject;

public abstract class Square extends FrameLayout implements Draggable {
	/**
	 * Derives the cell side from usable screen height: display height minus status bar minus dock
	 * height scaled by the bottom-margin factor, divided by row count plus the top-margin factor
	 * and truncated; e.g. 1660 px over a divisor of 8 gives 207. Returns true only when this
	 * differs from the stored size, and since the size starts at 0 the first nonzero result always
	 * reports a change.
	 */
	public static boolean initializeSquareSize(Activity context) {
		int h = context.getResources().getDisplayMetrics().heightPixels - U.getStatusBarHeight(context) - (int) (context.getResources().getDimension(R.dimen.dock_height) *  P.getMarginBottom(context));
		int size = (int) ((float) h / (float) (P.getRowNum() + P.getMarginTop(context)));
		boolean resized;
		
		if(size != squareSize) {
			squareSize = size;	
			resized = true;
		} else resized = false;
		
		return resized;
	}
	
	/**
	 * Shared by every tile; until initializeSquareSize runs it is 0, so measureWidth,
	 * measureHeight and getPadding all return 0.
	 */
	private static int squareSize;
	public static int getSquareSize() { return squareSize; }
	
	/**
	 * Loaded on the first checked or focused draw and then shared by all tiles.
	 */
	private static Drawable selector = null;	
	/**
	 * Grows from 90% to full size around the tile's center; reused by every startLiveAnimation
	 * call.
	 */
	private Animation liveAni = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, 
			  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 	
	private LayoutAnimator layoutAnimator = new LayoutAnimator();	

	Application application;
	private String background;
	/**
	 * onTop is recomputed by updateOnTop, which also clears pullNext; both are read by the owning
	 * group's layout.
	 */
	private boolean onTop, pullNext = false;
	/**
	 * w and h are the size in cells; maxH caps the measured height only when positive; l and t
	 * hold the position given to setPosition; style offsets the theme color slots.
	 */
	private int w, h, maxH, l, t, style;
	private SquareGroup group;	
		
	private BitmapDrawable dragImage = null;
	private boolean checked = false, touchOn = false;
	
	public Square(Context context) {
		super(context);
		application = (Application) context.getApplicationContext();
		onTop = false;
		w = 1;
		h = 1;
		style = 0;
		background = null;
		group = null;
		// Padding depends on the cell size, so onSquareSizeChanged recomputes it.
		int padding = getPadding();
		setPadding(padding, padding, padding, padding);
	}
	
	public abstract int getType();	
	public abstract void onLoad(JSONObject prefs) throws Exception;
	public abstract void onSave(JSONObject prefs) throws Exception;
	public abstract boolean hasPackageInfo();
	public abstract void onAppInfo();
	public abstract void onUninstall();
	public abstract void onAttachedToParent();
	public abstract void onDetachedFromParent();	
	public abstract boolean hasOptions();	
	public abstract void onClicked(MainActivity context);	
	public abstract void onOptions(MainActivity context);
	public abstract void onVoiceCommand(MainActivity context);
	public abstract void onDrop(MainActivity context);
	public abstract void onInstalledAppsChanged();	
	public abstract void update();	
	public abstract void onIconSizeChanged();	
	protected abstract void onUpdateFolderThumbnail(View thumb);
	public abstract void onDelete();
	protected abstract void applyColor(int textColor, int subTextColor);
	
	/**
	 * Missing keys fall back to the constructor defaults and w and h are raised to at least 1;
	 * onLoad runs after these fields are set and applyStyle runs last, so colors use the loaded
	 * style and background. JSON errors propagate, and createSquare turns them into null.
	 */
	public void fromJSONObject(JSONObject prefs) throws Exception { 	
		onTop = prefs.has("onTop") ? prefs.getBoolean("onTop") : false;
		w = prefs.has("w") ? Math.max(1, prefs.getInt("w")) : 1;
		h = prefs.has("h") ? Math.max(1, prefs.getInt("h")) : 1;
		style = prefs.has("style") ? prefs.getInt("style") : 0;
		background = prefs.has("background") ? prefs.getString("background") : null;	
		onLoad(prefs);
		applyStyle();
	}
	
	/**
	 * Only non-default values are written, so a 1x1 unstyled tile stores just its subclass fields
	 * and "type". Any exception from onSave returns null instead of a partial object.
	 */
	public JSONObject toJSONObject() {
		JSONObject prefs = new JSONObject();
		
		try {
			onSave(prefs);		
			if(onTop) prefs.put("onTop", onTop);
			if(w > 1) prefs.put("w", w);
			if(h > 1) prefs.put("h", h);
			if(style != 0) prefs.put("style", style);
			if(background != null) prefs.put("background", background);
			prefs.put("type", getType());
		} catch(Exception e) {
			e.printStackTrace();
			prefs = null;
		}
	
		return prefs;
	}
	
	public int getStyle() { return style; }
	
	public boolean isStyleable() { return true; }
		
	/**
	 * Returns false and changes nothing when the tile is not styleable or the value is the same;
	 * otherwise reapplies background and colors.
	 */
	public boolean setStyle(int style) { 
		boolean changed;
		if(isStyleable() && this.style != style) {
			this.style = style;
			applyStyle();	
			changed = true;
		} else changed = false;
		return changed;
	}
	
	public void onSquareSizeChanged() {
		int padding = getPadding();
		setPadding(padding, padding, padding, padding);	
	}
	
	protected int getPadding() {
		// One fortieth of the cell side times the spacing setting; e.g. a 200 px cell with spacing
		// 2 gives 200 / 40 * 2 = 10 px on each side.
		return (int) ((float) getSquareSize() / 40f * (P.getTileSpacing(getContext())));
	}
    
    public SquareGroup getGroup() { return group; }
    public void setGroup(SquareGroup group) { this.group = group; }
    
    public int widthNum() { return w; }
    public int heightNum() { return h; }
    
    /**
     * On a change the group recomputes positions before the background is redrawn at the new pixel
     * size; no minimum of 1 is applied here.
     */
    public boolean setSize(int w, int h) {    	
		boolean changed;    
    	if(this.w != w || this.h != h) {
    		this.w = w;
    		this.h = h;
    		if(group != null) group.resetSquarePositions();
    		updateBackground();
    		changed = true;
    	} else changed = false;
    	
    	return changed;
    }
    
    public int measureWidth() {
    	return getSquareSize() * w;
    }
    
    public int measureHeight() {    	
    	int size = getSquareSize();
    	// A maxH of 0 or less means no cap; e.g. h = 3, maxH = 2 and a 200 px cell measure 400 px.
    	int h = maxH > 0 ? Math.min(maxH, this.h) : this.h;
    	return size * h;
    }
    
    public void startLiveAnimation(long delay) {
    	// The same animation object is reused, so each call restarts it with the new offset,
    	// letting callers stagger tiles.
    	liveAni.setStartOffset(delay);
    	liveAni.setDuration(150);
    	startAnimation(liveAni);
    }
    
    public void setTargetLayout(int l, int t, int r, int b) { layoutAnimator.setTargetLayout(l, t, r, b); }    
    public void getTargetLayout(Rect out) { layoutAnimator.getTargetLayout(out);  }  
    public boolean animateLayout() { return layoutAnimator.animateLayout(this); }    
    public void clearLayoutAnimation() { layoutAnimator.clearLayoutAnimation(this); }
    
    public void setPosition(int l, int t) {
    	this.l = l;
    	this.t = t;
    }
    
    public void setMaxHeightNum(int h) {
    	maxH = h;
    }
    
    public boolean onTop() { return onTop; }
    
    public void updateOnTop(Square prev) {
    	// True when there is no previous tile or the previous tile's left coordinate differs from
    	// this one's.
    	onTop = prev == null || prev.l != l;
    	pullNext = false;
    }
    
    public void setOnTop(boolean top) { onTop = top; }
    
    public void setPullNext(boolean next) { pullNext = next; }
    
    public boolean pullNext() { return pullNext; }
    
    public int left() { return l; }
    public int top() { return t; }
    
    public Bitmap createBitmap() {
    	Bitmap b = null;
    	
    	try {    		
    		// An unlaid-out view is measured and laid out at its cell size first, so the snapshot
    		// of the first child has nonzero bounds; an out-of-memory error leaves the result
    		// null.
    		if(getWidth() <= 0 || getHeight() <= 0) { 
    			measure(MeasureSpec.makeMeasureSpec(measureWidth(), MeasureSpec.EXACTLY),
    					MeasureSpec.makeMeasureSpec(measureHeight(), MeasureSpec.EXACTLY));
    			layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    		}
    		
    		View child = getChildAt(0);
    		b = U.getSnapshot(child);
    	} catch(OutOfMemoryError wontHappen) {}
    	    	
    	return b;
    }
    
	@Override
	public Drawable getDragImage(DnDClient dragOn, int x, int y) {		
		// Made once per drag and kept until onRelease clears it, so repeated calls and both offset
		// methods see the same bitmap.
		if(dragImage == null) dragImage = new BitmapDrawable(getContext().getResources(), createBitmap());		
		return dragImage;
	}

	@Override
	public int getDragImageOffsetX(DnDClient dragOn, int x, int y) {
		// Unary minus binds before the shift, giving half the width negated; e.g. 201 px gives
		// -201 >> 1 = -101. Returns 0 before the image exists.
		return dragImage != null ? -dragImage.getBitmap().getWidth() >> 1 : 0;
	}

	@Override
	public int getDragImageOffsetY(DnDClient dragOn, int x, int y) {
		return dragImage != null ? -dragImage.getBitmap().getHeight() >> 1 : 0;
	}

	@Override 
	public Object getExtraObject() { return this; }

	@Override
	public void onRelease() {				
		dragImage = null;
	}
	
	public void fadeIn() {
		Animation ani = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		ani.setDuration(300);
		startAnimation(ani);				
	}
	
	protected void applyStyle() {
		// Does nothing until a child view exists; the primary and secondary colors are the theme
		// slots offset by style from the first square slots.
		if(getChildCount() > 0) { 
			updateBackground();
			applyColor(T.getColor(getContext(), T.C_SQUARE_P1 + style, false), 
					T.getColor(getContext(), T.C_SQUARE_S1 + style, false));
		}
	}
	
	public void removeFromGroup(Board board) {
		if(group != null) group.remove(board, this);
	}
	
	protected void updateBackground() {
		// A custom image is sampled and cropped to the full w by h cell size, ignoring maxH; when
		// there is none or it yields null, styleable tiles fall back to the theme drawables for
		// their style.
		if(getChildCount() > 0) {
			boolean applied = false;
						
			if(background != null) {
				int width = getSquareSize() * w;
				int height = getSquareSize() * h;				
				Bitmap b = U.loadBitmapWithSampling(background, width, height, null);
				b = U.unweightAndCrop(b, width, height, true);

				if(b != null) {
					U.setBackground(getChildAt(0), new BitmapDrawable(getContext().getResources(), b));
					applied = true;
				}
			}
			
			if(!applied && isStyleable()) T.applySquareDrawables(getContext(), getChildAt(0), style);
		}
	}
    
    /**
     * Uses the icon of an AppInfo or ShortcutInfo and applies the grayscale filter or the theme
     * filter per the setting; null input, other types, a null icon or any exception yield the
     * question-mark icon.
     */
    public static Drawable getIcon(Context context, Object packageInfo) {	
    	Drawable d = null;	
    	
    	try {
    		if(packageInfo != null) {    		
    			if(packageInfo instanceof AppInfo) d = ((AppInfo) packageInfo).getIcon(context);    				
    			else if(packageInfo instanceof ShortcutInfo) d = ((ShortcutInfo) packageInfo).getIcon(context);
    		}
    		
    		if(d != null) {    			
    			if(P.grayscaleIcon(context)) d.setColorFilter(C.CF_GRAYSCALE);
    			else d.setColorFilter(T.getColorFilter());
    		}
    		
    		if(d == null) d = T.getDrawable(context, T.D_ICON_QUESTION, false);
    	} catch(Exception e) { 
    		d = T.getDrawable(context, T.D_ICON_QUESTION, false);    	
    	}
    	
		return d;
    }
    
    /**
     * Never returns null: null input, other types, a null label and exceptions all give an empty
     * string.
     */
    public static String getLabel(Context context, Object packageInfo) {    	
    	String label = null;
    	
    	try {
    		if(packageInfo != null) {
    			if(packageInfo instanceof AppInfo) {
    				label = ((AppInfo) packageInfo).getLabel(context);
    			} 
    			
    			else if (packageInfo instanceof ShortcutInfo) {
    				label = ((ShortcutInfo) packageInfo).getLabel(context);    				
    			}
    		}
    		
    		if(label == null) label = "";
    	} catch(Exception e) { label = ""; }
    	
    	return label;    	
    }
    
    protected void setChecked(boolean checked) { 
    	this.checked = checked; 
    	invalidate();
    }
    
    protected boolean isChecked() {
    	return checked;
    }

    public void setPushed(boolean touchOn) { 
    	this.touchOn = touchOn;    	
    	// Pressing schedules the redraw 50 ms later, while releasing redraws at once.
    	if(this.touchOn) postInvalidateDelayed(50); else invalidate();
    }
    
	@Override
	protected void dispatchDraw(Canvas canvas) {	
		// Shrinking to 95% and shifting by 2.5% of each side keeps the content centered; the
		// selector is drawn inside the same transform, and restore runs only when save did.
		boolean pressed = usePressEffect() && touchOn;		
		if(pressed) {
			canvas.save();
			canvas.scale(0.95f, 0.95f);
			canvas.translate(getWidth() * 0.025f, getHeight() * 0.025f);
		}
		super.dispatchDraw(canvas);
		if(checked || isFocused()) {
			if(selector == null) selector = getContext().getResources().getDrawable(R.drawable.selector);		
			selector.setBounds(0, 0, getWidth(), getHeight());
			selector.draw(canvas);
		}
	
		if(pressed) canvas.restore();
	}
	
	protected boolean usePressEffect() { return true; }
	
	/**
	 * The number written by toJSONObject picks the subclass, e.g. 0 builds SquareApp; an unknown
	 * number returns null directly, and a missing key or any loading failure also gives null.
	 */
	public static Square createSquare(Context context, JSONObject prefs) {
		Square sq = null;
		try {
			switch(prefs.getInt("type")) {
			case 0: sq = new SquareApp(context); break;
			case 1: sq = new SquareAppWidget(context); break;
			case 2: sq = new SquareBlank(context); break;
			case 3: sq = new SquareShortcut(context); break;
			case 4: sq = new SquareFolder(context); break;
			case 5: sq = new SquarePhotoShow(context); break;
			default: return null;
			}
			
			sq.fromJSONObject(prefs);
		} catch(Exception e) {
			e.printStackTrace();
			sq = null;
		}

		return sq;
	}
	
	public boolean isScrollable() { return false; }
	public void onLockedChanged() {}
	
	public void onVisibilityChanged(boolean visible, boolean behind) { 		
		// Hidden tiles drop both the view animation and any pending layout animation.
		if(!visible) {
			clearAnimation();
			clearLayoutAnimation();
		}
	}
    
	/**
	 * Only tiles with a custom image path reload their background.
	 */
	public void onMediaMounted() {
		if(background != null) updateBackground();
	}
	
	public void onChangeBackground(MainActivity context) {
		// The request code R.string.btn_background identifies this picker's result. A cancelled
		// pick clears the background, while a failed path lookup keeps the current one; redraw and
		// save happen only when the reference changes.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);			
		intent.setType("image/*");   		
		context.startActivityForResult(intent, R.string.btn_background, new MainActivity.OnActivityResult() {
			@Override
			public void onActivityResult(MainActivity context, int requestCode, int resultCode, Intent data) {
				switch(requestCode) {
				case R.string.btn_background:						
					String bg = background;
					if(resultCode == Activity.RESULT_OK)  {
						try {
							bg = U.getPathFromPickImageResult(context, data); 
						} catch(Exception e) {}
					} else bg = null;
					
					if(bg != background) {
						background = bg;
						updateBackground();		
						context.postSave();
					}
					break;
				}
			}
		});	
	}    
	
	/**
	 * Only positive explicit sizes are scaled, leaving match and wrap values alone; text views
	 * also get text size and padding scaled, padding truncated to whole pixels. The view needs
	 * layout params and a ViewGroup parent.
	 */
	public static void applyScale(View view, float scale) {
		if(view != null) {			
			if(view instanceof ImageView) {
				ImageView iView = (ImageView) view;
				ViewGroup.LayoutParams params = iView.getLayoutParams();
				if(params.width > 0) params.width *= scale;
				if(params.height > 0) params.height *= scale;
			 	ViewGroup parent = (ViewGroup) iView.getParent();
			 	parent.updateViewLayout(iView, params);
			} else if(view instanceof TextView) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				if(params.width > 0) params.width *= scale;
				if(params.height > 0) params.height *= scale;				 
				((ViewGroup) view.getParent()).updateViewLayout(view, params);
				
				TextView tView = (TextView) view;
				tView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tView.getTextSize() * scale);
				int l = (int) (tView.getPaddingLeft() * scale);
				int t = (int) (tView.getPaddingTop() * scale);
				int r = (int) (tView.getPaddingRight() * scale);
				int b = (int) (tView.getPaddingBottom() * scale);
				tView.setPadding(l, t, r, b);
			}
		}
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {    	
    	switch(keyCode) {
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    	case KeyEvent.KEYCODE_ENTER:    		
    		onClicked((MainActivity) getContext());
    		break;
    	}
    	
    	return super.onKeyUp(keyCode, event);    	
	}
}
