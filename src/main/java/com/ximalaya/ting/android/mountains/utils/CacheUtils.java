package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.facebook.cache.common.g;
import com.facebook.cache.disk.h;
import com.facebook.common.references.a;
import com.facebook.datasource.b;
import com.facebook.drawee.backends.pipeline.c;
import com.facebook.imagepipeline.c.j;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.modules.network.d;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import okhttp3.Cache;

/**
 * Clears and measures the OkHttp cache and two further disk caches. getCacheSize returns the total
 * in bytes as a double.
 */
public class CacheUtils {
	/**
	 * Looked up once and kept for later calls.
	 */
	static Method updateMethod;
	public static void clearCache() throws IOException {
		Cache cache = d.a().cache();
		if (null!=cache) {
			cache.delete();
		}
		j.a().h().b();
		j.a().l().b();
	}

	public static double getCacheSize() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Cache cache = d.a().cache();
		long size = 0;
		if (null != cache) {
			try {
				// An IOException here counts the OkHttp cache as 0.
				size = cache.size();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		h mMainFileCache = j.a().h();
		long size2 = 0;
		if (mMainFileCache!=null){
			size2 = mMainFileCache.a();
			if (size2<0){ // 大小尚未计算时通过反射强制刷新
				// The cast throws ClassCastException for any other implementation, and reflection
				// errors propagate to the caller.
				CacheUtils.updateCacheSize((com.facebook.cache.disk.d) mMainFileCache);
				size2 = mMainFileCache.a();
			}
		}
		h mSmallFileCache = j.a().l();
		long size3 = 0;
		if (mSmallFileCache != null) {
			size3 = mSmallFileCache.a();
			if (size3 < 0) {
				CacheUtils.updateCacheSize((com.facebook.cache.disk.d) mSmallFileCache);
				size3 = mSmallFileCache.a();
			}
		}
		return  size + size2 + size3;
	}

	private static void updateCacheSize(com.facebook.cache.disk.d diskCache) throws NoSuchMethodException,
			InvocationTargetException, IllegalAccessException {
		if (null== updateMethod){
			updateMethod = com.facebook.cache.disk.d.class.getDeclaredMethod("e");
			updateMethod.setAccessible(true);
		}
		updateMethod.invoke(diskCache);
	}

	public static Bitmap getBitmapByUrl(String url , Context context){
		Bitmap bitmap = null;
		// Only cached URLs are read, so an uncached URL returns null without any request being
		// built.
		if (isFrescoCached(url)) {
			ImageRequestBuilder request2 = ImageRequestBuilder.a(Uri.parse(url));
			request2.b(true);
			b<a<com.facebook.imagepipeline.e.d>> imageSource = c.c().a(request2.n(), context);
			try {
				a<com.facebook.imagepipeline.e.d> imageReference = imageSource.d();
				if (imageReference != null) {
					try {
						com.facebook.imagepipeline.e.d image = imageReference.a();
						// Images of any other type give null.
						if (image instanceof com.facebook.imagepipeline.e.a) {
							bitmap = ((com.facebook.imagepipeline.e.a) image).b();
						} else if (image instanceof com.facebook.imagepipeline.e.c) {
							bitmap = ((com.facebook.imagepipeline.e.c) image).b();
						}
					} finally {
						a.c(imageReference); // 这里会回收掉bitmap
					}
				}
			} catch (Exception e) {
				// Any failure is logged and the method falls through to return bitmap.
				Log.e("??????????", e.getMessage());
			} finally {
				// Closed on every path, including failures.
				imageSource.h();
			}

		}
		return bitmap;

	}


	/**
	 * Same as BitmapUtils.bitmap2Bytes; a null bm throws.
	 */
	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream  baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}


	public static boolean isFrescoCached(String url) {
		return c.b().h().c(new g(url));
	}

}
