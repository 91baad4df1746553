/*
 * Creates directory chains and reads the raw init resource into memory; GameActivity uses both to
 * copy that resource to disk.
 */
package com.solletor.cloud.xianyuan;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class InitFileHelper {

	/**
	 * Recurses on the part before the last separator until a path exists, then creates each level
	 * on the way back: for a/b/c with only a present it makes a/b, then a/b/c. Null or empty paths
	 * return false.
	 */
	public static boolean makeDirs(String filePath) {
		boolean ret = true;
		if (filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if (!file.exists()) {
				if (filePath.lastIndexOf(File.separatorChar) == -1) {
					ret = file.mkdir() && file.isDirectory();
				} else {
					if (makeDirs(filePath.substring(0,filePath.lastIndexOf(File.separator)))) {
						ret = file.mkdir() && file.isDirectory();
					} else {
						ret = false;
					}
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Sizes the buffer from available() and reads once; returns null on any caught error or when
	 * the read returns -1.
	 */
	public static byte[] readInitResource(Context context) {
		byte[] buffer = null;
		try {
			InputStream is = context.getResources().openRawResource(
					R.raw.init);
			if (is != null) {
				// get the size
				int size = is.available();

				// get the bytes
				byte[] data = new byte[size];
				size = is.read(data, 0, size);
				if (size != -1) {
					is.close();
					buffer = data;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return buffer;
	}
}
