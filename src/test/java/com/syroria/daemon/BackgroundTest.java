/*
 * Tests the work the daemon does at startup or while running: it prunes daily log backups, deletes
 * old result folders and runtime files, rereads the settings file once it changes, and loads the
 * copy-protection profile. Each test builds a fresh folder and port through the base class helpers
 * and starts the daemon in this JVM. It then checks the file system, the log file or the socket
 * replies.
 */
package com.syroria.daemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class BackgroundTest extends DaemonTestBase {
	/**
	 * Two days in milliseconds, which ages a file past the one-day delete period (delPeriod=1) in
	 * the base settings.
	 */
	private static final long DAYS_2 = 2 * 86400000L;

	// 날짜별 백업은 backupSize 개의 최신 파일만 남김
	@Test
	public void dailyBackupsKeepNewest() throws Exception {
		writeSettings("backupStyle=daily\nbackupPattern=yyyy-MM-dd\nbackupSize=3\n");
		// Writes ten dated backups, days 10 down to 01. With backupSize 3, only 08, 09 and 10
		// should stay next to the live ubidaemon.log.
		for(int day = 10; day >= 1; day--) write(String.format("log/ubidaemon.log.2026-11-%02d", day), "old");
		new UbiDaemon(dir.getPath()).startDaemon();
		String[] left = new File(dir, "log").list();
		Arrays.sort(left);
		assertArrayEquals(new String[] { "ubidaemon.log", "ubidaemon.log.2026-11-08", "ubidaemon.log.2026-11-09", "ubidaemon.log.2026-11-10" }, left);
	}

	// 시작 시 결과 삭제 작업: 오래된 폴더와 runtime 폴더 안의 오래된 파일만 삭제(주기 종류가 없으면 DAY)
	@Test
	public void cleanupOldResults() throws Exception {
		writeSettings("");
		// Removes both period type keys so the daemon must use DAY by default, while taskPeriod
		// and delPeriod stay at 1.
		write("ubidaemon.property", read("ubidaemon.property").replace("taskPeriodType=DAY\n", "").replace("delPeriodType=DAY\n", ""));
		long old = System.currentTimeMillis() - DAYS_2;
		// Three parents up from a_1.xml (urf, a, old) is result/demo/old, so the folder whose age
		// is tested is the one directly under the resid.
		File oldDir = write("result/demo/old/a/urf/a_1.xml", "x").getParentFile().getParentFile().getParentFile();
		// Only the folder's own time is moved back; the file inside keeps the current time.
		oldDir.setLastModified(old);
		// Holds the file a_1.xml under the new folder, not the folder itself; it only needs to
		// survive.
		File newDir = write("result/demo/new/a/urf/a_1.xml", "x");
		write("result/demo/runtime/old.jrf", "x").setLastModified(old);
		File newRuntime = write("result/demo/runtime/new.jrf", "x");
		new UbiDaemon(dir.getPath()).startDaemon();
		// Cleanup runs in the background, so this polls up to 50 times at 100 ms (5 s) until the
		// old folder is gone. It then waits 200 ms more so the runtime files can be handled too.
		for(int i = 0; i < 50 && oldDir.exists(); i++) Thread.sleep(100);
		Thread.sleep(200);
		assertFalse(oldDir.exists());
		assertTrue(newDir.exists());
		assertFalse(new File(dir, "result/demo/runtime/old.jrf").exists());
		assertTrue(newRuntime.exists());
	}

	// 실행 중 설정 파일에 추가한 resid 가 바로 응답
	@Test
	public void settingsReread() throws Exception {
		start("");
		String req = "[0][RESID]other[KEY]k1[EXPORTSEQ]1[JRFFILE]b.jrf";
		// Before the settings change, the resid other is unknown.
		assertEquals("ER0001#Invalid Parameter\nresId[other] does not exist!", text(req));
		File settings = write("ubidaemon.property", read("ubidaemon.property") + resid("other"));
		// Moves the modification time 5 s forward so it differs from the time of the settings file
		// written at start.
		settings.setLastModified(System.currentTimeMillis() + 5000);
		assertEquals("<Doc><Page>B1</Page></Doc>", text(req));
	}

	// redbcConfigXml 이 있으면 복제 방지 프로파일을 읽고, 실패해도 데몬은 응답
	@Test
	public void copyProtectionProfile() throws Exception {
		File profile = tmp.newFile("profile.xml");
		java.nio.file.Files.write(profile.toPath(), "<profile/>".getBytes("UTF-8"));
		// The profile sits in the temporary root, outside the daemon folder, so it survives the
		// second start.
		start("redbcConfigXml=" + profile + "\n");
		assertTrue(read("log/ubidaemon.log").contains("[EzIssuerJava] LoadProfile End"));

		// A second start makes a new folder and port, so the log read next holds only this
		// daemon's lines. The missing profile must be logged as an error while the daemon still
		// answers.
		start("redbcConfigXml=" + profile + ".missing\n");
		String log = read("log/ubidaemon.log");
		assertTrue(log.contains("[EzIssuerJava] Error"));
		assertFalse(log.contains("[EzIssuerJava] LoadProfile End"));
		assertEquals("<Doc><Page>B1</Page></Doc>", text("[0][RESID]demo[KEY]k1[EXPORTSEQ]1[JRFFILE]b.jrf"));
	}
}
