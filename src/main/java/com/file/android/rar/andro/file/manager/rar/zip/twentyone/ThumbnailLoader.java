package com.file.android.rar.andro.file.manager.rar.zip.twentyone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.file.android.rar.andro.file.manager.rar.zip.twentyone.entity.FileInfoEx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sets list icons: image files get a small thumbnail of themselves, decoded on a background
 * thread; every other file gets its type icon. A view that has been recycled for another item
 * by the time its thumbnail is ready is left alone.
 */
public class ThumbnailLoader {
	private static ThumbnailLoader instance;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final int thumbSize;

	private ThumbnailLoader(Context context) {
		thumbSize = (int) (48 * context.getResources().getDisplayMetrics().density);
	}

	public static synchronized ThumbnailLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ThumbnailLoader(context);
		}
		return instance;
	}

	public void loadImage(final FileInfoEx fex, final ImageView imageView) {
		imageView.setImageResource(fex.getIconForFile());
		final String path = fex.file.getAbsolutePath();
		imageView.setTag(path);
		String type = Utils.getMimeTypeForFile(fex);
		if (type == null || !type.startsWith("image/")) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap thumb = decode(path);
				if (thumb == null) return;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(thumb);
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the bounds first, decodes at the largest power-of-two step down that keeps both sides
	 * at least thumbSize, then scales the longer side to thumbSize.
	 */
	private Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= thumbSize && opts.outHeight / (sample * 2) >= thumbSize) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		if (bmp == null) return null;
		float scale = (float) thumbSize / Math.max(bmp.getWidth(), bmp.getHeight());
		return Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * scale)),
				Math.max(1, (int) (bmp.getHeight() * scale)), true);
	}
}
