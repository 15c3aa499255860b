package com.lorvetix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Scales picked photos down before they are shown and uploaded.
 */
public class ImageUtils {

	/** Size a photo is scaled down to when the caller gives none. */
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;

	public static Bitmap getSmallBitmap(String path) {
		return getSmallBitmap(path, WIDTH, HEIGHT);
	}

	/**
	 * Decodes the image at path halved as often as it stays at least width x height, so a large
	 * photo costs little memory.
	 */
	public static Bitmap getSmallBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Only the size is read here. An undecodable file leaves outWidth at -1, so the loop does
		// not run.
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Example: a 3264x2448 photo for 480x800 halves once to 1632x1224. Halving again would
		// give 612 rows, under 800, so sampleSize is 2.
		while (options.outWidth / (sampleSize * 2) >= width
				&& options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		// Null when the file cannot be decoded.
		return BitmapFactory.decodeFile(path, options);
	}

	/** Saves the bitmap to path, as PNG when the name ends in .png and as JPEG otherwise. */
	public static void write(Bitmap bitmap, String path) throws IOException {
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try (OutputStream out = new FileOutputStream(path)) {
			// Quality 80 applies to JPEG. PNG is lossless and ignores it.
			bitmap.compress(format, 80, out);
		}
	}
}
