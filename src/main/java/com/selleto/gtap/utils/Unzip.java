package com.selleto.gtap.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class spills out the contents of ZIP archives.
 */

public class Unzip {
	private static final String TAG = "Unzip";

	File archive;
	String outputDir;

	/**
	 * Creates an object for decompressing.
	 * 
	 * @param archive
	 *            file to be decompressed
	 * @param into
	 *            the directory into which the contents of the archive will be
	 *            decompressed
	 */
	public Unzip(File archive, String into) {
		this.archive = archive;
		this.outputDir = into;
	}

	/**
	 * Unzipping file. Returns false when it failed.
	 */
	public boolean deflate(boolean md5encode, boolean hiddenFileName) {
		// Any failure, including an entry rejected by resolveInside, ends the loop, so later
		// entries are not extracted. It is logged and deflate returns false.
		try (ZipFile zipfile = new ZipFile(archive)) {
			for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				unzipEntry(zipfile, entry, outputDir, md5encode, hiddenFileName);
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			return false;
		}
	}	
	
	/**
	 * Unzipping file. Returns false when it failed.
	 */
	public boolean deflate() {
		return deflate(false, false);
	}

	private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir, boolean md5encode, boolean hiddenFileName) throws IOException {

		// Directory entries are checked against outputDir like files before they are created.
		if (entry.isDirectory()) {
			createDirs(resolveInside(outputDir, entry.getName()));
			return;
		}
		String fileName = "";
		if(md5encode){
			fileName = Utils.MD5EncodeString(entry.getName());
		}else{
			fileName = entry.getName();
		}
		// hiddenFileName puts a dot before the whole relative name. For "a/b.png" this gives
		// ".a/b.png", so only the first path part is hidden.
		File outputFile = resolveInside(outputDir, (hiddenFileName? ".":"")+fileName);
		if (!outputFile.getParentFile().exists()) {
			createDirs(outputFile.getParentFile());
		}

		// A failed copy deletes the partial output file and is thrown, which ends the deflate.
		try (InputStream zin = zipfile.getInputStream(entry); OutputStream out = new FileOutputStream(outputFile)) {
			Utils.copy(zin, out);
		} catch (Exception ex) {
			outputFile.delete();
			throw ex;
		}
		

	}

	private void createDirs(File dirs) {
		dirs.mkdirs();
	}

	/**
	 * Rejects names that resolve outside outputDir, such as "../x" or absolute paths. Comparing
	 * canonical paths also resolves "." and ".." parts.
	 */
	private File resolveInside(String outputDir, String name) throws IOException {
		String basePath = new File(outputDir, "").getCanonicalPath();
		File target = new File(outputDir, name);
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops a sibling from passing as a prefix. With base "/data/out",
		// "/data/outer/x" does not start with "/data/out/" and is rejected.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + name);
		}
		return target;
	}

}
