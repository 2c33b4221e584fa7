/*
 * Measures and clears the app's disk caches: the OkHttp cache from React Native's client provider,
 * and Fresco's main and small image disk caches. It can also return a copy of a decoded image when
 * its URL key is in Fresco's main disk cache. Sizes are in bytes and summed into a double.
 * Reflection forces a size recount when a cache has not yet computed it.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.cache.disk.FileCache;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSources;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.modules.network.OkHttpClientProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import okhttp3.Cache;

public class CacheUtils {
	/**
	 * Looked up once and reused by every call to updateCacheSize.
	 */
	static Method updateMethod;
	public static void clearCache() throws IOException {
		Cache cache = OkHttpClientProvider.getOkHttpClient().cache();
		if (null!=cache) {
			cache.delete();
		}
		// Runs after the HTTP cache delete, so an IOException there skips clearing both image
		// caches.
		ImagePipelineFactory.getInstance().getMainFileCache().clearAll();
		ImagePipelineFactory.getInstance().getSmallImageFileCache().clearAll();
	}

	public static double getCacheSize() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Cache cache = OkHttpClientProvider.getOkHttpClient().cache();
		long size = 0;
		if (null != cache) {
			try {
				size = cache.size();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileCache mainFileCache = ImagePipelineFactory.getInstance().getMainFileCache();
		long size2 = 0;
		if (mainFileCache!=null){
			size2 = mainFileCache.getSize();
			// After the private recount runs, getSize is read again; if it stays negative, that
			// value is still added to the total.
			if (size2<0){ // 大小尚未计算时通过反射强制刷新
				CacheUtils.updateCacheSize((com.facebook.cache.disk.DiskStorageCache) mainFileCache);
				size2 = mainFileCache.getSize();
			}
		}
		FileCache smallFileCache = ImagePipelineFactory.getInstance().getSmallImageFileCache();
		long size3 = 0;
		if (smallFileCache != null) {
			size3 = smallFileCache.getSize();
			if (size3 < 0) {
				CacheUtils.updateCacheSize((com.facebook.cache.disk.DiskStorageCache) smallFileCache);
				size3 = smallFileCache.getSize();
			}
		}
		return  size + size2 + size3;
	}

	private static void updateCacheSize(com.facebook.cache.disk.DiskStorageCache diskCache) throws NoSuchMethodException,
			InvocationTargetException, IllegalAccessException {
		// getDeclaredMethod with setAccessible is needed because maybeUpdateFileCacheSize is not
		// public; lookup failures propagate as the declared exceptions.
		if (null== updateMethod){
			updateMethod = com.facebook.cache.disk.DiskStorageCache.class.getDeclaredMethod("maybeUpdateFileCacheSize");
			updateMethod.setAccessible(true);
		}
		updateMethod.invoke(diskCache);
	}

	public static Bitmap getBitmapByUrl(String url , Context context){
		Bitmap bitmap = null;
		// Checks the main disk cache with a SimpleCacheKey of the raw URL; on a miss, null is
		// returned without fetching.
		if (isFrescoCached(url)) {
			ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
			requestBuilder.setProgressiveRenderingEnabled(true);
			DataSource<CloseableReference<CloseableImage>> imageSource = Fresco.getImagePipeline().fetchDecodedImage(requestBuilder.build(), context);
			try {
				// Blocks the calling thread until the pipeline delivers its final result.
				CloseableReference<CloseableImage> imageReference = DataSources.waitForFinalResult(imageSource);
				if (imageReference != null) {
					try {
						CloseableImage image = imageReference.get();
						if (image instanceof CloseableBitmap) {
							bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
						} else if (image instanceof CloseableStaticBitmap) {
							bitmap = ((CloseableStaticBitmap) image).getUnderlyingBitmap();
						}
						if (bitmap != null) {
							// Copied as an immutable bitmap because closing the reference below
							// may release the pooled original.
							bitmap = bitmap.copy(bitmap.getConfig(), false);
						}
					} finally {
						CloseableReference.closeSafely(imageReference); // 这里会回收掉bitmap
					}
				}
			} catch (Throwable e) {
				// Any failure is logged and the method returns the bitmap found so far, usually
				// null.
				Log.e("??????????", e.getMessage());
			} finally {
				imageSource.close();
			}

		}
		return bitmap;

	}


	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream  baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}


	public static boolean isFrescoCached(String url) {
		return Fresco.getImagePipelineFactory().getMainFileCache().hasKey(new SimpleCacheKey(url));
	}

}
