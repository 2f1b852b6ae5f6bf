/*
 * Tests Unzip.deflate on zips built in a TemporaryFolder, WidgetUtils.getResourceValueFromRClass
 * and YouTubeUrlExtractor.estractYoutubeUrl. zip(names) writes one entry per name, each file entry
 * holding its own name in UTF-8 and names ending in "/" becoming empty directory entries, so
 * read() on an extracted file shows which entry it came from. The Unzip tests cover plain,
 * MD5-named and dot-prefixed output, an entry reaching outside the target, and a corrupted entry.
 */
package com.selleto.gtap.utils;

import static org.junit.Assert.*;

import com.selleto.gtap.youtube.YouTubeUrlExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unzip, WidgetUtils and YouTubeUrlExtractor. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File zip(String... names) throws Exception {
		File f = tmp.newFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (String n : names) {
				z.putNextEntry(new ZipEntry(n));
				// Directory entries get no data.
				if (!n.endsWith("/"))
					z.write(n.getBytes("UTF-8"));
			}
		}
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void deflatesPlainMd5AndHiddenNames() throws Exception {
		File z = zip("pics/", "pics/a.png", "b.txt"), out = tmp.newFolder("out");
		new Unzip(z, out.getPath()).deflate();
		assertEquals("pics/a.png", read(new File(out, "pics/a.png")));
		assertEquals("b.txt", read(new File(out, "b.txt")));
		File md5 = tmp.newFolder("md5"), hidden = tmp.newFolder("hidden");
		// deflate(true, false) names each file by the MD5 of its full entry path, placed directly
		// in the target folder.
		new Unzip(z, md5.getPath()).deflate(true, false);
		assertEquals("pics/a.png", read(new File(md5, Utils.MD5EncodeString("pics/a.png"))));
		// deflate(false, true) prefixes the first path segment with a dot: pics/a.png becomes
		// .pics/a.png and b.txt becomes .b.txt.
		new Unzip(z, hidden.getPath()).deflate(false, true);
		assertEquals("pics/a.png", read(new File(hidden, ".pics/a.png")));
		assertEquals("b.txt", read(new File(hidden, ".b.txt")));
	}

	@Test
	public void entryOutsideTheTargetIsRefusedAndEndsTheDeflate() throws Exception {
		File z = zip("first.txt", "../evil.txt", "last.txt"), out = tmp.newFolder("in");
		// Entries are extracted in order until "../evil.txt", which is not written above the
		// target and ends the deflate, so last.txt is never extracted.
		new Unzip(z, out.getPath()).deflate();
		assertTrue(new File(out, "first.txt").exists());
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		assertFalse(new File(out, "last.txt").exists());
	}

	@Test
	public void aDamagedEntryLeavesNoPartialFileAndTheDeflateFails() throws Exception {
		File z = zip("first.txt", "damaged.txt"), out = tmp.newFolder("dmg");
		byte[] b = Files.readAllBytes(z.toPath());
		// ISO-8859-1 maps each byte to exactly one char, so the string index equals the byte
		// offset in the file.
		int data = new String(b, "ISO-8859-1").indexOf("damaged.txt") + "damaged.txt".length();
		b[data] = (byte) 0xff; // the entry's first deflate block: an invalid block type
		Files.write(z.toPath(), b);
		// deflate must return false, keep the earlier first.txt and leave no damaged.txt behind.
		assertFalse(new Unzip(z, out.getPath()).deflate());
		assertEquals("first.txt", read(new File(out, "first.txt")));
		assertFalse(new File(out, "damaged.txt").exists());
	}

	@Test
	public void resourceValueByClassNameIgnoringCase() {
		// The class name is matched ignoring case, so "LAYOUT" finds R.layout; an unknown field
		// yields 0.
		assertEquals(com.selleto.togoappg.R.layout.custom_alert_fragment,
				WidgetUtils.getResourceValueFromRClass(com.selleto.togoappg.R.class, "LAYOUT", "custom_alert_fragment"));
		assertEquals(0, WidgetUtils.getResourceValueFromRClass(com.selleto.togoappg.R.class, "layout", "no_such_layout"));
	}

	static final String JSON = "{\\\"content\\\":{\\\"video\\\":{\\\"title\\\":\\\"Say \\\\\\\"hi\\\\\\\"\\\",\\\"view_count\\\":12,"
			+ "\\\"fmt_stream_map\\\":[{\\\"url\\\":\\\"http://v.example/1?a=1\\\\u0026b=2\\\"},{\\\"url\\\":\\\"http://v.example/2\\\"}]}}}";

	@Test
	public void youtubeUrlIsTheFirstStreamOfThePiggybackData() throws Exception {
		// The payload follows PIGGYBACK_DATA in a JavaScript string and starts with the )]}'
		// prefix.
		String page = "<html><script>var a = 1; ls.setItem('PIGGYBACK_DATA', \")]}'" + JSON + "\");</script></html>";
		assertEquals("http://v.example/1?a=1&b=2", YouTubeUrlExtractor.estractYoutubeUrl(page));
		// With every space removed the url must still be found; a page without the data yields
		// null.
		assertEquals("http://v.example/1?a=1&b=2", YouTubeUrlExtractor.estractYoutubeUrl(page.replace(" ", "")));
		assertNull(YouTubeUrlExtractor.estractYoutubeUrl("<html><script>var a = 1;</script></html>"));
	}
}
