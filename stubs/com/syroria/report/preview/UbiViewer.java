/*
 * 리포트 엔진 UbiViewer 의 대체 구현(stand-in). 실제 렌더러가 아니며 데몬이 돌아가도록 최소한의 일만 함.
 * - 리포트: jrfFileDir + jrfFileName(","로 구분)의 파일을 UTF-8 텍스트로 읽고 폼피드(\f)로 페이지를 나눔
 * - URF(URFIA/URFIPA/URFIGA): <Doc><Page>페이지</Page>...</Doc> XML 을 .xml 로 씀(URFIGA 는 gzip).
 *   스트리밍이면 .xmlinfo 인덱스도 쓰고 1페이지(isSvg 면 SVG)를 socketOutput 으로 보낸 후 닫음
 * - PDF/EXCEL/RTF/HWP/HML/PPTX/DOCX: URF XML 의 페이지, EXCEL_NO: 리포트의 페이지 텍스트를 폼피드로 이어 씀.
 *   실제 문서 형식은 만들지 않음
 * - image: 1페이지 텍스트를 흰 바탕에 검은 글씨로 그린 GIF
 */
package com.syroria.report.preview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class UbiViewer {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public String resource, fileURL, servletRootURL, servletURL1, servletURL2, jrfFileName, arg, dataSource, exectype;
	public String jrfFileDir = "";
	public boolean isDeflater, isUnicode, isBase64, isUTF8, fontRevision, isMultiReport, isVoiceye, isRedbc;
	public String coldim, rowdim, session, sessionid, gatewayProtocolType, daemonId, fontElement, masterFileDir, masterFileName;
	public int multiCount;
	public String MetaservletURL, clientType, runtimeReportSrc, datasetInfos, sheetName, excelPrintPaperSize, voiceyeClassName;
	public boolean isRuntimeReport, isExportChartImage, adjustpage, isStreaming, isSvg, excelExportLineItem, hml_TableProtect;
	public OutputStream socketOutput;
	public int excelPrintfitWidth, excelPrintfitHeight;
	public String drmDocNumber, drmDocName, drmPageNames, drmCopyProtectFileName, drmBarcodeType;

	private String exportType = "";
	private String exportPath = "";
	private String fontPath = "";
	private String exportPassword = "";
	private String lastError = "";

	// 엔진 옵션은 대체 구현에서 사용하지 않음
	public UbiViewer(boolean option1, boolean option2) {
	}

	public void setExportParams(String type, String path) {
		exportType = type;
		exportPath = path;
	}

	public void setJrfFileName(String name) {
		jrfFileName = name;
	}

	public void setFontPath(String path) {
		fontPath = path;
	}

	public void setExportPassword(String password) {
		exportPassword = password;
	}

	public String getLastError() {
		return lastError;
	}

	public void loadStreamReport(boolean streaming) throws Exception {
		isStreaming = streaming;
		loadReport();
	}

	public void loadReport() throws Exception {
		lastError = "";
		boolean isUrf = exportType.startsWith("URF");
		boolean fromXml = !isUrf && !exportType.equals("EXCEL_NO") && !exportType.equals("image");
		List<String> pages = new ArrayList<String>();
		for(String name : fromXml ? new String[] { jrfFileName } : jrfFileName.split(",")) {
			File src = new File(jrfFileDir + name);
			if(!src.exists()) {
				lastError = src.getAbsolutePath() + " not found.";
				return;
			}
			String text = new String(Files.readAllBytes(src.toPath()), UTF8);
			pages.addAll(fromXml ? pagesOf(text) : Arrays.asList(text.split("\f")));
		}

		if(isUrf) {
			writeUrf(pages, exportPath.substring(0, exportPath.lastIndexOf('.')) + ".xml");
			return;
		}
		File out = new File(exportPath);
		out.getAbsoluteFile().getParentFile().mkdirs();
		if(exportType.equals("image")) {
			ImageIO.write(drawPage(pages.get(0)), "gif", out);
		} else {
			Files.write(out.toPath(), String.join("\f", pages).getBytes(UTF8));
		}
	}

	// 스트리밍으로 생성된 XML 에서 pageNum 페이지를 SVG 로 전송
	public boolean sendSvgPage(OutputStream out, String xmlPath, String xmlinfoPath, int pageNum) throws Exception {
		lastError = "";
		for(String path : new String[] { xmlPath, xmlinfoPath }) {
			if(!new File(path).exists()) {
				lastError = "ER0202#" + path + " not found.";
				return false;
			}
		}
		RandomAccessFile info = new RandomAccessFile(xmlinfoPath, "r");
		RandomAccessFile xml = new RandomAccessFile(xmlPath, "r");
		try {
			if(info.readInt() < pageNum) {
				lastError = "ER0204#Paging Busy";
				return false;
			}
			long start = 0;
			if(pageNum > 1) {
				info.seek(8 * (pageNum - 1));
				start = info.readLong();
			}
			info.seek(8 * pageNum);
			byte[] bytes = new byte[(int)(info.readLong() - start)];
			xml.seek(start);
			xml.readFully(bytes);
			String part = new String(bytes, UTF8);
			send(out, svgOf(pagesOf((part.startsWith("<Doc>") ? part : "<Doc>" + part) + "</Doc>").get(0)));
			return true;
		} finally {
			info.close();
			xml.close();
		}
	}

	// URF XML 을 씀. 스트리밍이면 페이지마다 xmlinfo 에 진행 수(0-3), 전체 수(4-7, 완료 시 0), 페이지 끝 위치(8k)를 기록
	private void writeUrf(List<String> pages, String xmlPath) throws IOException {
		if(!isStreaming) {
			StringBuffer doc = new StringBuffer("<Doc>");
			for(String page : pages) doc.append(pageXml(page));
			OutputStream out = new FileOutputStream(xmlPath);
			if(exportType.equals("URFIGA")) out = new GZIPOutputStream(out);
			out.write(doc.append("</Doc>").toString().getBytes(UTF8));
			out.close();
			return;
		}
		RandomAccessFile xml = new RandomAccessFile(xmlPath, "rw");
		RandomAccessFile info = new RandomAccessFile(xmlPath + "info", "rw");
		xml.write("<Doc>".getBytes(UTF8));
		info.writeInt(0);
		info.writeInt(pages.size());
		for(int i = 0; i < pages.size(); i++) {
			xml.write(pageXml(pages.get(i)).getBytes(UTF8));
			info.seek(8 * (i + 1));
			info.writeLong(xml.getFilePointer());
			info.seek(0);
			info.writeInt(i + 1);
		}
		xml.write("</Doc>".getBytes(UTF8));
		xml.close();
		info.seek(4);
		info.writeInt(0);
		info.close();
		send(socketOutput, isSvg ? svgOf(pages.get(0)) : "<Doc>" + pageXml(pages.get(0)) + "</Doc>");
	}

	private List<String> pagesOf(String xml) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(UTF8))).getElementsByTagName("Page");
		List<String> pages = new ArrayList<String>();
		for(int i = 0; i < nodes.getLength(); i++) pages.add(nodes.item(i).getTextContent());
		return pages;
	}

	private String pageXml(String page) {
		return "<Page>" + escape(page) + "</Page>";
	}

	private String svgOf(String page) {
		StringBuffer svg = new StringBuffer("<svg xmlns=\"http://www.w3.org/2000/svg\">");
		String[] lines = page.split("\n");
		for(int i = 0; i < lines.length; i++) {
			svg.append("<text x=\"10\" y=\"" + 20 * (i + 1) + "\">" + escape(lines[i]) + "</text>");
		}
		return svg.append("</svg>").toString();
	}

	private BufferedImage drawPage(String page) {
		String[] lines = page.split("\n");
		BufferedImage image = new BufferedImage(600, 20 * lines.length + 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		for(int i = 0; i < lines.length; i++) g.drawString(lines[i], 10, 20 * (i + 1));
		g.dispose();
		return image;
	}

	private String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void send(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(UTF8));
		out.close();
	}
}
