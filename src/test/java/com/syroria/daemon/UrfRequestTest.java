/*
 * Tests the [0] URF request. It covers starting the daemon from main in a child JVM, default
 * folders for a resid, multi-report and gzip output, and the error replies for bad or missing
 * parameters. DOC_A is the XML the two-page a.jrf should produce.
 */
package com.syroria.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class UrfRequestTest extends DaemonTestBase {
	private static final String DOC_A = "<Doc><Page>A1</Page><Page>A2</Page></Doc>";

	// 별도 JVM 에서 main 으로 시작: 설정의 포트로 응답하고 시작 배너, 자바 버전, 폰트가 로그 파일에 남음. 폴더가 없으면 사용법과 -1
	@Test
	public void startFromMain() throws Exception {
		writeSettings("");
		// Runs UbiDaemon's main in a separate JVM with the same classpath, with the daemon folder
		// as its only argument.
		Process daemon = java(dir.getPath()).start();
		try {
			String log = "";
			// Polls every 200 ms, up to 100 times (20 s), until the font list shows up in the log
			// file.
			for(int i = 0; i < 100 && !log.contains("[Installed fonts]"); i++) {
				Thread.sleep(200);
				if(new File(dir, "log/ubidaemon.log").exists()) log = read("log/ubidaemon.log");
			}
			assertTrue(log.contains("UBIDAEMON START."));
			assertTrue(log.contains("java.version = " + System.getProperty("java.version")));
			assertTrue(log.contains("[Installed fonts]"));
			assertEquals(DOC_A, text("[0][RESID]demo[KEY]k1[EXPORTSEQ]1[JRFFILE]a.jrf"));
		} finally {
			// Destroyed in finally so the child JVM never outlives the test, even when an assert
			// fails.
			daemon.destroy();
		}

		// Without a folder argument, main should print its usage and exit with -1, which waitFor
		// reports as 255. The error stream is merged so that the usage text is read too.
		Process usage = java().redirectErrorStream(true).start();
		String out = new String(readAll(usage.getInputStream()), "UTF-8");
		assertEquals(255, usage.waitFor());
		assertTrue(out.contains("Execution location information is required."));
	}

	private ProcessBuilder java(String... args) {
		// Uses the running JVM's java binary and classpath so the child sees the same classes as
		// the test.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), UbiDaemon.class.getName());
		for(String arg : args) pb.command().add(arg);
		return pb;
	}

	// jrfDir, resultDir, masterFileDir 가 없는 resid 는 실행 폴더의 jrf, result 를 사용
	@Test
	public void urfRequest() throws Exception {
		// The regex drops bare.jrfDir, bare.resultDir and bare.masterFileDir but keeps the empty
		// keys, so bare must fall back to the jrf and result folders under the daemon folder.
		start(resid("bare").replaceAll("bare\\.\\w+Dir=.*\n", ""));
		assertEquals(DOC_A, text("[0][RESID]bare[KEY]k1[EXPORTSEQ]1[JRFFILE]a.jrf"));
		// The URF path is result/<resid>/<key>/<report name without
		// .jrf>/urf/<report>_<exportseq>.xml; here that is a_1.xml.
		assertEquals(DOC_A, read("result/bare/k1/a/urf/a_1.xml"));
		assertEquals(DOC_A, text("[0][RESID]demo[KEY]k1[EXPORTSEQ]1[JRFFILE]a.jrf"));
		assertEquals(DOC_A, read("result/demo/k1/a/urf/a_1.xml"));

		assertEquals("<Doc><Page>A1</Page><Page>A2</Page><Page>B1</Page></Doc>",
				text("[0][RESID]demo[KEY]k1[EXPORTSEQ]2[ISMULTIREPORT]true[JRFFILE]a.jrf,b.jrf"));

		// With URFTYPE gzip the reply is the same XML, gzip-compressed.
		byte[] gzip = request("[0][RESID]demo[KEY]k1[EXPORTSEQ]3[URFTYPE]gzip[JRFFILE]a.jrf");
		assertEquals(DOC_A, new String(readAll(new GZIPInputStream(new ByteArrayInputStream(gzip))), "UTF-8"));
	}

	@Test
	public void urfErrors() throws Exception {
		start("");
		String invalid = "ER0001#Invalid Parameter\n";
		// An empty resid or jrffile is rejected before any report is looked up.
		assertEquals(invalid + "[resid] is empty!", text("[0][RESID][KEY]k1[JRFFILE]a.jrf"));
		assertEquals(invalid + "[jrffile] is empty!", text("[0][RESID]demo[KEY]k1[JRFFILE]"));
		assertEquals(invalid + "resId[x] does not exist!", text("[0][RESID]x[KEY]k1[JRFFILE]a.jrf"));
		String missing = "ER0201#" + new File(dir, "jrf/none.jrf").getAbsolutePath() + " not found.";
		// A missing report gives the same error whether it is alone or second in a multi-report
		// list.
		assertEquals(missing, text("[0][RESID]demo[KEY]k1[EXPORTSEQ]1[JRFFILE]none.jrf"));
		assertEquals(missing, text("[0][RESID]demo[KEY]k1[EXPORTSEQ]1[ISMULTIREPORT]true[JRFFILE]a.jrf,none.jrf"));
		// A key or exportseq containing .. is rejected, which keeps the result path inside the
		// resid's folder.
		assertEquals(invalid + "[key] is invalid!", text("[0][RESID]demo[KEY]../../x[EXPORTSEQ]1[JRFFILE]a.jrf"));
		assertEquals(invalid + "[exportseq] is invalid!", text("[0][RESID]demo[KEY]k1[EXPORTSEQ]../x[JRFFILE]a.jrf"));
		// 알 수 없는 요청이나 읽을 수 없는 값이면 빈 응답으로 접속을 닫음
		assertEquals(0, request("[77][RESID]demo[KEY]k1[JRFFILE]a.jrf").length);
		// A MULTICOUNT that is not a number gets an empty reply rather than an error text.
		assertEquals(0, request("[0][RESID]demo[KEY]k1[MULTICOUNT]x[JRFFILE]a.jrf").length);
	}
}
