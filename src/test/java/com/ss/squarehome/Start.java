/*
 * Installs sample apps and starts the home activity. It draws the whole window into a bitmap,
 * saves that as target/home.png, then prints the group headings, the tile labels and whether the
 * mic button is visible.
 */
package com.ss.squarehome;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the launcher in its host (see README): a few apps installed, MainActivity launched as the
 * HOME activity; writes target/home.png and prints what the board shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void home() throws Exception {
		Host.installSomeApps();
		MainActivity a = Host.startHome().get();
		View decor = a.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this relies on the started activity's
		// decor view already having a measured size.
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// One second of scheduler time passes before drawing, so work the board posts after start
		// is in the frame.
		Host.later(1000);
		Host.drawFrame(decor, new Canvas(b));
		File out = new File("target/home.png");
		try (FileOutputStream f = new FileOutputStream(out)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		Board board = Host.board(a);
		System.out.println("Board:");
		// Only Label children of the board are printed here as group headings; the tile labels
		// come from Host.labels below.
		for (int i = 0; i < board.getChildCount(); i++)
			if (board.getChildAt(i) instanceof Label)
				System.out.println("  group '" + ((TextView) board.getChildAt(i)).getText() + "'");
		for (String s : Host.labels(a))
			System.out.println("  tile " + s);
		System.out.println("Dock: search, app drawer, mic " + (a.findViewById(R.id.btnMic).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		System.out.println("Screen written to " + out.getAbsolutePath());
	}
}
