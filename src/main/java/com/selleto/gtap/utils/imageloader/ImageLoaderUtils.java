package com.selleto.gtap.utils.imageloader;

import com.selleto.gtap.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageLoaderUtils {

	/**
	 * Copies until the end of is. Neither stream is closed, and a failure is thrown so a partial
	 * download is not taken as complete.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		Utils.copy(is, os);
	}

}
