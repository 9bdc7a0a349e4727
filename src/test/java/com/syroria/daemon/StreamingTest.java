/*
 * Tests streaming page requests. A streaming [0] returns only the first page, [91] fetches later
 * pages by number, and [99] reports progress. The report joins a.jrf (two pages) and b.jrf (one
 * page), so pages 1 to 3 exist and page 4 must answer Paging Busy, in both XML and SVG form.
 */
package com.syroria.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StreamingTest extends DaemonTestBase {
	private static final String REPORT = "[RESID]demo[KEY]k1[EXPORTSEQ]1[ISMULTIREPORT]true[JRFFILE]a.jrf,b.jrf";

	// 스트리밍 [0] 은 1페이지만, [99] 는 완료 상태, [91] 은 요청한 페이지
	@Test
	public void streamingPages() throws Exception {
		start("");
		assertEquals("<Doc><Page>A1</Page></Doc>", text("[0][ISSTREAMING]true" + REPORT));
		// After the first page, the status must end with ^3#0: three pages counted and 0 in the
		// second field once writing is done.
		assertTrue(text("[99]" + REPORT).endsWith("^3#0"));
		assertEquals("<Doc><Page>A2</Page></Doc>", text("[91][PAGENUM]2" + REPORT));
		assertEquals("<Doc><Page>B1</Page></Doc>", text("[91][PAGENUM]3" + REPORT));
		assertEquals("ER0204#Paging Busy", text("[91][PAGENUM]4" + REPORT));
	}

	@Test
	public void svgPages() throws Exception {
		start("");
		String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><text x=\"10\" y=\"20\">";
		assertEquals(svg + "A1</text></svg>", text("[0][ISSVG]true" + REPORT));
		// Page 3 is b.jrf's only page, which shows that the page count runs across both reports.
		assertEquals(svg + "B1</text></svg>", text("[91][PAGENUM]3[ISSVG]true" + REPORT));
		assertEquals("ER0204#Paging Busy", text("[91][PAGENUM]4[ISSVG]true" + REPORT));
	}
}
