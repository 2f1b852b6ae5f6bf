package com.selleto.gtap.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * File helpers whose failures are only logged, except inputStreamToString, which throws.
 */
public class IOUtils {

	private static final String TAG = "IOUtils";

	/**
	 * Overwrites out. Its folder must exist.
	 */
	public static void copyFile(File in, File out) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(in);
			os = new FileOutputStream(out);
			Utils.copy(is, os);
		} catch (IOException e) {
			Log.e(TAG, "copyFile " + in + " -> " + out, e);
		} finally {
			close(is);
			close(os);
		}
	}

	/**
	 * Deletes a file, or a folder with everything inside it. A missing file is ignored.
	 */
	public static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursive(child);
		file.delete();
	}

	/**
	 * Reads the stream to its end as UTF-8 and closes it.
	 */
	public static String inputStreamToString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Utils.copy(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Reads back what witeSerializedObjectToFile wrote as name in the folder path. Returns null
	 * when it cannot be read. ctx is not used.
	 */
	public static Object readSerializedObjectFromFile(Context ctx, String path, String name) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(new File(path, name)));
			return in.readObject();
		} catch (Exception e) {
			Log.e(TAG, "readSerializedObjectFromFile " + path + "/" + name, e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Serializes obj as the file name in the folder path, creating the folder if missing. ctx is
	 * not used.
	 */
	public static void witeSerializedObjectToFile(Context ctx, Serializable obj, String path, String name) {
		ObjectOutputStream out = null;
		try {
			File dir = new File(path);
			dir.mkdirs();
			out = new ObjectOutputStream(new FileOutputStream(new File(dir, name)));
			out.writeObject(obj);
		} catch (IOException e) {
			Log.e(TAG, "witeSerializedObjectToFile " + path + "/" + name, e);
		} finally {
			close(out);
		}
	}

	private static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}

}
