/*
 * Robolectric tests for ImageDownLoader and MemoryLruCache, using bitmaps built in memory, PNG
 * files in a temporary folder, and a local HTTP server for downloads. Download tests pump the main
 * looper until the listener has run there, then poll the memory cache for the work the loader
 * finishes afterwards. The server, when one was started, is stopped after each test.
 */
package com.quarefen.imgcash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageDownLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test, so each test gets its own loader rather than the shared
	 * one.
	 */
	private final ImageDownLoader loader = new ImageDownLoader();
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	private static Bitmap bitmap(int w, int h) {
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * PNG is lossless, so the quality of 100 has no effect here.
	 */
	private static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap(w, h).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private String file(String name, int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path(name))) {
			out.write(png(w, h));
		}
		return path(name);
	}

	// Serves an 800x400 PNG at /a.png on 127.0.0.1; any other path answers 404.
	private String serve() throws Exception {
		byte[] image = png(800, 400);
		// Port 0 lets the system pick a free port, read back on the return line.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/a.png");
			// Length -1 sends the 404 with no body; for 200 the exact byte count is declared
			// before writing.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
			if (found)
				exchange.getResponseBody().write(image);
			// Closing ends the exchange; without it the client would keep waiting for the
			// response.
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static void assertSize(int w, int h, Bitmap bitmap) {
		assertEquals(w + "x" + h, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	@Test
	public void sharedLoaderIsDroppedByClearCache() {
		ImageDownLoader shared = ImageDownLoader.getShareImageDownLoader();
		assertSame(shared, ImageDownLoader.getShareImageDownLoader());
		shared.addBitmapToMemoryCache("k", bitmap(4, 4));
		// clearCache is expected to empty the memory cache and to drop the shared instance, so the
		// getter builds a new loader with none of the old entries.
		shared.clearCache();
		assertNull(shared.getBitmapFromMemCache("k"));
		shared.clearCache();
		ImageDownLoader fresh = ImageDownLoader.getShareImageDownLoader();
		assertNotSame(shared, fresh);
		assertNull(fresh.getBitmapFromMemCache("k"));
	}

	@Test
	public void memoryCacheKeepsTheFirstBitmapOfAKeyAndEvictsInKB() {
		Bitmap first = bitmap(4, 4);
		loader.addBitmapToMemoryCache("k", first);
		// A second put under the same key is expected to leave the first bitmap in place.
		loader.addBitmapToMemoryCache("k", bitmap(8, 8));
		// A null bitmap is expected to be skipped rather than cached.
		loader.addBitmapToMemoryCache("none", null);
		assertSame(first, loader.getBitmapFromMemCache("k"));
		assertNull(loader.getBitmapFromMemCache("none"));

		// 32 x 32 ARGB_8888 is 4 KB: three of them pass 10 KB, and the least recently used goes.
		MemoryLruCache cache = new MemoryLruCache(10);
		cache.put("a", bitmap(32, 32));
		cache.put("b", bitmap(32, 32));
		// Reading a makes b the least recently used, so adding c (12 KB in all) evicts b.
		cache.get("a");
		cache.put("c", bitmap(32, 32));
		assertNull(cache.get("b"));
		assertNotNull(cache.get("a"));
	}

	@Test
	public void downloadImageCallsTheListenerThenSavesAndCaches() throws Exception {
		// The save path sits under folders that don't exist yet, so the download must create them.
		String url = serve(), save = path("new/dir/a.png");
		Object[] got = download(save, url + "a.png");
		// The listener gets the 800x400 download scaled to width 500.
		assertSize(500, 250, (Bitmap) got[0]);
		assertEquals(save, got[1]);
		long deadline = System.currentTimeMillis() + 10000;
		// The loader's pool saves and caches after calling the listener, so the cache is polled
		// for up to 10 seconds.
		while (loader.getBitmapFromMemCache(save) == null && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		// The cache holds the requested 100x50 size, while the file keeps the 500x250 download.
		assertSize(100, 50, loader.getBitmapFromMemCache(save));
		assertSize(500, 250, BitmapFactory.decodeFile(save));

		String missing = path("missing/b.png");
		// b.png answers 404: the listener still runs, with a null bitmap, and no file is written.
		got = download(missing, url + "b.png");
		assertNull(got[0]);
		assertEquals(missing, got[1]);
		assertFalse(new File(missing).exists());
	}

	// Runs the main looper until the listener has been called there, and gives what it got.
	private Object[] download(String save, String url) throws Exception {
		// Slot 2 is written last, so once it is set the other two already hold the listener's
		// arguments.
		Object[] got = new Object[3];
		loader.downloadImage(save, url, 100, 50, (bitmap, path) -> {
			got[0] = bitmap;
			got[1] = path;
			got[2] = Looper.myLooper();
		});
		long deadline = System.currentTimeMillis() + 10000;
		while (got[2] == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checks that the listener ran on the main looper and not on a worker thread.
		assertSame(Looper.getMainLooper(), got[2]);
		return got;
	}

	@Test
	public void getBitmapFormUrlDownloadsWholeOrScaledToWidth500() throws Exception {
		String url = serve();
		// getBitmapFormUrl keeps the full 800x400, while the forabs variant caps the width at 500.
		assertSize(800, 400, loader.getBitmapFormUrl(url + "a.png"));
		assertSize(500, 250, loader.getBitmapFormUrlforabs(url + "a.png"));
		assertNull(loader.getBitmapFormUrl(url + "b.png"));
		assertNull(loader.getBitmapFormUrlforabs(url + "b.png"));
	}

	@Test
	public void savaBitmapWritesANewFileOnly() throws Exception {
		String path = path("new/dir/a.png"), none = path("none/b.png");
		loader.savaBitmap(path, bitmap(10, 10));
		// A second save to an existing path is expected to leave the 10x10 file unchanged.
		loader.savaBitmap(path, bitmap(20, 20));
		assertSize(10, 10, BitmapFactory.decodeFile(path));
		loader.savaBitmap(none, null);
		assertFalse(new File(none).exists());
	}

	@Test
	public void showCacheBitmapComesFromMemoryThenFile() throws Exception {
		Bitmap held = bitmap(4, 4);
		loader.addBitmapToMemoryCache("held", held);
		assertSame(held, loader.showCacheBitmap("held"));
		String small = file("small.png", 300, 200), large = file("large.png", 1000, 600);
		// A file at most 500 wide loads as it is; a wider one is scaled to width 500 and cached
		// under its path.
		assertSize(300, 200, loader.showCacheBitmap(small));
		assertSize(500, 300, loader.showCacheBitmap(large));
		assertSize(500, 300, loader.getBitmapFromMemCache(large));
		assertNull(loader.showCacheBitmap(path("missing.png")));
	}

	@Test
	public void showCacheFormlocalCircleGivesASquareOfWidth() throws Exception {
		// A wide file gives a square too: its middle, clipped round.
		String path = file("a.png", 400, 200);
		// A 400x200 file at width 100 gives a 100x100 square, which is also cached under the path.
		Bitmap round = loader.showCacheFormlocalCircle(path, 100, context);
		assertSize(100, 100, round);
		assertSame(round, loader.getBitmapFromMemCache(path));
		assertNull(loader.showCacheFormlocalCircle(path("missing.png"), 100, context));
	}

	@Test
	public void showCacheFromBigBitmapScalesToWidth() throws Exception {
		String path = file("a.png", 1600, 1200);
		// 1600x1200 is sampled down to 400 wide, then scaled to exactly 400, keeping 4:3.
		assertSize(400, 300, loader.showCacheFromBigBitmap(path, 400, context));
		assertSize(400, 300, loader.getBitmapFromMemCache(path));
	}

	@Test
	public void showCacheFromforcameraBitmapSamplesByPowersOfTwo() throws Exception {
		String path = file("a.png", 1600, 1200), other = file("b.png", 1600, 1200);
		// With minimums 400x300, sampling 1600x1200 by 4 gives exactly 400x300.
		assertSize(400, 300, loader.showCacheFromforcameraBitmap(path, 400, 300));
		assertSize(400, 300, loader.getBitmapFromMemCache(path));
		// A minimum width of 500 stops the sampling at 2, since 4 would give 400, so the result is
		// 800x600 with no further scaling.
		assertSize(800, 600, loader.showCacheFromforcameraBitmap(other, 500, 300));
		assertNull(loader.showCacheFromforcameraBitmap(path("missing.png"), 400, 300));
	}
}
