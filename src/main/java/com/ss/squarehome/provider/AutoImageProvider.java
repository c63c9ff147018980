/*
 * Serves cropped copies of recent device pictures to the auto-image tiles through a query and
 * openFile pair. query reads the size, pickRecentPicture chooses a MediaStore image, and makeCopy
 * writes or reuses a JPEG named after the image id and size; the answer names that file. The same
 * id and size always map to one file, so a repeated pick costs only a timestamp update, and
 * deleteOldImages relies on that timestamp. The provider's write operations are refused.
 */
package com.ss.squarehome.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.ss.squarehome.U;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Pictures of the "auto image" tiles. A query of CONTENT_URI with the parameters "w" and "h"
 * picks one of the newest pictures of the device (MediaStore) at random and answers one row
 * (COLUMN_NAME) naming a copy of it cropped to w by h, kept in the app's files dir; the copy is
 * read through openFile of CONTENT_URI/name. Copies not used for a day are deleted by
 * deleteOldImages.
 */
public class AutoImageProvider extends ContentProvider {
	public static final String AUTHORITY = "com.ss.squarehome.provider.AutoImageProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final String COLUMN_NAME = "name";

	private static final String DIR = "autoImages";
	// Pictures are chosen among the newest RECENT ones.
	private static final int RECENT = 30;
	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long MAX_AGE = 24 * 60 * 60 * 1000L;

	private static File getDir(Context context) {
		return new File(context.getFilesDir(), DIR);
	}

	/**
	 * Deletes the copies that were not shown for a day.
	 */
	public static void deleteOldImages(Context context) {
		File[] files = getDir(context).listFiles();
		if (files == null) return;
		long now = System.currentTimeMillis();
		for (File file : files) {
			if (now - file.lastModified() > MAX_AGE) file.delete();
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Missing or non-numeric parameters become 0 and are passed on unchanged into the copy's
		// name and size, e.g. 42_0x0.jpg.
		int w = parseInt(uri.getQueryParameter("w"));
		int h = parseInt(uri.getQueryParameter("h"));
		MatrixCursor result = new MatrixCursor(new String[] { COLUMN_NAME });
		String[] picture = pickRecentPicture();
		if (picture != null) {
			File copy = makeCopy(picture[0], picture[1], w, h);
			// No row is added when no picture is readable or the copy could not be made, so the
			// caller finds an empty cursor.
			if (copy != null) result.addRow(new Object[] { copy.getName() });
		}
		return result;
	}

	private static int parseInt(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * {id, file path} of one of the newest pictures, or null when there is none.
	 */
	private String[] pickRecentPicture() {
		ArrayList<String[]> pictures = new ArrayList<String[]>();
		Cursor c = null;
		try {
			c = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA },
					MediaStore.Images.Media.MIME_TYPE + " LIKE ?", new String[] { "image/%" },
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (c != null) {
				// Rows whose path is missing or unreadable are skipped and do not count toward
				// RECENT, so up to 30 readable pictures are collected from the newest down.
				while (c.moveToNext() && pictures.size() < RECENT) {
					String path = c.getString(1);
					if (path != null && new File(path).canRead())
						pictures.add(new String[] { c.getString(0), path });
				}
			}
		} catch (Exception e) {
			// No media store or no permission to read it.
			e.printStackTrace();
		} finally {
			if (c != null) c.close();
		}
		return pictures.size() > 0 ? pictures.get(U.pickRandom(pictures.size())) : null;
	}

	/**
	 * The copy of the picture cropped to w by h, made when it does not exist yet; its time is
	 * renewed on every use.
	 */
	private File makeCopy(String id, String path, int w, int h) {
		File dir = getDir(getContext());
		// For example id 42 at 300 by 150 gives 42_300x150.jpg, a plain name that openFile
		// accepts.
		File copy = new File(dir, id + "_" + w + "x" + h + ".jpg");
		if (!copy.exists()) {
			Bitmap b = U.unweightAndCrop(U.loadBitmapWithSampling(path, w, h, null), w, h, true);
			// Decoding or cropping failed: nothing is written and the query answers no row.
			if (b == null) return null;
			dir.mkdirs();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(copy);
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (IOException e) {
				e.printStackTrace();
				// The partly written file is removed so a later query does not reuse it as an
				// existing copy.
				copy.delete();
				return null;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {}
				}
			}
		}
		// The time is set also for a copy that already existed, so deleteOldImages removes only
		// copies no query asked for within MAX_AGE.
		copy.setLastModified(System.currentTimeMillis());
		return copy;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String name = uri.getLastPathSegment();
		// Only plain names inside the images dir are served: a slash or a leading dot, such as
		// "..", is refused before the name is joined to the dir.
		if (name == null || name.contains("/") || name.startsWith("."))
			throw new FileNotFoundException(uri.toString());
		File file = new File(getDir(getContext()), name);
		if (!file.exists()) throw new FileNotFoundException(uri.toString());
		// Opened read-only whatever mode the caller asks for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return uri.getLastPathSegment() != null ? "image/jpeg" : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
