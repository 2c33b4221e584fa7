/*
 * Converts, scales, crops, rounds and compresses Android bitmaps, and writes them to files.
 * compressImage and compressImages do their work on a new background thread: they read each
 * image's bounds, pick a sample size, decode, rotate by the EXIF angle, and write the result
 * through writeBitmapToFile, either over the source or into a copy path from genCopyFile. They
 * then report through a callback on that same thread. The static format and quality fields are
 * shared by every caller, and changing mCompressQuality affects later writeBitmapToFile calls.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.util.Pair;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog.ViewUtil;
import com.ximalaya.ting.android.xmutil.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BitmapUtils {
	/**
	 * Buffer size for the BufferedOutputStream wrapped around each output file in
	 * writeBitmapToFile and bitmapToFile.
	 */
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	/**
	 * 压缩结果转成图片格式
	 */
	private static Bitmap.CompressFormat mCompressFormatJPG = Bitmap.CompressFormat.JPEG;
	/**
	 * Both writers pick PNG when the name contains ".png" and JPEG otherwise; PNG is lossless, so
	 * the quality value only changes JPEG output.
	 */
	private static Bitmap.CompressFormat mCompressFormatPNG = Bitmap.CompressFormat.PNG;

	/**
	 * 图片压缩质量
	 */
	public static int mCompressQuality = 70;

	/**
	 * 将bitmap转成drawable
	 */
	public static Drawable bitmap2drawable(Resources res, Bitmap bm) {
		if (bm == null) {
			return null;
		}
		return new BitmapDrawable(res, bm);
	}

	/**
	 * 将bitmap进行深拷贝
	 */
	public static Bitmap clone(Bitmap source) {
		if (source == null) {
			return null;
		}
		// Copies with the source's own config and asks for a mutable result, so the copy can be
		// drawn on without touching the source.
		return source.copy(source.getConfig(), true);
	}

	/**
	 * 将drawable进行深拷贝
	 */
	public static Drawable clone(Resources res, Drawable source) {
		if (source == null) {
			return null;
		}
		Drawable.ConstantState state = source.getConstantState();
		// newDrawable builds a new instance from the shared constant state, so the two drawables
		// may still share backing data such as a bitmap.
		return state.newDrawable(res);
	}

	/**
	 * drawable转bitmap
	 */
	public static Bitmap drawable2bitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// A drawable that reports itself opaque gets RGB_565, half the memory of ARGB_8888,
		// because it needs no alpha channel.
		Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must match the bitmap size, or draw() paints into whatever bounds the drawable
		// already had.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 根据设置长宽压缩图片
	 */
	public static Bitmap extractBitmap(Bitmap bm, int w, int h) {
		if (bm == null) {
			return bm;
		}
		// With both targets zero the same instance is returned, not a copy.
		if (w == 0 && h == 0) {
			return bm;
		}
		int width = bm.getWidth();
		int height = bm.getHeight();
		// A zero side is derived from the aspect ratio: for a 400x200 bitmap and h=100, w becomes
		// 100*2 = 200.
		if (w == 0) {
			w = (int) (h * ((float) width / height));
		} else if (h == 0) {
			h = (int) (w * ((float) height / width));
		}
		float scaleX = (float) w / width;
		float scaleY = (float) h / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleX, scaleY);
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}

	/**
	 * 获取bitmap对象
	 */
	public static Bitmap getBitmap(Drawable drawable, int width, int height) {
		if (drawable == null) {
			return null;
		}
		// Only BitmapDrawable is supported; any other drawable type fails this cast.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// A negative width or height keeps the source size, giving a scale of 1; otherwise a
		// 200x100 source with 100x50 requested scales by 0.5 on both axes.
		if (width < 0 || height < 0) {
			width = w;
			height = h;
		}
		float scaleWidth = (float) width / w;
		float scaleHeight = (float) height / h;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}

	public static Bitmap getBitmap(Resources res, int resId, int width, int height) {
		if (res == null || resId == 0) {
			return null;
		}
		// A resId of 0 is treated as "no resource" and returns null before any lookup.
		return getBitmap(res.getDrawable(resId), width, height);
	}

	public static byte[] getBitmapByte(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes as lossless PNG, so the 100 quality value has no effect on the bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	public static Bitmap getBitmapFromByte(byte[] bytes) {
		if (bytes != null) {
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		return null;
	}

	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static Bitmap getRoundCornerBitmap(Bitmap bitmap, float pixels) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// ARGB_8888 is needed so the corners outside the rounded rectangle stay transparent.
		Bitmap roundCornerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(roundCornerBitmap);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, width, height);
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		// The rounded rectangle is drawn first as a mask; SRC_IN then keeps source pixels only
		// where that mask is opaque.
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return roundCornerBitmap;
	}

	/**
	 * 写入文件
	 */
	public static boolean writeBitmapToFile(Bitmap b, String strFilePath, String name) throws IOException {
		BufferedOutputStream fos = null;
		try {
			// The file is opened, and created or truncated, before the bitmap and path checks, so
			// a false return can still leave an empty file. IOExceptions propagate to the caller,
			// and the stream is closed in finally.
			fos = new BufferedOutputStream(new FileOutputStream(strFilePath), IO_BUFFER_SIZE);
			if (b != null && !TextUtils.isEmpty(strFilePath)) {
				if (name.contains(".png")) {
					return b.compress(mCompressFormatPNG, mCompressQuality, fos);
				} else {
					return b.compress(mCompressFormatJPG, mCompressQuality, fos);
				}
			}
			return false;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	public static boolean bitmapToFile(Context context, String strFilePath, Bitmap b, String name) {
		boolean isSuccess = false;
		BufferedOutputStream fos = null;
		try {
			File file = new File(strFilePath);
			// A null bitmap returns false before any file is opened; other failures are printed
			// and also yield false.
			if (b == null) {
				return isSuccess;
			}
			fos = new BufferedOutputStream(new FileOutputStream(file), IO_BUFFER_SIZE);
			if (b != null && !TextUtils.isEmpty(strFilePath)) {
				if (name.contains(".png")) {
					// Unlike writeBitmapToFile, this always uses quality 100 instead of
					// mCompressQuality.
					isSuccess = b.compress(mCompressFormatPNG, 100, fos);
				} else {
					isSuccess = b.compress(mCompressFormatJPG, 100, fos);
				}
			}
			return isSuccess;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isSuccess;
	}

	/**
	 * 获取图片角度
	 */
	public static int getBitmapDegree(String path) {
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations map to an angle; normal, mirrored or missing
			// orientations and read failures all give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	public static void compressImages(final List<String> filePathList, final boolean override, final CompressCallback2 callback) {

		new Thread() {
			@Override
			public void run() {
				// Pairs each source path with the Uri of the file actually written, in input
				// order.
				List<Pair<String, Uri>> result = new ArrayList<>();

				boolean hasTempFile = false;

				for (String path : filePathList) {

					// Empty paths, missing files and undecodable images are skipped silently and
					// do not appear in the result.
					if (TextUtils.isEmpty(path)) continue;

					File file = new File(path);

					if (!file.exists()) continue;

					BitmapFactory.Options newOpts = new BitmapFactory.Options();
					int inSampleSize = 1;
					newOpts.inSampleSize = inSampleSize;
					newOpts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), newOpts);
					int outSize = newOpts.outHeight * newOpts.outWidth * 4; // 8888格式，每像素4字节
					int sizeLimit = 2 * 1024 * 1024; // 2m

					if (outSize > sizeLimit) { // size大于指定值时，进行压缩
						// For a 4000x3000 image, outSize is 48,000,000, which divided by 2 and by
						// 1,000,000 gives 24, and sqrt(24) truncates to 4, decoding about
						// 1000x750. Any outSize below 4,000,000 yields 1, so no downsampling.
						inSampleSize = (int) Math.sqrt(outSize / 2 / 1000 / 1000);
						newOpts.inSampleSize = inSampleSize;
					}
					// The first decode only filled outWidth and outHeight; clearing the flag makes
					// this second decode produce pixels.
					newOpts.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), newOpts);
					if (bitmap == null) continue;

					int degree = getBitmapDegree(file.getAbsolutePath());
					Bitmap rotatedBitmap = null;
					// If rotating runs out of memory, rotatedBitmap stays null and the unrotated bitmap
					// is written.
					if (degree != 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(degree); // 按EXIF角度顺时针旋转
						try {
							rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						} catch (OutOfMemoryError e) {
						}
					}

					try {
						String copyFilePath = null;
						if (override) { // 转完直接覆盖原文件
							BitmapUtils.writeBitmapToFile(rotatedBitmap != null ? rotatedBitmap : bitmap, file.getAbsolutePath(), file.getAbsolutePath());
						} else { // 转完保存为新文件
							copyFilePath = genCopyFile(file.getAbsolutePath());
							BitmapUtils.writeBitmapToFile(rotatedBitmap != null ? rotatedBitmap : bitmap, copyFilePath, copyFilePath);
							// Set once any copy is written, telling the caller that a temporary
							// file exists to clean up.
							hasTempFile = true;
						}
						// With override the Uri points at the source path, which now holds the
						// re-encoded image.
						result.add(new Pair<String, Uri>(path, override ? Uri.fromFile(new File(path)) : Uri.fromFile(new File(copyFilePath))));
					} catch (IOException e) {
						// 写入失败的文件不加入结果
					}
				}

				// Runs on the worker thread, not the caller's thread, and is called even when the
				// result list is empty.
				callback.onFinished(result, hasTempFile);
			}
		}.start();
	}

	private static String genCopyFile(String path) {
		// The path must have a dot after its last separator, or substring throws. For
		// "/a/b/photo.jpg", suffix is ".jpg" and baseName is "/photo", so "/photo_copy.jpg" is passed
		// on.
		String suffix = path.substring(path.lastIndexOf("."), path.length());
		String baseName = path.substring(path.lastIndexOf(File.separator), path.lastIndexOf("."));
		// If the temp file does not exist afterwards, the source path is returned, so a later
		// write through this path replaces the source.
		File tempFile = FileUtils.createTempFile(MainApplication.getInstance(), baseName + "_copy" + suffix);
		if (tempFile.exists()) {
			return tempFile.getAbsolutePath();
		}
		return path;
	}

	public static RoundedBitmapDrawable getRoundedDrawable(Context context, Bitmap bitmap, int radius) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// The requested value becomes the output side length in pixels: the centred square of side
		// min(width, height) is scaled to it.
		int newWidth = radius;
		int newHeight = radius;

		float scaleWidth = ((float) newWidth) / Math.min(width, height);
		float scaleHeight = ((float) newHeight) / Math.min(width, height);

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap clipBitmap;

		// For a 300x200 bitmap and radius 100, the crop starts at x=150-100=50 and is 200x200,
		// then is scaled by 0.5 to 100x100.
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			clipBitmap = Bitmap.createBitmap(
					bitmap,
					bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
					0,
					bitmap.getHeight(),
					bitmap.getHeight(),
					matrix,
					true
			);
		} else {
			clipBitmap = Bitmap.createBitmap(
					bitmap,
					0,
					bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
					bitmap.getWidth(),
					bitmap.getWidth(),
					matrix,
					true
			);
		}

		RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), clipBitmap);

		// A corner radius equal to the full side is more than half of it, so the square is drawn
		// as a circle.
		roundedBitmapDrawable.setCornerRadius(clipBitmap.getWidth());

		roundedBitmapDrawable.setAntiAlias(true);

		return roundedBitmapDrawable;
	}

	public static byte[] imageZoom32(byte[] imageBase) {
		byte[] out = imageBase;
		if (imageBase != null && imageBase.length != 0) {
			try {
				// Centre-crops to a 150x150 thumbnail and recycles the decoded full image. If
				// anything throws, such as an undecodable input, the original bytes are returned.
				Bitmap image = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeByteArray(imageBase, 0, imageBase.length), 150, 150, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.JPEG, 70, os);
				out = os.toByteArray();
				os.close();
			} catch (Exception e) {
			}
			return out;
		} else {
			return imageBase;
		}
	}

	public static Bitmap compressBySize(final Bitmap bitmap, final double maxSize) {
		if (bitmap == null || maxSize == 0) return null;
		Bitmap newBitmap = bitmap;
		// maxSize is in KB of in-memory pixels. A 1000x1000 ARGB_8888 bitmap is 3906 KB; with
		// maxSize 1000, scale = sqrt(1000/3906) ≈ 0.506, giving about 506x506, or about 1000 KB.
		double currentSize = bitmap.getByteCount() / 1024;
		if (currentSize > maxSize) {
			Matrix matrix = new Matrix();
			float scale = (float) Math.sqrt(maxSize / currentSize);
			matrix.postScale(scale, scale);
			newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return newBitmap;
	}

	public static byte[] imageZoom32(Bitmap bitmap) {
		int size = 32;//所需大小压缩值(KB)
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);//压缩至流
		byte[] b = baos.toByteArray();
		double currentSize = b.length / 1024;
		// Scales only once, so the result is not guaranteed to be under 32 KB. At 128 KB the ratio
		// is 4, and each side is multiplied by 1/sqrt(4) = 0.5.
		if (currentSize > size) {//超过设定值时按面积比例缩放一次
			double ratio = currentSize / size;
			double xscale = bitmap.getWidth() / Math.sqrt(ratio);
			double yscale = (float) bitmap.getHeight() / Math.sqrt(ratio);
			float width = bitmap.getWidth();
			float height = bitmap.getHeight();
			Matrix matrix = new Matrix();
			// xscale and yscale are target sizes in pixels, so dividing by the current size gives
			// the scale factor 1/sqrt(ratio) on each axis.
			matrix.postScale((float) xscale / width, (float) yscale / height);
			//重置baos以准备写入压缩数据
			baos.reset();
			Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true)
					.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] scaled = baos.toByteArray();
			try {
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return scaled;
		}
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Used by compressImage; targetUri is null when the source is missing, cannot be decoded or
	 * cannot be written.
	 */
	public interface CompressCallback {
		public void onFinished(Uri targetUri, boolean hasTempFile);
	}

	public interface CompressCallback2 {
		public void onFinished(List<Pair<String, Uri>> result, boolean hasTempFile); //result : key - 源文件路径  value - 压缩后文件路径

	}

	public static int calculateInSampleSize(BitmapFactory.Options opt, int reqWidth, int reqHeight) {
		// 源图片的宽高
		int height = opt.outHeight;
		int width = opt.outWidth;
		int inSampleSize = 1;

		// Returns the largest power of two for which the halved sides, divided by it, still both
		// exceed the request. For 4000x3000 and a 1000x1000 request, 2000/2 = 1000 is not above
		// 1000, so the loop stops at 2, which decodes 2000x1500.
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// 取宽高都仍大于目标值的最大2的幂
			while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static void compressImage(final Uri sourceUri, final boolean override, final CompressCallback callback) {

		// A null Uri returns without calling the callback at all.
		if (sourceUri == null) return;

		new Thread() {
			@Override
			public void run() {
				File file = null;
				// A Uri with a scheme is resolved through FileUtils; a Uri without one is treated
				// as a plain file path.
				if (sourceUri.isAbsolute()) {
					String path = FileUtils.getFilePathFromUri(sourceUri);
					if (path != null) file = new File(path);
				} else {
					file = new File(sourceUri.toString());
				}

				if (file == null || !file.exists()) {
					if (callback != null) {
						callback.onFinished(null, false);
					}
					return;
				}

				BitmapFactory.Options newOpts = new BitmapFactory.Options();
				int inSampleSize = 1;
				newOpts.inSampleSize = inSampleSize;
				newOpts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), newOpts);
				int outSize = newOpts.outHeight * newOpts.outWidth * 4; // 8888格式，每像素4字节
				int sizeLimit = 4800000;

				if (outSize > sizeLimit) { // size大于指定值时，进行压缩
					// For a 4000x3000 image, 48,000,000 divided by 4 and by 1,000,000 gives 12,
					// and sqrt(12) truncates to 3; the decoder may round this down to a power of
					// two.
					inSampleSize = (int) Math.sqrt(outSize / 4 / 1000 / 1000);
					newOpts.inSampleSize = inSampleSize;
				}
				newOpts.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), newOpts);
				if (bitmap == null) {
					if (callback != null) {
						callback.onFinished(null, false);
					}
					return;
				}
				// The angle comes from ViewUtil here, while compressImages uses this class's own
				// getBitmapDegree.
				int degree = ViewUtil.getBitmapDegree(file.getAbsolutePath());
				Bitmap rotatedBitmap = null;
				if (degree != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(degree); // 按EXIF角度顺时针旋转
					try {
						rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(), matrix,
								true);
					} catch (OutOfMemoryError e) {
					}
				}

				try {
					boolean hasTempFile = false;
					String copyFilePath = null;
					if (override) {
						BitmapUtils.writeBitmapToFile(rotatedBitmap != null ? rotatedBitmap : bitmap, file.getAbsolutePath(), file.getAbsolutePath());
					} else {
						copyFilePath = BitmapUtils.genCopyFile(file.getAbsolutePath());
						BitmapUtils.writeBitmapToFile(rotatedBitmap != null ? rotatedBitmap : bitmap, copyFilePath, copyFilePath);
						hasTempFile = true;
					}
					if (callback != null) {
						// Every outcome after the thread starts reaches the callback when one is
						// given, with null and false on failure.
						callback.onFinished(override ? sourceUri : Uri.fromFile(new File(copyFilePath)), hasTempFile);
					}
				} catch (FileNotFoundException e) {
					Logger.e("ImageManager2.compressImage", "找不到指定文件", e);
					if (callback != null) {
						callback.onFinished(null, false);
					}
				} catch (IOException e) {
					Logger.e("ImageManager2.compressImage", "写入文件发生错误", e);
					if (callback != null) {
						callback.onFinished(null, false);
					}
				}
			}
		}.start();
	}


}
