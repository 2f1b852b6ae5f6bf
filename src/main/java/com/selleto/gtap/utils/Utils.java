package com.selleto.gtap.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Utils {

	/**
	 * Connect and read timeout of the clients from getNewHttpClient, in ms.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * The MD5 of the UTF-8 bytes as 32 lowercase hex digits, used as a cache file name. A JVM
	 * without MD5 or UTF-8 cannot happen, so that case is rethrown unchecked.
	 */
	public static String MD5EncodeString(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * name is resolved inside the app's external cache dir and may hold sub folders. Nothing is
	 * created.
	 */
	public static File getFile(Context ctx, String name) {
		return new File(ctx.getExternalCacheDir(), name);
	}

	/**
	 * The section folder inside the external cache dir is created if missing, so the file can be
	 * written at once. A null section means the cache dir itself, the same file as
	 * getFile(ctx, name).
	 */
	public static File getFile(Context ctx, String section, String name) {
		File dir = section == null ? ctx.getExternalCacheDir() : new File(ctx.getExternalCacheDir(), section);
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * Copies until the end of in. Neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
		out.flush();
	}

	/**
	 * A new client on every call, so callers never share a connection.
	 */
	@SuppressWarnings("deprecation")
	public static HttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(params);
	}

}
