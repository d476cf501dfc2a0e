/*
 * Static resizing helpers: one scales to a fixed size, the other loads a file and, through
 * FileUtil, caps its width at 500 while keeping its aspect ratio.
 */
package com.quarefen.imgcash;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quarefen.ysutil.FileUtil;

public class WallpaperUtil {

	// A w x h copy; the source stays as it is.
	public static Bitmap ScaleBitmap(Bitmap bitmap, int w, int h) {
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	// Loads the file at path scaled down to width 500, as a download is.
	public static Bitmap ScaleCacheBitmapForPath(String path) {
		// A file that fails to decode gives null, which getsmallBitmapUseWidth hands straight
		// back.
		return FileUtil.getsmallBitmapUseWidth(BitmapFactory.decodeFile(path), 500);
	}
}
