/*
 * Runs the shared loader end to end: it starts a download whose listener runs on the main looper,
 * then reads the saved path back through showCacheBitmap once the loader's pool has finished.
 */
package com.quarefen.imgcash;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The README's example: downloads -Durl to -Dsave as an app does, on Robolectric's main looper.
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		String url = System.getProperty("url"), save = System.getProperty("save");
		ImageDownLoader loader = ImageDownLoader.getShareImageDownLoader();
		// A one-element array lets the lambda set a flag, since captured locals must be
		// effectively final.
		boolean[] called = new boolean[1];
		loader.downloadImage(save, url, 100, 100, (bitmap, path) -> {
			called[0] = true;
			System.out.println("listener: " + describe(bitmap) + " " + path);
		});
		long deadline = System.currentTimeMillis() + 30000;
		// Robolectric runs tasks posted to the main looper only when it is idled, so the listener
		// fires inside this loop; after 30 seconds the run goes on regardless.
		while (!called[0] && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Lets the pool save and cache the download before asking for it.
		loader.getThreadPool().shutdown();
		loader.getThreadPool().awaitTermination(30, TimeUnit.SECONDS);
		System.out.println("showCacheBitmap: " + describe(loader.showCacheBitmap(save)));
	}

	private static String describe(Bitmap bitmap) {
		return bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight();
	}
}
