/*
 * Hosts the home screen's tiles: a horizontal strip of square groups, each with a label above a
 * band of P.getRowNum() square rows, with every child placed absolutely through its
 * MarginLayoutParams. The groups list is the shared model; it is loaded from JSON, drawn through
 * updateTargetLayout and the animateLayout frame loop, and saved through toJSONObject. Touches go
 * through dispatchTouchEvent, which turns them into clicks, long clicks, quick-action popups and
 * drags. During a drag, onDragging and selectGroup set onWhere and selGroup, and onDrop and
 * dispatchDraw read them. One of the two initialize overloads must run before touches, size
 * changes or drops have any effect. The overload taking a SquareFolder turns the board into a
 * single-group view of that folder, and edits are copied back to the folder.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;
import com.ss.quickaction.QuickAction;
import com.ss.utils.MenuBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Width is driven by setMinimumWidth rather than by the children, so scrolling containers see the
 * board grow or shrink as groups change.
 */
public class Board extends ViewGroup
		implements DnDClient, Resize.OnResizeListener {

	/**
	 * Vertical zones used while dragging: above marginTop is the header, then a band of
	 * P.getRowNum() squares is the group area, and anything lower counts as the bare board.
	 */
	public static final int ON_BOARD = 0;
	public static final int ON_GROUP = 1;
	public static final int ON_HEADER = 2;

    /**
     * Static and set again by every initialize call. A move of this many pixels from the down
     * point cancels both the click and the pending long click.
     */
    private static float touchSlop;

	/**
	 * Scratch rectangle shared by all boards. It is only meaningful within a single UI-thread call
	 * that fills it and then reads it.
	 */
	private static Rect out = new Rect();
	/**
	 * Filled when a form selector opens and set back to null by closeSelector, so it exists only
	 * while that grid is shown.
	 */
	private static ArrayList<String> providerTitles = null;
	/**
	 * Cached weakly so the drop highlight drawable can be reclaimed between drags and loaded again
	 * in dispatchDraw when needed.
	 */
	private static WeakReference<Drawable> refDropImage;

	/**
	 * Ordered left to right. selGroup, savedGroup and the JSON array all index into this same
	 * order.
	 */
	private ArrayList<SquareGroup> groups = new ArrayList<SquareGroup>();
	/**
	 * Non-null only on a board built by the folder overload of initialize; many methods branch on
	 * it to keep the folder in sync.
	 */
	private SquareFolder sFolder = null;
	private GridView selector = null;
	/**
	 * The label editor is held weakly and rebuilt in startEditing if it has been collected.
	 */
	private WeakReference<EditText> refEditor;
	private WeakReference<MainActivity> refActivity;
	private ImageView anchor;
	/**
	 * Stays false until loading finishes. dispatchTouchEvent and the change handlers return early
	 * while it is false, and destroy sets it back to false.
	 */
	private boolean initialized = false;
	private int marginTop;
	/**
	 * Frame loop: each run advances every group's animation and one shrink step of the minimum
	 * width. It reposts itself while anything still moves, aiming at about 14 ms per frame. A run
	 * that took 5 ms waits 9 ms; one that took 20 ms reposts with no delay.
	 */
	private Runnable animateLayout = new Runnable() {
		@Override
		public void run() {
			long start = System.currentTimeMillis();
			// Drops any queued copy first, so several callers posting this runnable still leave
			// only one frame pending.
			removeCallbacks(animateLayout);
			boolean post = updateMinWidth();
			for (int i = 0; i < groups.size(); i++) {
				SquareGroup g = groups.get(i);
				if (g.animateLayout()) post = true;
			}
			if (post) {
				long end = System.currentTimeMillis();
				postDelayed(animateLayout, Math.max(0, 14 - (end - start)));
			}
		}
	};
	/**
	 * One spare empty group. removeEmptyGroups parks a removed group here, and getEmptyGroup hands
	 * it out once and clears the reference.
	 */
	private WeakReference<SquareGroup> refEmptyGroup;
	/**
	 * Copies of every group taken when a drag starts or enters, put back by restore if the drag is
	 * canceled.
	 */
	private LinkedList<SquareGroup> backup = new LinkedList<SquareGroup>();
	/**
	 * savedGroup and savedPosition record where the folder sat in the main board, so a canceled
	 * drag can put it back.
	 */
	private boolean savedOnTop;
	private int[] pos = new int[2];
	/**
	 * Written by selectGroup on every drag move and read by onDrop, dispatchDraw and onLongClick.
	 * selGroup is -1 when no group is selected.
	 */
	private int onWhere;
	private int selGroup;
	private int savedPosition;
	private int savedGroup;

	/**
	 * Posted on ACTION_DOWN with the system long-press timeout and removed on move beyond slop, up
	 * or cancel. It does nothing while selecting or editing. Setting canceled afterwards stops the
	 * following ACTION_UP from also firing a click.
	 */
	private Runnable waitLongClick = new Runnable() {
		@Override
		public void run() {
			removeCallbacks(waitLongClick);
			if (isSelecting() || isEditing()) return;
			Vibrator v = (Vibrator) getContext().getSystemService(
					Context.VIBRATOR_SERVICE);
			v.vibrate(25);
			onLongClick();
			canceled = true;
		}
	};
	/**
	 * canceled suppresses the click on ACTION_UP. downX and downY are raw screen coordinates of
	 * the press.
	 */
	private boolean canceled = false;
	private int downX;
	private int downY;
	private View downedView = null;
	/**
	 * A copy of the down event, kept so a long press can send a cancel to an app widget.
	 * recycleDownEvent releases it on up and in destroy.
	 */
	private MotionEvent downEvent = null;
	private boolean selecting = false;

	public Board(Context context) {
		super(context);
	}

	public Board(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets up the main board. load posts one attach runnable per group first, so the runnable
	 * posted here runs after all of them, and initialized turns true only once every group is on
	 * screen.
	 */
	@SuppressLint("NewApi")
	public void initialize(MainActivity activity) {
		touchSlop = (float) U.PixelFromDP(getContext(), 20);
		refActivity = new WeakReference<MainActivity>(activity);
		marginTop = getMarginTop();
		load();
		post(new Runnable() {
			@Override
			public void run() {
				initialized = true;
				onSquareSizeChanged();
			}
		});
	}

	/**
	 * Builds groups from the stored "board" JSON; a group that fails to parse is skipped alone.
	 * Attaching views, layout and fade-in are posted to run after the call returns. Any failure
	 * reading the "groups" array falls back to a single empty group labelled with the home string.
	 */
	private void load() {
		groups.clear();
		JSONObject o = U.loadJSONObject(getContext(), "board", true);
		fixTargetsOnFirstLoad(o);
		try {
			JSONArray a = o.getJSONArray("groups");
			for (int i = 0; i < a.length(); i++) {
				try {
					final SquareGroup g = new SquareGroup(getContext(), a.getJSONObject(i));
					groups.add(g);
					post(new Runnable() {
						@Override
						public void run() {
							g.attachViewsTo(Board.this);
							updateTargetLayout();
							g.clearLayoutAnimation(Board.this);
							g.fadeIn(getContext());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			final SquareGroup g = new SquareGroup();
			g.setLabel(getResources().getString(R.string.home));
			groups.add(g);
			post(new Runnable() {
				@Override
				public void run() {
					g.attachViewsTo(Board.this);
					updateTargetLayout();
					g.clearLayoutAnimation(Board.this);
					g.fadeIn(getContext());
				}
			});
		}
	}

	/**
	 * Runs only when the files directory has no "board" file. It edits o in place before load
	 * builds groups from it: each square whose component is not installed gets a substitute found
	 * by searchProperActivity, written under "cmp".
	 */
	private void fixTargetsOnFirstLoad(JSONObject o) {
		File f = new File(getContext().getFilesDir(), "board");
		if (f.exists()) return;

		try {
			PackageManager pm = getContext().getPackageManager();
			ComponentName cmp;
			JSONArray a = o.getJSONArray("groups");
			for (int i = 0; i < a.length(); i++) {
				try {
					JSONArray squares = a.getJSONObject(i).getJSONArray("squares");
					for (int j = 0; j < squares.length(); j++) {
						JSONObject obj = squares.getJSONObject(j);
						// Squares store their target either flattened under "cmp" or split into
						// "pname" and "cname". An entry missing the fields it needs is skipped.
						if (obj.has("cmp")) {
							try {
								cmp = ComponentName.unflattenFromString(obj.getString("cmp"));
							} catch (JSONException e) {
								continue;
							}
							try {
								pm.getActivityInfo(cmp, 0);
							} catch (NameNotFoundException e) {
								// A null result leaves the entry untouched, so that square keeps
								// its unresolved component.
								cmp = searchProperActivity(pm, cmp.getClassName());
								if (cmp != null) obj.put("cmp", cmp.flattenToShortString());
							}
						} else {
							String pname;
							String cname;
							try {
								pname = obj.getString("pname");
								cname = obj.getString("cname");
							} catch (JSONException e2) {
								continue;
							}
							try {
								pm.getActivityInfo(new ComponentName(pname, cname), 0);
							} catch (NameNotFoundException e) {
								cmp = searchProperActivity(pm, cname);
								if (cmp != null) obj.put("cmp", cmp.flattenToShortString());
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses a replacement activity from the suffix of the stored class name, such as "clock",
	 * "dial" or "camera". On old API levels it first tries a fixed candidate list in order and
	 * returns the first installed one. Otherwise it asks the PackageManager through an intent or
	 * category and takes the first match. It returns null for an unknown suffix or when nothing
	 * resolves.
	 */
	@SuppressLint("InlinedApi")
	private ComponentName searchProperActivity(PackageManager pm, String cname) {
		ComponentName name;
		List<ResolveInfo> l;
		String[] list = null;
		if (cname.endsWith("clock") && U.getAPILevel() < 9) {
			list = new String[] {
				"com.android.deskclock/.DeskClock",
				"com.lge.clock/.AlarmClockActivity",
				"com.lge.clock/.DefaultAlarmClockActivity",
				"com.sec.android.app.clockpackage/.ClockPackage",
				"com.htc.android.worldclock/.WorldClockTabControl"
			};
		} else if (cname.endsWith("calendar") && U.getAPILevel() < 15) {
			list = new String[] {
				"com.android.calendar/.LaunchActivity",
				"com.android.calendar/.AllInOneActivity"
			};
		}
		// The candidate lists are tried before the generic lookups below. Each getActivityInfo
		// that throws moves on to the next name.
		if (list != null) {
			for (String s : list) {
				name = ComponentName.unflattenFromString(s);
				try {
					pm.getActivityInfo(name, 0);
					return name;
				} catch (NameNotFoundException e) {
				}
			}
		}
		// Alarm handlers are resolved by ACTION_SET_ALARM, and then the first activity
		// U.findActivitiesForPackage returns for that handler's package is used; the camera and
		// message branches follow the same two-step pattern.
		if (cname.endsWith("clock")) {
			if (U.getAPILevel() >= 9) {
				l = pm.queryIntentActivities(new Intent(AlarmClock.ACTION_SET_ALARM), 0);
				if (l.size() > 0) {
					ActivityInfo info = l.get(0).activityInfo;
					l = U.findActivitiesForPackage(pm, U.getPackageName(info));
					if (l.size() > 0) {
						info = l.get(0).activityInfo;
						return new ComponentName(U.getPackageName(info), U.getClassName(info));
					}
				}
			}
		} else if (cname.endsWith("calendar")) {
			if (U.getAPILevel() >= 15) {
				return findActivityByCategory(pm, Intent.CATEGORY_APP_CALENDAR);
			}
		} else if (cname.endsWith("dial")) {
			// The dialer is taken directly from ACTION_DIAL; only when nothing handles it, and
			// only on API 15 or later, does it fall back to the contacts category.
			l = pm.queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0);
			if (l.size() > 0) {
				ActivityInfo info = l.get(0).activityInfo;
				return new ComponentName(U.getPackageName(info), U.getClassName(info));
			} else if (U.getAPILevel() >= 15) {
				return findActivityByCategory(pm, Intent.CATEGORY_APP_CONTACTS);
			}
		} else if (cname.endsWith("message")) {
			if (U.getAPILevel() >= 15) {
				name = findActivityByCategory(pm, Intent.CATEGORY_APP_MESSAGING);
				if (name != null) return name;
			}
			l = pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:000")), 0);
			if (l.size() > 0) {
				ActivityInfo info = l.get(0).activityInfo;
				l = U.findActivitiesForPackage(pm, U.getPackageName(info));
				if (l.size() > 0) {
					info = l.get(0).activityInfo;
					return new ComponentName(U.getPackageName(info), U.getClassName(info));
				}
			}
		} else if (cname.endsWith("camera")) {
			l = pm.queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
			if (l.size() > 0) {
				ActivityInfo info = l.get(0).activityInfo;
				l = U.findActivitiesForPackage(pm, U.getPackageName(info));
				if (l.size() > 0) {
					info = l.get(0).activityInfo;
					return new ComponentName(U.getPackageName(info), U.getClassName(info));
				}
			}
		} else if (cname.endsWith("gallery")) {
			if (U.getAPILevel() >= 15) {
				name = findActivityByCategory(pm, Intent.CATEGORY_APP_GALLERY);
				if (name != null) return name;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("image/*");
			l = pm.queryIntentActivities(intent, 0);
			if (l.size() > 0) {
				ActivityInfo info = l.get(0).activityInfo;
				return new ComponentName(U.getPackageName(info), U.getClassName(info));
			}
		} else if (cname.endsWith("browser")) {
			if (U.getAPILevel() >= 15) {
				name = findActivityByCategory(pm, Intent.CATEGORY_APP_BROWSER);
				if (name != null) return name;
			}
			try {
				// An http URI is resolved so that any activity viewing web links can serve as the
				// browser. A parse failure is ignored and the method falls through to null.
				l = pm.queryIntentActivities(Intent.parseUri("http://blog", 0), 0);
				if (l.size() > 0) {
					ActivityInfo info = l.get(0).activityInfo;
					return new ComponentName(U.getPackageName(info), U.getClassName(info));
				}
			} catch (URISyntaxException e) {
			}
		} else if (cname.endsWith("AssetBrowserActivity")) {
			if (U.getAPILevel() >= 11) {
				return findActivityByCategory(pm, Intent.CATEGORY_APP_MARKET);
			}
		} else if (cname.endsWith("settings")) {
			l = pm.queryIntentActivities(new Intent(Settings.ACTION_SETTINGS), 0);
			if (l.size() > 0) {
				ActivityInfo info = l.get(0).activityInfo;
				return new ComponentName(U.getPackageName(info), U.getClassName(info));
			}
		}
		return null;
	}

	/**
	 * Queries MAIN activities that carry both the launcher category and the given one, and returns
	 * the first result, or null when there are none.
	 */
	private ComponentName findActivityByCategory(PackageManager pm, String category) {
		ComponentName name = null;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.addCategory(category);
		List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);
		if (infos.size() > 0) {
			ActivityInfo info = infos.get(0).activityInfo;
			name = new ComponentName(
					U.getPackageName(info),
					U.getClassName(info));
		}
		return name;
	}

	/**
	 * Header height as a fraction of one square; with a 100 px square and a factor of 0.5 the
	 * header is 50 px.
	 */
	private int getMarginTop() {
		return (int) (Square.getSquareSize() * P.getMarginTop(getContext()));
	}

	/**
	 * Folder board: one group is built from the folder's squares and attached at once rather than
	 * posted, so initialized can turn true right away. The minimum height always fits the full row
	 * band.
	 */
	public void initialize(MainActivity activity, SquareFolder s) {
		refActivity = new WeakReference<MainActivity>(activity);
		sFolder = s;
		SquareGroup group = new SquareGroup(getContext(), s);
		group.attachViewsTo(this);
		groups.add(group);
		marginTop = getMarginTop();
		setMinimumHeight(Square.getSquareSize() * P.getRowNum());
		updateTargetLayout();
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			g.clearLayoutAnimation(this);
		}
		initialized = true;
	}

	/**
	 * Ends editing, resizing and selecting first, because those modes refer to views that are
	 * about to be removed. Each square is detached from its group before removeAllViews.
	 */
	public void destroy() {
		stopEditing();
		stopResizing();
		stopSelecting();
		removeCallbacks(animateLayout);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Square) {
				((Square) child).setGroup(null);
				((Square) child).onDetachedFromParent();
			}
		}
		removeAllViews();
		recycleDownEvent();
		groups.clear();
		initialized = false;
	}

	/**
	 * Produces the {"groups": [...]} shape that load reads, in left-to-right order. It returns
	 * null if any group fails to serialize.
	 */
	protected JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		try {
			JSONArray a = new JSONArray();
			for (int i = 0; i < groups.size(); i++) {
				SquareGroup g = groups.get(i);
				a.put(g.toJSONObject());
			}
			o.put("groups", a);
			return o;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * After a square size change every position is recomputed. When the targets moved, the
	 * animations are cleared so groups jump to their new places instead of sliding.
	 */
	public void onSquareSizeChanged() {
		if (!initialized) return;
		marginTop = getMarginTop();
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			g.resetSquarePositions();
			g.onSquareSizeChanged();
		}
		if (updateTargetLayout()) {
			for (int i = 0; i < groups.size(); i++) {
				SquareGroup g = groups.get(i);
				g.clearLayoutAnimation(this);
			}
		}
		setMinimumWidth(getTargetWidth());
	}

	public void onIconSizeChanged() {
		if (!initialized) return;
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			g.onIconSizeChanged();
		}
	}

	public SquareFolder getSquareFolder() {
		return sFolder;
	}

	/**
	 * y is relative to the board. With marginTop 50, a 100 px square and 4 rows: y 30 is the
	 * header, y 200 is a group, y 460 is the board.
	 */
	public int onWhere(int x, int y) {
		return y < marginTop ? ON_HEADER : (y < marginTop
				+ Square.getSquareSize() * P.getRowNum() ? ON_GROUP : ON_BOARD);
	}

	/**
	 * Children get exact specs from their layout params, or UNSPECIFIED when the width or height
	 * is WRAP_CONTENT or MATCH_PARENT. Height grows to fit the lowest child, but width is never
	 * grown by children; it comes only from the minimum width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = Math.max(getSuggestedMinimumWidth(),
				MeasureSpec.getSize(widthMeasureSpec));
		int height = Math.max(getSuggestedMinimumHeight(),
				MeasureSpec.getSize(heightMeasureSpec));

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			MarginLayoutParams p = (MarginLayoutParams) child.getLayoutParams();
			child.measure(
					MeasureSpec.makeMeasureSpec(p.width,
							p.width < 0 ? MeasureSpec.UNSPECIFIED
									: MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(p.height,
							p.height < 0 ? MeasureSpec.UNSPECIFIED
									: MeasureSpec.EXACTLY));
			int h = p.topMargin + child.getMeasuredHeight();
			if (h > height) height = h;
		}

		setMeasuredDimension(width, height);
	}

	/**
	 * Positions are the margins alone. The l and t arguments are ignored because children are
	 * placed in board coordinates.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			MarginLayoutParams p = (MarginLayoutParams) child.getLayoutParams();
			child.layout(p.leftMargin, p.topMargin,
					p.leftMargin + child.getMeasuredWidth(),
					p.topMargin + child.getMeasuredHeight());
		}
	}

	/**
	 * Supplies wrap-content MarginLayoutParams when a child has none, since onMeasure and onLayout
	 * cast every child's params to MarginLayoutParams.
	 */
	@Override
	public void addView(View child) {
		MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
		if (params == null) {
			params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		}
		super.addView(child, params);
	}

	/**
	 * Places groups left to right, starting 0.3 squares in and leaving 0.3 squares between them.
	 * With a 100 px square and widths 400 and 200, the lefts are 30 and 460. It returns true when
	 * any group target moved or the width is still shrinking, which tells callers to run
	 * animateLayout.
	 */
	private boolean updateTargetLayout() {
		int left = (int) (Square.getSquareSize() * 0.3f);
		int m = getGroupRightMargin();
		boolean animate = false;
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			if (g.setTargetLayout(left, marginTop)) {
				animate = true;
			}
			left += g.getWidth() + m;
		}
		return updateMinWidth() || animate;
	}

	/**
	 * Below API 11, while this board is the drag target, it draws the drop highlight before the
	 * children so it appears behind them. A folder over a header highlights that group's whole row
	 * band; a square over a group highlights its target slot, inset by its padding.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (U.getAPILevel() < 11 && MainActivity.dnd.getDragOn() == this) {
			if (refDropImage == null || refDropImage.get() == null) {
				refDropImage = new WeakReference<Drawable>(getContext()
						.getResources().getDrawable(R.drawable.bg_drop_position));
			}
			Drawable d = refDropImage.get();
			Square s = getSquare(MainActivity.dnd.getDragObject());
			if (onWhere == ON_HEADER && s instanceof SquareFolder) {
				SquareGroup group = selGroup < 0 ? null : groups.get(selGroup);
				if (group != null) {
					out.left = group.getLeft();
					out.top = marginTop;
					out.right = out.left + group.getWidth();
					out.bottom = out.top + Square.getSquareSize() * P.getRowNum();
					d.setBounds(out);
					d.draw(canvas);
				}
			} else if (s != null && onWhere == ON_GROUP && selGroup >= 0) {
				s.getTargetLayout(out);
				int padding = s.getPadding();
				out.left += padding;
				out.top += padding;
				out.right -= padding;
				out.bottom -= padding;
				d.setBounds(out);
				d.draw(canvas);
			}
		}

		super.dispatchDraw(canvas);
	}

	/**
	 * When the board is wider than its target, it removes only 10% of the excess per call, so
	 * animateLayout shrinks it over several frames. For w=1000 and t=800 the minimum becomes 980
	 * and it returns true. Once the excess is 1 px, a=0, the minimum equals t and it returns
	 * false. Growing jumps straight to the target.
	 */
	private boolean updateMinWidth() {
		boolean shrinking = false;
		int w = getWidth();
		int t = getTargetWidth();
		if (w > t) {
			int a = (int) ((w - t) * 0.9f);
			int minWidth = t + a;
			setMinimumWidth(minWidth);
			requestLayout();
			if (minWidth > t) shrinking = true;
		} else {
			setMinimumWidth(t);
			requestLayout();
		}
		return shrinking;
	}

	/**
	 * Never narrower than the screen. Otherwise the right end of the last group plus a margin:
	 * when locked, no margin if the last group already ends on screen. When unlocked, at least
	 * half a square, so with a 100 px square the margin is max(30, 50)=50.
	 */
	private int getTargetWidth() {
		int widthPixels;
		if (groups.size() == 0) {
			widthPixels = getResources().getDisplayMetrics().widthPixels;
		} else {
			SquareGroup last = groups.get(groups.size() - 1);
			int rightMargin;
			if (P.isLocked(getContext())) {
				if (last.getLeft() + last.getWidth() < getResources().getDisplayMetrics().widthPixels) {
					rightMargin = 0;
				} else rightMargin = getGroupRightMargin();
			} else {
				rightMargin = Math.max(getGroupRightMargin(), Square.getSquareSize() >> 1);
			}
			widthPixels = Math.max(last.getLeft() + last.getWidth() + rightMargin,
					getResources().getDisplayMetrics().widthPixels);
		}
		return widthPixels;
	}

	private int getGroupRightMargin() {
		return (int) (Square.getSquareSize() * 0.3f);
	}

    /**
     * y is on screen, so the board's screen top is subtracted. A dragged folder is accepted in the
     * header too, so it can be dropped onto a group label. Other items are accepted only inside
     * the row band.
     */
    @Override
	public boolean isAcceptable(Draggable dragObj, int x, int y) {
		getLocationOnScreen(pos);
        float size = Square.getSquareSize();
        if (dragObj instanceof SquareFolder) {
            return y - pos[1] < marginTop + P.getRowNum() * size;
        } else if (dragObj instanceof Square ||
                dragObj instanceof AppInfo ||
                dragObj instanceof WidgetInfo ||
                dragObj instanceof ShortcutInfo) {
            return y - pos[1] >= marginTop &&
                    y - pos[1] < marginTop + P.getRowNum() * size;
        }
		else return false;
	}

	/**
	 * Must run before the drag changes any group, since restore puts these copies back as they
	 * are.
	 */
	private void backup(Square s) {
		backup.clear();
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			backup.add(g.copy());
		}
        savedOnTop = s != null && s.onTop();
		if (sFolder != null) {
			// Finds the folder's group in the board that holds the folder, not in this board,
			// because a folder board keeps only its own single group.
			savedGroup = ((Board) sFolder.getParent()).groups.indexOf(sFolder.getGroup());
			savedPosition = sFolder.getGroup().indexOf(sFolder);
		}
	}

	/**
	 * Swaps the backup copies in as the live groups and rebinds their views to this board. backup
	 * is cleared so a later cancel cannot restore the same snapshot twice.
	 */
	private void restore(Square s) {
		removeAllViews();
		groups.clear();
		groups.addAll(backup);
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			g.restore(this);
		}
		backup.clear();
		if (s != null) s.setOnTop(savedOnTop);
		if (updateTargetLayout()) post(animateLayout);
	}

	/**
	 * Takes the backup before dimming the square. Before API 11 there is no alpha, so the square
	 * is hidden instead.
	 */
	@SuppressLint("NewApi")
	private void readyToDrag(final Square s) {
		backup(s);
        if (U.getAPILevel() >= 11) s.setAlpha(0.5f);
		else s.setVisibility(View.INVISIBLE);
        if (s instanceof SquareFolder) {
            SquareFolder f = (SquareFolder)s;
            for (Square child : f.getSquares()) {
                child.onAttachedToParent();
            }
        }
		Rect src = new Rect();
		U.getScreenRectOf(s, src);
		MainActivity.dnd.readyToDrag(this, s, src, true, true);
	}

	/**
	 * Drags a whole group as a folder built from it. The source rectangle is one square centred on
	 * the raw down point: with a 100 px square and a press at (300,500) it is 250,450 to 350,550.
	 */
	@SuppressLint("NewApi")
	private void readyToDrag(final SquareGroup g) {
		backup(null);
		getLocationOnScreen(pos);
		Rect src = new Rect();
		int halfSize = Square.getSquareSize() >> 1;
		src.set(downX - halfSize, downY - halfSize, downX + halfSize, downY + halfSize);
		SquareFolder f = SquareFolder.createSquareFolderForDrag(
				getContext(), g);
		if (U.getAPILevel() >= 11) f.setAlpha(0.5f);
		else f.setVisibility(View.INVISIBLE);
		MainActivity.dnd.readyToDrag(this, f, src, true, false);
	}

	/**
	 * The main board rolls back to the snapshot. A folder board only has to undo the case where
	 * onDragging removed a one-square folder from the main board: it re-adds the folder at the
	 * saved group and position there.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCancelDrag(Draggable dragObj) {
		if (sFolder == null) {
			restore(getSquare(dragObj));
		} else if (sFolder.size() == 1) {
			Board b = refActivity.get().getMainBoard();
			b.groups.get(savedGroup).addAt(b, sFolder, savedPosition);
			if (b.updateTargetLayout()) {
				b.post(b.animateLayout);
			}
		}
		Square s = getSquare(dragObj);
        if (U.getAPILevel() >= 11) s.setAlpha(1.0f);
		else s.setVisibility(View.VISIBLE);
		// A folder built from a group fades back all of its squares; any other item fades in just
		// its square.
		if (dragObj instanceof SquareFolder && ((SquareFolder) dragObj).isFromGroup()) {
			((SquareFolder) dragObj).fadeInAll();
		} else if (s != null) {
			s.clearLayoutAnimation();
			s.fadeIn();
		}
	}

	@Override
	public void onStartDrag(Draggable dragObj) {
		U.dismissQuickAction();
	}

	/**
	 * Dropped in place from this board: a group drop only relayouts, and a square drop shows
	 * resize handles. Otherwise the item is already in the group that onDragging chose, so this
	 * settles layout, fade-in and save. dst[0] reports the square's final screen rectangle.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onDrop(Draggable dragObj, DnDClient dragFrom, int x, int y,
			boolean notMoved, Rect[] dst) {
		Wallpaper.onDrop(x, y);

		Square s = getSquare(dragObj);
		if (U.getAPILevel() >= 11) s.setAlpha(1.0f);
		else s.setVisibility(View.VISIBLE);
		if (dragFrom == this && notMoved) {
            if (dragObj instanceof SquareFolder) {
                rearrangeAndAnimate(0);
            }
			if (onWhere == ON_GROUP) {
				dst[0] = U.getScreenRectOf(s);
				startResizing(s);
			}
		} else {
            // A folder released onto a group has its children detached here; a folder released on
            // a header keeps them, since they were added to that group during onDragging.
            if (onWhere == ON_GROUP && s instanceof SquareFolder) {
                SquareFolder f = (SquareFolder) s;
                f.makeFlat();
                for (Square child : f.getSquares()) {
                    child.onDetachedFromParent();
                }
            }
			rearrangeAndAnimate(0);
			if (onWhere == ON_GROUP) {
				dst[0] = U.getScreenRectOf(s);
				s.clearLayoutAnimation();
				s.fadeIn();
                s.onDrop(refActivity.get());
                s.onAttachedToParent();
				startResizing(s);
				// On a folder board, group 0 is copied back into the folder so the folder matches
				// what was dropped.
				if (sFolder != null) sFolder.copyAll(groups.get(0));
			} else if (onWhere == ON_HEADER && dragObj instanceof SquareFolder) {
				SquareGroup g = groups.get(selGroup);
				SquareFolder f = (SquareFolder) s;
				// The folder's label moves to the group only when the group holds exactly as many
				// squares as the folder and has no label of its own.
				if (g.size() == f.size() &&
						g.getLabel().length() == 0) {
					g.setLabel(f.getLabel());
				}
				Label labelView = g.getLabelView(null);
				if (labelView != null) labelView.setVisibility(View.VISIBLE);
                for (Square child : f.getSquares()) {
                    child.onAttachedToParent();
                }
                f.fadeInAll();
			}
			// Shortcuts and app widgets are not saved here; onConfigureShortcut and
			// onAppWidgetConfigured save them after configuration succeeds.
			if (!(dragObj instanceof ShortcutInfo
					|| dragObj instanceof WidgetInfoAppWidget))
				postSave();
		}
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			g.normalize();
		}
		invalidate();
		return true;
	}

	/**
	 * Only app widgets keep the centre button, which starts the widget's own resizing. Other
	 * squares get the handles without it.
	 */
	private void startResizing(final Square s) {
		ViewGroup resizer = (ViewGroup) View.inflate(getContext(), R.layout.resizer_square, null);
        if (s instanceof SquareAppWidget) {
			resizer.findViewById(R.id.btnCenter)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((SquareAppWidget) s).startResizingWidget();
					}
				});
		} else {
			resizer.removeView(resizer.findViewById(R.id.btnCenter));
		}
		Resize.startResizing(this, s, resizer, this, false);
	}

	private void stopResizing() {
		if (Resize.isStarted()) Resize.stopResizing();
	}

	/**
	 * Hands out the parked spare, or a new group, and clears the reference so the same group is
	 * not inserted twice.
	 */
	private SquareGroup getEmptyGroup() {
		if (refEmptyGroup == null || refEmptyGroup.get() == null)
			refEmptyGroup = new WeakReference<SquareGroup>(new SquareGroup());
		SquareGroup g = refEmptyGroup.get();
		refEmptyGroup = null;
		return g;
	}

	/**
	 * Returns false at once when there is at most one group. The loop runs from the end so
	 * removals don't shift the indexes still to visit. selGroup is decremented for each removal
	 * before it, so it keeps naming the same group. The first removed group becomes the spare,
	 * with its label cleared.
	 */
	private boolean removeEmptyGroups() {
		boolean removed;
		if (groups.size() <= 1) return false;
		removed = false;
		for (int i = groups.size() - 1; i >= 0; i--) {
			if (groups.get(i).size() == 0) {
				if (i < selGroup) selGroup--;
				SquareGroup g = groups.remove(i);
				g.removeLabel(this);
				removed = true;
				if (refEmptyGroup == null || refEmptyGroup
						.get() == null) {
					g.setLabel(null);
					refEmptyGroup = new WeakReference<SquareGroup>(g);
				}
			}
		}
		return removed;
	}

	/**
	 * Runs on the source board. When a folder board's square lands elsewhere, the square leaves
	 * the folder; if that empties the folder, the folder removes itself and the main board
	 * relayouts.
	 */
	@Override
	public void afterDrop(DnDClient dropTo, Draggable dragObj) {
		backup.clear();
		if (sFolder != null && dropTo != this) {
			Board b = (Board) sFolder.getParent();
			sFolder.remove((Square) dragObj);
			if (sFolder.removeItselfIfEmpty()) b.rearrangeAndAnimate(0);
			refActivity.get().postSave();
		}
	}

	/**
	 * Runs on every move. The dragged square, and a folder's children, are pulled out of wherever
	 * they sit and put back at the pointer in the group selectGroup chose. Hovering a header adds
	 * a folder's children to that group instead. Leaving the row band of a folder board closes the
	 * folder.
	 */
	@Override
	public void onDragging(Draggable dragObj, int x, int y, boolean acceptable) {
		getLocationOnScreen(pos);
		selectGroup(dragObj, x - pos[0], y - pos[1]);
		Square s = getSquare(dragObj);
		if (s != null) {
			if (s instanceof SquareFolder) {
				SquareFolder f = (SquareFolder) s;
				for (Square e : f.getSquares()) {
					e.removeFromGroup(this);
				}
			}
			if (s.getGroup() != null) {
				SquareGroup g = s.getGroup();
				g.remove(this, s);
			}
			if (onWhere == ON_GROUP) {
				SquareGroup g = groups.get(selGroup);
				// The left edge is computed from the previous group, because selectGroup may just
				// have inserted an empty group whose target has not been laid out yet. The
				// 0.3-square rule matches updateTargetLayout.
				int left;
				if (selGroup == 0)
					left = (int) (Square.getSquareSize() * 0.3f);
				else {
					SquareGroup prev = groups.get(selGroup - 1);
					left = prev.getLeft() + prev.getWidth() + getGroupRightMargin();
				}
				g.resetSquarePositions();
				g.setTargetLayout(left, getMarginTop());
				g.addToProperPosition(this, s, x - pos[0], y - pos[1]);
				// While a group is dragged as a folder over its own group, that group's label is
				// cleared.
				if (s instanceof SquareFolder) {
					SquareFolder f = (SquareFolder) s;
					if (f.isFromGroup() &&
							f.getSquareGroupForDrag() == g)
						g.setLabel(null);
				}
			} else if (onWhere == ON_HEADER && s instanceof SquareFolder) {
				SquareFolder f = (SquareFolder) s;
				SquareGroup g = groups.get(selGroup);
				for (Square e : f.getSquares()) {
					g.add(this, e);
				}
				g.clearLayoutAnimation(this);
			} else if ((onWhere == ON_HEADER || onWhere == ON_BOARD) &&
					sFolder != null) {
				// A folder with one square is taken out of the main board before closing;
				// onCancelDrag puts it back if the drag is abandoned.
				if (sFolder.size() == 1) {
					sFolder.getGroup().remove((Board)sFolder.getParent(), sFolder);
				}
				refActivity.get().closeFolder(true);
			}
			s.clearLayoutAnimation();
		}
		rearrangeAndAnimate(14);
	}

	/**
	 * Drag objects that are not squares, such as AppInfo, carry their square as the extra object.
	 */
	private Square getSquare(Draggable dragObj) {
		return dragObj instanceof Square ?
				(Square) dragObj : (Square) dragObj.getExtraObject();
	}

	/**
	 * x and y are board-relative. The groups are scanned left to right: a pointer in the gap
	 * before group i inserts a spare empty group at i, inside a group selects it, and past the
	 * last group appends one. No empty group is inserted when the neighbouring group holds only
	 * the dragged square, which is reused instead. With groups at 30 to 430 and 460 to 660, x=445
	 * inserts at index 1.
	 */
	private void selectGroup(Draggable dragObj, int x, int y) {
		if (y > marginTop + Square.getSquareSize() * P.getRowNum()) {
			onWhere = ON_BOARD;
			selGroup = -1;
		} else if (sFolder != null) {
			onWhere = y > marginTop ? ON_GROUP : ON_HEADER;
			selGroup = 0;
		} else {
			Square s = getSquare(dragObj);
			if (s != null) {
				for (int i = 0; i < groups.size(); i++) {
					SquareGroup g = groups.get(i);
					if (x < g.getLeft()) {
						onWhere = y >= marginTop ? ON_GROUP : ON_HEADER;
						if (g.size() > 1 || (g.size() == 1 && !g.contains(s))) {
							SquareGroup empty = getEmptyGroup();
							groups.add(i, empty);
							empty.attachLabelTo(this);
							empty.getLabelView(null).setVisibility(INVISIBLE);
						}
						selGroup = i;
						return;
					} else if (x > g.getLeft() && x < g.getLeft() + g.getWidth()) {
						onWhere = y >= marginTop ? ON_GROUP : ON_HEADER;
						selGroup = i;
						return;
					} else if (i == groups.size() - 1) {
						onWhere = y >= marginTop ? ON_GROUP : ON_HEADER;
						if (g.size() > 1 || (g.size() == 1 && !g.contains(s))) {
							SquareGroup empty = getEmptyGroup();
							groups.add(empty);
							empty.attachLabelTo(this);
							empty.getLabelView(null).setVisibility(INVISIBLE);
							selGroup = i + 1;
						} else selGroup = i;
						return;
					}
				}
			}
			// Reached only when no square can be taken from the drag object, which leaves nothing
			// selected.
			onWhere = ON_BOARD;
			selGroup = -1;
		}
	}

	/**
	 * Only squares coming from another client are snapshotted, so a cancel can restore this
	 * board's groups.
	 */
	@Override
	public void onDragIn(Draggable dragObj, boolean acceptable) {
		if (dragObj instanceof Square) {
			backup(null);
			onWhere = ON_BOARD;
			selGroup = -1;
		}
	}

	/**
	 * Removes the square from whatever group holds it on this board and asks the activity to close
	 * the open folder.
	 */
	@Override
	public void onDragOut(Draggable dragObj) {
		Square s = getSquare(dragObj);
		if (s != null) {
			if (s.getGroup() != null) {
				SquareGroup g = s.getGroup();
				g.remove(this, s);
			}
			refActivity.get().closeFolder(true);
		}
	}

	@Override
	public boolean maskBehind() {
		return false;
	}

	/**
	 * Squares: an app widget first gets the saved down event as a cancel, so it drops its own
	 * press. The menu appears unless it is turned off while locked and the board is locked, and
	 * dragging starts only when unlocked. A group label offers its group, and dragging the group
	 * when unlocked. Anything else shows the board menu.
	 */
	private void onLongClick() {
        if (Resize.isStarted()) stopResizing();

		if (downedView instanceof Square) {
            if (downedView instanceof SquareAppWidget) {
                downEvent.setAction(MotionEvent.ACTION_CANCEL);
                downedView.dispatchTouchEvent(downEvent);
            }
			// Shows the menu unless both conditions hold: tile menus are disabled when locked, and
			// the board is locked.
			if (!P.isTileMenuDisabledWhenLocked(getContext()) ||
					!P.isLocked(getContext()))
                showQuickActionBar((Square) downedView);
			if (!P.isLocked(getContext())) {
                onWhere = ON_GROUP;
                selGroup = groups.indexOf(((Square) downedView).getGroup());
                readyToDrag((Square) downedView);
            }
		} else if (sFolder == null && downedView instanceof Label) {
			selGroup = -1;
			for (int i = 0; i < groups.size(); i++) {
				SquareGroup g = groups.get(i);
				if (g.getLabelView(null) == downedView) {
					selGroup = i;
					break;
				}
			}
			if (selGroup >= 0) {
				showQuickActionBar(groups.get(selGroup));
				if (P.isLocked(getContext())) return;
				readyToDrag(groups.get(selGroup));
			}
		} else showQuickActionBar((SquareGroup) null);
	}

	/**
	 * Bounds are exclusive, so a point exactly on an edge or in a gap returns -1.
	 */
	private int findGroup(int x) {
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			if (x > g.getLeft() && x < g.getLeft() + g.getWidth()) return i;
		}
		return -1;
	}

	/**
	 * Clicks and long clicks are detected here rather than by child listeners. Until initialize
	 * finishes every event is refused.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!initialized) return false;

		if (isEnabled()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Kept only if no copy is held yet; the copy is recycled on the matching up or
				// cancel.
				if (downEvent == null) downEvent = MotionEvent.obtainNoHistory(event);
				canceled = false;
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				getLocationOnScreen(pos);
				int i = findGroup(downX - pos[0]);
				downedView = null;
				if (i >= 0) {
					downedView = groups.get(i).findView(downX - pos[0], downY - pos[1]);
					if (downedView instanceof Square)
						((Square) downedView).setPushed(true);
				}
				// The anchor goes to the touch point, or under a label's first text line, so the
				// quick-action popup opens near what was pressed.
				if (downedView == null) {
					updateAnchor((int) event.getX(), (int) event.getY());
				} else if (downedView instanceof Label) {
					Label l = (Label) downedView;
					updateAnchor((downedView.getLeft() + downedView.getRight()) / 2,
							l.getTop() + l.getPaddingTop() + (int) l.getTextSize());
                } else if (downedView instanceof Square && ((Square)downedView).isScrollable()) {
                    Gesture.cancel();
                }
				postDelayed(waitLongClick, ViewConfiguration.getLongPressTimeout());
				// Children see the down only outside resize and select modes, so a tap there
				// cannot trigger a square's own touch handling.
				if (!Resize.isStarted() && !selecting) super.dispatchTouchEvent(event);
				// Returning true keeps the rest of the gesture coming to this board.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!canceled && Math.abs(downX - event.getRawX()) >= touchSlop
						|| Math.abs(downY - event.getRawY()) >= touchSlop) {
					canceled = true;
					removeCallbacks(waitLongClick);
					if (downedView instanceof Square)
						((Square) downedView).setPushed(false);
				}
				break;
			// Falls through into ACTION_UP with canceled set, so the same cleanup runs but no
			// click fires.
			case MotionEvent.ACTION_CANCEL:
				canceled = true;
			case MotionEvent.ACTION_UP:
				removeCallbacks(waitLongClick);
				if (downedView != null) {
					if (downedView instanceof Square) {
						((Square) downedView).setPushed(false);
						if (downedView instanceof SquareAppWidget)
							refActivity.get().clearMultitap();
					}
					if (!canceled) onClick();
					downedView = null;
				} else {
					stopEditing();
					if (!canceled) {
						if (Resize.isStarted()) stopResizing();
						else Wallpaper.onTap(
								(int) event.getRawX(),
								(int) event.getRawY());
					}
				}
				recycleDownEvent();
				break;
			}
		}

		return super.dispatchTouchEvent(event);
	}

	private void recycleDownEvent() {
		if (downEvent != null) {
			downEvent.recycle();
			downEvent = null;
		}
	}

	/**
	 * The anchor is an invisible zero-size child that the group and board menus pop up from. It is
	 * added again whenever removeAllViews has taken it out.
	 */
	private void updateAnchor(int x, int y) {
		if (anchor == null) {
			anchor = new ImageView(getContext());
			anchor.setVisibility(INVISIBLE);
		}
		if (anchor.getParent() == null) {
			addView(anchor, new MarginLayoutParams(0, 0));
		}
		MarginLayoutParams p = (MarginLayoutParams) anchor.getLayoutParams();
		p.leftMargin = x;
		p.topMargin = y;
		updateViewLayout(anchor, p);
	}

	/**
	 * While resizing, tapping another square moves the handles to it. In selection mode a tap
	 * toggles the check: the first check enables the menu bar and clearing the last one disables
	 * it. Otherwise the square's action is queued through postAction.
	 */
	private void onClick() {
		if (downedView instanceof Square) {
			stopEditing();
            final Square downedSquare = (Square)downedView;
			if (Resize.isStarted()) {
				startResizing(downedSquare);
			} else if (isSelecting()) {
				downedSquare.setChecked(!downedSquare.isChecked());
				MenuBar menuBar = refActivity.get().getMenuBar();
				if (downedSquare.isChecked()) {
					if (!menuBar.isEnabled())
						menuBar.setEnabled(true);
				} else {
					if (countSelectedSquares() == 0 &&
							menuBar.isEnabled())
						menuBar.setEnabled(false);
				}
				// The style entry tracks styleable checked squares separately, since a checked
				// square may not be styleable.
				refActivity.get().getMenuBar().setEnabled(R.id.menuStyle,
						countSelectedSquaresForStyle() > 0);
			} else {
				refActivity.get().postAction(new Runnable() {
					@Override
					public void run() {
						downedSquare.onClicked(refActivity.get());
					}
				});
			}
		} else if (downedView instanceof Label) {
			if (Resize.isStarted()) {
				stopResizing();
			} else {
				// Tapping a label starts editing only when not selecting and not locked.
				if (!isSelecting() && !P.isLocked(getContext())) {
					final Label l = (Label) downedView;
					refActivity.get().postAction(new Runnable() {
						@Override
						public void run() {
							l.onClicked();
						}
					});
				}
			}
		}
	}

	/**
	 * Locking ends every editing mode. The width is recomputed because getTargetWidth uses a
	 * different right margin when locked.
	 */
	public void onLockedChanged() {
		if (P.isLocked(getContext())) {
			stopEditing();
			stopResizing();
			stopSelecting();
		}
		updateAnchor(0, 0);
		setMinimumWidth(getTargetWidth());
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			g.onLockedChanged();
		}
	}

	/**
	 * Returns true when it consumed the back press by ending selection or label editing.
	 */
	boolean onBackPressed() {
		if (initialized) {
			if (isSelecting()) {
				stopSelecting();
                return true;
            }
			else if (isEditing()) {
				stopEditing();
                return true;
			}
		}
		return false;
	}

	/**
	 * The editor is cached weakly and reused. It covers the label at the label's position while
	 * the label is hidden. Enter is always consumed and commits only non-empty text, so Enter never
	 * commits an empty label.
	 */
	@SuppressLint("NewApi")
	void startEditing(Label l) {
		if (isEditing()) {
			// Tapping the label already being edited does nothing; a different label first commits
			// the current edit.
			if (refEditor.get().getTag() == l) return;
			stopEditing();
		}
		if (refEditor == null || refEditor.get() == null) {
			refEditor = new WeakReference<EditText>(new EditText(getContext()));
			T.applyLabelEditorStyle(getContext(), refEditor.get());
			refEditor.get().setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						EditText e = (EditText) v;
						if (e.getText().length() > 0) {
							stopEditing();
						}
						handled = true;
					}
					return handled;
				}
			});
		}
		// The editor takes the label's target width and sits lower by the label's top padding,
		// over the hidden label.
		l.getTargetLayout(out);
		MarginLayoutParams p = (MarginLayoutParams) refEditor.get().getLayoutParams();
		if (p == null) p = new MarginLayoutParams(out.width(), LayoutParams.WRAP_CONTENT);
		else {
			p.width = out.width();
			p.height = LayoutParams.WRAP_CONTENT;
		}
		p.leftMargin = out.left;
		p.topMargin = out.top + l.getPaddingTop();
		addView(refEditor.get(), p);
		EditText e = refEditor.get();
		l.setVisibility(INVISIBLE);
		e.setText(l.getText());
		// The tag links the editor to its label; stopEditing uses it to find the group and to show
		// the label again.
		e.setTag(l);
		e.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Commits whatever text is in the editor, including empty text when editing ends by a tap or a
	 * back press. It saves only when the text differs from the group's label, and on a folder
	 * board it renames the folder too.
	 */
	private void stopEditing() {
		if (isEditing()) {
			boolean modified = false;
			EditText e = refEditor.get();
			for (int i = 0; i < groups.size(); i++) {
				SquareGroup g = groups.get(i);
				if (g.getLabelView(null) == e.getTag()) {
					String t = e.getText().toString();
					if (!g.getLabel().equals(t)) {
						g.setLabel(t);
						if (sFolder != null) sFolder.setLabel(t);
						modified = true;
					}
					break;
				}
			}
			Label l = (Label) e.getTag();
			l.clearLayoutAnimation();
			l.setVisibility(View.VISIBLE);
			e.setTag(null);
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
			removeView(e);
			if (modified) refActivity.get().postSave();
		}
	}

	/**
	 * Editing is on exactly while the cached editor is attached to this board.
	 */
	private boolean isEditing() {
		return refEditor != null && refEditor.get() != null && refEditor
				.get().getParent() == this;
	}

	/**
	 * Rounds the dragged rectangle to the nearest whole square count. With a 100 px square, a
	 * width of 260 gives (260+50)/100=3 and 240 gives 2.
	 */
	@Override
	public void onResize(View src, int l, int t, int r, int b) {
		Square s = (Square) src;
		int w = (r - l + Square.getSquareSize() / 2) / Square.getSquareSize();
		int h = (b - t + Square.getSquareSize() / 2) / Square.getSquareSize();
		s.setSize(w, h);
		if (updateTargetLayout()) post(animateLayout);
	}

	@Override
	public void getSourceRect(View src, Rect out) {
		((Square) src).getTargetLayout(out);
	}

	@Override
	public void onStopResizing(boolean modified) {
		if (updateTargetLayout()) post(animateLayout);
		if (modified) refActivity.get().postSave();
	}

	/**
	 * The resize handles cannot make a square smaller than one square on either side.
	 */
	@Override
	public int getMinWidth(View src) {
		return Square.getSquareSize();
	}

	@Override
	public int getMinHeight(View src) {
		return Square.getSquareSize();
	}

	public boolean isSelecting() {
		return selecting;
	}

	public void startSelecting() {
		selecting = true;
		// A folder board uses its own selection menu layout.
		refActivity.get().showMenuBar(this, sFolder == null ? R.layout.menu_main_select
				: R.layout.menu_main_select_for_folder);
		refActivity.get().getMenuBar().setEnabled(R.id.menuStyle,
				countSelectedSquaresForStyle() > 0);
	}

	/**
	 * Unchecks every square child, so the next selection starts empty.
	 */
	public void stopSelecting() {
		if (selecting) {
			refActivity.get().hideMenuBar();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child instanceof Square) {
					((Square) child).setChecked(false);
				}
			}
			selecting = false;
		}
	}

	/**
	 * Each item is {string id, drawable id}; removed items become null. When locked, every item
	 * before app info is removed, leaving app info and uninstall. A folder board drops divide.
	 * Options, and app info and uninstall, are dropped for squares without options or without
	 * package info.
	 */
	private void showQuickActionBar(final Square s) {
		int[][] items = new int[][] {
			new int[] {R.string.menu_select, R.drawable.ic_checkbox},
	    	new int[] {R.string.menu_options, R.drawable.ic_setting},
	    	new int[] {R.string.menu_remove, R.drawable.ic_remove},
			new int[] {R.string.menu_divide, R.drawable.ic_divide},
	    	new int[] {R.string.menu_app_info, R.drawable.ic_info},
	    	new int[] {R.string.menu_uninstall, R.drawable.ic_uninstall}
		};
		if (P.isLocked(getContext())) {
			// Stops at app info, so the loop relies on menu_app_info being in the array.
			for (int i = 0; items[i][0] != R.string.menu_app_info; i++)
				items[i] = null;
		} else if (sFolder != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i][0] == R.string.menu_divide)
					items[i] = null;
			}
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				if (!s.hasOptions() && items[i][0] == R.string.menu_options) {
					items[i] = null;
				} else if (!s.hasPackageInfo() &&
						(items[i][0] == R.string.menu_app_info ||
						items[i][0] == R.string.menu_uninstall)) {
					items[i] = null;
				}
			}
		}
		U.showQuickAction(getContext(), s,
				items, new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos, int actionId) {
						switch (actionId) {
						case R.string.menu_select:
							try {
								s.setChecked(true);
								startSelecting();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case R.string.menu_options:
							try {
								// A form square's options open a context menu registered only for
								// that call; onContextItemSelected then handles the choice.
								if (s instanceof SquareForm) {
									refActivity.get().registerForContextMenu(s);
									refActivity.get().openContextMenu(s);
									refActivity.get().unregisterForContextMenu(s);
								} else if (s instanceof SquareAppWidget) {
									showSquareStyleSelector(s);
								} else if (s instanceof SquareFolder) {
									showSquareFormSelector((SquareFolder) s);
								} else {
									s.onOptions(refActivity.get());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case R.string.menu_remove:
							try {
								// afterRemoveSquares handles the relayout and, on a folder board,
								// the folder sync and the possible folder close.
								s.getGroup().remove(Board.this, s);
								s.onDelete();
								afterRemoveSquares();
								refActivity.get().postSave();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case R.string.menu_divide:
							try {
								// The group returned by divideFrom is inserted right after the
								// source group.
								int i = groups.indexOf(s.getGroup());
								if (i >= 0) {
									SquareGroup g = groups.get(i)
											.divideFrom(Board.this, s);
									groups.add(i + 1, g);
									rearrangeAndAnimate(0);
									refActivity.get().postSave();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case R.string.menu_app_info:
							try {
								s.onAppInfo();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case R.string.menu_uninstall:
							try {
								s.onUninstall();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
						// Each action has its own try, so a failing action still ends resizing and
						// dismisses the popup. The dismissal is posted to run after the click
						// handling returns.
						stopResizing();
						post(new Runnable() {
							@Override
							public void run() {
								U.dismissQuickAction();
							}
						});
					}
				});
		updateAnchor(0, 0);
	}

	/**
	 * The menu opens from the anchor. Select and remove are dropped when locked or when the press
	 * hit no group label, since both act on groups.get(selGroup) as set by the long press.
	 */
	private void showQuickActionBar(final SquareGroup g) {
		int[][] items;
		boolean locked = P.isLocked(getContext());
		items = new int[][] {
			new int[] {R.string.menu_select, R.drawable.ic_checkbox},
			new int[] {R.string.menu_remove, R.drawable.ic_remove},
			new int[] {R.string.menu_options, R.drawable.ic_setting},
			new int[] {locked ? R.string.menu_unlock : R.string.menu_lock,
					locked ? R.drawable.ic_unlocked : R.drawable.ic_locked},
			new int[] {R.string.menu_wallpaper, R.drawable.ic_wallpaper}
		};
		if (locked || g == null) {
			items[0] = items[1] = null;
		}
		U.showQuickAction(getContext(), anchor,
				items, new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos, int actionId) {
						switch (actionId) {
						case R.string.menu_select:
							try {
								SquareGroup g = groups.get(selGroup);
								g.selectAllSquares(Board.this);
								Board.this.startSelecting();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case R.string.menu_remove:
							try {
								SquareGroup g = groups.get(selGroup);
								g.deleteAll(Board.this);
								rearrangeAndAnimate(0);
								refActivity.get().postSave();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case R.string.menu_options:
							try {
								refActivity.get().onPreferences();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case R.string.menu_wallpaper:
							try {
								onActionWallpaper();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case R.string.menu_lock:
							try {
								P.setLocked(getContext(), true);
								// The toast reflects the state read back after the change, not the
								// state that was requested.
								refActivity.get().showToast(P.isLocked(getContext()) ?
										R.string.msg09 : R.string.msg10, Toast.LENGTH_LONG);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case R.string.menu_unlock:
							try {
								P.setLocked(getContext(), false);
								refActivity.get().showToast(P.isLocked(getContext()) ?
										R.string.msg09 : R.string.msg10, Toast.LENGTH_LONG);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
						post(new Runnable() {
							@Override
							public void run() {
								U.dismissQuickAction();
							}
						});
					}
				});
		updateAnchor(0, 0);
	}

	/**
	 * Opens the board's own context menu, which onCreateContextMenu fills with the wallpaper
	 * choices.
	 */
	public void onActionWallpaper() {
		refActivity.get().registerForContextMenu(this);
		refActivity.get().openContextMenu(this);
		refActivity.get().unregisterForContextMenu(this);
	}

	/**
	 * Pulls the selected squares out of every group. A return below Integer.MAX_VALUE marks a
	 * group that had selections, and the first such group and position receive the new folder. The
	 * folder takes the first selected square's size.
	 */
	public void onMerge() {
        LinkedList<Square> selections = new LinkedList<Square>();
		SquareGroup firstGroup = null;
        int firstPos = -1;
        for (int i = 0; i < groups.size(); i++) {
            SquareGroup g = groups.get(i);
            int pos = g.removeAllSelectedSquares(this, selections);
            if (pos < Integer.MAX_VALUE && firstGroup == null) {
				firstGroup = g;
                firstPos = pos;
			}
        }
        if (selections.size() > 0) {
            int w = selections.get(0).widthNum();
            int h = selections.get(0).heightNum();
			SquareFolder f = new SquareFolder(getContext(), selections);
			f.makeFlat();
			f.setSize(w, h);
			firstGroup.addAt(this, f, firstPos);
			rearrangeAndAnimate(0);
			f.clearLayoutAnimation();
			f.fadeIn();
			postSave();
        }
		stopSelecting();
	}

	/**
	 * Removes the selected squares from their groups, calls onDelete on each, relayouts, leaves
	 * selection mode and saves.
	 */
	public void onDelete() {
        LinkedList<Square> selections = new LinkedList<Square>();
        for (int i = 0; i < groups.size(); i++) {
            SquareGroup g = groups.get(i);
            g.removeAllSelectedSquares(this, selections);
        }
        for (Iterator<Square> iter = selections.iterator();
             iter.hasNext();) {
            Square s = iter.next();
            s.onDelete();
        }
        afterRemoveSquares();
        stopSelecting();
        postSave();
	}

	/**
	 * Collects only checked squares that are styleable, the same test countSelectedSquaresForStyle
	 * uses to enable the menu item.
	 */
	public void onStyle() {
		ArrayList<Square> list = new ArrayList<Square>();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Square
					&& ((Square) child).isChecked()
					&& ((Square) child).isStyleable()) list
					.add((Square) child);
		}
		showSquareStyleSelector(list);
		stopSelecting();
	}

	/**
	 * A folder board copies its group back into the folder. If that leaves the folder empty, the
	 * folder removes itself, the folder closes and the main board relayouts.
	 */
	private void afterRemoveSquares() {
		if (sFolder != null) {
			sFolder.copyAll(groups.get(0));
			Board b = (Board) sFolder.getParent();
			if (sFolder.removeItselfIfEmpty()) {
				refActivity.get().closeFolder(true);
				b.rearrangeAndAnimate(0);
			} else rearrangeAndAnimate(0);
		} else rearrangeAndAnimate(0);
	}

	/**
	 * Empty groups go first so their gaps close in the same layout pass.
	 */
	private void rearrangeAndAnimate(long delay) {
		removeEmptyGroups();
		if (updateTargetLayout()) postDelayed(animateLayout, delay);
	}

	private int countSelectedSquares() {
		int count = 0;
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			count += g.countSelectedSquares();
		}
		return count;
	}

	private int countSelectedSquaresForStyle() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Square
					&& ((Square) child).isChecked()
					&& ((Square) child).isStyleable()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * On success the shortcut gets resize handles and is saved. On cancel or failed configuration,
	 * the square added for it is removed again.
	 */
	public void onConfigureShortcut(int resultCode, Intent data, SquareShortcut s) {
		if (resultCode == Activity.RESULT_OK && s.configure(data)) {
			startResizing(s);
			if (sFolder != null) sFolder.update();
			postSave();
		} else {
			s.getGroup().remove(this, s);
			rearrangeAndAnimate(0);
		}
	}

	public void onAppWidgetConfigured(int widgetId, SquareAppWidget s) {
		s.configure(widgetId);
		startResizing(s);
		if (sFolder != null) sFolder.update();
		postSave();
		rearrangeAndAnimate(0);
	}

	/**
	 * Only a widget that never loaded is removed, so an existing widget whose reconfiguration
	 * failed stays.
	 */
	public void onAppWidgetConfigurationFailed(SquareAppWidget s) {
		if (!s.isLoaded()) {
			s.getGroup().remove(this, s);
			rearrangeAndAnimate(0);
		}
	}

	public void postSave() {
		refActivity.get().postSave();
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		if (v instanceof SquareForm) {
			refActivity.get().getMenuInflater()
					.inflate(R.menu.context_square_formed_settings, menu);
			menu.setHeaderTitle(R.string.menu_options);
		} else if (v instanceof Board) {
			refActivity.get().getMenuInflater()
					.inflate(R.menu.context_wallpaper, menu);
			menu.setHeaderTitle(R.string.menu_wallpaper);
		}
	}

	/**
	 * v is the view the menu was opened for: a form square for the first five items, or the board
	 * for the wallpaper items.
	 */
	public void onContextItemSelected(MenuItem item, View v) {
		switch (item.getItemId()) {
		case R.id.menuStyle:
			showSquareStyleSelector((Square) v);
			break;
		case R.id.menuIcon:
			if (v instanceof SquareForm) {
				((SquareForm) v).onChangeIcon(refActivity.get());
			}
			break;
		case R.id.menuRename:
			if (v instanceof SquareForm) {
				((SquareForm) v).onRename(refActivity.get());
			}
			break;
		case R.id.menuBackground:
			if (v instanceof SquareForm) {
				((SquareForm) v).onChangeBackground(refActivity.get());
			}
			break;
		case R.id.menuForm:
			showSquareFormSelector((SquareForm) v);
			break;
		case R.id.menuThemeWallpaper:
			P.setWallpaper(getContext(), P.WALLPAPER_THEME);
			refActivity.get().applyWallpaper();
			break;
		case R.id.menuCustomWallpaper:
			P.setWallpaper(getContext(), P.WALLPAPER_CUSTOM);
			refActivity.get().applyWallpaper();
			refActivity.get().pickCustomWallpaper();
			break;
		case R.id.menuSystemWallpaper:
			P.setWallpaper(getContext(), P.WALLPAPER_SYSTEM);
			refActivity.get().applyWallpaper();
			refActivity.get().pickSystemWallpaper();
			break;
		}
	}

	private void showSquareStyleSelector(final Square s) {
		List<Square> list = new LinkedList<Square>();
		list.add(s);
		showSquareStyleSelector(list);
	}

	/**
	 * Each grid cell previews one style on a rebuilt copy of the first square, or on the widget's
	 * bitmap for app widgets. A tap applies that style to every square in the list. The count is
	 * T.SIZE_SQUARE_STYLES.
	 */
	private void showSquareStyleSelector(final List<Square> list) {
		final Square square = list.get(0);
		final JSONObject o = square.toJSONObject();
		Bitmap b = null;
		if (square instanceof SquareAppWidget) {
			b = ((SquareAppWidget)square).createAppWidgetImage();
		}
		final int w = square.getWidth();
		final int h = square.getHeight();
		final Bitmap bitmap = b;
		showSelector(square, new ArrayAdapter<Drawable>(getContext(), 0) {
			@Override
			public int getCount() {
				return T.SIZE_SQUARE_STYLES;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				// New cells are built only once per view; recycled cells are just restyled below,
				// so the child order built here must match the lookups by index.
				if (convertView == null) {
					try {
						convertView = new FrameLayout(getContext());
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
						if (square instanceof SquareAppWidget) {
							ImageView widgetImage = new ImageView(getContext());
							widgetImage.setScaleType(ScaleType.CENTER);
							widgetImage.setImageBitmap(bitmap);
							((FrameLayout) convertView).addView(widgetImage, params);
							ImageView fitImage = new ImageView(getContext());
							fitImage.setScaleType(ScaleType.FIT_XY);
							((FrameLayout) convertView).addView(fitImage, w, h);
						} else {
							// Each preview is a separate square created from the first square's
							// JSON, so styling it leaves the real square alone.
							Square s = Square.createSquare(getContext(), o);
							s.update();
							((FrameLayout) convertView).addView(s, params);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (square instanceof SquareAppWidget) {
					ImageView widgetImage = (ImageView) ((FrameLayout)convertView).getChildAt(0);
					U.setBackground(widgetImage, T.getDrawable(getContext(),
							T.D_SQUARE_BG1 + position, false));
					ImageView fitImage = (ImageView) ((FrameLayout)convertView).getChildAt(1);
					fitImage.setImageDrawable(T
							.getDrawable(getContext(), T.D_SQUARE_FG1 + position, false));
				} else {
					Square s = (Square) ((FrameLayout) convertView)
							.getChildAt(0);
					s.setStyle(position);
				}
				return convertView;
			}
		}, new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				for (Square s : list) s.setStyle(position);
				if (sFolder != null) sFolder.update();
				refActivity.get().postSave();
				closeSelector();
			}
		});
	}

	private static void buildProviderTitleArray(Context context) {
		providerTitles = new ArrayList<String>();
		for (String title : context.getResources().getStringArray(
				R.array.data_providers)) {
			providerTitles.add(title);
		}
	}

	/**
	 * One preview cell per row of C.SQUARE_FORM: column 0 is the layout, column 1 the provider id
	 * and title index, and column 2 is 1 for free forms. Without a key, non-free forms show a lock
	 * and a tap asks for a key instead.
	 */
	private void showSquareFormSelector(final SquareForm square) {
		final JSONObject obj = square.toJSONObject();
		final int w = square.getWidth();
		final int h = square.getHeight();
		buildProviderTitleArray(getContext());
		showSelector(square, new ArrayAdapter<Drawable>(getContext(), 0) {
			@Override
			public int getCount() {
				return C.SQUARE_FORM.length;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				if (convertView == null) {
					try {
						convertView = new FrameLayout(getContext());
						// obj is shared, so each new cell overwrites the same fields before
						// building its own square.
						obj.put("layout", C.SQUARE_FORM[position][0]);
						obj.put("pId", C.SQUARE_FORM[position][1]);
						obj.put("pInfo", "");
						Square s = Square.createSquare(getContext(), obj);
						s.update();
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
						((FrameLayout) convertView).addView(s, params);
						TextView title = new TextView(getContext());
						title.setBackgroundColor(0x90000000);
						title.setGravity(Gravity.CENTER_HORIZONTAL);
						title.setTextColor(Color.WHITE);
						FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
						((FrameLayout) convertView).addView(title, params1);
						if (!((Application) ((MainActivity) refActivity.get())
								.getApplication()).hasKey()) {
							ImageView locked = new ImageView(getContext());
							locked.setImageResource(R.drawable.ic_locked_small);
							FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT|Gravity.TOP);
							((FrameLayout) convertView).addView(locked, params2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					SquareForm s = (SquareForm) ((FrameLayout)convertView)
							.getChildAt(0);
					s.setForm(position, "");
				}
				TextView title = (TextView) ((FrameLayout)convertView).getChildAt(1);
				// Titles are looked up in providerTitles by the provider id, so the data_providers
				// array must have an entry for every id used in C.SQUARE_FORM.
				title.setText(providerTitles
					.get(C.SQUARE_FORM[position][1]));
				if (!((Application)((MainActivity)refActivity.get())
						.getApplication()).hasKey()) {
					ImageView locked = (ImageView) ((FrameLayout)convertView).getChildAt(2);
					locked.setVisibility(isFreeForm(position) ? INVISIBLE : VISIBLE);
				}
				return convertView;
			}
		}, new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int i = position;
				if (!((Application)((MainActivity)refActivity.get())
						.getApplication()).hasKey() && !isFreeForm(i)) {
					U.askToGetKey(refActivity.get(), R.string.dlg_msg_get_key2);
				} else {
					// Saves only when the form changed and no data provider handled the selection
					// itself through onSelected.
					boolean changedForm = square.setForm(i, "");
					if ((square.getDataProvider() == null ||
							!square.getDataProvider().onSelected(refActivity.get()))
							&& changedForm) {
						refActivity.get().postSave();
					}
				}
				closeSelector();
			}
		});
	}

	private boolean isFreeForm(int position) {
		return C.SQUARE_FORM[position][2] == 1;
	}

	/**
	 * Two folder forms. Form 0 needs no key; form 1 opens an image picker rather than saving at
	 * once.
	 */
	private void showSquareFormSelector(final SquareFolder square) {
		final int w = square.getWidth();
		final int h = square.getHeight();
		showSelector(square, new ArrayAdapter<Drawable>(getContext(), 0) {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				int i = position;
				if (convertView == null) {
					try {
						convertView = new FrameLayout(getContext());
						SquareFolder s = 
								SquareFolder.createFolderSharingChildren(getContext(), square, i);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
						((FrameLayout) convertView).addView(s, params);
						TextView title = new TextView(getContext());
						title.setBackgroundColor(0x90000000);
						title.setGravity(Gravity.CENTER_HORIZONTAL);
						title.setTextColor(Color.WHITE);
						FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
						((FrameLayout) convertView).addView(title, params1);
						if (!((Application) ((MainActivity) refActivity.get())
								.getApplication()).hasKey()) {
							ImageView locked = new ImageView(getContext());
							locked.setImageResource(R.drawable.ic_locked_small);
							FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT|Gravity.TOP);
							((FrameLayout) convertView).addView(locked, params2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					SquareFolder s = (SquareFolder) ((FrameLayout)convertView)
							.getChildAt(0);
					s.setForm(i);
				}
				TextView title = (TextView) ((FrameLayout)convertView).getChildAt(1);
				title.setText(SquareFolder.FORM_TITLES[position]);
				if (!((Application)((MainActivity)refActivity.get())
						.getApplication()).hasKey()) {
					ImageView locked = (ImageView) ((FrameLayout)convertView).getChildAt(2);
					locked.setVisibility(i == 0 ? INVISIBLE : VISIBLE);
				}
				return convertView;
			}
		}, new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!((Application)((MainActivity)refActivity.get())
						.getApplication()).hasKey() && position > 0) {
					U.askToGetKey(refActivity.get(), R.string.dlg_msg_get_key2);
				} else {
					square.setForm(position);
					if (position == 1) {
						square.onSelectCustomImage(refActivity.get());
					} else {
						refActivity.get().postSave();
					}
				}
				closeSelector();
			}
		});
	}

	/**
	 * Opens the grid in its own window on top of the activity, dimmed behind on API 14 and later
	 * and blurred before that. Any previous selector is closed first, so only one is open. Columns
	 * are as wide as the square and as many as fit. The top padding clears the status bar.
	 */
	private void showSelector(final Square s, ListAdapter adapter,
			OnItemClickListener listener) {
		closeSelector();
		selector = new GridView(getContext());
        int padding = (int)U.PixelFromDP(getContext(),15);
        selector.setPadding(padding,
                U.getStatusBarHeight(refActivity.get()) + padding,
                padding, padding);
		selector.setVerticalFadingEdgeEnabled(true);
		selector.setColumnWidth(s.getWidth());
		selector.setNumColumns(GridView.AUTO_FIT);
		selector.setAdapter(adapter);
		selector.setOnItemClickListener(listener);
		selector.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					closeSelector();
					handled = true;
				}
				return handled;
			}
		});
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.x = 0;
		params.y = 0;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.LEFT | Gravity.BOTTOM;
		params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		if (P.isFullScreen(getContext())) params.flags |=
				WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (U.getAPILevel() < 14) {
			params.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
		} else {
			params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			params.dimAmount = 0.8f;
		}
		params.format = PixelFormat.TRANSLUCENT;
		params.windowAnimations = android.R.style.Animation_Dialog;
		refActivity.get().getWindowManager().addView(selector, params);
	}

	/**
	 * Detaches the preview squares of the cells currently in the grid and removes the window. It
	 * returns whether a selector was open.
	 */
	private boolean closeSelector() {
		if (selector != null) {
			for (int i = 0; i < selector.getChildCount(); i++) {
				View child = ((FrameLayout)selector.getChildAt(i)).getChildAt(0);
				if (child instanceof Square) {
					((Square) child).onDetachedFromParent();
				}
			}
			selector.setAdapter(null);
			refActivity.get().getWindowManager().removeView(selector);
			selector = null;
			providerTitles = null;
			return true;
		}
		return false;
	}

	/**
	 * New shortcuts always go into the first group. The "duplicate" extra defaults to true; only
	 * when it is false and a square with the same intent exists does the toast replace the
	 * install.
	 */
	public void onInstallShortcut(Intent intent) {
		if (!initialized) return;
		if (groups != null && groups.size() > 0) {
			SquareGroup g = groups.get(0);
			SquareShortcut s = new SquareShortcut(getContext());
			s.setStyle(1);
			s.configure(intent);
            boolean duplicate = intent.getBooleanExtra("duplicate", true);
			if (!duplicate && isSquareExist(s.getIntent())) {
				refActivity.get().showToast(R.string.msg28, Toast.LENGTH_LONG);
			} else {
				g.add(this, s);
				s.clearLayoutAnimation();
				rearrangeAndAnimate(0);
				postSave();
				refActivity.get().showToast(String.format(
						getContext().getString(R.string.msg27),
						s.getTitle()), Toast.LENGTH_LONG);
			}
		}
	}

	private boolean isSquareExist(Intent intent) {
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			if (g.isSquareExist(intent)) return true;
		}
		return false;
	}

	/**
	 * Any open selector closes whenever visibility changes. A visible board is enabled again,
	 * since dispatchTouchEvent handles taps only while enabled.
	 */
	public void onVisibilityChanged(boolean visible, boolean behind) {
		closeSelector();
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			g.onVisibilityChanged(visible, behind);
		}
		if (visible) setEnabled(true);
	}

	public void onContactsChanged() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SquareShortcut) {
				((SquareShortcut) child).onContactsChanged();
			}
		}
	}

	public void onLabelStyleChanged() {
		// The editor is restyled only if it is still cached; a collected one gets the style when
		// startEditing rebuilds it.
		if (refEditor != null && refEditor.get() != null) {
			T.applyLabelEditorStyle(getContext(), refEditor
					.get());
		}
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			TextView label = g.getLabelView(null);
			if (label != null) {
				T.applyLabelStyle(getContext(), label);
			}
		}
	}

	public void onAppInfosChanged() {
		if (!initialized) return;
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			g.onInstalledAppsChanged();
		}
	}

	public void startLiveAnimations(long delay) {
		if (!initialized || !P.tileAnimation(getContext())) return;
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			g.startLiveAnimations(delay);
		}
	}

	public void onCloseFolder() {
		if (sFolder != null) sFolder.update();
	}

	public void onMediaMounted() {
		if (!initialized) return;
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			g.onMediaMounted();
		}
	}

	/**
	 * Returns the first match in left-to-right group order, or null.
	 */
	public Square findSquareBySpokenLabel(String label) {
		for (int i = 0; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			Square s = g.findSquareBySpokenLabel(label);
			if (s != null) return s;
		}
		return null;
	}

	/**
	 * Finds the rightmost group starting before x and returns the right edge of the group before
	 * it, or 0 for the first group. With groups at 30 to 430 and 460 to 660, x=500 gives 430 and
	 * x=100 gives 0.
	 */
	public int getScrollXByL1(int x) {
		for (int i = groups.size() - 1; i >= 0; i--) {
			SquareGroup g = groups.get(i);
			if (g.getLeft() < x) return i == 0 ? 0 :
					groups.get(i - 1).getRight();
		}
		return 0;
	}

	/**
	 * Returns the left edge of the first group after index 0 that starts past x. If there is none,
	 * it returns the parent's width; with groups at 30 and 460, x=100 gives 460.
	 */
	public int getScrollXByR1(int x) {
		for (int i = 1; i < groups.size(); i++) {
			SquareGroup g = groups.get(i);
			if (g.getLeft() > x) return g.getLeft();
		}
		return ((View)getParent()).getWidth();
	}
}
