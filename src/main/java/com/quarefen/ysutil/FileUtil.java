/*
 * Static helpers for making folders, capping a bitmap's width, and decoding large image files
 * without loading them whole. getBitmapFromLargeWidth decodes through getBitmapFromLargeHeight
 * with height 0, so only width limits the sampling. It then scales to the exact width and can mask
 * the result to a circle.
 */
package com.quarefen.ysutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.File;

public class FileUtil {

	//创建文件夹及其上级文件夹
	public static boolean createFolders(String path) {
		File folder = new File(path);
		// An existing path, even a plain file, gives true without calling mkdirs.
		return folder.exists() || folder.mkdirs();
	}

	// A bitmap wider than width is scaled down to exactly width, its height in proportion.
	public static Bitmap getsmallBitmapUseWidth(Bitmap bitmap, int width) {
		if (bitmap == null || bitmap.getWidth() <= width)
			return bitmap;
		// Example: 1000x600 to width 500 gives 600*500/1000 = 300; multiplying before dividing
		// keeps the ratio from truncating.
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	// Decodes the file scaled to exactly width wide; with circle, the middle width x width of it
	// clipped to a circle, transparent outside.
	public static Bitmap getBitmapFromLargeWidth(String path, int width, boolean circle, Context context) {
		// With height 0 the sampling loop checks width alone, so the decoded bitmap stays at least
		// width wide before the exact scale below.
		Bitmap bitmap = getBitmapFromLargeHeight(path, width, 0);
		if (bitmap == null)
			return null;
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (!circle)
			return bitmap;
		Bitmap round = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(round);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The disc is drawn first so that SRC_IN keeps bitmap pixels only inside it, leaving the
		// corners transparent.
		canvas.drawCircle(width / 2f, width / 2f, width / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The offset centres the bitmap vertically: a 100x200 bitmap gets -50, cutting 50 from top
		// and bottom, while a 100x50 one gets 25, leaving bands above and below.
		canvas.drawBitmap(bitmap, 0, (width - height) / 2f, paint);
		return round;
	}

	// Decodes the file with the largest power-of-two inSampleSize that keeps it at least
	// width wide and height tall, so a large file is never loaded whole.
	public static Bitmap getBitmapFromLargeHeight(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A bounds-only decode loads no pixels; non-positive sizes mean the file is missing or not
		// a decodable image.
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int sampleSize = 1;
		// Example: 1600x1200 with width 400 and height 0 doubles to 2 (800 wide), then to 4 (400
		// wide), and stops because 8 would give 200.
		while (options.outWidth / (sampleSize * 2) >= width
				&& options.outHeight / (sampleSize * 2) >= height)
			sampleSize *= 2;
		// Must be reset, or the second decode would again return only bounds and no bitmap.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
