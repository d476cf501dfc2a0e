/*
 * Loads bitmaps from the network or from local files and keeps them in one process-wide memory
 * cache keyed by file path. downloadImage hands the fetch to a pool of four threads, and the
 * worker calls getBitmapFormUrlforabs. The worker posts the result through a Handler so the
 * listener runs on the caller's thread, then writes the bitmap as a PNG to savePath and caches a
 * scaled copy under that path. The showCache methods check the memory cache first, then decode the
 * file at the path and cache the result. clearCache drops the cache, the shared instance and the
 * pool, and after that memory lookups return null.
 */
package com.quarefen.imgcash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quarefen.ysutil.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownLoader {
	private String TAG = "ImageDownLoader";
	

	private static ImageDownLoader shareImageDownLoader;

	/**
	 * Creates the shared instance lazily, and every call takes the class lock so only one instance
	 * is built.
	 */
	public static ImageDownLoader getShareImageDownLoader() {
		synchronized (ImageDownLoader.class) {
			if (shareImageDownLoader == null) {
				shareImageDownLoader = new ImageDownLoader();
			}
			return shareImageDownLoader;
		}
	}

	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 3; // 3MB
	private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB

	

	private ExecutorService mImageThreadPool = null;

	private MemoryLruCache mMemoryCache;

	public ImageDownLoader() {
		// Sizes are in kilobytes, and the cache gets the larger of one eighth of the heap and 3
		// MB; a 256 MB heap gives 262144 / 8 = 32768 KB, which beats 3072 KB.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize = maxMemory / 8 > DEFAULT_MEM_CACHE_SIZE / 1024 ? maxMemory / 8
				: DEFAULT_MEM_CACHE_SIZE / 1024;
		mMemoryCache = new MemoryLruCache(cacheSize);
	}

	/**
	 * Counts pixel bytes as row bytes times height, so a 500x400 ARGB_8888 bitmap gives 2000 * 400
	 * = 800000.
	 */
	private int getBitmapCount(Bitmap bmp) {
		return bmp.getRowBytes() * bmp.getHeight();
	}

	public void clearCache() {
		if(mMemoryCache != null){
			mMemoryCache.evictAll();
			mMemoryCache = null;
			shareImageDownLoader = null;
			if (mImageThreadPool != null)
				mImageThreadPool.shutdown();
			mImageThreadPool = null;
		}
		
	}

	/**
	 * Uses double-checked creation, so the pool is only built when first needed; at most four
	 * downloads run at once and the rest queue.
	 */
	public ExecutorService getThreadPool() {
		if (mImageThreadPool == null) {
			synchronized (ExecutorService.class) {
				if (mImageThreadPool == null) {
					mImageThreadPool = Executors.newFixedThreadPool(4);
				}
			}
		}
		return mImageThreadPool;
	}

	
  //普通的图片添加到内存  
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		try {
			// Only stores a bitmap when the key is absent, so the first bitmap cached for a path
			// stays; a null bitmap is never stored.
			if (getBitmapFromMemCache(key) == null) {
				if (bitmap != null)
					mMemoryCache.put(key, bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	//从内存中获取图片
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache == null ? null : mMemoryCache.get(key);
	}

	//下载图片 
	public Bitmap downloadImage(final String savePath, final String netUrl,final int w,final int h,
			final onImageLoaderListener listener) {
		// The no-argument Handler binds to the calling thread's Looper, so downloadImage must be
		// called from a thread that has one; the listener receives null when the fetch fails.
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				listener.onImageLoader((Bitmap) msg.obj, savePath);
			}
		};

		getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = getBitmapFormUrlforabs(netUrl);
				Message msg = handler.obtainMessage();
				msg.obj = bitmap;
				// The listener is notified before the file is written, so the file may not exist
				// yet when the callback runs.
				handler.sendMessage(msg);
				if (bitmap == null)
					return;
				try {
					savaBitmap(savePath, bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Only the copy in memory is scaled to w by h; the file keeps the downloaded size.
				bitmap = WallpaperUtil.ScaleBitmap(bitmap, w, h);
				addBitmapToMemoryCache(savePath, bitmap);
			}
		});

		// The result is only delivered through the listener; this method itself returns nothing
		// useful.
		return null;

	}

	public void savaBitmap(String fileName, Bitmap bitmap) throws IOException {
		if (bitmap == null)
			return;
		// Takes everything before the last slash as the folder; a name with no slash makes the
		// index -1, and substring then throws.
		String savafolder = fileName.substring(0,
				fileName.lastIndexOf("/"));
		try {
			FileUtil.createFolders(savafolder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		File file = new File(fileName);
		// An existing file is never overwritten, so a later download for the same path keeps the
		// old image.
		if (!file.exists()) {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} catch (IOException e) {
				// Removes the partial file so that the exists check does not treat it as finished
				// later.
				file.delete();
				throw e;
			} finally {
				fos.close();
			}
		}
	}

	public Bitmap showCacheBitmap(String path) {
		if(getBitmapFromMemCache(path) != null)
			return getBitmapFromMemCache(path);
		else{
			if (new File(path).exists()) {
				Bitmap bitmap = WallpaperUtil.ScaleCacheBitmapForPath(path);
				if (bitmap != null)
					addBitmapToMemoryCache(path, bitmap);
				return bitmap;
			}
		}
		return null;
	}
	
	public Bitmap showCacheFormlocalCircle(String path,int wid,Context context) {
		if(getBitmapFromMemCache(path)!= null)
			return getBitmapFromMemCache(path);
		else{
			if (new File(path).exists()) {
				Log.e("caijian", "url=="+path);					
				Bitmap bitmap = FileUtil.getBitmapFromLargeWidth(path,wid,true,context);
				// If the decoded bitmap is already recycled, the file is decoded again with the
				// width plus one.
				if(bitmap != null&&bitmap.isRecycled()){
					bitmap = null;
					bitmap = FileUtil.getBitmapFromLargeWidth(path,wid+1,true,context);
				}
				if (bitmap != null)
					addBitmapToMemoryCache(path, bitmap);
				return bitmap;
			}
		}
		return null;
	}
	
	public Bitmap showCacheFromBigBitmap(String path,int wid,Context context) {
		if(getBitmapFromMemCache(path) != null)
			return getBitmapFromMemCache(path);
		else{
			if (new File(path).exists()) {
				Bitmap bitmap = FileUtil.getBitmapFromLargeWidth(path,wid,false,context);
				if(bitmap != null&&bitmap.isRecycled()){
					bitmap = null;
					bitmap = FileUtil.getBitmapFromLargeWidth(path,wid+1,false,context);
				}
				if (bitmap != null)
					addBitmapToMemoryCache(path, bitmap);
				return bitmap;
			}
		}
		return null;
	}
	
	public Bitmap showCacheFromforcameraBitmap(String path,int wid,int height) {
		if(getBitmapFromMemCache(path)!= null)
			return getBitmapFromMemCache(path);
		else{
			if (new File(path).exists()) {
				 Bitmap bitmap = FileUtil.getBitmapFromLargeHeight(path,wid,height);
				// The result goes in without a null check; addBitmapToMemoryCache skips null on
				// its own.
				addBitmapToMemoryCache(path,bitmap);
				return bitmap;
			}

		}
		return null;
	}

	/**
	 * Uses 10-second connect and read timeouts, and any exception yields null.
	 */
	public Bitmap getBitmapFormUrl(String url) {
		Bitmap bitmap = null;
		HttpURLConnection con = null;
		try {
			URL mImageUrl = new URL(url);
			con = (HttpURLConnection) mImageUrl.openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setDoInput(true);
			con.setDoOutput(false);
			bitmap = BitmapFactory.decodeStream(con.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null)
				con.disconnect();
		}
		return bitmap;
	}

	// Downloads and scales the image down to a width of 500, retrying once after running out of memory
	public Bitmap getBitmapFormUrlforabs(String url) {
		Bitmap bitmap = null;
		HttpURLConnection con = null;
		InputStream in = null;
		Log.e("url", "========"+url);
		try {
			URL mImageUrl = new URL(url);
			con = (HttpURLConnection) mImageUrl.openConnection();
			con.setRequestMethod("GET");
			con.setReadTimeout(30000);
			// For any status other than 200 the input stream stays null.
			if(con.getResponseCode() == 200)
			in = con.getInputStream();
			try{
				bitmap = BitmapFactory.decodeStream(in);
	 			bitmap = FileUtil.getsmallBitmapUseWidth(bitmap, 500);	
			}catch(OutOfMemoryError e){
				e.printStackTrace();
				// The retry opens a fresh stream from the URL; if it runs out of memory again,
				// bitmap keeps whatever value it held when the error struck.
				System.gc();
				try {
					in.close();
					in = mImageUrl.openStream();
					bitmap = BitmapFactory.decodeStream(in);
					bitmap = FileUtil.getsmallBitmapUseWidth(bitmap, 500);
				} catch (java.lang.OutOfMemoryError oe) {					
					System.gc();
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Disconnects and closes the stream on every path, success or failure.
			if (con != null)
				con.disconnect();
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				in = null;
			}
		}
		return bitmap;
	}

	/**
	 * Called on the Handler's thread with the fetched bitmap, or null, plus the path it is saved
	 * under.
	 */
	public interface onImageLoaderListener {
		/**
		* 图片下载过程监听接口
		*/
		void onImageLoader(Bitmap bitmap, String savePath);
	}

}
