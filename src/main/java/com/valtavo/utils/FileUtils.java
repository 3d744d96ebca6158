/*
 * Loads bitmaps from the app's assets, closing the stream whether decoding succeeds or not.
 */
package com.valtavo.utils;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FileUtils {

	/** The bitmap of the asset at path (a name with its extension), or null when there is none. */
	public static Bitmap readAssetBitmap(Context context, String path) {
		try {
			InputStream in = context.getAssets().open(path);
			try {
				// decodeStream gives null for data it cannot decode, so null also means an
				// unreadable image.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The same for a name given without its extension: the asset path + ".png". */
	public static Bitmap readAssetBitmapWithoutExt(Context context, String path) {
		// For example "flags/es" reads "flags/es.png".
		return readAssetBitmap(context, path + ".png");
	}
}
