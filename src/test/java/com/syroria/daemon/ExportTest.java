/*
 * Tests the export request codes over the socket: [2] returns the document with a length prefix,
 * [3] an image from the URF folder, [10] a GIF, [11] and [13] files, and [93] and [94] form an
 * export job with its result. Most tests first send a [0] request for key k1 so that the URF XML
 * exists, because the later codes read from it. The daemon and its folder come from the base class
 * start.
 */
package com.syroria.daemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ExportTest extends DaemonTestBase {
	/**
	 * Appended after the request code; key k1 with export sequence 1 places the URF at
	 * result/demo/k1/a/urf/a_1.xml.
	 */
	private static final String REPORT = "[RESID]demo[KEY]k1[EXPORTSEQ]1[JRFFILE]a.jrf";
	/**
	 * The text written to a.jrf by the base class; exports of it are expected to join its two
	 * pages with a form feed.
	 */
	private static final String PAGES = "A1\fA2";

	@Test
	public void pdfWithLength() throws Exception {
		start("");
		text("[0]" + REPORT);
		byte[] answer = request("[2]" + REPORT);
		// The first four bytes are a big-endian int (ByteBuffer's default) that counts the bytes
		// after it, so "A1\fA2" gives 5.
		assertEquals(answer.length - 4, ByteBuffer.wrap(answer).getInt());
		assertEquals(PAGES, new String(answer, 4, answer.length - 4, "UTF-8"));
	}

	@Test
	public void imageOfUrfFolder() throws Exception {
		start("");
		// The image sits inside the urf folder, and secret.txt sits one level above it.
		write("result/demo/k1/a/urf/i.png", "IMG");
		write("result/demo/k1/a/secret.txt", "SECRET");
		byte[] answer = request("[3][IMAGEID]i.png" + REPORT);
		// Reply layout: a 6-byte "%IMAGE" marker, a 4-byte length (3 here), then the image bytes
		// from offset 10.
		assertEquals("%IMAGE", new String(answer, 0, 6, "UTF-8"));
		assertEquals(3, ByteBuffer.wrap(answer, 6, 4).getInt());
		assertEquals("IMG", new String(answer, 10, 3, "UTF-8"));
		// An image id that climbs out of the urf folder must get an empty reply.
		assertEquals(0, request("[3][IMAGEID]../secret.txt" + REPORT).length);
	}

	@Test
	public void exportImage() throws Exception {
		start("");
		byte[] gif = request("[10]" + REPORT);
		assertArrayEquals("GIF8".getBytes("UTF-8"), Arrays.copyOf(gif, 4));
		// A GIF header plus a width of 600 checks that the reply decodes as a real image.
		assertEquals(600, ImageIO.read(new ByteArrayInputStream(gif)).getWidth());
	}

	// [11]-[18] 은 URF 에서, [13] 은 리포트에서 만듦(URF 없이)
	@Test
	public void exportFiles() throws Exception {
		start("");
		// [13] needs no earlier [0] for key k2, and it joins a.jrf's two pages and b.jrf's one
		// page with form feeds.
		assertEquals(PAGES + "\fB1", text("[13][RESID]demo[KEY]k2[EXPORTSEQ]1[ISMULTIREPORT]true[JRFFILE]a.jrf,b.jrf"));
		text("[0]" + REPORT);
		assertEquals(PAGES, text("[11]" + REPORT));
	}

	@Test
	public void exportJobAndResult() throws Exception {
		start("");
		text("[0]" + REPORT);
		// Export type 14 answers with the name of the generated file, a.rtf, which [94] then
		// fetches by name.
		assertEquals("^filename#a.rtf", text("[93][EXPORTTYPE]14" + REPORT));
		assertEquals(PAGES, text("[94][EXPORFILENAME]a.rtf" + REPORT));
		assertEquals("ER0201#File not found(b.rtf)!", text("[94][EXPORFILENAME]b.rtf" + REPORT));
		// Key k2 has no URF yet, so the job fails with the missing a_1.xml.
		String noUrf = text("[93][EXPORTTYPE]14[RESID]demo[KEY]k2[EXPORTSEQ]1[JRFFILE]a.jrf");
		assertTrue(noUrf, noUrf.startsWith("ER0201#") && noUrf.endsWith("a_1.xml not found."));
	}
}
