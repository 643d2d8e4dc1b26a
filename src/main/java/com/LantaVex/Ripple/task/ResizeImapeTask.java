package com.LantaVex.Ripple.task;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Prepares a picked or captured photo: its EXIF rotation, a smaller upright copy, and its file
 * path.
 */
public class ResizeImapeTask {

	/**
	 * Degrees the image must be turned clockwise to stand upright, read from its EXIF
	 * orientation; 0 when the image has none or cannot be read.
	 */
	public int getCameraPhotoOrientation(Context context, Uri imageUri) {
		int rotate = 0;
		try {
			InputStream in = context.getContentResolver().openInputStream(imageUri);
			// The constructor reads the tags from the stream, so the stream can be closed once it
			// returns.
			ExifInterface exif = new ExifInterface(in);
			in.close();
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Mirrored and transposed orientations are not matched and give 0; only the three
			// plain turns are mapped.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}

	/**
	 * Returns the bitmap turned by degrees; with scaleDown, also shrunk so that its longer side
	 * is no longer than the screen's longer side. An image that could not be decoded (null) stays
	 * null.
	 */
	public Bitmap reSizedBitmap(Context context, Bitmap bitmap, boolean scaleDown, int degrees) {
		if (bitmap == null)
			return null;
		Matrix matrix = new Matrix();
		if (scaleDown) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			float maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
			// Example: on a 1080x1920 screen a 4000x3000 bitmap gets 1920 / 4000 = 0.48, giving
			// 1920x1440.
			float scale = maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
			// Only shrinks; an image already smaller than the screen keeps its size.
			if (scale < 1) {
				matrix.postScale(scale, scale);
			}
		}
		// Applied after the scale; createBitmap sizes the result to the turned bounds, so 90 or
		// 270 swaps width and height.
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The file path of a media uri from its DATA column, or the uri's own path when no content
	 * provider answers for it (a file uri).
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor == null) {
			return contentUri.getPath();
		}
		cursor.moveToFirst();
		String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		cursor.close();
		return path;
	}
}
