package com.syroria.daemon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * 임시 폴더에 설정과 리포트(a.jrf: 2페이지, b.jrf: 1페이지)를 만들고 데몬을 시작해 소켓으로 요청하는 테스트 공통 부분
 */
public abstract class DaemonTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected File dir;
	protected int port;

	// 새 폴더에 설정을 만들고 main 과 같이 데몬을 시작
	protected void start(String extra) throws Exception {
		writeSettings(extra);
		new UbiDaemon(dir.getPath()).startDaemon();
	}

	protected void writeSettings(String extra) throws Exception {
		dir = tmp.newFolder();
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		write("jrf/a.jrf", "A1\fA2");
		write("jrf/b.jrf", "B1");
		write("ubidaemon.property", "port=" + port + "\ntaskPeriod=1\ntaskPeriodType=DAY\ntaskResId=demo\ndelPeriod=1\ndelPeriodType=DAY\n"
				+ resid("demo") + extra);
	}

	protected String resid(String id) {
		String keys = id + ".jrfDir=" + dir + "/jrf\n" + id + ".resultDir=" + dir + "/result\n" + id + ".masterFileDir=" + dir + "/jrf\n";
		for(String key : new String[] { "resUrl", "servletRoot", "dataUrl", "dataSource", "coldim", "rowdim" }) {
			keys += id + "." + key + "=\n";
		}
		return keys;
	}

	protected File write(String path, String text) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	protected String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), "UTF-8");
	}

	// 요청을 보내고 데몬이 연결을 닫을 때까지 응답을 읽음
	protected byte[] request(String req) throws Exception {
		Socket s = new Socket("localhost", port);
		try {
			s.setSoTimeout(20000);
			s.getOutputStream().write((req + "\u0003").getBytes("UTF-8"));
			return readAll(s.getInputStream());
		} finally {
			s.close();
		}
	}

	// 스트림이 끝날 때까지 읽음
	protected byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while((len = in.read(buf)) != -1) out.write(buf, 0, len);
		return out.toByteArray();
	}

	protected String text(String req) throws Exception {
		return new String(request(req), "UTF-8");
	}
}
