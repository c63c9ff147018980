/*
 * Drives the home activity's wallpaper dialog under Robolectric with native graphics, then stands
 * in for the system by answering each activity request by hand. chooseWallpaper picks a dialog
 * item by index; the tests show 0 as theme, 1 as custom and 2 as system. For a custom image the
 * calls must come in this order: chooseWallpaper starts the GET_CONTENT request, pick answers it
 * and returns the crop request, and crop runs CropImage and hands its result back. painted then
 * renders what the root draws, so pixels can be checked. The system case swaps the window session
 * to record the offsets the launcher sends.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.IWindowSession;
import android.view.Window;
import android.view.WindowManager;

import com.ss.cropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

/** Theme, custom (picked, copied, cropped, blurred) and system wallpaper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

	/** Long-press menu of the board (context_wallpaper), reached through the options menu. */
	private static void chooseWallpaper(MainActivity a, int item) {
		// Runs the menu_wallpaper options item as if it were tapped. The dialog it opens is the
		// latest dialog, and clickOnItem selects by list position. Host.idle lets the work that
		// the click posts run before the caller checks anything.
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.string.menu_wallpaper, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		Host.idle();
	}

	/** A picture file: left half red, right half blue. */
	private static File picture(String name, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.RED);
		// drawColor fills the whole bitmap red, then the clip limits the blue fill to x from w/2
		// to w. For 400x200 that gives red in columns 0 to 199 and blue in 200 to 399.
		c.clipRect(w / 2, 0, w, h);
		c.drawColor(Color.BLUE);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			// PNG is lossless, so the red and blue values survive exactly; the quality argument
			// does not matter for PNG.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	/** Picks the file as the image picker answers; returns the request that follows, or null. */
	private static IntentForResult pick(MainActivity a, Uri uri) {
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
		// Answering with the same intent delivers onActivityResult for the request that was
		// started, with the file's Uri as the data.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
		Host.idle();
		// This is the crop request when the answer was accepted, and null when the app started
		// nothing, as in the failed-pick test.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Runs CropImage on the request as Android would and hands its result back. */
	private static void crop(MainActivity a, IntentForResult r) {
		CropImage ci = Robolectric.buildActivity(CropImage.class, r.intent).setup().get();
		// setup runs CropImage through create, start and resume. If it finished itself there (for
		// example on an unreadable file), save is skipped and whatever result it set is passed
		// back as it stands.
		if (!ci.isFinishing())
			ci.findViewById(R.id.save).performClick();
		shadowOf(a).receiveResult(r.intent, shadowOf(ci).getResultCode(), shadowOf(ci).getResultIntent());
		Host.idle();
	}

	/** The wallpaper that the root paints behind the board. */
	private static Bitmap painted(MainActivity a) {
		RootLayout root = (RootLayout) a.findViewById(R.id.root);
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The first draw goes through Host.drawFrame. The bitmap is then cleared so that it holds
		// only the output of root.drawTo.
		Host.drawFrame(root, new Canvas(b));
		b.eraseColor(0);
		root.drawTo(new Canvas(b));
		return b;
	}

	@Test
	public void customImageIsCroppedToTheScreenAndBlurred() throws Exception {
		Host.installSomeApps();
		MainActivity a = Host.startHome().get();
		// Scrolling is turned off so the painted wallpaper is not shifted, and checks at the
		// screen's middle line up with the picture.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean(P.KEY_SCROLL_WALLPAPER, false).commit();
		chooseWallpaper(a, 1);
		assertEquals(P.WALLPAPER_CUSTOM, P.getWallpaper(a));
		// The 400x200 picture has a 2:1 ratio, so the crop request must carry the screen's own
		// ratio instead.
		IntentForResult r = pick(a, Uri.fromFile(picture("pic.png", 400, 200)));
		int sw = a.getResources().getDisplayMetrics().widthPixels, sh = a.getResources().getDisplayMetrics().heightPixels;
		// aspectX and aspectY are the screen's pixel sizes. The saved file's width and height must
		// therefore have the same ratio, within 0.01.
		assertEquals(sw, r.intent.getIntExtra("aspectX", 0));
		assertEquals(sh, r.intent.getIntExtra("aspectY", 0));
		crop(a, r);
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the bounds are decoded, which reads the size without loading the pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(C.getCustomWallpaperPath(a), o);
		assertEquals((float) sw / sh, (float) o.outWidth / o.outHeight, 0.01f);
		Bitmap b = painted(a);
		int mid = b.getWidth() / 2, y = b.getHeight() / 2;
		// Pixels 6 to either side of the middle must still be nearly pure red and pure blue (above
		// 240). So the seam between the halves lands at the screen's center, and nothing is
		// blurred yet.
		assertTrue(Color.red(b.getPixel(mid - 6, y)) > 240 && Color.blue(b.getPixel(mid + 6, y)) > 240);
		// blurred on a worker thread: the halves run into each other
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean(P.KEY_BLUR_WALLPAPER, true).commit();
		// settle waits until blue has bled into the red side. That can only happen after the
		// blurred copy from the worker thread reaches the paint.
		Host.settle(() -> Color.blue(painted(a).getPixel(mid - 6, y)) > 40);
		// The bleed must go both ways: red now shows on the blue side too.
		assertTrue(Color.red(painted(a).getPixel(mid + 6, y)) > 40);
	}

	@Test
	public void systemWallpaperFollowsTheBoardAndThemeComesBack() throws Exception {
		Host.installSomeApps();
		// four groups of big tiles: a board wider than the screen
		StringBuilder g = new StringBuilder("{\"groups\":[");
		for (int i = 0; i < 4; i++)
			g.append(i > 0 ? "," : "").append("{\"squares\":[{\"type\":0,\"cmp\":\"com.example.notes/.Main\",\"w\":2,\"h\":2}]}");
		// Four groups of 2x2 tiles are saved as the board file before start, so the board that
		// loads is wider than the screen and can scroll.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "board").toPath(), (g + "]}").getBytes());
		MainActivity a = Host.startHome().get();
		// P caches this value in a static field that outlives a test: a change passes it on
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean(P.KEY_SCROLL_WALLPAPER, false).commit();
		// Committing false first makes this commit a real change even if true was already stored,
		// so change listeners fire.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean(P.KEY_SCROLL_WALLPAPER, true).commit();
		// the window manager's side of WallpaperManager.setWallpaperOffsets
		final List<Float> offsets = new ArrayList<Float>();
		// The real session is kept so that every call except setWallpaperPosition still goes
		// through to it.
		final Object session = ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "getWindowSession");
		ReflectionHelpers.setStaticField(ShadowWindowManagerGlobal.class, "windowSession", Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IWindowSession.class }, (p, m, args) -> {
					if (!m.getName().equals("setWallpaperPosition")) return m.invoke(session, args);
					// For setWallpaperPosition, args[1] is the x offset; only x is recorded.
					offsets.add((Float) args[1]);
					return null;
				}));
		chooseWallpaper(a, 2);
		assertEquals(P.WALLPAPER_SYSTEM, P.getWallpaper(a));
		// System mode must let the system wallpaper show through the window.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The started activity is a chooser whose wrapped intent is ACTION_SET_WALLPAPER.
		assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Space space = (Space) a.findViewById(R.id.space);
		// range is the largest scroll: content width minus viewport width.
		int range = space.getChildAt(0).getWidth() - space.getWidth();
		assertTrue(range > 0);
		space.scrollTo(range / 4, 0);
		Host.idle();
		// The offset is the scroll divided by range. For example, with a range of 800 a scroll of
		// 200 must send 0.25.
		assertEquals(0.25f, offsets.get(offsets.size() - 1), 0.01f);
		chooseWallpaper(a, 0);
		assertEquals(P.WALLPAPER_THEME, P.getWallpaper(a));
		// Theme mode clears the flag and gives the root its own background again.
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		assertNotNull(a.findViewById(R.id.root).getBackground());
		// the theme's wallpaper leaves the system wallpaper where it is
		int sent = offsets.size();
		space.scrollTo(range / 2, 0);
		Host.idle();
		assertEquals(sent, offsets.size());
	}

	@Test
	public void failedPicksKeepTheThemeWallpaper() throws Exception {
		// No apps are installed here; only the wallpaper flow matters.
		MainActivity a = Host.startHome().get();
		chooseWallpaper(a, 1);
		// canceled picker: nothing to crop
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// A cancelled pick carries no data, so no crop request may follow.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		Host.idle();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		// a picker answer that names no file
		chooseWallpaper(a, 1);
		// An http Uri names no local file: no crop request starts, and msg105 is toasted.
		assertNull(pick(a, Uri.parse("http://example.com/p.png")));
		assertEquals(a.getString(R.string.msg105), ShadowToast.getTextOfLatestToast());
		// a file that is no image: CropImage gives up, the theme wallpaper stays
		File txt = new File(a.getCacheDir(), "note.txt");
		Files.write(txt.toPath(), "no image".getBytes());
		chooseWallpaper(a, 1);
		// CropImage cannot decode text and finishes during setup. The root keeps its theme
		// background.
		crop(a, pick(a, Uri.fromFile(txt)));
		assertNotNull(a.findViewById(R.id.root).getBackground());
	}
}
