package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ss.cropimage.CropImage;
import com.ss.dnd.DnD;
import com.ss.dnd.DnDClient;
import com.ss.iconpack.IconPack;
import com.ss.iconpack.PickIconActivity;
import com.ss.launcher.utils.HotwordServiceClient;
import com.ss.utils.NotiPanelExpander;
import com.ss.noti.INotiService;
import com.ss.squarehome.provider.AutoImageProvider;
import com.ss.utils.GeoSensorEventDetector;
import com.ss.utils.MenuBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity acts as its own click listener, as the drop-target selector for dnd, as the Gesture
 * listener, as a preference listener and as the geo-sensor listener, so each of these callbacks is
 * a method of this class.
 */
public class MainActivity extends Activity implements OnClickListener, DnD.DropTargetSelector, 
	Gesture.GestureListener, SharedPreferences.OnSharedPreferenceChangeListener, GeoSensorEventDetector.GeoSensorEventListener {

	/**
	 * One-shot result handler: the three-argument startActivityForResult stores it, and
	 * onActivityResult calls it once in place of the request-code switch, then clears it.
	 */
	public interface OnActivityResult {
		public void onActivityResult(MainActivity activity,
                final int requestCode, final int resultCode, final Intent data);
	}

	/**
	 * File names passed to U.saveJSONObject: the board layout, the custom icon map and the custom
	 * label map.
	 */
	private static final String PATH_BOARD = "board";
	private static final String PATH_ICONS = "icons";
	private static final String PATH_LABEL = "labels";

	/**
	 * Preference key whose value is the version name for which the support prompt was last shown;
	 * onResume compares it with getVersion.
	 */
	private static final String TIME_LAST_SHOWN_SUPPORT = "lastShownSupport";

	/**
	 * Single drag-and-drop controller shared by every instance; onCreate binds it to the current
	 * activity as both owner and drop-target selector.
	 */
	public static DnD dnd = new DnD();
	/**
	 * Static so that the static restartOnResume() can set it from any caller; onResume consumes it
	 * and onCreate clears it.
	 */
	private static boolean restartOnResume = false;
	/**
	 * True between onStart and onStop; combined with screenOn it gives isVisible.
	 */
	private static boolean started = false;
	/**
	 * Set through setCloseAppDrawerOnStop; onStop closes the drawer without animation and clears
	 * it.
	 */
	private static boolean closeAppDrawerOnStop = false;
	/**
	 * Updated only by the screen on/off receivers and starts out true.
	 */
	private static boolean screenOn = true;
	/**
	 * Time in milliseconds of the most recent contacts change, written by onContactsChanged.
	 */
	static long lastContactsChanged = 0;

	private Application app;
	private RootLayout root;
	private Space space;
	private Board board; // board in space
	private Space folderSpace;
	private RelativeLayout dock;
	private ViewGroup search;
	private FrameLayout frameMenu;
	private ImageView btnMic;
	private AppDrawer appDrawer;

	/**
	 * Both are static and recreated in every onCreate, with host id 0, from the application
	 * context.
	 */
	static AppWidgetManager widgetManager;
	static AppWidgetHost widgetHost;
	/**
	 * Created lazily by postStartListening and reused; onPause and every ACTION_DOWN remove it so
	 * voice listening never starts during interaction.
	 */
	private Runnable startListening;
	private VoiceCommand voiceCommand;
	private HotwordServiceClient hotwordServiceClient = new HotwordServiceClient();
	private GeoSensorEventDetector geoSensorEventDetector = new GeoSensorEventDetector();
	
	/**
	 * bindingNotiService prevents a second bindService while one is pending; notiService stays
	 * null until onServiceConnected runs.
	 */
	private static boolean bindingNotiService = false;
	private static INotiService notiService = null; 
	/**
	 * Static connection, shared across instances, so the service handle outlives a recreated
	 * activity.
	 */
	private static ServiceConnection notiServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			notiService = INotiService.Stub.asInterface(service);
			bindingNotiService = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			notiService = null;
		}
	};

	/**
	 * Auto-scroll step in pixels for dragging near a screen edge: negative scrolls left, positive
	 * right, zero stops.
	 */
	private int dx;
	
	private final BroadcastReceiver screenOffReceiver = new ScreenOffIntentReceiver();
	private final BroadcastReceiver screenOnReceiver = new ScreenOnIntentReceiver();
	private final BroadcastReceiver installShortcutReceiver = new InstallShortcutReceiver(this);
	private final BroadcastReceiver applicationsReceiver = new ApplicationsIntentReceiver();
	private final BroadcastReceiver memCardReceiver = new MemCardReceiver();
	/**
	 * Observer callbacks run on the main thread through the Handler created with this activity.
	 */
	private ContentObserver contactsObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			onContactsChanged();
		}
	};
	/**
	 * Notifies the main board and, when a folder board is in front, that board too; the fb !=
	 * board check stops the main board being notified twice.
	 */
	private final Runnable onAppChanged = new Runnable() {
		@Override
		public void run() {
			if(board != null)
				board.onAppInfosChanged();
			Board fb = getFrontBoard();
			if(fb != null && fb != board) 
				fb.onAppInfosChanged();
		}
	};
	/**
	 * Only shows a toast when the key is now held; other status changes are ignored.
	 */
	private BroadcastReceiver keyStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(app.hasKey())
				showToast(R.string.msg107, Toast.LENGTH_LONG);
		}
	};

	/**
	 * Intent for BackgroundService: started in every onStop, stopped in onStart and onDestroy.
	 */
	private Intent bgService = null;
	/**
	 * Decides in restart whether to recreate now or wait for the next onResume.
	 */
	private boolean resumed = false;
	/**
	 * Set in onPause and cleared in onStop, so onNewIntent scrolls back to the start only when the
	 * activity was paused but not stopped.
	 */
	private boolean justPaused = false;
	/**
	 * Read at the end of onDestroy to relaunch the activity; set by restart below API 11.
	 */
	private boolean restartOnDestroy = false;
	/**
	 * Reposts itself each frame while a drag lasts and the front Space can still move in the dx
	 * direction; reaching either edge or ending the drag stops the chain.
	 */
	private Runnable autoScroll = new Runnable() {
		@Override
		public void run() {
			if(dnd.isDragging()) {
				Board b = getFrontBoard();
				Space s = (Space)b.getParent();
				// Left scrolling needs scrollX above 0 and right scrolling needs scrollX below the
				// maximum, board width minus space width; with a 3000 px board and 1080 px space,
				// right scrolling stops at 1920.
				if(dx < 0 && s.getScrollX() > 0 || dx > 0 && s.getScrollX() < b.getWidth() - s.getWidth()) {
					s.smoothScrollBy(dx);
					root.post(autoScroll);
				}
			}
		}
	};
	/**
	 * tapCount counts taps in the current run; lastUpTime is the time of the last ACTION_UP,
	 * compared with each new ACTION_DOWN.
	 */
	private int tapCount;
	private long lastUpTime;
	/**
	 * Runs 150 ms after the last ACTION_UP of a run of taps; two taps fire gesture t2, three fire
	 * t3, more fire nothing, and the count resets in every case.
	 */
	private Runnable onMultiTap = new Runnable() {
		@Override
		public void run() {
			if(hasMultiTapAction())
				switch(tapCount) {
				case 2:
					onGesture("t2");
					break;
				case 3:
					onGesture("t3");
					break;
				}
			tapCount = 0;
		}
	};
	/**
	 * The single delayed action queued by postAction, kept so a second tap can cancel it.
	 */
	private Runnable posted;
	private Locale oldLocale;
	/**
	 * Cached result of hasMultiTapAction; null means not yet computed, and changing the t2 or t3
	 * preference resets it.
	 */
	private Boolean hasMTA = null;
	/**
	 * True while the drawer's closing animation runs, so closeAppDrawer and onBackPressed do not
	 * start a second close.
	 */
	private boolean closingAppDrawer = false;
	
	/**
	 * @return screen orientation
	 */
	@SuppressLint("InlinedApi")
	private int getScreenOrientation() {
		// Tablet mode uses sensor landscape on API above 8 and fixed landscape otherwise; every
		// other case is portrait.
		return P.isTabletMode(this) ? (U.getAPILevel() > 8 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is requested before super.onCreate so the window is created with it.
		setRequestedOrientation(getScreenOrientation());
		
		super.onCreate(savedInstanceState);

		// Kept for onConfigurationChanged, which restarts when the locale differs from this value.
		oldLocale = Locale.getDefault();
		// A freshly created instance has nothing pending, so a stale static restart flag is
		// dropped.
		restartOnResume = false;
		
		// API 19 and above use the translucent status and navigation window flags; API 11 to 18
		// use a system UI visibility flag from U, applied only when it is nonzero; older levels
		// change nothing.
		if(P.useTranslucentDecor(this)) {
			Window window = getWindow();
			if(U.getAPILevel() >= 19) {
				if(window != null)
					window.addFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
			else if(U.getAPILevel() >= 11){
				int flag = U.resolveTransparentStatusBarFlag();
				if(flag != 0 && window != null) {
					View decor = window.getDecorView();
					if(decor != null) {
						// SYSTEM_UI_FLAG_LAYOUT_STABLE only exists from API 16, so it is added
						// only there.
						if(Build.VERSION.SDK_INT >= 16)
							decor.setSystemUiVisibility(flag | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
						else
							decor.setSystemUiVisibility(flag);
					}
				}
			}
		}
		Wallpaper.initialize(this);
		
		app = (Application)getApplication();
		// A nonzero result from T.loadThemes is reported through onFailedLoadTheme; the key
		// version is checked only when loading returned 0.
		int result = T.loadThemes(this);
		if(result != 0)
			onFailedLoadTheme(result);
		else
			checkKeyVersion();
		// Full-screen flags are applied before setContentView so the first layout already uses
		// them.
		fullScreen(P.isFullScreen(this));
		setContentView(R.layout.activity_main);
		// Gesture threshold is 50 dp converted to pixels.
		Gesture.setThreshold((float)U.PixelFromDP(this, 50));
		Gesture.setListener(this);
		geoSensorEventDetector.onCreate(this, this);
		
		// board is found inside space and search inside dock, which fixes the nesting the layout
		// must keep.
		root = (RootLayout)findViewById(R.id.root);
		space = (Space)root.findViewById(R.id.space);
		board = (Board)space.findViewById(R.id.board);
		folderSpace = (Space)root.findViewById(R.id.folderSpace);
		dock = (RelativeLayout)root.findViewById(R.id.dock);
		search = (ViewGroup)dock.findViewById(R.id.search);
		frameMenu = (FrameLayout)root.findViewById(R.id.frameMenu);
		btnMic = (ImageView)findViewById(R.id.btnMic);
        // The mic button only forwards to voiceCommand, which exists only when voice commands are
        // enabled.
        btnMic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(voiceCommand != null)
					voiceCommand.startListening();
			}
		});
		// Needs root, so it runs after the views are found.
		adjustTranslucentDecorMargins();
        
		widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		widgetHost = new AppWidgetHost(getApplicationContext(), 0);
		// Listening starts here and stops in onDestroy through stopWidgetHostListening.
		startWidgetHostListening();

        registerAllReceivers();
        // The same Runnable is unregistered in onDestroy.
        app.registerCallbackOnAppChanged(onAppChanged);
        findViewById(R.id.btnAppDrawer).setOnClickListener(this);
        
        // The drag threshold is the touch_slop dimension in pixels.
        dnd.set(this, this, getResources().getDimensionPixelSize(R.dimen.touch_slop));
        // Wallpaper and theme are applied only after root, dock and search exist, since both write
        // into them.
        applyWallpaper();
        applyTheme();
        // Unregistered in onDestroy; onThemeNotInstalled also unregisters it briefly while
        // resetting the theme.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // The hotword client takes precedence: when both options are on, voiceCommand is not
        // created.
        if(P.useOkGoogle(this))
        	hotwordServiceClient.onCreate(this);
        else if(P.useVoiceCommand(this))
        	voiceCommand = new VoiceCommand(this);
    	// Mic visibility depends only on the voice-command preference.
    	if(!P.useVoiceCommand(this))
            btnMic.setVisibility(View.INVISIBLE);

		Log.d("SquareHome", "create"); // for debugging
	}

	/**
	 * With translucent decor on API 19 and above, content is pushed below the status bar and away
	 * from the navigation bar at the bottom and right; in every other case all three margins are
	 * 0. Called on create, on full-screen change and on configuration change.
	 */
	private void adjustTranslucentDecorMargins() {
		View content = root.findViewById(R.id.content);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)content.getLayoutParams();
        if(U.getAPILevel() >= 19 && P.useTranslucentDecor(this)) {
        	params.topMargin = U.getStatusBarHeight(this);
        	params.bottomMargin = U.getNaviBarHeight(this);
        	params.rightMargin = U.getNaviBarWidth(this);
        }
        else
        	params.rightMargin = params.bottomMargin = params.topMargin = 0;
        root.updateViewLayout(content, params);
	}

	/**
	 * Asks for the key only when the key package is installed with versionCode below 3; when it is
	 * absent, nothing happens.
	 */
	private void checkKeyVersion() {
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo info = packageManager.getPackageInfo("com.ss.squarehome.key", 0);
			if(info.versionCode < 3)
				U.askToGetKey(this, R.string.dlg_msg_get_key3);
		}
		catch (NameNotFoundException e) {
		}
	}

	/**
	 * Codes 1 to 4 each get a handler or toast; any other nonzero code is ignored.
	 */
	private void onFailedLoadTheme(int result) {
		switch(result) {
		case 1:
			onLowerVersion();
			break;
		case 2:
			onThemeNotInstalled();
			break;
		case 3:
			onPiratedFound();
			break;
		case 4:
			showToast(R.string.msg02, Toast.LENGTH_LONG);
			break;
		}
	}

	/**
	 * The dialog's OK has no handler, but dismissing it in any way opens the system's application
	 * management screen and finishes this activity.
	 */
	private void onPiratedFound() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dlg_title_pirated)
			.setMessage(R.string.dlg_msg_pirated);
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dlg = builder.create();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent intent = U.getActionMainIntentOf("com.android.settings", "com.android.settings.applications.ManageApplications");
				startActivity(intent);
				finish();
			}
		});
		dlg.show();
	}

	/**
	 * Picks which theme package to offer from the store: if the main theme package is installed,
	 * theme becomes null and the app-drawer theme is offered instead; if it is missing, it is
	 * offered itself. No dialog appears when no store intent is available.
	 */
	private void onThemeNotInstalled() {
		String theme = P.getTheme(getApplicationContext());
		if(theme != null && theme.length() > 0) {
			try {
				getPackageManager().getPackageInfo(theme, 0);
				theme = null;
			}
			catch (NameNotFoundException e1) {
			}
		}
		if(theme == null || theme.length() == 0)
			theme = P.getAppDrawerTheme(getApplicationContext());
		// When theme is empty, U.getMarketOpenIntent receives the app-drawer theme value.
		final Intent intent = U.getMarketOpenIntent(this, theme);
		if(intent != null) {
			U.showAlertDialog(this, R.string.dlg_title_not_installed, R.string.dlg_msg_theme_not_installed, android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						startActivity(intent);
					}
					catch(Exception e) {
					}
				}
			}, android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					// The listener is removed around resetTheme so the reset does not reach
					// onSharedPreferenceChanged, where a theme key would trigger restart.
					prefs.unregisterOnSharedPreferenceChangeListener(MainActivity.this);
					P.resetTheme(getApplicationContext());
					prefs.registerOnSharedPreferenceChangeListener(MainActivity.this);
				}
			}, 0, null);
		}
	}

	/**
	 * Yes opens this app's own store page in a new task; failures show the exception message, and
	 * a missing store shows a fixed toast.
	 */
	private void onLowerVersion() {
		U.showAlertDialog(this, R.string.dlg_title_too_low_version, R.string.dlg_msg_too_low_version, android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = U.getMarketOpenIntent(MainActivity.this, MainActivity.this.getPackageName());
				if(intent != null) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						MainActivity.this.startActivity(intent);
					}
					catch(Exception e) {
						Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
					};
				}
				else Toast.makeText(MainActivity.this, "No available store!", Toast.LENGTH_LONG).show();
			}
		}, android.R.string.no, null, 0, null);
	}

	private void applyTheme() {
		updateSearch();
		updateAppDrawerButton();
	}

	/**
	 * Scales the dock height and the drawer button width by the marginBottom factor, and the
	 * button padding by (scale - 0.5) / 0.5: scale 1 keeps full padding, 0.75 gives half, 0.5
	 * gives none.
	 */
	private void applyBottomMargin() {
		float scale = P.getMarginBottom(this);

		ViewGroup.LayoutParams params = dock.getLayoutParams();
		params.height = (int)(getResources().getDimension(R.dimen.dock_height) * scale);
		root.updateViewLayout(dock, params);

		View btn = dock.findViewById(R.id.btnAppDrawer);
		params = btn.getLayoutParams();
		params.width = (int)(getResources().getDimensionPixelSize(R.dimen.dock_icon_width) * scale);
		((ViewGroup)btn.getParent()).updateViewLayout(btn, params);
		int padding = (int)(getResources().getDimensionPixelSize(R.dimen.dock_icon_padding) * (scale - 0.5f) / 0.5f);
		btn.setPadding(padding, 0, padding, 0);
	}

	public void applyWallpaper() {
		// The scroller mode follows whether the system wallpaper is selected, before the window
		// flags change below.
		space.setSystemWallpaperScroller(P.getWallpaper(this) == P.WALLPAPER_SYSTEM);
		Window window = getWindow();
        // WALLPAPER_CUSTOM is the custom image file and WALLPAPER_SYSTEM is the system wallpaper
        // drawn behind the window. Any other mode, or a failed decode or OutOfMemoryError of the
        // custom image, falls through to the theme drawable below.
        switch(P.getWallpaper(this)) {
		case P.WALLPAPER_CUSTOM:
			try {
				// decodeFile yields null when the file is missing or unreadable, which leads to
				// the theme fallback.
				Bitmap src = BitmapFactory.decodeFile(C.getCustomWallpaperPath(this));
				if(src != null && src.getWidth() > 0 && src.getHeight() > 0) {
					// fit height of the screen
					DisplayMetrics m = getResources().getDisplayMetrics();
					// The longer screen side is the limit, so one bitmap serves both orientations;
					// for example a 2000 x 3000 image with max 1920 scales by 0.64 to 1280 x 1920,
					// while an image no taller than max is used as is.
					int max = Math.max(m.widthPixels, m.heightPixels);
					Bitmap bm;
					if(src.getHeight() > max) {
						float scale = (float)max / src.getHeight();
						bm = Bitmap.createScaledBitmap(src, (int)(src.getWidth() * scale), (int)(src.getHeight() * scale), true);
						// Only the source is recycled, and only when a scaled copy replaced it;
						// otherwise bm is src itself.
						src.recycle();
					}
					else bm = src;

					// Clearing FLAG_SHOW_WALLPAPER stops the system wallpaper from drawing behind
					// the custom one.
					window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
					root.setWallpaper(new BitmapDrawable(getResources(), bm), false);
					// Blurring with radius 15 runs on a minimum-priority thread; the blurred copy
					// is set on the UI thread only if root still exists and blur is still enabled
					// at that moment.
					if(P.blurWallpaper(this)) {
						Thread t = new Thread() {
							public void run() {
								final Bitmap b = U.fastblur(bm, 15);
								if(b != null && root != null)
									root.post(new Runnable() {
										@Override
										public void run() {
											if(root != null && P.blurWallpaper(getApplicationContext())) {
												root.setWallpaper(new BitmapDrawable(getResources(), b), false);
												root.invalidate();
											}
										}
									});
							}
						};
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
					}
					root.invalidate();
					// Returning skips the theme fallback at the end.
					return;
				}
			}
			catch(OutOfMemoryError e) {
				e.printStackTrace();
			}
			break;
		case P.WALLPAPER_SYSTEM:
			// The system wallpaper draws behind the window, so root keeps no drawable of its own.
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			root.setWallpaper(null, false);
			root.invalidate();
			return;
		}
		window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		// Fallback for every other mode and for a failed custom image: the theme's wallpaper
		// drawable, fitted to screen as the theme decides.
		root.setWallpaper(T.getDrawable(this, T.D_WALLPAPER, false), T.fitWallpaperToScreen());
		root.invalidate();
	}

	@SuppressLint("NewApi")
	private void registerAllReceivers() {
		// Each registration here is undone in unregisterAllReceivers.
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		// Only senders holding the install-shortcut permission can reach this receiver.
		registerReceiver(installShortcutReceiver, new IntentFilter("com.android.launcher.action.INSTALL_SHORTCUT"),
				"com.android.launcher.permission.INSTALL_SHORTCUT", null);
		// Package actions carry a package: data URI, so this filter needs the scheme; the
		// external-applications actions carry no data, so they need the second filter without one.
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED); 
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(applicationsReceiver, filter);
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		registerReceiver(applicationsReceiver, filter); 
		// Media-mounted broadcasts use a file: URI, hence the data scheme.
		filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		registerReceiver(memCardReceiver, filter);
		registerReceiver(keyStatusChangeReceiver, new IntentFilter("com.ss.squarehome.key.STATUS_CHANGED"));
	    // Observes the whole contacts data tree, including descendant URIs.
	    getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, contactsObserver);
	}
	
	/**
	 * Tears down in order: voice and hotword helpers, the notification service binding, the
	 * preference listener, the background service and app-change callback, then after super the
	 * widget host, receivers, folder, board and views; finally it relaunches itself when
	 * restartOnDestroy is set.
	 */
	@Override
	protected void onDestroy() {
		if(P.useOkGoogle(this))
			hotwordServiceClient.onDestroy();
		if(voiceCommand != null) {
			voiceCommand = null;
		}

		// Unbinds only when a service handle is present; any exception from unbindService is
		// printed and ignored.
		if(notiService != null) {
			try {
				unbindService(notiServiceConnection);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		
		NotiPanelExpander.destroy(this);

		if(bgService != null)
			stopService(bgService);
		app.unregisterCallbackOnAppChanged(onAppChanged);
		Wallpaper.finalize(this);

		super.onDestroy();
		
		stopWidgetHostListening();
		unregisterAllReceivers();
		
		closeFolder(false);
		board.destroy();
		root.removeAllViews();
		root.setBackgroundColor(Color.TRANSPARENT);

		// for memory leak
		search = null;
		frameMenu = null;
		appDrawer = null;
		app = null;
		
		Log.d("SquareHome", "destroy"); // for debugging

		// The relaunch reuses this activity's intent and turns off the transition so the restart
		// looks seamless.
		if(restartOnDestroy) {
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0,  0);
		}
	}

	private void unregisterAllReceivers() {
		unregisterReceiver(screenOffReceiver);
		unregisterReceiver(screenOnReceiver);
		unregisterReceiver(installShortcutReceiver);
		unregisterReceiver(applicationsReceiver);
		unregisterReceiver(memCardReceiver);
		// Only this unregistration is guarded; an exception here is swallowed.
		try {
			unregisterReceiver(keyStatusChangeReceiver);
		} catch (Exception e) {
		}
		getContentResolver().unregisterContentObserver(contactsObserver);
	}

	/**
	 * Stops the background service, marks started, and notifies boards; when the screen is off,
	 * visibility stays false either way, so the notification is skipped.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if(bgService != null)
			stopService(bgService);
		started = true;
		if(voiceCommand != null)
			voiceCommand.onStart();
		if(screenOn)
			onVisibilityChanged();
		Log.d("SquareHome", "start"); // for debug
	}

	/**
	 * Starts the background service while stopped, stops voice listening and its button animation,
	 * and notifies boards after clearing started.
	 */
	@Override
	protected void onStop() {
		justPaused = false;
		
		super.onStop();
		
		if(MainActivity.closeAppDrawerOnStop) {
			closeAppDrawer(false);
			MainActivity.closeAppDrawerOnStop = false;
		}

		if(bgService == null)
			bgService = new Intent(this, com.ss.squarehome.BackgroundService.class);
		startService(bgService);
		
		if(voiceCommand != null) {
			voiceCommand.onStop();
			btnMic.clearAnimation();
		}
		started = false;
		if(screenOn)
			onVisibilityChanged();
		Log.d("SquareHome", "stop"); // for debug
	}

	/**
	 * Posted so it runs after the intent is delivered; it stops search, closes the drawer and
	 * folder with animation, and returns the board to the start only if the activity had just been
	 * paused.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		root.post(new Runnable() {
			@Override
			public void run() {
				stopSearch();
				closeAppDrawer(true);
				closeFolder(true);
				if(justPaused)
					space.smoothScrollTo(0);
			}
		});
		Log.d("SquareHome", "onNewIntent"); // for debug
	}

	/**
	 * Acts only when a changed, added, removed or now available or unavailable package is the
	 * current theme or icon pack: a theme match restarts, an icon-pack match reloads the pack and
	 * all icons before restarting.
	 */
	@SuppressLint("NewApi")
	private class ApplicationsIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String theme = P.getTheme(getApplicationContext());
			String iconPack = P.getIconPack(getApplicationContext());
			// With no theme and no icon pack set, no package change can matter.
			if(theme.length() == 0 && iconPack.length() == 0) return;
			String action = intent.getAction();
			if(Intent.ACTION_PACKAGE_CHANGED.equals(action) ||
					Intent.ACTION_PACKAGE_ADDED.equals(action) ||
					Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				// The scheme-specific part of a package: URI is the package name.
				String pname = intent.getData().getSchemeSpecificPart();
				if(pname.equals(theme))
					restart();
				else if(pname.equals(iconPack)) {
					IconPack.loadIconPack(getApplicationContext(), P.getIconPack(getApplicationContext()));
					app.reloadAllIcons();
					restart();
				}
			}
			else if(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
				// Each listed package is checked separately, so restart can be called once per
				// match.
				String list[] = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
				if(list != null)
					for(int i = 0; i < list.length; i++) {
						if(list[i].equals(theme))
							restart();
						else if(list[i].equals(iconPack)) {
							IconPack.loadIconPack(getApplicationContext(), P.getIconPack(getApplicationContext()));
							app.reloadAllIcons();
							restart();
						}
					}
			}
			else if(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
				String list[] = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
				if(list != null)
					for(int i = 0; i < list.length; i++) {
						if(list[i].equals(theme))
							restart();
						else if(list[i].equals(iconPack)) {
							IconPack.loadIconPack(getApplicationContext(), P.getIconPack(getApplicationContext()));
							app.reloadAllIcons();
							restart();
						}
					}
			}
		}
	}

	/**
	 * Tells the main board, and an open folder board, that media was mounted; a
	 * NullPointerException before initialization is caught and ignored.
	 */
	private class MemCardReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				board.onMediaMounted();
				if(folderSpace.getChildCount() > 0 && !isFolderClosing())
					getFrontBoard().onMediaMounted();
			}
			catch(NullPointerException e) {
				// app not initialized yet
			}
		}
	}
	
	/**
	 * Closes the drawer and folder without animation and scrolls to the start so the home screen
	 * is reset when the screen comes back; it also deletes old auto images on API 17 and above and
	 * requests garbage collection.
	 */
	private class ScreenOffIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			closeAppDrawer(false);
			closeFolder(false);
			space.scrollTo(0, 0);
			screenOn = false;
			// Boards are notified only when the activity is started, since otherwise isVisible was
			// already false.
			if(MainActivity.started)
				onVisibilityChanged();
			if(U.getAPILevel() >= 17)
				AutoImageProvider.deleteOldImages(getApplicationContext());
			System.gc();
			Log.d("SquareHome", "screen off"); // for log
		}
	}

	private class ScreenOnIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Log.d("SquareHome", "screen on"); // for log
			}
			catch(OutOfMemoryError e) {
				e.printStackTrace();
			}
			// Sets screenOn before notifying, so isVisible reads true when the activity is
			// started.
			screenOn = true;
			if(MainActivity.started)
				onVisibilityChanged();
		}
	}

	/**
	 * Consumes a pending restart first; otherwise shows the support prompt when due and resumes
	 * voice or hotword listening.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		if(P.getWallpaper(this) == P.WALLPAPER_SYSTEM)
			space.adjustSystemWallpaperPosition();
		Log.d("SquareHome", "resume"); // for debugging
		// Shown on every resume while the app is installed on external storage.
		if(U.isInstalledOnExternalStorage(this))
			showToast(R.string.msg37, Toast.LENGTH_LONG);

		// When restarting, the rest is skipped because the activity is about to be recreated.
		if(restartOnResume) {
			restartOnResume = false;
			restart();
		}
		else {
			// The prompt appears at most once per version name and only when the key is not held
			// and the key package is not installed; the version is stored only when the prompt is
			// shown.
			if(!((Application)getApplication()).hasKey()) {
				String lastShownSupport = PreferenceManager.getDefaultSharedPreferences(this).getString(TIME_LAST_SHOWN_SUPPORT, "");
				String version = getVersion();
				if(!lastShownSupport.equals(version)) {
					try {
						getPackageManager().getPackageInfo("com.ss.squarehome.key", 0);
					}
					catch (NameNotFoundException e) {
						U.askToGetKey(this, R.string.dlg_msg_get_key1);
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
						editor.putString(TIME_LAST_SHOWN_SUPPORT, version);
						editor.commit();
					}
				}
			}
			if(P.useVoiceCommand(this) && P.listenOnResume(this))
				postStartListening(3000);
			// Without window focus the request waits for onWindowFocusChanged, which passes the
			// focus state through.
			if(P.useOkGoogle(this) && hasWindowFocus())
				hotwordServiceClient.requestHotwordDetection(true);
		}
	}

	/**
	 * Returns this package's versionName, or an empty string if the lookup fails.
	 */
	public String getVersion() {
		String s = "";
		try {
			s = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// should never happen
		}
		return s;
	}

	/**
	 * Clears resumed before super so restart defers from here on; it ends any tile resize and
	 * stops voice and hotword listening, including a pending delayed start.
	 */
	@Override
	protected void onPause() {
		justPaused = true;
		
		resumed = false;
		super.onPause();
		if(Resize.isStarted())
			Resize.stopResizing();
		
		if(voiceCommand != null) {
			voiceCommand.stopListening();
			root.removeCallbacks(startListening);
		}
		if(P.useOkGoogle(this))
			hotwordServiceClient.requestHotwordDetection(false);

		Log.d("SquareHome", "pause"); // for debugging
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Square size depends on the attached window, and the dock margins computed next depend on
		// the square size.
		Square.initializeSquareSize(this);
		applyBottomMargin();
		adjustSearchLeftMargin();
		// Wallpaper dimensions are set on the application handler after attachment; scrolling
		// dimensions are used when scrolling is enabled or a live wallpaper is active.
		Application.getHandler().post(new Runnable() {
			@Override
			public void run() {
				Wallpaper.setWallpaperDimension(MainActivity.this, P.scrollWallpaper() || Wallpaper.isLiveWallpaper());
				if(space != null)
					space.adjustSystemWallpaperPosition();
			}
		});
		
		// Board loading runs off the UI thread. App loading starts even if initialize throws, and
		// app is checked because onDestroy may already have cleared it. The thread starts once the
		// board itself is attached, so the views that load posts to the board are not lost.
		final Thread t = new Thread() {
			@Override
			public void run() {
				try {
					board.initialize(MainActivity.this);
					app.loadNotHiddens();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				if(app != null)
					app.startLoadingAllApps(null);
			}
		};
		board.post(new Runnable() {
			@Override
			public void run() {
				t.start();
			}
		});
		Log.d("SquareHome", "attachedToWindow"); // for debugging
	}

	/**
	 * Geo-sensor detection runs only while the window has focus, and hotword detection follows
	 * focus when enabled; gaining focus also calls NotiPanelExpander.destroy.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			NotiPanelExpander.destroy(this);
			geoSensorEventDetector.startDetection();
		}
		else
			geoSensorEventDetector.stopDetection();
		
		if(P.useOkGoogle(this))
			hotwordServiceClient.requestHotwordDetection(hasFocus);

		// Invalidation is posted so root redraws after the focus change.
		root.postInvalidate();
		Log.d("SquareHome", "hasFocus = " + hasFocus); // for debugging
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		buildOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The lock item's title and icon are refreshed each time the menu opens, since the lock
        // state can change elsewhere.
        updateLockMenuItem(menu.findItem(R.string.menu_lock));
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Item ids are string resource ids and are matched in onOptionsItemSelected; the settings and
	 * about items carry their own intents.
	 */
	private void buildOptionsMenu(Menu menu) {
		menu.add(0, R.string.menu_wallpaper, 0, R.string.menu_wallpaper).setIcon(android.R.drawable.ic_menu_gallery).setAlphabeticShortcut('W');
		menu.add(0, R.string.menu_settings, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences).setIntent(new Intent(Settings.ACTION_SETTINGS)).setAlphabeticShortcut('S');
		menu.add(0, R.string.menu_preferences, 0, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_manage).setAlphabeticShortcut('P');
		menu.add(0, R.string.menu_lock, 0, R.string.menu_lock).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, R.string.menu_about, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details).setIntent(
			new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.official_site)))).setAlphabeticShortcut('A');
	}

	/**
	 * When locked the item offers unlock with the edit icon; when unlocked it offers lock with the
	 * close icon.
	 */
	private void updateLockMenuItem(MenuItem item) {
        if(P.isLocked(this)) {
        	item.setIcon(android.R.drawable.ic_menu_edit);
        	item.setTitle(R.string.menu_unlock);
        }
        else {
        	item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        	item.setTitle(R.string.menu_lock);
        }
	}
	
	/**
	 * Settings and about are not handled here, so they reach super, which lets the menu launch the
	 * intents attached in buildOptionsMenu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.string.menu_preferences:
			onPreferences();
			handled = true;
			break;

		case R.string.menu_wallpaper:
			// Wallpaper action goes to the front board, so with a folder open the folder board
			// handles it.
			getFrontBoard().onActionWallpaper();
			handled = true;
			break;

		case R.string.menu_lock:
			// The toast is chosen after toggling, so it reports the new state.
			P.setLocked(this, !P.isLocked(this));
			showToast(P.isLocked(this) ? R.string.msg09 : R.string.msg10, Toast.LENGTH_LONG);
			updateLockMenuItem(item);
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Chooses the preferences activity by API level: 13 and up, 11 to 12, or older.
	 */
	public void onPreferences() {
		if(U.getAPILevel() >= 13)
			startActivity(new Intent(this, PreferencesActivity13.class));
		else if(U.getAPILevel() >= 11)
			startActivity(new Intent(this, PreferencesActivity11.class));
		else
			startActivity(new Intent(this, PreferencesActivity.class));
	}
	
	public static void setCloseAppDrawerOnStop(boolean close) {
		MainActivity.closeAppDrawerOnStop = close;
	}

	/**
	 * When resumed, API 11 and above post recreate to root; older levels set restartOnDestroy and
	 * finish so onDestroy relaunches; when not resumed, the restart is deferred to the next
	 * onResume.
	 */
	@SuppressLint("NewApi")
	public void restart() {
		if(resumed) {
			if(U.getAPILevel() >= 11)
				root.post(new Runnable() {
					@Override
					public void run() {
						recreate();
					}
				});
			else {
				restartOnDestroy = true;
		        finish();
			    overridePendingTransition(0,  0);
			}
			Log.d("SquareHome", "restarting..."); // for debugging
		}
		else
			restartOnResume();
	}
	
	public static void restartOnResume() {
		restartOnResume = true;
	}
	
	public RootLayout getRoot() {
		return root;
	}

	/**
	 * Toggles FLAG_FULLSCREEN through the window attributes and FLAG_LAYOUT_NO_LIMITS alongside
	 * it, so both are on or both are off.
	 */
	public void fullScreen(boolean enable) {
		if(enable) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		else {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	private void startSearch() {
		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		// Opens the system search UI for this activity's component with global search enabled.
		searchManager.startSearch(null, false, getComponentName(), null, true);
	}

	private void stopSearch() {
		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		try {
			// Any exception from stopSearch is printed and ignored.
			searchManager.stopSearch();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The folder board counts as the front board only while folderSpace has a child that is not
	 * animating; during any such animation the main board is returned.
	 */
	private Board getFrontBoard() {
		return folderSpace != null && folderSpace.getChildCount() > 0 && !isFolderClosing() ? (Board)folderSpace.getChildAt(0) : board;
	}

	public Board getMainBoard() {
		return board;
	}
	
	/**
	 * Every event first stops pending voice listening on ACTION_DOWN; Resize can consume it
	 * outright, after which nothing else sees it; otherwise dnd sees every event, Gesture only
	 * while the drawer is closed, and then either edge auto-scroll or multi-tap timing runs before
	 * the views get the event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = true;
		if(voiceCommand != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			if(startListening != null)
				root.removeCallbacks(startListening);
			voiceCommand.stopListening();
		}
		if(!Resize.onTouchEvent(ev)) {
			dnd.onTouchEvent(ev);
			if(appDrawer == null)
				Gesture.onTouchEvent(ev);

			if(dnd.isDragging()) {
				Gesture.cancel();
				// automatic scroll
				float threshold = (float)U.PixelFromDP(this, 35);
				float x = ev.getRawX();
				if(x < threshold)
					dx = (int)(x - threshold);
				else if(x > root.getWidth() - threshold)
					dx = (int)(x - (root.getWidth() - threshold));
				else 
					dx = 0;
				// Removing before posting keeps at most one pending autoScroll.
				root.removeCallbacks(autoScroll);
				root.post(autoScroll);
			}
			else {
				switch(ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A new touch cancels a pending multi-tap firing so the run can continue.
					root.removeCallbacks(onMultiTap);
					// A down within 150 ms of the last up extends the run and is consumed without
					// reaching the views; for example down, up at t, down at t+100 gives tapCount
					// 2, and the next up schedules onMultiTap to fire t2.
					if(lastUpTime + 150 > System.currentTimeMillis()) {
						tapCount++;
						onEnterToMultiTap();
						return handled;
					}
					else
						tapCount = 1;
					break;
				case MotionEvent.ACTION_UP:
					lastUpTime = System.currentTimeMillis();
					if(tapCount > 1)
						root.postDelayed(onMultiTap, 150);
					break;
				}
			}
			handled = super.dispatchTouchEvent(ev);
		}		
		return handled;
	}
	
	/**
	 * Drops the single-tap action that the first tap queued, so a double tap does not also run it.
	 */
	private void onEnterToMultiTap() {
		clearPosted();
	}

	/**
	 * Multi-tap handling is enabled when t2 or t3 has either a built-in action or a stored intent.
	 */
	private boolean hasMultiTapAction() {
		if(hasMTA == null)
			hasMTA = P.getGestureAction(this, "t2") != P.ACTION_NONE
					|| P.getGestureAction(this, "t3") != P.ACTION_NONE
					|| P.getGestureIntent(this, "t2") != null
					|| P.getGestureIntent(this, "t3") != null;
		return hasMTA;
	}
	
	/**
	 * With multi-tap actions the action waits 150 ms so a second tap can cancel it; without them
	 * it runs on the next loop; during a run of two or more taps it is not queued at all.
	 */
	public void postAction(Runnable action) {
		clearPosted();
		if(tapCount < 2) {
			posted = action;
			root.postDelayed(action, hasMultiTapAction() ? 150 : 0);
		}
	}
	
	private void clearPosted() {
		if(posted != null) {
			root.removeCallbacks(posted);
			posted = null;
		}
	}
	
	public void clearMultitap() {
		root.removeCallbacks(onMultiTap);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnAppDrawer:
			// The drawer opens through postAction so a double tap on the button cancels it.
			postAction(new Runnable() {
				@Override
				public void run() {
					openAppDrawer();
				}
				});
			break;
		}
	}

	/**
	 * Ends resizing and selection on the front board, then builds the drawer only if none exists,
	 * aligned to the content area and animated in; the dock and the board underneath are hidden
	 * only when the animation ends.
	 */
	private void openAppDrawer() {
		if(Resize.isStarted()) 
			Resize.stopResizing();
		Board b = getFrontBoard();
		if(b != null) {
			if(b.isSelecting())
				b.stopSelecting();

			if(appDrawer == null) {
				appDrawer = (AppDrawer)View.inflate(this, R.layout.layout_app_drawer, null);
				appDrawer.initialize(this);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

				params.addRule(RelativeLayout.ALIGN_TOP, R.id.content);
				params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.content);
				params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.content);
				root.addView(appDrawer, params);

				Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.app_drawer_in);
				ani.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						root.setAppDrawerState(RootLayout.OPEN);
						Window window = getWindow();
						// With WALLPAPER_SYSTEM the window wallpaper is hidden while the drawer
						// covers the screen. closeAppDrawer adds the flag back.
						if(P.getWallpaper(getApplicationContext()) == P.WALLPAPER_SYSTEM)
							window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
						window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						dock.setVisibility(View.INVISIBLE);
						// hide the board underneath the opened app drawer
						if(folderSpace.getChildCount() > 0)
							folderSpace.setVisibility(View.INVISIBLE);
						else
							space.setVisibility(View.INVISIBLE);
					}
				});
				appDrawer.startAnimation(ani);
				// Boards are told right away that the drawer exists, before the opening animation
				// finishes.
				onAppDrawerStateChanged();
			}
		}
	}

	/**
	 * Restores the wallpaper flag, the dock and the board underneath on every call, even with no
	 * drawer; the drawer itself is removed with animation only while started, otherwise
	 * immediately.
	 */
	public void closeAppDrawer(boolean animate) {
		if(P.getWallpaper(getApplicationContext()) == P.WALLPAPER_SYSTEM)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		dock.setVisibility(View.VISIBLE);
		if(folderSpace.getChildCount() > 0)
			folderSpace.setVisibility(View.VISIBLE);
		else
			space.setVisibility(View.VISIBLE);

		// closingAppDrawer blocks a second close while the first animation runs.
		if(appDrawer != null && !closingAppDrawer)
			if(animate && started) {
				closingAppDrawer = true;
				root.setAppDrawerState(RootLayout.CLOSING);

				Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.app_drawer_out);
				ani.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						root.setAppDrawerState(RootLayout.CLOSED);
						root.removeView(appDrawer);
						appDrawer.destroy();
						appDrawer = null;
						closingAppDrawer = false;
						// Pan mode is restored only after the drawer is gone; openAppDrawer
						// switched to resize mode.
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
						onAppDrawerStateChanged();
					}
				});
				appDrawer.startAnimation(ani);
				Board fb = getFrontBoard();
				if(fb != null)
					fb.startLiveAnimations(100);
			}
			else {
				root.setAppDrawerState(RootLayout.CLOSED);
				root.removeView(appDrawer);
				appDrawer.destroy();
				appDrawer = null;
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				onAppDrawerStateChanged();
			}
	}

	/**
	 * Back goes to the drawer first, then ends a resize, then to the front board; only if the
	 * board does not consume it does an open, non-closing folder close.
	 */
	@Override
	public void onBackPressed() {
		if(appDrawer != null && !closingAppDrawer) {
			if(!appDrawer.onBackPressed())
				closeAppDrawer(true);
		}
		else if(Resize.isStarted())
			Resize.stopResizing();
		else if(!getFrontBoard().onBackPressed()) {
			if(folderSpace.getChildCount() > 0 && !isFolderClosing())
				closeFolder(true);
		}
	}

	/**
	 * Every key stops voice listening; L1 and R1 page the open folder by its width or the main
	 * board to an offset the board computes, and return true; other keys go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if(voiceCommand != null)
			voiceCommand.stopListening();
		if(board == null)
			handled = super.onKeyDown(keyCode, event); 
		else
			switch(keyCode) {
			case KeyEvent.KEYCODE_BUTTON_L1:
				if(folderSpace != null && folderSpace.getChildCount() > 0 && !isFolderClosing())
					folderSpace.smoothScrollBy(-folderSpace.getWidth());
				else if(space != null && space.getVisibility() == View.VISIBLE) {
					// The board maps the current scroll to the L1 target, and the difference is
					// scrolled smoothly.
					int l = board.getScrollXByL1(space.getScrollX());
					space.smoothScrollBy(l - space.getScrollX());
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				if(folderSpace != null && folderSpace.getChildCount() > 0 && !isFolderClosing())
					folderSpace.smoothScrollBy(folderSpace.getWidth());
				else if(space != null && space.getVisibility() == View.VISIBLE) {
					int l = board.getScrollXByR1(space.getScrollX());
					space.smoothScrollBy(l - space.getScrollX());
				}
				// After R1 the focused view loses focus.
				View focus = root.findFocus();
				if(focus != null)
					focus.clearFocus();
				break;
			default:
				handled = super.onKeyDown(keyCode, event); 
				break;
			}
		return handled;
	}
	
	/**
	 * Remembers the view the menu was built for, so onContextItemSelected can route the choice
	 * back to it.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(v instanceof AppListView) {
			((AppListView)v).onCreateContextMenu(this, menu, menuInfo);
			menuOn = v;
		}
		else if(v instanceof Square || v instanceof Board) {
			getFrontBoard().onCreateContextMenu(menu, v, menuInfo);
			menuOn = v;
		}
		else super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Set when a context menu is built and cleared when it closes.
	 */
	private View menuOn = null;
	
	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		menuOn = null;
	}

	/**
	 * App-list items return that list's result; board and square items are passed to the front
	 * board, but the returned value is super's.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		if(menuOn instanceof AppListView)
			handled = ((AppListView)menuOn).onContextItemSelected(item);
		else {
			if(menuOn instanceof Square || menuOn instanceof Board)
				getFrontBoard().onContextItemSelected(item, menuOn);
			handled = super.onContextItemSelected(item); 
		}
		return handled;
	}

	public void pickSystemWallpaper() {
	    Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
	    Intent chooser = Intent.createChooser(pickWallpaper, getString(R.string.menu_wallpaper));
	    startActivity(chooser);
	}
	
	public void pickCustomWallpaper() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	    intent.setType("image/*");
	    // The request code is a string resource id, matched in onActivityResult.
	    startActivityForResult(intent, R.string.menu_custom_wallpaper);
	}

	/**
	 * With the drawer open the drawer picks the target; otherwise a point inside an open,
	 * non-closing folder drops on the folder board, and every other point drops on the main board.
	 */
	@Override
	public DnDClient selectDropTarget(int x, int y) {
		DnDClient client;
		if(appDrawer != null)
			client = appDrawer.findDropTarget(x, y);
		else {
			if(folderSpace.getChildCount() > 0 && !isFolderClosing()) {
				// Screen coordinates of folderSpace are written into the shared out rect, which is
				// reused to avoid allocations during drags.
				U.getScreenRectOf(folderSpace, out);
				if(out.contains(x, y))
					return (DnDClient)folderSpace.getChildAt(0);
			}
			client = board;
		}
		return client;
	}
	
	/**
	 * Skipped while a folder animation runs; errors, including out-of-memory, are printed and
	 * leave widgetHostStarted false.
	 */
	public synchronized void startWidgetHostListening() {
		if(widgetHost != null && !isFolderClosing()) 
			try {
				widgetHost.startListening();
				widgetHostStarted = true;
			    Log.d("SquareHome", "WidgetHost starts listening...");
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Records whether startListening succeeded so stopWidgetHostListening only stops a started
	 * host.
	 */
	private boolean widgetHostStarted = false; 
	
	public synchronized void stopWidgetHostListening() {
		if(widgetHost != null && widgetHostStarted) {
			widgetHost.stopListening();
			widgetHostStarted = false;
		    Log.d("SquareHome", "WidgetHost stops listening...");
		}
	}
	
	private final Rect out = new Rect();
	
	/**
	 * When hidden, the search area is emptied; otherwise a themed button is added that opens
	 * search through postAction, so a double tap can cancel it.
	 */
	@SuppressLint("NewApi")
	private void updateSearch() {
		if(P.isSearchHidden(this))
			search.removeAllViews();
		else {
			Button btn = new Button(getApplicationContext());
			T.applyGoogleSearchStyle(this, btn);
			search.addView(btn, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					postAction(new Runnable() {
						@Override
						public void run() {
							startSearch();
						}
					});
				}
			});
		}
	}

	/**
	 * A custom icon gets the selector background; without one the theme icon is used on a
	 * transparent background.
	 */
	private void updateAppDrawerButton() {
		if(P.isAppDrawerButtonHidden(this))
			findViewById(R.id.btnAppDrawer).setVisibility(View.INVISIBLE);
		else {
			ImageView btn = (ImageView)findViewById(R.id.btnAppDrawer);
			Drawable d = P.getAppDrawerIcon(this);
			if(d != null) {
				btn.setImageDrawable(d);
				btn.setBackgroundResource(R.drawable.bg_app_drawer_btn_selector); 
			}
			else {
				btn.setImageDrawable(T.getDrawable(this, T.D_APPDRAWER_ICON, false));
				btn.setBackgroundColor(Color.TRANSPARENT);
			}
			btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * key and path are shared between onPrepareDialog and the dialog listeners built once in
	 * onCreateDialog; path is edited in place so those listeners always see the current value.
	 */
	private String key;
	private StringBuffer path = new StringBuffer();

	/**
	 * Runs before each showing: args carry key and path for the icon dialog, and label, hint and
	 * key for the rename dialog.
	 */
	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch(id) {
		case R.string.menu_change_icon:
			key = args.getString("key");
			AppInfo appInfo = app.findAppInfo(key);
			// When no app matches the key, the dialog is dismissed instead of shown.
			if(appInfo == null)
				dismissDialog(id);
			else {
				path.delete(0, path.length()).append(args.getString("path"));
				ImageView iconOld = (ImageView)dialog.findViewById(R.id.iconOld);
				// An empty path means the default icon, which is shown as the old icon.
				if(path.toString().length() == 0)
					iconOld.setImageDrawable(appInfo.loadDefaultIcon(getApplicationContext()));
				else
					iconOld.setImageDrawable(U.loadIcon(getApplicationContext(), path.toString()));
				ImageView iconNew = (ImageView)dialog.findViewById(R.id.iconNew);
				iconNew.setImageDrawable(appInfo.getIcon(getApplicationContext()));
			}
			break;
		case R.string.menu_rename:
			EditText editLabel = (EditText)dialog.findViewById(R.id.editLabel);
			editLabel.setText(args.getString("label"));
			editLabel.setHint(args.getString("hint"));
			key = args.getString("key");
			break;
		}
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Builds each dialog once per id; later showings reuse it, with current values set in
	 * onPrepareDialog.
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch(id) {
		case R.string.menu_change_icon:
			final StringBuffer path = this.path;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_change_icon);
			View view = View.inflate(getApplicationContext(), R.layout.dlg_change_icon, null);
			final ImageView iconNew = (ImageView)view.findViewById(R.id.iconNew);
			view.findViewById(R.id.btnDefault).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing path selects the default icon, and the preview shows it.
					path.delete(0, path.length()).append("");
					AppInfo appInfo = app.findAppInfo(key);
					if(appInfo != null)
						iconNew.setImageDrawable(appInfo.loadDefaultIcon(getApplicationContext()));
				}
			});
			view.findViewById(R.id.btnIconPack).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, PickIconActivity.class);
					startActivityForResult(intent, R.string.btn_icon_pack, new OnActivityResult() {
						@Override
						public void onActivityResult(final MainActivity activity, final int requestCode, final int resultCode, final Intent data) {
							if(requestCode == R.string.btn_icon_pack && resultCode == RESULT_OK) {
								String pname = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON_PACK");
								String rname = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON");
								try {
									Context remoteContext = createPackageContext(pname, Context.CONTEXT_IGNORE_SECURITY);
									Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(remoteContext, 
									remoteContext.getResources().getIdentifier(rname, "drawable", pname));
									path.delete(0, path.length()).append("res://").append(iconRes.resourceName);
								} catch (NameNotFoundException e) {
									e.printStackTrace();
								}
								iconNew.setImageDrawable(U.loadIcon(getApplicationContext(), path.toString()));
							}
						}
					});
				}
			});
			view.findViewById(R.id.btnImage).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				    intent.setType("image/*");
				    startActivityForResult(intent, R.string.btn_image, new OnActivityResult() {
						@Override
						public void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
							if(requestCode == R.string.btn_image && resultCode == RESULT_OK) {
								try {
									// A path that cannot be read from the result clears path,
									// which previews the default icon.
									path.delete(0, path.length()).append(U.getPathFromPickImageResult(activity, data));
								}
								catch(Exception e) {
									path.delete(0, path.length());
								}
								iconNew.setImageDrawable(U.loadIcon(getApplicationContext(), path.toString()));
							}
						}
				    });
				}
			});
			// Applies path as the custom icon, saves the icon map and refreshes every list; any
			// exception's message is toasted.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						AppInfo appInfo = app.findAppInfo(key);
						appInfo.setCustomIcon(getApplicationContext(), path.toString());
						U.saveJSONObject(getApplicationContext(), AppInfo.iconMap, PATH_ICONS);
						onAppInfosChanged();
					}
					catch (Exception e) {
						showToast(e.getMessage(), Toast.LENGTH_LONG);
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setView(view);
			dialog = builder.create();
			break;
		case R.string.menu_rename:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_rename);
			view = View.inflate(getApplicationContext(), R.layout.dlg_rename, null);
			final EditText editLabel = (EditText)view.findViewById(R.id.editLabel);
			view.findViewById(R.id.btnMic).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Asks for one free-form speech result in the current locale; the first result
					// replaces the label text, and a missing recognizer shows a toast.
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, U.getLanguageTag(Locale.getDefault()));
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					try {
						startActivityForResult(intent, R.id.btnMic, new OnActivityResult() {
							@Override
							public void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
								if(requestCode == R.id.btnMic && resultCode == RESULT_OK) {
									ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
									if(results != null && results.size() > 0)
										editLabel.setText(results.get(0));
								}
							}
						});
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(MainActivity.this, R.string.not_supported, Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setView(view);
			// Saves the label map only when the app still exists; a JSONException is printed.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppInfo appInfo = app.findAppInfo(key);
					if(appInfo != null)
						try {
							appInfo.setCustomLabel(getApplicationContext(), editLabel.getText().toString());
							U.saveJSONObject(getApplicationContext(), AppInfo.labelMap, PATH_LABEL);
							onAppInfosChanged();
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}

	/**
	 * Refreshes the drawer if open, the main board, and the folder board when it is in front.
	 */
	private void onAppInfosChanged() {
		if(appDrawer != null)
			appDrawer.onAppInfosChanged();
		if(board != null)
			board.onAppInfosChanged();
		Board fb = getFrontBoard();
		if(fb != null && fb != board) 
			fb.onAppInfosChanged();
	}

	public void showToast(int strId, int duration) {
		((Application)getApplication()).showToast(strId, duration);
	}

	public void showToast(String str, int duration) {
		((Application)getApplication()).showToast(str, duration);
	}
	
	/**
	 * A null board JSON shows a toast instead of overwriting the saved board.
	 */
	private Runnable save = new Runnable() {
		@Override
		public void run() {
			JSONObject o = board.toJSONObject();
			if(o == null)
				showToast(R.string.msg06, Toast.LENGTH_LONG);
			else
				U.saveJSONObject(MainActivity.this, o, PATH_BOARD);
		}
	};
	
	/**
	 * Several calls in one loop iteration collapse into one save.
	 */
	public void postSave() {
		root.removeCallbacks(save);
		root.post(save);
	}

	/**
	 * Opens only when no folder is shown: the folder board is added and animated in while the main
	 * board animates out, and space is hidden once that animation ends.
	 */
	public synchronized void openFolder(Board b) {
		if(folderSpace.getChildCount() == 0) {
			folderSpace.addView(b);
			folderSpace.scrollTo(0, 0);
			folderSpace.setVisibility(View.VISIBLE);
			
			Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.board_out);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					space.setVisibility(View.INVISIBLE);
				}
			});
			board.startAnimation(ani);
			
			ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.folder_in);
			folderSpace.startAnimation(ani);
		}
	}

	/**
	 * True whenever folderSpace holds a board and has an unfinished animation, which includes the
	 * opening animation as well as the closing one.
	 */
	private boolean isFolderClosing() {
		return folderSpace != null && folderSpace.getChildCount() > 0 && 
				folderSpace.getAnimation() != null && !folderSpace.getAnimation().hasEnded();
	}
	
	/**
	 * Shows the main board, then removes and destroys the folder board after the closing animation
	 * or at once; it does nothing when no folder is open or one is animating.
	 */
	public synchronized void closeFolder(boolean animate) {
		if(folderSpace != null && folderSpace.getChildCount() > 0 && !isFolderClosing()) {
			final Board b = (Board)folderSpace.getChildAt(0);
			b.onCloseFolder();
			space.setVisibility(View.VISIBLE);
			if(animate) {
				Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.folder_out);
				ani.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						folderSpace.removeAllViews();
						b.destroy();
					}
				});
				folderSpace.startAnimation(ani);
		
				board.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.board_in));				
				board.startLiveAnimations(100);
			}
			else {
				folderSpace.removeAllViews();
				b.destroy();
			}
			folderSpace.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces any current menu bar with a newly inflated one using theme drawables; its merge,
	 * remove and style items call the given board.
	 */
	protected void showMenuBar(final Board b, int resId) {
		if(frameMenu.getChildCount() > 0) {
			frameMenu.clearAnimation();
			frameMenu.removeAllViews();
		}
		MenuBar menuBar = (MenuBar)View.inflate(this, resId, null);
		menuBar.setMenuItemBackground(new MenuBar.DrawableCreator() {
			@Override
			public Drawable create() {
				return T.getDrawable(MainActivity.this, T.D_MENUITEM_BACKGROUND, false);
			}
		});
		U.setBackground(menuBar, T.getDrawable(this, T.D_MENU_BACKGROUND, false));
		menuBar.setOnMenuClickedListener(new MenuBar.OnMenuClickedListener() {
			@Override
			public void onMenuClicked(int menuId) {
				switch(menuId) {
				case R.id.menuMerge:
					b.onMerge();
					break;
				case R.id.menuRemove:
					b.onDelete();
					break;
				case R.id.menuStyle:
					b.onStyle();
					break;
				}
			}
		});
		frameMenu = (FrameLayout)findViewById(R.id.frameMenu);
		frameMenu.addView(menuBar);
		frameMenu.getChildAt(0).setEnabled(true);
		frameMenu.setVisibility(View.VISIBLE);
		frameMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.main_menu_in));
	}

	/**
	 * Hides at once and empties the frame only after the exit animation ends, so the bar stays
	 * drawn while animating out.
	 */
	protected void hideMenuBar() {
		if(frameMenu.getVisibility() == View.VISIBLE) {
			frameMenu.setVisibility(View.GONE);
			Animation ani = AnimationUtils.loadAnimation(this, R.anim.main_menu_out);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					frameMenu.removeAllViews();
				}
			});
			frameMenu.startAnimation(ani);
		}
	}
	
	/**
	 * @return the menu bar inflated on showMenuBar
	 */
	protected MenuBar getMenuBar() {
		// Returns null when no menu bar is shown, since the frame then has no child.
		return (MenuBar)frameMenu.getChildAt(0);
	}
	

	/**
	 * target is the square awaiting a shortcut or widget result, held weakly; allocWidgetId is the
	 * widget id allocated before binding, read back in onActivityResult.
	 */
	private WeakReference<Square> target;
	private int allocWidgetId;
	
	/**
	 * Launches the shortcut's own create-shortcut activity; the result goes to the board through
	 * the configure_shortcut case.
	 */
	protected void configureShortcut(SquareShortcut s) {
		Intent config = new Intent();
		config.setAction(Intent.ACTION_CREATE_SHORTCUT);  
		config.setComponent(s.getShortcutInfo().getComponent());
		target = new WeakReference<Square>(s);
		startActivityForResult(config, R.string.configure_shortcut);
	}

	/**
	 * Below API 16 the user picks a widget for a new id; from API 16 the provider is bound
	 * directly when allowed, then configured or reported as done, and when binding is not allowed
	 * the system bind dialog is shown.
	 */
	@SuppressLint("NewApi")
	protected void bindWidget(final SquareAppWidget s) {
		if(U.getAPILevel() < 16) {
			Intent config = new Intent();
			config.setAction(AppWidgetManager.ACTION_APPWIDGET_PICK);  
			allocWidgetId = widgetHost.allocateAppWidgetId();
			config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
			target = new WeakReference<Square>(s);
			startActivityForResult(config, R.string.bind_widget_id);
		}
		else {
			ComponentName provider = s.getProvider();
			if(provider != null) {
				allocWidgetId = widgetHost.allocateAppWidgetId();
				if(widgetManager.bindAppWidgetIdIfAllowed(allocWidgetId, provider)) {
					// With a configure activity the widget is configured first; otherwise the
					// board is told it is ready.
					AppWidgetProviderInfo providerInfo = widgetManager.getAppWidgetInfo(allocWidgetId);
					if(providerInfo.configure != null)
						configureWidget(allocWidgetId, providerInfo, s);
					else {
						Board b = (Board)s.getParent();
						b.onAppWidgetConfigured(allocWidgetId, s);
					}
				}
				else {
					Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);
					target = new WeakReference<Square>(s);
					try {
						startActivityForResult(intent, R.string.bind_widget_id);
					}
					catch (ActivityNotFoundException e) {
						showToast(e.getMessage(), Toast.LENGTH_LONG);
					}
				}
			}
			else showToast(R.string.msg01, Toast.LENGTH_LONG); 
		}
	}

	/**
	 * Launches the provider's configure activity for the id and keeps the square as target.
	 */
	private void configureWidget(int widgetId, AppWidgetProviderInfo info, SquareAppWidget s) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		intent.setComponent(info.configure);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		target = new WeakReference<Square>(s);
		startActivityForResult(intent, R.string.configure_widget);
	}
	
	/**
	 * Set only by the three-argument startActivityForResult.
	 */
	private OnActivityResult onActivityResultCallback = null; 
	
	/**
	 * Clears any callback so a plain request is handled by the request-code switch.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		onActivityResultCallback = null;
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * The callback is set after the call because the two-argument override clears it.
	 */
	public void startActivityForResult(Intent intent, int requestCode, OnActivityResult callback) {
		startActivityForResult(intent, requestCode);
		onActivityResultCallback = callback;
	}
	
	/**
	 * A set callback takes the result once; otherwise the request code selects the handler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(onActivityResultCallback != null) {
			onActivityResultCallback.onActivityResult(this, requestCode, resultCode, data);
			onActivityResultCallback = null;
		}
		else 
		switch(requestCode) {
		// After binding, a provider with a configure activity is configured next; a provider
		// without one is reported ready; no provider info means binding failed, so the id is
		// deleted and the board told.
		case R.string.bind_widget_id:
			if(target != null && target.get() != null && target.get() instanceof SquareAppWidget) {
				int widgetId = allocWidgetId;
				SquareAppWidget s = (SquareAppWidget)target.get();
				AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId);
				if(info != null) {
					if(info.configure != null) {
						configureWidget(widgetId, info, s);
						break; // target stays set for the configuration result
					}
					else {
						Board b = (Board)target.get().getParent();
						b.onAppWidgetConfigured(widgetId, s);
						target = null;
					}
				}
				else {
					widgetHost.deleteAppWidgetId(allocWidgetId);
					showToast(R.string.msg01, Toast.LENGTH_LONG); 
					widgetHost.deleteAppWidgetId(widgetId);
					Board b = (Board)s.getParent();
					b.onAppWidgetConfigurationFailed(s);
				}
			}
			target = null;
			break;
		// The id comes from the result, or -1 with no data; only OK with an existing provider
		// completes, and every other case deletes the id and reports failure.
		case R.string.configure_widget:
			if(target != null && target.get() != null && target.get() instanceof SquareAppWidget) {
				int widgetId;
				if(data == null)
					widgetId = -1;
				else 
					widgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
				SquareAppWidget s = (SquareAppWidget)target.get();
				Board b = (Board)s.getParent();
				if(resultCode == Activity.RESULT_OK) {
					AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId);
					if(info != null) {
						b.onAppWidgetConfigured(widgetId, s);
						target = null;
						break;
					}
					else
						showToast(R.string.msg01, Toast.LENGTH_LONG);
				}
				widgetHost.deleteAppWidgetId(widgetId);
				b.onAppWidgetConfigurationFailed(s);
			}
			target = null;
			break;
		// The shortcut result, whatever its code, goes to the shortcut's board.
		case R.string.configure_shortcut:
			if(target != null && target.get() != null) {
				if(target.get() instanceof SquareShortcut) {
					SquareShortcut s = (SquareShortcut)target.get();
					Board b = (Board)s.getParent();
					b.onConfigureShortcut(resultCode, data, s);
				}
			}
			target = null;
			break;
		// The cropped file is reapplied whether or not cropping succeeded.
		case R.string.crop_image:
			applyWallpaper();
			break;
		// The picked image is copied to the custom wallpaper path and opened for cropping, without
		// scaling when the wallpaper scrolls or at the screen aspect otherwise; the break then
		// leaves applyWallpaper to the crop result, while errors toast and apply at once.
		case R.string.menu_custom_wallpaper:
			if(resultCode == RESULT_OK) {
				if(data != null) {
					try {
						final String absolutePath = U.getPathFromPickImageResult(this, data);
						if(absolutePath != null) {
							final File wallpaperFile = new File(C.getCustomWallpaperPath(this));
							U.copy(new File(absolutePath), wallpaperFile);
							Intent intent = new Intent(this, CropImage.class);
							intent.putExtra("image-path", wallpaperFile.getAbsolutePath());
							if(P.scrollWallpaper())
								intent.putExtra("scale", false);
							else {
								DisplayMetrics m = getResources().getDisplayMetrics();
								intent.putExtra("aspectX", m.widthPixels);
								intent.putExtra("aspectY", m.heightPixels);
							}
							startActivityForResult(intent, R.string.crop_image);
							break;
						}
						else showToast(R.string.msg105, Toast.LENGTH_LONG);
					}
					catch(Exception e) {
						showToast(e.getMessage(), Toast.LENGTH_LONG);
					}
				}
				applyWallpaper();
			}
			break;
		}
	}

	public static boolean isScreenOn() {
		return screenOn;
	}
	
	/**
	 * Visible means the screen is on and the activity is started.
	 */
	private boolean isVisible() {
		return screenOn && started;
	}
	
	/**
	 * Tells the main board and an in-front folder board the visibility and drawer state, and
	 * realigns the system wallpaper when becoming visible.
	 */
	private void onVisibilityChanged() {
		if(board != null)
			board.onVisibilityChanged(isVisible(), appDrawer != null);
		if(isVisible() && space != null)
			space.adjustSystemWallpaperPosition();
		Board fb = getFrontBoard();
		if(fb != null && fb != board) 
			fb.onVisibilityChanged(isVisible(), appDrawer != null);
	}
	
	/**
	 * Same board notifications as onVisibilityChanged, without the wallpaper realignment.
	 */
	private void onAppDrawerStateChanged() {
		if(board != null)
			board.onVisibilityChanged(isVisible(), appDrawer != null);
		Board fb = getFrontBoard();
		if(fb != null && fb != board) 
			fb.onVisibilityChanged(isVisible(), appDrawer != null);
	}

	/**
	 * Runs one built-in action by id; unknown ids do nothing.
	 */
	public void launchAction(int actionId) {
		switch(actionId) {
		case P.ACTION_EXPAND_NOTI:
			NotiPanelExpander.expand(this);
			// Notification counts are reset only if the service is already bound; this call does
			// not bind it.
			if(notiService != null)
				try {
					notiService.resetAllCounts();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			break;
		case P.ACTION_LOCK_UNLOCK:
			P.setLocked(this, !P.isLocked(this));
			showToast(P.isLocked(this) ? R.string.msg09 : R.string.msg10, Toast.LENGTH_LONG);
			break;
		case P.ACTION_OPEN_DRAWER:
			openAppDrawer();
			break;
		case P.ACTION_OPEN_PREFERENCES:
			onPreferences();
			break;
		case P.ACTION_OPEN_MENU:
			openOptionsMenu();
			break;
		case P.ACTION_LISTEN_VOICE_CMD:
			if(voiceCommand != null)
				voiceCommand.startListening();
			break;
		}
	}
	
	@Override
	public void onGesture(String code) {
		// GESTURE_ACTION runs a built-in action and GESTURE_INTENT launches a stored intent.
		// Vibration and the transition apply only if the launch succeeded.
		switch(P.getGestureType(this, code)) {
		case P.GESTURE_ACTION:
			launchAction(P.getGestureAction(this, code));
			break;
		case P.GESTURE_INTENT:
			Intent intent = P.getGestureIntent(this, code);
			if(intent != null)
				if(U.startActivitySafely(this, null, intent)) {
					if(P.vibrateForGesture(getApplicationContext()))
						((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
					setGestureAnimation(code);
				}
			break;
		}
	}

	/**
	 * Each geo-sensor event maps to gesture code "geo" followed by the event number.
	 */
	@Override
	public void onGeoSensorEvent(int event) {
		onGesture("geo" + event);
	}
	
	/**
	 * The last character of the code picks the entry transition: d enters from the top, u from the
	 * bottom, l from the right, r from the left; other codes keep the default.
	 */
	private void setGestureAnimation(String code) {
		if(code.endsWith("d"))
			overridePendingTransition(R.anim.appear_from_top, android.R.anim.fade_out);
		else if(code.endsWith("u"))
			overridePendingTransition(R.anim.appear_from_bottom, android.R.anim.fade_out);
		else if(code.endsWith("l"))
			overridePendingTransition(R.anim.appear_from_right, android.R.anim.fade_out);
		else if(code.endsWith("r"))
			overridePendingTransition(R.anim.appear_from_left, android.R.anim.fade_out);
	}
	
	/**
	 * Margins are recomputed on every change; a new locale triggers restart.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("SquareHome", "configuration changed"); // for debugging
		super.onConfigurationChanged(newConfig);
		adjustTranslucentDecorMargins();
		if(!newConfig.locale.equals(oldLocale))
			restart();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// P receives the change first so the reads below see the new value.
		P.onSharedPreferenceChanged(sharedPreferences, key);
		// needs re-create
		if(key.equals("tablet") || key.equals("sloped")) {
			restart();
			return;
		}
		else if(key.equals("fullScreen")) {
			fullScreen(P.isFullScreen(this));
			adjustTranslucentDecorMargins();
			refreshSquareSize();
		}
		else if(key.equals("translucentDecor")) {
			restart();
		}
		else if(key.equals("rowNum") || key.equals("marginTop") || key.equals("tileSpacing")) {
			refreshSquareSize();
		}
		else if(key.equals("marginBottom")) {
			applyBottomMargin();
			refreshSquareSize();
		}
		else if(key.equals("hideSearch"))
			updateSearch();
		else if(key.equals("hideAppDrawerButton") || key.equals("appDrawerIcon"))
			updateAppDrawerButton();
		else if(key.equals("scrollWp")) {
			// Wallpaper dimensions are refreshed only while visible.
			if(isVisible()) {
				Wallpaper.setWallpaperDimension(this, P.scrollWallpaper() || Wallpaper.isLiveWallpaper());
				space.adjustSystemWallpaperPosition();
			}
		}
		else if(key.equals("blurWallpaper")) {
			applyWallpaper();
		}
		else if(key.equals("okGoogle")) {
			if(P.useOkGoogle(this))
				hotwordServiceClient.onCreate(this);
			else
				hotwordServiceClient.onDestroy();
		}
		else if(key.equals("voiceCmdOn")) {
			// Turning voice commands on takes effect at once; turning them off waits for a restart
			// on the next resume.
			if(P.useVoiceCommand(this)) {
				voiceCommand = new VoiceCommand(this);
				btnMic.setVisibility(View.VISIBLE);
			}
			else
				restartOnResume();
		}
		// restart
		else if(key.equals("theme") || key.equals("useDifferentTheme") || key.equals("theme.appDrawer"))
			restart();
		else if(key.equals("appDrawerStyle") || key.equals("appDrawerCategorized") || key.equals("iconSizeInAppDrawer"))
			closeAppDrawer(false);
		else if(key.equals("iconSize"))
			onIconSizeChanged();
		else if(key.equals("iconPack")) {
			// The icons are reloaded and the activity restarted even when the pack fails to load,
			// after a toast.
			if(!IconPack.loadIconPack(getApplicationContext(), P.getIconPack(this)))
				showToast(R.string.msg04, Toast.LENGTH_LONG);
			app.reloadAllIcons();
			restart();
		}
		else if(key.equals("grayscaleIcon"))
			restart();
		else if(key.equals("locked")) {
			board.onLockedChanged();
			if(folderSpace.getChildCount() > 0 && !isFolderClosing())
				getFrontBoard().onLockedChanged();
		}
		else if(key.equals("textSize"))
			restart();
		else if(key.equals("customTypeface") || key.equals("font") || key.equals("bold") || key.equals("italic"))
			restart();
		else if(key.equals("customLabel") || key.equals("labelColor") || key.equals("labelShadowColor")) {
			board.onLabelStyleChanged();
			if(folderSpace.getChildCount() > 0 && !isFolderClosing())
				getFrontBoard().onLabelStyleChanged();
		}
		else if(key.equals("customTileStyles") || key.startsWith("tileText1_") || key.startsWith("tileText2_") || key.startsWith("tileBackground_"))
			restart();
		else if(key.equals("t2") || key.equals("t3"))
			hasMTA = null; // clear cache
	}

	/**
	 * Square size is recomputed, and dependants update only when initializeSquareSize reports a
	 * change.
	 */
	private void refreshSquareSize() {
		if(Square.initializeSquareSize(this))
			onSquareSizeChanged();
	}

	private void onSquareSizeChanged() {
		adjustSearchLeftMargin();
		board.onSquareSizeChanged();
		if(folderSpace.getChildCount() > 0 && !isFolderClosing())
			getFrontBoard().onSquareSizeChanged();
	}

	/**
	 * The dock's left padding is 0.3 of a square plus a fortieth; a 200 px square gives 60 + 5 =
	 * 65 px.
	 */
	private void adjustSearchLeftMargin() {
		int left = (int)(Square.getSquareSize() * 0.3f + Square.getSquareSize() / 40.0f);
		dock.setPadding(left, 0, 0, 0);
	}

	private void onIconSizeChanged() {
		board.onIconSizeChanged();
		if(folderSpace.getChildCount() > 0 && !isFolderClosing())
			getFrontBoard().onIconSizeChanged();
	}

	/**
	 * Records the time and refreshes contacts in the main board and an open folder board, but only
	 * once the main board exists.
	 */
	private void onContactsChanged() {
		lastContactsChanged = System.currentTimeMillis();
		if(board != null) {
			board.onContactsChanged();
			if(folderSpace != null && folderSpace.getChildCount() > 0 && !isFolderClosing())
				getFrontBoard().onContactsChanged();
		}
	}

	/**
	 * While locked, only a toast is shown and the shortcut is not added.
	 */
	public void onInstallShortcut(Intent intent) {
		if(P.isLocked(this))
			showToast(R.string.msg09, Toast.LENGTH_LONG);
		else if(board != null)
			board.onInstallShortcut(intent);
	}

	/**
	 * Starts an asynchronous bind when no service is connected or pending and returns the current
	 * handle, so early callers get null; a failed bindService clears the pending flag so a later
	 * call can retry.
	 */
	public static INotiService getNotiService(Context context) {
		if(MainActivity.notiService == null && !bindingNotiService) {
			bindingNotiService = true;
			Intent intent = new Intent(INotiService.class.getName());
			intent.putExtra("com.ss.noti.EXTRA_PACKAGE_NAME", context.getPackageName());
			android.content.pm.ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
			if(service != null) intent.setPackage(service.serviceInfo.packageName); // explicit, as bindService needs from Android 5.0 on
			if(!context.bindService(intent, notiServiceConnection, BIND_AUTO_CREATE))
			    bindingNotiService = false;
		}	
		return notiService;
	}

	public ImageView getVoiceCommandButton() {
		return btnMic;
	}
	
	/**
	 * The same Runnable is reused; while applications are not loaded it reposts itself after the
	 * same delay, for example every 3000 ms from onResume.
	 */
	public void postStartListening(final long delay) {
		if(startListening == null)
			startListening = new Runnable() {
				@Override
				public void run() {
					if(Application.isApplicationsLoaded()) {
						if(voiceCommand != null)
							voiceCommand.startListening();
					}
					else root.postDelayed(this, delay);
				}
			};
		root.postDelayed(startListening, delay);
	}

	/**
	 * Spoken-label lookup goes to the main board only.
	 */
	public Square findSquareBySpokenLabel(String label) {
		return board.findSquareBySpokenLabel(label);
	}
}
