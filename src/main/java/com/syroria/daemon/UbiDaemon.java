package com.syroria.daemon;

import com.syroria.jdf.util.Convert;
import com.syroria.jdf.util.StrUtil;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import com.syroria.report.preview.UbiViewer;

import java.awt.GraphicsEnvironment;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 서블릿 컨테이너를 통하지 않고 단독으로 리포트를 생성하는 소켓 서버
 * 데몬은 클라이언트의 요청에 따라 UbiViewer 를 이용하여 리포트를 생성한 후 클라이언트에게 전달
 * 접속마다 자신을 복제한 UbiDaemon 이 해당 소켓을 처리함
 *
 * @see com.syroria.report.preview.UbiViewer
 */
public class UbiDaemon implements Cloneable, Runnable {
	private final int		BUFSIZE			= 8192;		// 버퍼 사이즈
	private final String	SLASH			= "/";		// SLASH
	private final String	BSLASH			= "\\";		// BACK SLASH
	private final String	NL				= System.getProperty("line.separator");	// NEW LINE
	private final String	TAB				= "\t";		// TAB
	private final String	EOD				= "\u0003";		// ^C (End of Data)
	
	private final long		MINUTE			= 60000;
	private final long		HOUR			= 3600000;
	private final long		DAY				= 86400000;
	private final long		WEEK			= 604800000;
	private final long		MONTH			= 2592000000L;
	private final long		YEAR			= 31536000000L;
	
	private final int		REQ_UNKNOWN			= -1;			// 알수 없는 형식의 요청
	private final int		REQ_URF				= 0;			// URF 요청(디스크 저장)
	private final int		REQ_PDF				= 2;			// PDF 요청
	private final int		REQ_IMAGE			= 3;			// IMAGE 요청
	private final int		REQ_EXPORT_IMAGE	= 10;			// EXPORT 요청
	private final int		REQ_EXPORT_PDF		= 11;			// EXPORT 요청
	private final int		REQ_EXPORT_EXCEL1	= 12;			// EXPORT 요청
	private final int		REQ_EXPORT_EXCEL2	= 13;			// EXPORT 요청
	private final int		REQ_EXPORT_RTF		= 14;			// EXPORT 요청
	private final int		REQ_EXPORT_HWP		= 15;			// EXPORT 요청
	private final int		REQ_EXPORT_PPTX		= 16;			// EXPORT 요청
	private final int		REQ_EXPORT_HML		= 17;			// EXPORT 요청
	private final int		REQ_EXPORT_DOCX		= 18;			// EXPORT 요청
	private final int		REQ_EXPORT_CELL		= 19;			// EXPORT 요청
	private final int		REQ_PAGE			= 91;			// REQUEST PAGE
	private final int		REQ_TOTAL_PAGE		= 99;			// TOTAL PAGE COUNT
	private final int		REQ_EXPORT_JOB		= 93;			// EXPORT JOB
	private final int		REQ_EXPORT_RESULT	= 94;			// EXPORT RESULT

	
	// 파라미터 변수 ------------------------------------
	private final String KEY			= "[KEY]";				// KEY
	private final String JRFFILE		= "[JRFFILE]";			// JRF파일명
	private final String RESID			= "[RESID]";			// RESID
	private final String ARG			= "[ARG]";				// ARG
	private final String ISMULTIREPORT	= "[ISMULTIREPORT]";	// 멀티 리포트 여부
	private final String MULTICOUNT		= "[MULTICOUNT]";		// 멀티 리포트 갯수	
	private final String EXPORTSEQ		= "[EXPORTSEQ]";		// EXPORT SEQ
	private final String IMAGEID		= "[IMAGEID]";			// IMAGEID
	private final String DAEMONID		= "[DAEMONID]";			// DAEMONID
	private final String URFTYPE		= "[URFTYPE]";			// URFTYPE
	private final String REPORTTITLE	= "[REPORTTITLE]";		// REPORTTITLE
	private final String SHEETNAME		= "[SHEETNAME]";		// SHEETNAME
	private final String SESSION		= "[SESSION]";			// SESSION INFO	
	private final String ISEXPORTCHARTIMAGE	= "[ISEXPORTCHARTIMAGE]";	// EXPORT INFO
	private final String EXCELADJUSTPAGE	= "[EXCELADJUSTPAGE]";		// EXPORT INFO
	private final String EXCELEXPORTLINEITEM= "[EXCELEXPORTLINEITEM]";	// EXPORT INFO
	private final String EXCELPRINTPAPERSIZE	= "[EXCELPRINTPAPERSIZE]";
	private final String EXCELPRINTFITWIDTH		= "[EXCELPRINTFITWIDTH]";
	private final String EXCELPRINTFITHEIGHT	= "[EXCELPRINTFITHEIGHT]";
	private final String HMLTABLEPROTECT		= "[HMLTABLEPROTECT]";
	
	private final String STREAMDATA		= "[STREAMDATA]";		// STREAMDATA INFO
	private final String CLIENTTYPE			= "[CLIENTTYPE]";		// CLIENT TYPE(normal|nexacro)
	private final String RUNTIMEDATA		= "[RUNTIMEDATA]";		// RUNTIME DATA INFO	
	private final String DATASETINFOS		= "[DATASETINFOS]";		// DATASET INFO
	private final String PAGENUM		= "[PAGENUM]";		// PAGE INFO
	private final String ISSTREAMING		= "[ISSTREAMING]";		// STREAMING INFO
	private final String ISVOICEYE			= "[ISVOICEYE]";
	private final String FONTELEMENT		= "[FONTELEMENT]";
	private final String ISSVG		= "[ISSVG]";
	
	private final String EXPORTTYPE		= "[EXPORTTYPE]";
	private final String EXPORFILENAME	= "[EXPORFILENAME]";
	private final String MASTERFILE = "[MASTERFILE]";
	/****************************************************
	 * 복제당 방지 
	 ****************************************************/
	private final String ISREDBC = "[ISREDBC]";
	private final String EXPORTPASSWORD		= "[EXPORTPASSWORD]";		
	private final String DRMDOCNUMBER		= "[DRMDOCNUMBER]";		
	private final String DRMDOCNAME			= "[DRMDOCNAME]";
	private final String DRMPAGENAMES		= "[DRMPAGENAMES]";
	
	private final String CLIENTADDR	= "[CLIENTADDR]";
	private final String CLIENTAGENT	= "[CLIENTAGENT]";	
	
	private final String[]	PARAM_KEYS		= {KEY, JRFFILE, RESID, ARG, ISMULTIREPORT, MULTICOUNT, IMAGEID, DAEMONID, URFTYPE, REPORTTITLE, SHEETNAME, EXPORTSEQ, ISEXPORTCHARTIMAGE, EXCELADJUSTPAGE, EXCELEXPORTLINEITEM, STREAMDATA, SESSION, CLIENTTYPE, RUNTIMEDATA, DATASETINFOS, PAGENUM, ISSTREAMING, ISVOICEYE, ISSVG, EXPORTTYPE, EXPORFILENAME, MASTERFILE, FONTELEMENT, ISREDBC, EXPORTPASSWORD, DRMDOCNUMBER, DRMDOCNAME, DRMPAGENAMES, CLIENTADDR, CLIENTAGENT, EXCELPRINTPAPERSIZE,EXCELPRINTFITWIDTH,EXCELPRINTFITHEIGHT, HMLTABLEPROTECT};
	private final String	PROPPERTY_FILE_NM	= "ubidaemon.property";	// 데몬 설정 파일
	
	private ServerSocket server						= null;						// 서버 소켓
	private Socket client							= null;						// 생성될 쓰레드의 클라이언트 소켓
	private Thread mainThread						= null;						// 메인 쓰레드
	private long connectionTime						= 30 * MINUTE; 				// 접속 완료 제한 시간(default : 30분)
	private String execDir							= null;						// 실행된 디렉토리
	private Properties properties					= null;						// 설정정보 객체
	private long lastModifiedTime					= 0;						// 최종 수정시간
	private int taskPeriod							= 0;
	private String taskPeriodType					= "DAY";
	private long taskTime							= 0;
	
	private String	gatewayProtocolType	= "1";
	public static long seq = 0;
	public static synchronized long getSequence()
	{
		if(seq > Long.MAX_VALUE - 1) seq = 0;
		return seq++;
	}		
	static
	{
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * @param args 데몬이 실행될 디렉토리를 전달 받음
	 * @see com.syroria.report.preview.UbiViewer
	 */
	public static void main(String[] args) 
	{
		if (args.length != 0) {
			UbiDaemon ubiDeamon = new UbiDaemon(args[0]);
			try {
				ubiDeamon.startDaemon();
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("------------------------------------------------------------------");
			System.out.println(" # Execution location information is required.");
			System.out.println(" Ex) java com.syroria.daemon.UbiDaemon /user/ubireport/daemon/");
			System.out.println("------------------------------------------------------------------");
			System.exit(-1);
		}
	}

	/**
	 * 실행 디렉토리를 설정하고 설정 파일과 로그를 초기화
	 * @param execDir 데몬이 실행되는 디렉토리
	 */
	public UbiDaemon(String execDir) {
		this.execDir = getUbiPath(execDir);
		properties = new Properties();
		loadProperty();
		
		String logPath;
		String	backupStyle			= "file";
		String	backupPattern		= "10MB";
		int		backupSize			= 10;
		
		String	sLogPath = properties.getProperty("logPath");
		if (sLogPath == null || sLogPath.equals("null") || sLogPath.equals("")) {
			logPath = execDir + "/" + "log/" ;
		} else {
			logPath = sLogPath.trim();
			if (!logPath.substring(logPath.length()-1).equals(logPath)) {
				logPath = logPath + "/";
			}
		}

		try {
			backupStyle = properties.getProperty("backupStyle");
			if (backupStyle == null || backupStyle.equals("null") || backupStyle.equals("")) {
				backupStyle = "file";
			}
		} catch(Exception e) {
		}

		try {
			backupPattern = properties.getProperty("backupPattern");
			if (backupPattern == null || backupPattern.equals("null") || backupPattern.equals("")) {
				backupPattern = "10MB";
			}
		} catch(Exception e) {
		}
		
		try {
			backupSize = Integer.parseInt(properties.getProperty("backupSize"));
		} catch(Exception e) {
			backupSize = 10;
		}

		UbiLog ubiLog = new UbiLog(this);
		try {
			ubiLog.initLog(logPath, backupStyle, backupPattern, backupSize);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 설정된 포트로 서버 소켓을 열고 접속 대기 쓰레드와 결과 삭제 작업을 시작
	 */
	public synchronized void startDaemon() throws IOException {
		if(mainThread != null)						// 중복실행 방지
			return;
		
		server = new ServerSocket(Integer.parseInt(properties.getProperty("port").trim()));
		try {
			connectionTime = Long.parseLong(properties.getProperty("connectionTime").trim());
		} catch(Exception e) {}
		
		mainThread = new Thread(this);
		mainThread.start();
		
		StringBuffer	buf = new StringBuffer();
		buf.append("[" + getDateTime() + "]" + "UBIDAEMON START." + NL);
		buf.append("============================================================" + NL);

		Timer	timer;
		
		try {
			taskPeriod = Integer.parseInt(properties.getProperty("taskPeriod"));
		} catch(Exception e) {}
		
		try{
			taskPeriodType = properties.getProperty("taskPeriodType", taskPeriodType);
		}catch(Exception e){
		}finally{
			if(taskPeriodType.equals("MINUTE")) {
				taskTime = MINUTE	* taskPeriod;
			}else if(taskPeriodType.equals("HOUR")) {
				taskTime = HOUR	* taskPeriod;
			}else if(taskPeriodType.equals("DAY")) {
				taskTime = DAY	* taskPeriod;
			}else if(taskPeriodType.equals("WEEK")) {
				taskTime = WEEK	* taskPeriod;
			}else if(taskPeriodType.equals("MONTH")) {
				taskTime = MONTH	* taskPeriod;
			}else if(taskPeriodType.equals("YEAR")) {
				taskTime = YEAR	* taskPeriod;
			}else{
				taskPeriodType = "DAY";
				taskTime = DAY	* taskPeriod;
				
			}			
		}
		
		if(taskTime > 0){
			timer = new Timer();
			timer.schedule(new UbiDaemonTask(this, properties, taskPeriod, taskPeriodType, buf), 0, taskTime);
		}
		
		buf.append("============================================================" + NL + NL + NL);
		System.out.print(buf.toString());

		// system info
		System.out.println("[System Environment]");
		System.out.println("  java.home = " + System.getProperty("java.home"));
		System.out.println("  java.version = " + System.getProperty("java.version"));
		System.out.println("  java.vm.version = " + System.getProperty("java.vm.version"));
		System.out.println("  java.runtime.version = " + System.getProperty("java.runtime.version"));
		System.out.println("  sun.java2d.fontpath = " + System.getProperty("sun.java2d.fontpath"));
		String[]	lfonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		System.out.println("[Installed fonts]");
		Arrays.sort(lfonts);
		for(int i = 0; i < lfonts.length; i++) {
			System.out.println("  " + lfonts[i]);
		}
		System.out.println("============================================================");
		
		/****************************************************
		 * 복제당 방지 
		 ****************************************************/
		String redbcLib = "";
		try{
			String redbcConfigXml = properties.getProperty("redbcConfigXml");
			if(redbcConfigXml != null){
				System.out.println("[EzIssuerJava] LoadProfile Start");
				String configXmlFile = redbcConfigXml.trim();
				// 복제 방지 라이브러리 초기화
				Class issuerClass = Class.forName("com.bcqre.lib.EzIssuerJava");
				Object issuer = issuerClass.newInstance();
				Method loadProfileMethod = issuerClass.getMethod("LoadProfile1", new Class[] { String.class });
				loadProfileMethod.invoke(issuer, new Object[] { configXmlFile });
				System.out.println("[EzIssuerJava] LoadProfile End");
			}
		}catch(Exception e){
			System.out.println("[EzIssuerJava] Error : " + e.getMessage());
		}
	}

	/**
	 * 서버 소켓이 있으면 접속을 계속 받아 접속마다 자신을 복제한 쓰레드로 처리하고,
	 * 복제된 객체에서는 할당된 클라이언트 소켓을 처리
	 */
	public void run() {
		if(server != null) {						// 시스템을 기동하고 최초 호출되서 한번만 들어오는 블럭
			while(true) {							// 클라이언트 정보를 계속해서 받아옴
				try {
					Socket s = server.accept();
					UbiDaemon ud = (UbiDaemon)clone();
					ud.server = null;
					ud.client = s;
					ud.mainThread = new Thread(ud);
					ud.mainThread.start();
				} catch(Exception e) {}
			}
		} else {
			run(client);
		}
	}
	
	/**
	 * 요청을 읽어 처리 결과를 클라이언트에 전송
	 */
	public void run(Socket s) {
		try {
			outputData(s, inputData(s));	// 외부에서 요청이 왔을 때 이 부분으로 들어와서 처리
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try { s.close(); } catch(Exception e) {}	// 응답하지 못한 경우에도 접속을 닫음
			Runtime.getRuntime().gc();
		}
	}

	/**
	 * 설정 파일이 변경된 경우 설정 정보를 다시 읽음
	 * @see java.util.Properties
	 */
	private void loadProperty() {
		FileInputStream	inStream = null;
		File			file = new File(execDir + "/" + PROPPERTY_FILE_NM);
		if(file.exists() && (lastModifiedTime < file.lastModified())) {
			try {
				inStream = new FileInputStream(file);
				properties.load(inStream);
				lastModifiedTime = file.lastModified();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(inStream != null) {
					try { inStream.close(); inStream = null; } catch(Exception ex) {}
				}
			}
		}
	}

	// 요청은 EOD 문자로 끝날 때까지 읽음. 응답을 보내야 하므로 스트림은 닫지 않음
	private StringBuffer inputData(Socket s) throws Exception{
		BufferedReader	reader	= null;
		char[]			buffer	= null;
		StringBuffer buf = new StringBuffer();
		
		int				numRead = 0;

		reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"), BUFSIZE);
		while((numRead = reader.read(buffer = new char[BUFSIZE], 0, BUFSIZE)) != -1) {
			buf.append(buffer, 0, numRead);
			
			if(buf.toString().lastIndexOf(EOD) == buf.toString().length() - EOD.length()) break;
		}

		return buf;
	}

	private void outputData(Socket s, StringBuffer buf) {
		// 설정 정보 다시 읽기
		loadProperty();
		StringBuffer	logBuffer			= new StringBuffer();

		try {
			int	reqType = REQ_UNKNOWN;
			if(buf.indexOf("[0]") == 0)			reqType = REQ_URF;
			else if(buf.indexOf("[2]") == 0)	reqType = REQ_PDF;
			else if(buf.indexOf("[3]") == 0)	reqType = REQ_IMAGE;
			else if(buf.indexOf("[10]") == 0)	reqType = REQ_EXPORT_IMAGE;
			else if(buf.indexOf("[11]") == 0)	reqType = REQ_EXPORT_PDF;
			else if(buf.indexOf("[12]") == 0)	reqType = REQ_EXPORT_EXCEL1;
			else if(buf.indexOf("[13]") == 0)	reqType = REQ_EXPORT_EXCEL2;
			else if(buf.indexOf("[14]") == 0)	reqType = REQ_EXPORT_RTF;
			else if(buf.indexOf("[15]") == 0)	reqType = REQ_EXPORT_HWP;
			else if(buf.indexOf("[17]") == 0)	reqType = REQ_EXPORT_HML;
			else if(buf.indexOf("[16]") == 0)	reqType = REQ_EXPORT_PPTX;
			else if(buf.indexOf("[18]") == 0)	reqType = REQ_EXPORT_DOCX;
			else if(buf.indexOf("[91]") == 0)	reqType = REQ_PAGE;
			else if(buf.indexOf("[93]") == 0)	reqType = REQ_EXPORT_JOB;
			else if(buf.indexOf("[94]") == 0)	reqType = REQ_EXPORT_RESULT;			
			else if(buf.indexOf("[99]") == 0)	reqType = REQ_TOTAL_PAGE;
			
			String tmp_str = buf.toString();
			Hashtable var = makeVariables(tmp_str.substring(0, tmp_str.indexOf(EOD)));

			String resId			= getVariable(var, RESID);
			String key			= getVariable(var, KEY);
			String jrfFile			= getVariable(var, JRFFILE);
			String arg				= getVariable(var, ARG);
			String imageId			= getVariable(var, IMAGEID);
			String daemonId		= getVariable(var, DAEMONID);
			String urfType		= getVariable(var, URFTYPE, "normal");
			String reportTitle	= getVariable(var, REPORTTITLE);
			String sheetName	= getVariable(var, SHEETNAME);
			
			String isMultiReport	= getVariable(var, ISMULTIREPORT, "false");
			String multiCount			= getVariable(var, MULTICOUNT, "1");
			String exportSeq			= getVariable(var, EXPORTSEQ);
			String session				= getVariable(var, SESSION);			
			
			String streamData 			= getVariable(var, STREAMDATA);
			boolean bIsMultiReport = false;
			int iMulticount = 1;			
			if(!isMultiReport.equals("")) bIsMultiReport = new Boolean(isMultiReport).booleanValue();
			if(!multiCount.equals("")) iMulticount = new Integer(multiCount).intValue();
			
			boolean bExportChartImage	= true;
			String exportChartImage	= getVariable(var, ISEXPORTCHARTIMAGE, "true");
			if(!exportChartImage.equals("")) bExportChartImage = new Boolean(exportChartImage).booleanValue();
			
			boolean bExcelAdjustPage	= false;
			String excelAdjustpage	= getVariable(var, EXCELADJUSTPAGE, "false");
			if(!excelAdjustpage.equals("")) bExcelAdjustPage = new Boolean(excelAdjustpage).booleanValue();

			boolean bExcelLineItem	= false;
			String excelLineItem	= getVariable(var, EXCELEXPORTLINEITEM, "false");
			if(!excelLineItem.equals("")) bExcelLineItem = new Boolean(excelLineItem).booleanValue();

			String excelPrintPaperSize			= getVariable(var, EXCELPRINTPAPERSIZE, "");
			int excelPrintFitWidth			= 0;
			String excelFitWidth = getVariable(var, EXCELPRINTFITWIDTH , "0");
			if(!excelFitWidth.equals("")){
				excelPrintFitWidth = Integer.parseInt(excelFitWidth);
			}
			int excelPrintFitHeight			= 0;
			String excelFitHeight = getVariable(var, EXCELPRINTFITHEIGHT , "0");
			if(!excelFitHeight.equals("")){
				excelPrintFitHeight = Integer.parseInt(excelFitHeight);
			}
			
			boolean bHmlTableProtect = false;
			String hmlTableProtect	= getVariable(var, HMLTABLEPROTECT, "false");
			if(!hmlTableProtect.equals("")) bHmlTableProtect = new Boolean(hmlTableProtect).booleanValue();			
						
			boolean bIsVoiceye = false;
			String isvoiceye = getVariable(var, ISVOICEYE, "false");
			if(!isvoiceye.equals("")) bIsVoiceye = new Boolean(isvoiceye).booleanValue();
			
			String fontElement = getVariable(var, FONTELEMENT);
			
			String clientType = getVariable(var, CLIENTTYPE);
			String runtimeData = getVariable(var, RUNTIMEDATA);
			String datasetInfos = getVariable(var, DATASETINFOS);

			int pageNum = Integer.parseInt(getVariable(var, PAGENUM, "-1"));
			
			boolean bIsStreaming = false;
			String isStreaming	= getVariable(var, ISSTREAMING, "false");
			if(!isStreaming.equals("")) bIsStreaming = new Boolean(isStreaming).booleanValue();
			
			boolean bIsSvg = false;
			String isSvg	= getVariable(var, ISSVG, "false");
			if(!"".equals(isSvg)) bIsSvg = new Boolean(isSvg).booleanValue();
			
			String exportType			= getVariable(var, EXPORTTYPE);
			String exportFileName		= getVariable(var, EXPORFILENAME);
			String masterFile			= getVariable(var, MASTERFILE);
			boolean bIsRedbc = false;
			String isRedbc	= getVariable(var, ISREDBC, "false");
			if(!"".equals(isRedbc)) bIsRedbc = new Boolean(isRedbc).booleanValue();			
			
			String exportPassword = getVariable(var, EXPORTPASSWORD);
			String drmDocNumber 	= getVariable(var, DRMDOCNUMBER);
			String drmDocName			= getVariable(var, DRMDOCNAME);
			String drmPageNames 	= getVariable(var, DRMPAGENAMES);
			
			if(resId.equals("")) {
				sendError(s, "ER0001#Invalid Parameter\n[resid] is empty!");
				return;
			}
			
			if(jrfFile.equals("")) {
				sendError(s, "ER0001#Invalid Parameter\n[jrffile] is empty!");
				return;
			}
			
			String gatewayProtocolTypeProp = "";
			try{
				gatewayProtocolTypeProp = properties.getProperty("gatewayProtocolType");
				gatewayProtocolType = getUbiPath(gatewayProtocolTypeProp);
			}catch(Exception e){
				gatewayProtocolType = "1";
			}finally{
				if(gatewayProtocolType == null){
					gatewayProtocolType = "1";
				}
			}			

			String jrfDir = null;
			
			// 환경파일 읽기
			boolean		useLog = false;
			try {
				jrfDir = getUbiPath(properties.getProperty(resId + ".jrfDir"));
			} catch(Exception e) {
				jrfDir = getUbiPath(execDir + "/" + "jrf");
			}

			if(jrfDir == null) {
				Enumeration enums = properties.propertyNames();
				String resIdNm = "";
				boolean isResId = false;
				while(enums.hasMoreElements()) {
	                String pName = (String)enums.nextElement();
					if(pName != null && !"".equals(pName)) {
						if(pName.indexOf('.') > 0) {
							if(resId.equals(pName.substring(0, pName.indexOf('.')))) {
								isResId = true;
								break;
							}
						}
					}
				}
				
				if(!isResId) {
					sendError(s, "ER0001#Invalid Parameter\n" + "resId[" + resId + "] does not exist!");
					return;
				}
				jrfDir = getUbiPath(execDir + "/" + "jrf");
			}

			String masterFileDir = null;
			try {
				masterFileDir = getUbiPath(properties.getProperty(resId + ".masterFileDir").trim());
			} catch(Exception e) {
				masterFileDir = getUbiPath(execDir + "/" + "jrf");
			}
			
			// 결과 디렉토리
			String resultDir = null;
			try {
				resultDir = getUbiPath(properties.getProperty(resId + ".resultDir").trim());
			} catch(Exception e) {
				resultDir = getUbiPath(execDir + "/" + "result");
			}
			
			if(!isPathInside(resultDir + SLASH + resId, resultDir + SLASH + resId + SLASH + key.trim())) {
				sendError(s, "ER0001#Invalid Parameter\n[key] is invalid!");
				return;
			}
			
			// exportSeq 는 결과 파일 이름의 일부이므로 경로 구분자를 허용하지 않음
			if(exportSeq.indexOf(SLASH) >= 0 || exportSeq.indexOf(BSLASH) >= 0) {
				sendError(s, "ER0001#Invalid Parameter\n[exportseq] is invalid!");
				return;
			}
			
			try {
				if(properties.getProperty(resId + ".useLog").equalsIgnoreCase("true"))
					useLog = true;
			} catch(Exception e) { useLog = false; }			
			
			if(useLog) {
				UbiLog	log = null;
				String	sReqType = "";
				if(reqType == REQ_URF)				sReqType = "URF";
				else if(reqType == REQ_PDF)			sReqType = "PDF";
				else if(reqType == REQ_IMAGE)		sReqType = "IMAGE";
				else if(reqType == REQ_EXPORT_IMAGE)		sReqType = "EXPORT_IMAGE";
				else if(reqType == REQ_EXPORT_PDF)			sReqType = "EXPORT_PDF";
				else if(reqType == REQ_EXPORT_EXCEL1)		sReqType = "EXPORT_EXCEL";
				else if(reqType == REQ_EXPORT_EXCEL2)		sReqType = "EXPORT_EXCEL2";
				else if(reqType == REQ_EXPORT_RTF)			sReqType = "EXPORT_RTF";
				else if(reqType == REQ_EXPORT_HWP)			sReqType = "EXPORT_HWP";
				else if(reqType == REQ_EXPORT_HML)			sReqType = "EXPORT_HML";
				else if(reqType == REQ_EXPORT_PPTX)			sReqType = "EXPORT_PPTX";
				else if(reqType == REQ_EXPORT_DOCX)			sReqType = "EXPORT_DOCX";
				else if(reqType == REQ_PAGE) 					sReqType = "PAGE";
				else if(reqType == REQ_EXPORT_JOB) 		sReqType = "EXPORT_JOB";
				else if(reqType == REQ_EXPORT_RESULT) 	sReqType = "EXPORT_RESULT";				
				else if(reqType == REQ_TOTAL_PAGE)			sReqType = "TOTALPAGE";
				else sReqType = "UNKNOWN";
				
				logBuffer.append("[" + getDateTime() + "]" + "REQUEST INFO" + NL);
				logBuffer.append("============================================================" + NL);
				logBuffer.append("> TYPE : " + sReqType + NL);
				logBuffer.append("> RESID : " + resId + NL);
				logBuffer.append("> KEY : " + key + NL);
				logBuffer.append("> JRF : " + jrfFile + NL);
				if(masterFile != null && !"".equals(masterFile)) logBuffer.append("> MASTERFILE : " + masterFile + NL);
				logBuffer.append("> ARG : " + arg + NL);
				logBuffer.append("> MULTI-REPORT : " + bIsMultiReport + NL);
				logBuffer.append("> MULTI-COUNT : " + iMulticount + NL);
				logBuffer.append("> EXPORT-SEQ : " + exportSeq + NL);
				logBuffer.append("> TITLE : " + reportTitle + NL);
				logBuffer.append("> SHEET : " + sheetName + NL);
				logBuffer.append("> SESSION INFO : " + session + NL);
				logBuffer.append("> ISSTREAMING : " + bIsStreaming + NL);
				logBuffer.append("> STREAMDATA : " + streamData + NL);
				logBuffer.append("> ClientType  : >>" + clientType + "<<" + NL);
				logBuffer.append("> RuntimeData : >>" + runtimeData + "<<" + NL);
				logBuffer.append("> DataetInfos : >>" + datasetInfos + "<<" + NL);
				
				if(reqType == REQ_PDF || reqType == REQ_EXPORT_PDF || (reqType == REQ_EXPORT_JOB && new Integer(exportType).intValue() == REQ_EXPORT_PDF)) {
				      logBuffer.append("> ISVOICEYE : " + bIsVoiceye + NL);
				}	
			}

			// Request Type
			if(reqType == REQ_URF) {	// URF
				outputUrf(s, resId, daemonId, urfType, key, resultDir, jrfDir, jrfFile, masterFileDir, masterFile, arg, bIsMultiReport, iMulticount, bExportChartImage, bExcelAdjustPage, bIsStreaming, exportSeq, session, streamData, useLog, clientType, runtimeData, datasetInfos , bIsVoiceye, bIsSvg, fontElement, bIsRedbc, logBuffer);
			} else if(reqType == REQ_PDF) {	// PDF
				outputPdf(s, resId, key, resultDir, jrfDir, jrfFile, arg, bIsStreaming, exportSeq, session, useLog, bIsVoiceye, logBuffer);
			} else if(reqType == REQ_IMAGE) {	// IMAGE
				outputImage(s, resId, key, resultDir, jrfDir, jrfFile, imageId, arg, bIsStreaming, exportSeq, session, useLog, logBuffer);
			} else if(reqType == REQ_EXPORT_IMAGE) {	// EXPORT IMAGE
				outputExportImage(s, resId, key, resultDir, jrfDir, jrfFile, arg, bIsStreaming, exportSeq, session, useLog, logBuffer);
			} else if((reqType == REQ_EXPORT_PDF) || 
					(reqType == REQ_EXPORT_EXCEL1) || 
					(reqType == REQ_EXPORT_EXCEL2) || 
					(reqType == REQ_EXPORT_RTF) || 
					(reqType == REQ_EXPORT_HWP) || 
					(reqType == REQ_EXPORT_HML) || 
					(reqType == REQ_EXPORT_PPTX) || 
					(reqType == REQ_EXPORT_DOCX)) {	// EXPORT
				outputExportFile(s, resId, key, resultDir, jrfDir, jrfFile, arg, bIsStreaming, exportSeq, reportTitle, sheetName, session, streamData, useLog, clientType, runtimeData, datasetInfos, logBuffer, reqType, bExportChartImage, bExcelAdjustPage, bExcelLineItem, bIsVoiceye, excelPrintPaperSize ,excelPrintFitWidth ,excelPrintFitHeight);
			} else if(reqType == REQ_PAGE) {
				outputReqPage(s, resId, key, urfType, resultDir, jrfFile, exportSeq, pageNum, bIsSvg, useLog, logBuffer);
			} else if(reqType == REQ_EXPORT_JOB) {
				reqType = new Integer(exportType).intValue();
				outputExportJob(s, resId, key, resultDir, jrfDir, jrfFile, arg, bIsStreaming, exportSeq, reportTitle, sheetName, session, streamData, useLog, clientType, runtimeData, datasetInfos, logBuffer, reqType, bExportChartImage, bExcelAdjustPage, bExcelLineItem, bIsVoiceye,bIsRedbc, exportPassword, drmDocNumber, drmDocName, drmPageNames, excelPrintPaperSize,excelPrintFitWidth,excelPrintFitHeight,bHmlTableProtect);
			} else if(reqType == REQ_EXPORT_RESULT) {
				outputFile(s, resId, key, resultDir, jrfDir, jrfFile, exportFileName, useLog, logBuffer);
			} else if(reqType == REQ_TOTAL_PAGE) {
				outputTotalPage(s, resId, key, urfType, resultDir, jrfFile, exportSeq, pageNum, useLog, logBuffer);
			}

			if(useLog) {
				logBuffer.append("============================================================" + NL);	
				logBuffer.append("[" + getDateTime() + "]" + "REQUEST COMPLETED." + NL + NL + NL);
			}

			if(useLog && reqType != REQ_IMAGE) {
				System.out.print(logBuffer.toString());
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getVariable(Hashtable var, String key) {	
		return getVariable(var, key, "");	
	}
	private String getVariable(Hashtable var, String key, String nullStr){
		Object tmp = var.get(key);
		if(tmp == null) return nullStr;
		return tmp.toString();
	}
	private Hashtable makeVariables(String buf){
		Hashtable var = new Hashtable();
		
		String paramKey = "";
		String paramValue = "";
		String tmp = "";
		int valueStartIndex = 0;
		int startIndex = 0;
		int keyStartIndex = 0;
		int endIndex = 0;
		while(true){
			keyStartIndex = buf.indexOf('[', startIndex);
			if(keyStartIndex < 0) {
				tmp = "";
				break;
			}
			endIndex = buf.indexOf(']', keyStartIndex);
			if(endIndex < 0) {
				tmp = "";
				break;
			}
			
			tmp = buf.substring(keyStartIndex, endIndex+1);
			boolean validParam = false; 
			
			for (int i = 0; i < PARAM_KEYS.length; i++) {
				if (PARAM_KEYS[i].equals(tmp)) {
					validParam = true;
					break;
				}
			}	
			
			if (!validParam) {	// 등록된 파라미터가 아니면 처리하지 않음
				startIndex = endIndex + 1;
				continue;
			}

				
			if(keyStartIndex > 0 && endIndex > 0) {
				if(!paramKey.equals("")) {
					paramValue = buf.substring(valueStartIndex, keyStartIndex);
					var.put(paramKey, paramValue);
				}
			}
			
			paramKey = tmp;
			valueStartIndex = endIndex+1;
			startIndex = endIndex + 1;
		}
		if(valueStartIndex > 0 && valueStartIndex < buf.length() && !paramKey.equals("")){
			paramValue = buf.substring(valueStartIndex, buf.length());
			var.put(paramKey, paramValue);
		}
		return var;
	}
	
	
	/**
	 * 클라이언트에 ErrorMessage send
	 *   s    --> 클라이언트 접속 Socket
	 *   str  --> Message
	 */
	private void sendError(Socket s, String str) {
		BufferedWriter	writer = null;

		try {
			 writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
			 writer.write(str);
			 writer.flush();
		} catch(Exception e) {
		} finally {
			if(writer != null) {
				try { writer.close(); writer = null; } catch(Exception ex) {}
			}
		}
	}

	private void outputTotalPage(Socket s, String resId, String key, String urfType, String resultDir, String jrfFile, String exportSeq, int pageNum, boolean useLog, StringBuffer logBuffer) {
		BufferedWriter writer = null;
		RandomAccessFile	ras					= null;	
		
		if(useLog) {
			logBuffer.append("------------------------------------------------------------" + NL);
			logBuffer.append("> REQ TOTAL PAGE COUNT START." + NL);
		}
		
		String 		xmlFilePath 	= "";

		// URF 의 PATH 를 세팅
		if(jrfFile.lastIndexOf(",") < 0) {
			xmlFilePath = jrfFile.substring(0, jrfFile.lastIndexOf("."));
		} else {
			xmlFilePath = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));
		}
		
		String baseName = getUbiPath(xmlFilePath);
		if(baseName.lastIndexOf(SLASH) > 0) {
			baseName = baseName.substring(baseName.lastIndexOf(SLASH)+1);
		}
		xmlFilePath = getUbiPath(resultDir + SLASH + resId + SLASH + key.trim()) + SLASH + baseName;
		
		String tempxmlinfo = xmlFilePath + "/urf/" + baseName + "_" + exportSeq + ".xmlinfo";	
		
		try {
			ras = new RandomAccessFile(tempxmlinfo, "r");
			writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
			
			int	readCnt = 0;
			int total = 0;
			// 생성이 끝날 때(total == 0)까지 진행 상황을 전송
			while(true) {
				ras.seek(0);
				readCnt = ras.readInt();
				total = ras.readInt();
				
				if(!urfType.equals("gzip")){
					writer.write("^" + readCnt + "#" + total);
					writer.flush();
					
				}				
				
				if(total != 0) {
					Thread.sleep(100);
					continue;
				}
				else break;
			}
			if(useLog) logBuffer.append("> " + "Transfer." + NL);
		} catch(Exception e) {
			if(useLog) logBuffer.append("> " + "Error : " + e.getMessage() + NL);
		} finally {
			if(writer != null) {try { writer.close(); writer = null; } catch(Exception ex) {}}
			if(ras != null) try { ras.close();} catch (IOException e) { e.printStackTrace();}	
		}
	}
	
	private void outputReqPage(Socket s, String resId, String key, String urfType, String resultDir, String jrfFile , String exportSeq, int pageNum, boolean isSvg , boolean useLog, StringBuffer logBuffer) {
		BufferedWriter		writer		= null;
		FileInputStream		reader		= null;
		BufferedOutputStream	out			= null;
		
		UbiViewer ubi = null;
		
		if(useLog) {
			logBuffer.append("------------------------------------------------------------" + NL);
			logBuffer.append("> REQ PAGE URF START." + NL);
		}
		
		String 		xmlFilePath 	= "";
		// URF 의 PATH 를 세팅
		if(jrfFile.lastIndexOf(",") < 0) {
			xmlFilePath = jrfFile.substring(0, jrfFile.lastIndexOf("."));
		} else {
			xmlFilePath = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));
		}
	
		String baseName = getUbiPath(xmlFilePath);
		if(baseName.lastIndexOf(SLASH) > 0) {
			baseName = baseName.substring(baseName.lastIndexOf(SLASH)+1);
		}
		xmlFilePath = getUbiPath(resultDir + SLASH + resId + SLASH + key.trim()) + SLASH + baseName;
		
		String xmlPath = xmlFilePath + "/urf/" + baseName + "_" + exportSeq + ".xml";
		
		String tempxmlinfo = xmlFilePath + "/urf/" + baseName + "_" + exportSeq + ".xmlinfo";
		
		if(isSvg) {
			if(useLog) logBuffer.append("> " + "Transfer." + NL);
			String error = "";
			try{
				ubi = new UbiViewer(false, false);
				boolean ok = ubi.sendSvgPage(s.getOutputStream(), xmlPath, tempxmlinfo, pageNum);
				if(!ok){
					error = ubi.getLastError();
				}
				ubi = null;
			} catch(Exception e) {
				if(useLog) logBuffer.append("> " + "Error : " + e.getMessage() + NL);
				error = "ER0203#" + e.getMessage() + " - " + jrfFile;
			}
			if(!"".equals(error)){
				try{
					writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
					writer.write(error);
					writer.flush();
				} catch(Exception e) {} finally {
					if(writer != null) {
						try { writer.close(); writer = null; } catch(Exception ex) {}
					}			
				}
			}
			if(useLog) logBuffer.append("> " + "REQ PAGE END." + NL);
			return;
		}

		RandomAccessFile	ras		= null;
		try{
			int	readCnt = 0;
			int total = 0;
			
			long pageStart = -1;
			long pageEnd = -1;
			long length = 0;
			
			ras = new RandomAccessFile(tempxmlinfo, "r");

			
			while(true) {
				ras.seek(0);
				readCnt = ras.readInt();
				total = ras.readInt();
				if(readCnt < pageNum) {
					
					try{
						writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
						writer.write("ER0204#Paging Busy");
						writer.flush();
					} catch(Exception e) {
						
					} finally {
						if(writer != null) {
							try { writer.close(); writer = null; } catch(Exception ex) {}
						}			
					}
					return;
				}else{
					break;
				}
			}
			
			// xmlinfo 에는 페이지별 끝 위치가 8바이트 헤더 다음에 기록됨
			if(pageNum == 1){
				pageStart = 0;
				ras.seek(8);
				pageEnd = ras.readLong();
			}else{
				ras.seek(8 * (pageNum-1));
				pageStart = ras.readLong();
				pageEnd = ras.readLong();
				
			}			
			length = pageEnd - pageStart;
			String content = readStreamFile(xmlPath, pageStart, length);

			
			if(content == null || content.trim().equals("")) {
				writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
				
				String errorMessage = "Generate Error - " + jrfFile;
				writer.write("ER0202#" + errorMessage);
				writer.flush();
				
			} else {
				
				writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
				writer.write(content);
				writer.flush();
			}

			if(useLog) logBuffer.append("> " + "Transfer." + NL);
		} catch(Exception e) {
			if(useLog) logBuffer.append("> " + "Error : " + e.getMessage() + NL);
			try{
				writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
				String errorMessage = e.getMessage() + " - " + jrfFile;
				writer.write("ER0203#" + errorMessage);
				writer.flush();
				
			} catch(Exception e2) {

			} finally {
				if(writer != null) {
					try { writer.close(); writer = null; } catch(Exception ex) {}
				}			
			}
		} finally {
			
			if(writer != null) {try { writer.close(); writer = null; } catch(Exception ex) {}}

			if(out != null) {
				try { out.close(); out = null; } catch(Exception ex) {}
			}

			if(reader  != null) {
				try { reader.close(); reader = null; } catch(Exception ex) {}
			}
			
			if(ras != null) {			
				try { ras.close();} catch (IOException e) { e.printStackTrace();}	
			}
		}
		
		if(useLog) logBuffer.append("> " + "REQ PAGE END." + NL);
	}
	
	private void outputUrf(Socket s, String resId, String sessionid, String resultDir, String jrfDir, String jrfFile, String arg, String exportSeq, boolean useLog, StringBuffer logBuffer) {
		outputUrf(s, resId, "", "normal", sessionid, resultDir, jrfDir, jrfFile, "", "", arg, false, 1, true, false, false, exportSeq, "", "", useLog, "", "", "", false,false, "", false,logBuffer);
	}

	/**
	 * multi URF의 경우 클라이언트에서 ","로 구분해서 보내줌
	 *   s    --> 클라이언트 접속 Socket
	 *   resId  --> ResId
	 *   resultDir	--> Result 경로
	 *   jrfDir --> JRF 경로
	 *   jrfFile --> Menu 경로
	 *   masterFileDir --> 마스터 파일 디렉토리
	 *   masterFile --> 마스터 파일명
	 *   sessionid --> 사용자 구분용
	 *   bIsMultiReport --> Multi Report 유무
	 *   multiCount --> Multi Report Count
	 */	
	private void outputUrf(Socket s, String resId, String daemonId, String urfType, String sessionid, String resultDir, String jrfDir, String jrfFile, String masterFileDir, String masterFile, String arg, boolean bIsMultiReport, int multiCount, boolean exportChartImage, boolean excelAdjustpage, boolean isStreaming, String exportSeq, String session, String streamData , boolean useLog, String clientType, String runtimeData, String datasetInfos , boolean isVoiceye, boolean isSvg, String fontElement, boolean isRedbc, StringBuffer	logBuffer) {

		if(useLog) {
			logBuffer.append("------------------------------------------------------------" + NL);
			logBuffer.append("> URF START." + NL);
		}

		String		xmlFilePath		= "";

		// URF 의 PATH 를 세팅
		int commaPos = jrfFile.lastIndexOf(",");
		if(commaPos < 0) {
			xmlFilePath = jrfFile.substring(0, jrfFile.lastIndexOf("."));
		} else {
			xmlFilePath = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));
		}
		String baseName = getUbiPath(xmlFilePath);
		if(baseName.lastIndexOf(SLASH) > 0) {
			baseName = baseName.substring(baseName.lastIndexOf(SLASH)+1);
		}	
		
		xmlFilePath = getUbiPath(resultDir + SLASH + resId + SLASH + sessionid.trim()) + SLASH + baseName;
		
		// JRF 파일 체크
		boolean			rtn = false;
		File			jrfTemp = null;
		String			missingJrf = "";		// 찾지 못한 JRF 파일 경로
		String			jrfStr = jrfFile.toUpperCase();
		String			jrfDirStr = jrfDir.toUpperCase();
		String		jrflist[] = null;
		
		if(jrfDir.equals("") && (jrfStr.indexOf("HTTP://") == 0 || jrfStr.indexOf("HTTPS://") == 0)) {
			rtn = true; 
		} else if(jrfDirStr.indexOf("HTTP://") == 0 || jrfDirStr.indexOf("HTTPS://") == 0) {
			rtn = true;
		} else if(bIsMultiReport || commaPos > 0) {	// Multiple JRF 파일 사용시
			jrflist = jrfFile.split(",");
			String f = "";
			for(int i = 0; i < jrflist.length; i++) {
				f = jrflist[i];
				jrfTemp = new File(getUbiPath(jrfDir) + "/" + f);
				if(!jrfTemp.exists()) {
					missingJrf = jrfTemp.getAbsolutePath();
					break;
				}
			}
			rtn = true; 
		} else {
			jrfTemp = new File(getUbiPath(jrfDir) + "/" + jrfFile);
			rtn = jrfTemp.exists(); 
			missingJrf = jrfTemp.getAbsolutePath();
		}		
		jrfTemp = null;
		
		//////////////////////////////////////////////////////////////
		// 리포트 파일 생성
		//////////////////////////////////////////////////////////////
		if(rtn) {		
			String urfPath			= xmlFilePath + "/" + "urf" + "/" + baseName + "_" + exportSeq + ".urf";	// URF 파일
			String xmlPath			= xmlFilePath + "/" + "urf" + "/" + baseName + "_" + exportSeq + ".xml";	// XML 파일
			String tempxmlinfo = xmlFilePath + "/" + "urf" + "/" + baseName + "_" + exportSeq + ".xmlinfo";
			
			File		file = null;
			
			// 기존의 파일을 일단 삭제 후 생성한다.
			file = new File(urfPath);
			if(file.exists()) file.delete();

			file = new File(xmlPath);
			if(file.exists()) file.delete();
			
			if(isStreaming) {
				file = new File(tempxmlinfo);
				if(file.exists()) file.delete();
			}
			
			// URF 디렉토리
			file = new File(xmlFilePath + "/" + "urf");
			if(!file.exists()) {
				if(!file.mkdirs()) {
					if(useLog) {
						logBuffer.append("> " + "URF Directory creation fail : " + xmlFilePath + "urf" + "/" + NL);
					} else {
						System.out.println("URF Directory creation fail : " + xmlFilePath + "urf" + "/");
					}
				}
			}
			
			// UbiViewer 설정
			UbiViewer ubi = new UbiViewer(false, false);
			
			// UbiViewer Properties 설정
			boolean isResource = true;	// 기본값
			boolean	isDeflater = true;	// 기본값
			boolean isUnicode = false;
			boolean isBase64 = true;	// 기본값
			boolean isUTF8 = false;
			
			try {
				isResource = properties.getProperty(resId + ".resource").equals("false") ? false : true;
			} catch(Exception e) {
				isResource = true;
			}

			try {
				isDeflater = properties.getProperty(resId + ".isDeflater").equals("false") ? false : true;
			} catch(Exception e) {
				isDeflater = true;
			}
			
			try {
				isUnicode = properties.getProperty(resId + ".isUnicode").equals("true") ? true : false;
			} catch(Exception e) {
				isUnicode = false;
			}
			
			try {
				isBase64 = properties.getProperty(resId + ".isBase64").equals("false") ? false : true;
			} catch(Exception e) {
				isBase64 = true;
			}

			try {
				isUTF8 = properties.getProperty(resId + ".utfData").equals("true") ? true : false;
			} catch(Exception e) {
				isUTF8 = false;
			}

			if (isResource == false) {
				ubi.resource = "fixed";
			}
			
			ubi.fileURL				= properties.getProperty(resId + ".resUrl");
			ubi.servletRootURL		= properties.getProperty(resId + ".servletRoot");
			ubi.servletURL1			= "";
			ubi.servletURL2			= properties.getProperty(resId + ".dataUrl");
			
			ubi.jrfFileDir			= jrfDir + "/";	
			ubi.jrfFileName			= jrfFile;
			ubi.arg					= arg;

			if(streamData != null && !streamData.equals("null") && !streamData.equals("")){
				ubi.servletURL2 = "";
				ubi.dataSource = streamData;
			}else{
				ubi.dataSource = properties.getProperty(resId + ".dataSource");
			}
			
			ubi.exectype			= "TYPE6";
			ubi.isDeflater			= isDeflater;
			ubi.isUnicode			= isUnicode;
			ubi.isBase64			= isBase64;
			ubi.isUTF8				= isUTF8;

			ubi.coldim				= properties.getProperty(resId + ".coldim").trim();
			ubi.rowdim				= properties.getProperty(resId + ".rowdim").trim();
			ubi.fontRevision		= true;
			ubi.isMultiReport	= bIsMultiReport;
			ubi.multiCount		= multiCount;
			ubi.session		= session;
			ubi.sessionid = sessionid;		
			ubi.gatewayProtocolType = gatewayProtocolType;
			ubi.daemonId		= daemonId;
			ubi.isVoiceye = isVoiceye;
			
			ubi.fontElement = fontElement;
			ubi.masterFileDir	= masterFileDir;
			ubi.masterFileName = masterFile;
			ubi.isRedbc = isRedbc;
			/****************************************************
			 * 복제당 방지 
			 ****************************************************/
			try{
				ubi.MetaservletURL = properties.getProperty(resId + ".metaDataUrl").trim();
			}catch(Exception ex){}
			if(clientType != null && clientType.equals("nexacro")){
				ubi.clientType = "nexacro";
				if(runtimeData != null && !runtimeData.equals("")){
					ubi.isRuntimeReport = true;
					ubi.runtimeReportSrc = runtimeData;
				}
				ubi.datasetInfos = datasetInfos;
			}
			// Excel Export Option
			try {
				ubi.isExportChartImage			= exportChartImage;
			} catch(Exception ex) {
			}

			try {
				ubi.adjustpage					= excelAdjustpage;
			} catch(Exception ex) {
			}
			
			// Exec Type 세팅
			if(urfType != null && !urfType.equals("") && !urfType.equals("normal")) {
				if(urfType.equals("gzip")) {
					ubi.setExportParams("URFIGA", urfPath);
				}
			} else {
				if(isStreaming == true) {
					ubi.setExportParams("URFIPA", urfPath);
				} else {
					ubi.setExportParams("URFIA", urfPath);
				}
			}
			
			// Viewer 처리
			if(useLog) logBuffer.append("> " + "Create." + NL);	// Create

			//////////////////////////////////////////////////////////////
			// URF/XML 파일 생성
			//////////////////////////////////////////////////////////////
			String			errorMessage = "";
			CreateReportThread				viewer = null;
			boolean         isSuccess = true;

			if(!isStreaming && !isSvg) {
				viewer = new CreateReportThread(this, ubi);
				viewer.start();
				long startTime = System.currentTimeMillis();
				try {
					while(true) {
						if(System.currentTimeMillis() - startTime > connectionTime) {
							logBuffer.append("> " + "Connection Timeout." + NL);
							viewer.interrupt();
							viewer.stop();
							isSuccess = false;
							break;
						}

						viewer.join(10000);
						if(viewer.isAlive()) {
							continue;
						} else {
							break;
						}
					}

					errorMessage = viewer.getErrorMessage();
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					Runtime.getRuntime().gc();
				}
			}else{ 
				try{
					ubi.isStreaming = true;
					ubi.isSvg = isSvg;
					ubi.socketOutput = s.getOutputStream();
					
					ubi.loadReport();
					errorMessage = ubi.getLastError();
				}catch(Exception ex){
					errorMessage = ex.getMessage();
				}
			}

			//////////////////////////////////////////////////////////////
			// URF/XML 파일 전송
			//////////////////////////////////////////////////////////////
			BufferedWriter			writer = null;
			FileInputStream			in = null;
			BufferedOutputStream	 bos = null; 
			try {
				if(!isStreaming && isSuccess && s.isConnected() && !s.getKeepAlive()) {
					if(useLog) logBuffer.append("> " + "Transfer." + NL);
					
					if("".equals(errorMessage)) {
						if(rtn) {
							file = new File(xmlPath);
							if(file.exists()) {
								
								if(!isStreaming && urfType.equals("gzip")){
								// XML 바이너리로 전송
									byte buf[] = new byte[BUFSIZE];
									int len;
									in = new FileInputStream(xmlPath);
									bos = new BufferedOutputStream(s.getOutputStream());
									while ((len = in.read(buf = new byte[BUFSIZE], 0, BUFSIZE)) != -1) {
										bos.write(buf, 0, len);
									}
									bos.flush();
								}else{							
									String content = "";

									content = readFile(xmlPath);
									if(content == null || content.trim().equals("")) {
										writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
										
										String msg = "Generate Error - " + jrfFile;
										writer.write("ER0202#" + msg);
										writer.flush();
									} else {
										// XML을 String으로 전송
										writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
										writer.write(content);
										writer.flush();
									}
								}
							} else {
								s.getOutputStream().close();
							}
						} else {
							writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
							String msg = getUbiPath(missingJrf) + " not found.";
							writer.write("ER0201#" + msg);
							writer.flush();
						}
					} else {
						writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
						writer.write("ER0201#"  + errorMessage);
						writer.flush();
					}
				}
			} catch(Exception e) {
				if(useLog) logBuffer.append("> " + "Error : " + e.getMessage() + NL);
				try{
					writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
					String msg = e.getMessage() + " - " + jrfFile;
					writer.write("ER0203#" + msg);
					writer.flush();
				} catch(Exception e2) {
				} finally {
					if(writer != null) {try { writer.close(); writer = null; } catch(Exception ex) {}}
				}			    
			}finally{
				if(writer != null) {try { writer.close(); writer = null; } catch(Exception ex) {}}
				if(bos != null) {try { bos.close(); bos = null; } catch(Exception ex) {}}
				if(in  != null) {try { in.close(); in = null; } catch(Exception ex) {}}
			}
			
		} else {
			String msg = getUbiPath(missingJrf) + " not found.";
			sendError(s, "ER0201#" + msg);
		}

		if(useLog) logBuffer.append("> " + "URF END." + NL);
	}

	/**
	 *   s    --> 클라이언트 접속 Socket
	 *   resId  --> ResId
	 *   resultDir	--> Result 경로
	 *   jrfDir --> JRF 경로
	 *   jrfFile --> Menu 경로
	 */
	private void outputPdf(Socket s, String resId, String sessionid, String resultDir, String jrfDir, String jrfFile, String arg, boolean isStreaming, String exportSeq, String session, boolean useLog, boolean bIsVoiceye, StringBuffer logBuffer) {
		if(useLog) {
			logBuffer.append("------------------------------------------------------------" + NL);
			logBuffer.append("> " + "PDF START." + NL);
		}

		String		xmlFilePath	= "";
		String		pdfFilePath	= "";
		
		// PDF 의 PATH 를 세팅
		if(jrfFile.lastIndexOf(",") < 0) {
			xmlFilePath = jrfFile.substring(0, jrfFile.lastIndexOf("."));
		} else {
			xmlFilePath = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));
		}
		String baseName = getUbiPath(xmlFilePath);
		if(baseName.lastIndexOf(SLASH) > 0) {
			baseName = baseName.substring(baseName.lastIndexOf(SLASH)+1);
		}
		xmlFilePath = getUbiPath(resultDir + SLASH + resId + SLASH + sessionid.trim()) + SLASH + baseName;

		// XML 파일
		String			xmlPath		= xmlFilePath + "/" + "urf" + "/" + baseName + "_" + exportSeq + ".xml";
		
		// PDF 파일
		pdfFilePath		= xmlFilePath + "/" + "pdf" + "/" + baseName + ".pdf";
		
		//////////////////////////////////////////////////////////////
		// PDF 파일 생성
		//////////////////////////////////////////////////////////////
		File		file = null;
		FileInputStream in   = null;
		
		// PDF 디렉토리
		file = new File(xmlFilePath + "/" + "pdf");
		if(!file.exists()) {
			if(!file.mkdirs()) {
				if(useLog) {
					logBuffer.append("> " + "PDF Directory creation fail : " + xmlFilePath + "/" + "pdf" + NL);
				} else {
					System.out.println("PDF Directory creation fail : " + xmlFilePath + "/" + "pdf");
				}			
			}
		}
		
		if(isStreaming) {
			// 스트리밍 생성이 끝날 때까지 대기
			String tempxmlinfo = xmlFilePath + "/" + "urf" + "/" + baseName + "_" + exportSeq + ".xmlinfo";
			RandomAccessFile	ras		= null;
			
			int	readCnt = 0;
			int total = 0;
			try{
				ras = new RandomAccessFile(tempxmlinfo, "r");
				while(true) {
					ras.seek(0);
					readCnt = ras.readInt();
					total = ras.readInt();
					if(total != 0) {
						Thread.sleep(100);
						continue;
					}
					else break;
				}
			}catch(Exception e){
			}finally{
				if(ras != null) try { ras.close();} catch (IOException e) {}
			}
		}	

		// UbiViewer 설정
		UbiViewer ubi = new UbiViewer(false, false);
		ubi.servletRootURL		= properties.getProperty(resId + ".servletRoot").trim();
		ubi.servletURL1			= "";
		ubi.servletURL2			= "";
		ubi.jrfFileDir			= "";
		ubi.fontRevision		= true;
		ubi.setJrfFileName(xmlPath);
		ubi.arg					= arg;
		ubi.exectype			= "TYPE6";
		ubi.setExportParams("PDF", pdfFilePath);
		ubi.session = session;
		ubi.sessionid = sessionid;		
		ubi.isVoiceye = bIsVoiceye;
		/****************************************************
		 * 복제당 방지 
		 ****************************************************/
		try{
			ubi.MetaservletURL = properties.getProperty(resId + ".metaDataUrl").trim();
		}catch(Exception ex){}
		// 리눅스 폰트 패스를 세팅
		if(System.getProperty("os.name").indexOf("Win") == -1) {
			if(StrUtil.toString(System.getProperty("sun.java2d.fontpath")).equals("")) {
				ubi.setFontPath(getUbiPath(System.getProperty("java.home")) + "/" + "lib" + "/" + "fonts");
			} else {
				ubi.setFontPath(getUbiPath(System.getProperty("sun.java2d.fontpath")));
			}
		}
		
		// Viewer 처리
		if(useLog) logBuffer.append("> " + "Create." + NL);	// Create		
		
		boolean			rtn = true;
		CreateReportThread	viewer = new CreateReportThread(this, ubi);
		viewer.start();
		long startTime = System.currentTimeMillis();
		try {
			while(true) {
				if(System.currentTimeMillis() - startTime > connectionTime) {
					logBuffer.append("> " + "Connection Timeout." + NL);
					viewer.interrupt();
					viewer.stop();
					rtn = false;
					break;
				}

				viewer.join(10000);
				if(viewer.isAlive()) {
					continue;
				} else {
					break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		ubi = null;
		viewer = null;
		file = null;
		//////////////////////////////////////////////////////////////
		// PDF 파일 전송
		//////////////////////////////////////////////////////////////
		BufferedOutputStream	bos		= null;
		try {				
			if(rtn && s.isConnected() && !s.getKeepAlive()) {
				if(useLog) logBuffer.append("> " + "Transfer." + NL);
				
				file = new File(pdfFilePath);
				long length = file.length();
												
				in = new FileInputStream(pdfFilePath);
				bos = new BufferedOutputStream(s.getOutputStream());
				
				// 파일 길이를 먼저 전송
				bos.write(htonl((int)length));
				
				byte buf[] = new byte[BUFSIZE];
				int len;
				while ((len = in.read(buf = new byte[BUFSIZE], 0, buf.length)) != -1) {
					bos.write(buf, 0, len);
				}
				bos.flush();				
			}
		}catch(SocketException se){
		}catch(Exception e) {
			if(useLog) logBuffer.append("> " + "Error : " + e.getMessage() + NL);
			else e.printStackTrace();
		} finally {
			if(bos != null) {
				try { bos.close(); bos = null; } catch(Exception ex) {}
			}
			
			if(in != null) {
				try { in.close(); in = null; } catch(Exception ex) {}
			}						
		}			

		if(useLog) logBuffer.append("> " + "PDF END." + NL);
	}

	/**
	 * 생성된 이미지 파일을 클라이언트에 전송
	 *   s    --> 클라이언트 접속 Socket
	 *   resId  --> ResId
	 *   resultDir	--> Result 경로
	 *   jrfDir --> JRF 경로
	 *   jrfFile --> Menu 경로
	 */
	private void outputImage(Socket s, String resId, String key, String resultDir, String jrfDir, String jrfFile, String imageId, String arg, boolean isStreaming, String exportSeq, String session, boolean useLog, StringBuffer logBuffer) {
		String		xmlFilePath	= "";
		
		// IMAGE 의 PATH 를 세팅
		if(jrfFile.lastIndexOf(",") < 0) {
			xmlFilePath = jrfFile.substring(0, jrfFile.lastIndexOf("."));
		} else {
			xmlFilePath = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));
		}
		xmlFilePath = getUbiPath(xmlFilePath);
		if(xmlFilePath.lastIndexOf(SLASH) > 0) {
			xmlFilePath = xmlFilePath.substring(xmlFilePath.lastIndexOf(SLASH)+1);
		}
		xmlFilePath = getUbiPath(resultDir + SLASH + resId + SLASH + key.trim()) + SLASH + xmlFilePath;
		
		// IMAGE 파일
		String			imagePath		= xmlFilePath + "/" + "urf" + "/" + imageId;
		
		//////////////////////////////////////////////////////////////
		// IMAGE 파일 전송
		//////////////////////////////////////////////////////////////
		File					file	= null;
		BufferedOutputStream	bos		= null;
		FileInputStream			in		= null;
		try {
			bos = new BufferedOutputStream(s.getOutputStream());
			
			if(imagePath != null) {
				file = new File(imagePath);
				if(file.exists() && isPathInside(xmlFilePath + "/" + "urf", imagePath)) {
					if(imagePath != null) {
						if(new File(imagePath).exists()) {
							long length = file.length();
							bos.write("%IMAGE".getBytes());
							bos.write(htonl((int)length));
							in = new FileInputStream(imagePath);
							
							byte buf[] = new byte[BUFSIZE];
							int len;
							while ((len = in.read(buf = new byte[BUFSIZE], 0, buf.length)) != -1) {
								bos.write(buf, 0, len);
							}
							
							bos.flush();
						}
					}
				}
			}
		} catch(SocketException e){
			e.printStackTrace();
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(bos != null) {
				try { bos.close(); bos = null; } catch(Exception ex) {}
			}
			
			if(in  != null) {
				try { in.close(); in = null; } catch(Exception ex) {}
			}
		}
	}
	
	private void outputExportJob(Socket s, String resId, String key, String resultDir, String jrfDir, String jrfFile, String arg, boolean isStreaming, String exportSeq, String reportTitle, String sheetName, String session, String streamData, boolean useLog, String clientType, String runtimeData, String datasetInfos, StringBuffer logBuffer, int reqType, boolean exportChartImage, boolean excelAdjustpage, boolean excelLineItem, boolean isVoiceye,boolean isRedbc, String exportPassword, String drmDocNumber, String drmDocName, String drmPageNames, String excelPrintPaperSize,int excelPrintFitWidth, int excelPrintFitHeight, boolean bHmlTableProtect) {
		if(useLog) {
			logBuffer.append("------------------------------------------------------------" + NL);
			logBuffer.append("> " + "EXPORT START." + NL);
		}
		
		String		xmlFilePath	= "";
		
		// EXPORT 의 PATH 를 세팅
		if(jrfFile.lastIndexOf(",") < 0) {
			xmlFilePath = jrfFile.substring(0, jrfFile.lastIndexOf("."));
		} else {
			xmlFilePath = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));
		}
		String baseName = getUbiPath(xmlFilePath);
		if(baseName.lastIndexOf(SLASH) > 0) {
			baseName = baseName.substring(baseName.lastIndexOf(SLASH)+1);
		}
		xmlFilePath = getUbiPath(resultDir + SLASH + resId + SLASH + key.trim()) + SLASH + baseName;
		
		if(isStreaming) {
			// 스트리밍 생성이 끝날 때까지 대기
			String tempxmlinfo = xmlFilePath + "/" + "urf" + "/" + baseName + "_" + exportSeq + ".xmlinfo";
			RandomAccessFile	ras		= null;
			
			int	readCnt = 0;
			int total = 0;
			try{
				ras = new RandomAccessFile(tempxmlinfo, "r");
				while(true) {
					ras.seek(0);
					readCnt = ras.readInt();
					total = ras.readInt();
					if(total != 0) {
						Thread.sleep(100);
						continue;
					}
					else break;
				}
			}catch(Exception e){
			}finally{
				if(ras != null) try { ras.close();} catch (IOException e) {}
			}
		}			

		String		exportPath					= "";
		
		File		exportDir = new File(xmlFilePath + "/" + "export");
		// XML 파일
		String			xmlPath						= xmlFilePath + "/" + "urf" + "/" + baseName + "_" + exportSeq + ".xml";
		// 저장 파일명 세팅
		String	exportBaseName = baseName;
		if(reqType == REQ_EXPORT_PDF) exportBaseName += ".pdf";
		else if(reqType == REQ_EXPORT_EXCEL1) exportBaseName += ".xls";
		else if(reqType == REQ_EXPORT_EXCEL2) exportBaseName += ".xls";
		else if(reqType == REQ_EXPORT_RTF) exportBaseName += ".rtf";
		else if(reqType == REQ_EXPORT_HWP) exportBaseName += ".hwp";
		else if(reqType == REQ_EXPORT_HML) exportBaseName += ".hml";
		else if(reqType == REQ_EXPORT_PPTX) exportBaseName += ".pptx";
		else if(reqType == REQ_EXPORT_DOCX) exportBaseName += ".docx";
		else if(reqType == REQ_EXPORT_CELL) exportBaseName += ".xls";		
		
		exportPath = xmlFilePath + "/" + "export" + "/" + exportBaseName;
		File file = new File(exportPath);
		if(file.exists()) file.delete();
		
		// EXPORT 디렉토리
		if(!exportDir.exists()) {
			if(!exportDir.mkdirs()) {
				if(useLog) {
					logBuffer.append("> " + "Export Directory creation fail : " + xmlFilePath + "/" + "export" + NL);
				} else {
					System.out.println("Export Directory creation fail : " + xmlFilePath + "/" + "export");
				}
			}
		}		
		
		// UbiViewer 설정
		UbiViewer ubi = new UbiViewer(false, false);
		ubi.setExportPassword(exportPassword);
		boolean			isResource = true;
		
		/////////////////////////////////////////////////////
		// EXCEL
		/////////////////////////////////////////////////////
		if( reqType == REQ_EXPORT_EXCEL2) {	// EXCEL (1개 -> smart)
			// UbiViewer Properties 설정
			boolean isDeflater = true;
			boolean isUnicode = false;
			boolean isBase64 = true;
			boolean isUTF8 = false;
			
			try {
				isResource = properties.getProperty(resId + ".resource").equals("false") ? false : true;
			} catch(Exception e) {
				isResource = true;
			}			
				
			try {
				isDeflater = properties.getProperty(resId + ".isDeflater").equals("false") ? false : true;
			} catch(Exception e) {
				isDeflater = true;
			}
			
			try {
				isUnicode = properties.getProperty(resId + ".isUnicode").equals("true") ? true : false;
			} catch(Exception e) {
				isUnicode = false;
			}
			
			try {
				isBase64 = properties.getProperty(resId + ".isBase64").equals("false") ? false : true;
			} catch(Exception e) {
				isBase64 = true;
			}

			try {
				isUTF8 = properties.getProperty(resId + ".utfData").equals("true") ? true : false;
			} catch(Exception e) {
				isUTF8 = false;
			}

			if (isResource == false) {
				ubi.resource = "fixed";
			}
			
			ubi.fileURL				= properties.getProperty(resId + ".resUrl").trim();
			ubi.servletRootURL		= properties.getProperty(resId + ".servletRoot").trim();
			ubi.servletURL1			= "";
			ubi.servletURL2			= properties.getProperty(resId + ".dataUrl").trim();
			
			ubi.jrfFileDir			= jrfDir + "/";	
			ubi.jrfFileName			= jrfFile;
			ubi.arg					= arg;
			if(streamData != null && !streamData.equals("null") && !streamData.equals("")){
				ubi.servletURL2 = "";
				ubi.dataSource = streamData;
			}else{
				ubi.dataSource = properties.getProperty(resId + ".dataSource").trim();
			}
			/****************************************************
			 * 복제당 방지 
			 ****************************************************/
			try{
				ubi.MetaservletURL = properties.getProperty(resId + ".metaDataUrl").trim();
			}catch(Exception ex){}
			if(clientType != null && clientType.equals("nexacro")){
				ubi.clientType = "nexacro";
				if(runtimeData != null && !runtimeData.equals("")){
					ubi.isRuntimeReport = true;
					ubi.runtimeReportSrc = runtimeData;
				}
				ubi.datasetInfos = datasetInfos;
			}
			ubi.exectype			= "TYPE6";
			ubi.isDeflater			= isDeflater;
			ubi.isUnicode			= isUnicode;
			ubi.isBase64			= isBase64;
			ubi.isUTF8				= isUTF8;
			
			ubi.coldim				= properties.getProperty(resId + ".coldim").trim();
			ubi.rowdim				= properties.getProperty(resId + ".rowdim").trim();
			ubi.fontRevision		= true;
			if(!sheetName.equals("")) {
				ubi.sheetName = sheetName;
			}
			try {
				ubi.adjustpage					= excelAdjustpage;
				ubi.excelExportLineItem		= excelLineItem;
				ubi.isExportChartImage						= exportChartImage;
				
				ubi.excelPrintPaperSize 	= excelPrintPaperSize;
				ubi.excelPrintfitWidth = excelPrintFitWidth;				
				ubi.excelPrintfitHeight	= excelPrintFitHeight;
			} catch(Exception ex) {
			}
			
			ubi.setExportParams("EXCEL_NO", exportPath);
		} else {
			// EXCEL 이외에는 XML 을 대상으로
			ubi.servletRootURL		= properties.getProperty(resId + ".servletRoot").trim();
			ubi.servletURL1			= "";
			ubi.servletURL2			= "";
			ubi.jrfFileDir			= "";
			ubi.fontRevision		= true;
			ubi.setJrfFileName(xmlPath);
			ubi.exectype			= "TYPE6";
			ubi.arg					= arg;
			/****************************************************
			 * 복제당 방지 
			 ****************************************************/
			try{
				ubi.MetaservletURL = properties.getProperty(resId + ".metaDataUrl").trim();
			}catch(Exception ex){}
			
			try {
				ubi.excelExportLineItem		= excelLineItem;
				ubi.isExportChartImage						= exportChartImage;
				ubi.adjustpage					= excelAdjustpage;
				ubi.isVoiceye = isVoiceye;
				
				if(isVoiceye){
					ubi.voiceyeClassName = properties.getProperty(resId + ".voiceyeClassName").trim();
				}
				
				ubi.excelPrintPaperSize 	= excelPrintPaperSize;
				ubi.excelPrintfitWidth = excelPrintFitWidth;				
				ubi.excelPrintfitHeight	= excelPrintFitHeight;				
				
				ubi.hml_TableProtect = bHmlTableProtect;
			} catch(Exception ex) {
			}			
			/////////////////////////////////////////////////////
			// PDF
			/////////////////////////////////////////////////////
			if(reqType == REQ_EXPORT_PDF) {
				/****************************************************
				 * 복제당 방지 
				 ****************************************************/
				ubi.isRedbc = isRedbc;
				if(isRedbc){
					ubi.drmDocNumber = drmDocNumber;
					ubi.drmDocName = drmDocName;
					ubi.drmPageNames = drmPageNames;
					ubi.drmCopyProtectFileName = StrUtil.nullToStr(properties.getProperty("drmCopyProtectFileName"), "");
					ubi.drmBarcodeType = StrUtil.nullToStr(properties.getProperty("drmBarcodeType"), "");					
				}
				ubi.setExportParams("PDF", exportPath);
			} 
			/////////////////////////////////////////////////////
			// RTF
			/////////////////////////////////////////////////////
			else if(reqType == REQ_EXPORT_RTF) {
				ubi.setExportParams("RTF", exportPath);
			} 
			/////////////////////////////////////////////////////
			// HWP
			/////////////////////////////////////////////////////			
			else if(reqType == REQ_EXPORT_HWP) {
				ubi.setExportParams("HWP", exportPath);
			}
			/////////////////////////////////////////////////////
			// HML
			/////////////////////////////////////////////////////			
			else if(reqType == REQ_EXPORT_HML) {
				ubi.setExportParams("HML", exportPath);
			}
			/////////////////////////////////////////////////////
			// PPTX
			/////////////////////////////////////////////////////			
			else if(reqType == REQ_EXPORT_PPTX) {
				ubi.setExportParams("PPTX", exportPath);
			}
			/////////////////////////////////////////////////////
			// DOCX
			/////////////////////////////////////////////////////			
			else if(reqType == REQ_EXPORT_DOCX) {
				ubi.setExportParams("DOCX", exportPath);
			}
			/////////////////////////////////////////////////////
			// EXCEL OXML
			/////////////////////////////////////////////////////			
			else if(reqType == REQ_EXPORT_EXCEL1 || reqType == REQ_EXPORT_CELL) {
				if(!sheetName.equals("")) {
					ubi.sheetName = sheetName;
				}
				ubi.setExportParams("EXCEL", exportPath);
			}
		}
		
		// 리눅스 폰트 패스를 세팅
		if(System.getProperty("os.name").indexOf("Win") == -1) {
			if(StrUtil.toString(System.getProperty("sun.java2d.fontpath")).equals("")) {
				ubi.setFontPath(getUbiPath(System.getProperty("java.home")) + "/" + "lib" + "/" + "fonts");
			} else {
				ubi.setFontPath(getUbiPath(System.getProperty("sun.java2d.fontpath")));
			}
		}
		
		// Viewer 처리
		if(useLog) logBuffer.append("> " + "Create." + NL);	// Create		
		
		String errorMessage = "";
		try{
			ubi.socketOutput = s.getOutputStream();
			ubi.loadReport();
			errorMessage = ubi.getLastError();
		}catch(Exception e){
			errorMessage = e.getMessage();
		}

		// 생성된 파일명을 클라이언트에 전송
		if("".equals(errorMessage)) {
			try {
				s.getOutputStream().write(("^filename#" + exportBaseName).getBytes("UTF-8"));
			} catch(Exception e) {
			} finally {
				try {
					if(s.getOutputStream() != null) s.getOutputStream().close();
				} catch(Exception ex) {}
			}
		} else {
			sendError(s, "ER0201#" + errorMessage);
		}

		if(useLog) logBuffer.append("> " + "EXPORT END." + NL);
	}	
	/**
	 * @param resId  --> 아이디  */

	private void outputFile(Socket s, String resId, String key, String resultDir, String jrfDir, String jrfFile, String exportFileName, boolean useLog, StringBuffer logBuffer) {
		if(useLog) {
			logBuffer.append("------------------------------------------------------------" + NL);
			logBuffer.append("> " + "EXPORT(File Transfer) START." + NL);
		}
		
		String		xmlFilePath	= "";
		String		exportPath = "";
		
		// EXPORT 의 PATH 를 세팅
		if(jrfFile.lastIndexOf(",") < 0) {
			xmlFilePath = jrfFile.substring(0, jrfFile.lastIndexOf("."));
		} else {
			xmlFilePath = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));
		}
		xmlFilePath = getUbiPath(xmlFilePath);
		if(xmlFilePath.lastIndexOf(SLASH) > 0) {
			xmlFilePath = xmlFilePath.substring(xmlFilePath.lastIndexOf(SLASH)+1);
		}
		xmlFilePath = getUbiPath(resultDir + SLASH + resId + SLASH + key.trim()) + SLASH + xmlFilePath;
		
		// EXPORT 파일명 세팅
		exportPath = xmlFilePath + "/" + "export" + "/" + exportFileName;
		File exportFile = new File(exportPath);
		if(isPathInside(xmlFilePath + "/" + "export", exportPath) && exportFile.exists()) {	
			//////////////////////////////////////////////////////////////
			// 클라이언트에 파일 전송
			//////////////////////////////////////////////////////////////
			BufferedOutputStream	bos		= null;
			FileInputStream			in		= null;
			try {
				if(s.isConnected() && !s.getKeepAlive()) {							
					if(useLog) logBuffer.append("> " + "Transfer." + NL);
					in = new FileInputStream(exportFile);
					bos = new BufferedOutputStream(s.getOutputStream());
					
					byte buf[] = new byte[BUFSIZE];
					int len;
					while ((len = in.read(buf = new byte[BUFSIZE], 0, buf.length)) != -1) {
						bos.write(buf, 0, len);
					}
					bos.flush();							
				}			
			} catch(Exception e) {
				if(useLog) {
					logBuffer.append("> " + "Error : " + e.getMessage() + NL);
				} else {
					e.printStackTrace();
				}
			} finally {
				if(bos != null) {try { bos.close(); bos = null; } catch(Exception ex) {}}			
				if(in != null) {try { in.close(); in = null; } catch(Exception ex) {}}						
			}			
		} else { // 해당 파일이 없을 경우
			sendError(s, "ER0201#File not found(" + exportFileName + ")!");
		}
		

		if(useLog) logBuffer.append("> " + "EXPORT(File Transfer) END." + NL);
	}
	
	private void outputExportFile(Socket s, String resId, String key, String resultDir, String jrfDir, String jrfFile, String arg, boolean isStreaming, String exportSeq, String reportTitle, String sheetName, String session, String streamData, boolean useLog, String clientType, String runtimeData, String datasetInfos, StringBuffer logBuffer, int reqType, boolean exportChartImage, boolean excelAdjustpage, boolean excelLineItem, boolean isVoiceye, String excelPrintPaperSize, int excelPrintFitWidth, int excelPrintFitHeight) {
		if(useLog) {
			logBuffer.append("------------------------------------------------------------" + NL);
			logBuffer.append("> " + "EXPORT START." + NL);
		}
		
		String		xmlFilePath	= "";
		
		// EXPORT 의 PATH 를 세팅
		if(jrfFile.lastIndexOf(",") < 0) {
			xmlFilePath = jrfFile.substring(0, jrfFile.lastIndexOf("."));
		} else {
			xmlFilePath = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));
		}
		String baseName = getUbiPath(xmlFilePath);
		if(baseName.lastIndexOf(SLASH) > 0) {
			baseName = baseName.substring(baseName.lastIndexOf(SLASH)+1);
		}
		xmlFilePath = getUbiPath(resultDir + SLASH + resId + SLASH + key.trim()) + SLASH + baseName;
		
		if(isStreaming) {
			// 스트리밍 생성이 끝날 때까지 대기
			String tempxmlinfo = xmlFilePath + "/" + "urf" + "/" + baseName + "_" + exportSeq + ".xmlinfo";
			RandomAccessFile	ras		= null;
			
			int	readCnt = 0;
			int total = 0;
			try{
				ras = new RandomAccessFile(tempxmlinfo, "r");
				while(true) {
					ras.seek(0);
					readCnt = ras.readInt();
					total = ras.readInt();
					if(total != 0) {
						Thread.sleep(100);
						continue;
					}
					else break;
				}
			}catch(Exception e){
			}finally{
				if(ras != null) try { ras.close();} catch (IOException e) {}
			}
		}			

		// EXPORT 디렉토리
		File		exportDir = new File(xmlFilePath + "/" + "export");
		// XML 파일
		String			xmlPath						= xmlFilePath + "/" + "urf" + "/" + baseName + "_" + exportSeq + ".xml";
		String			exportPath					= null;

		// 저장 파일명 세팅
		String	exportBaseName = baseName;
		if(reqType == REQ_EXPORT_PDF) exportBaseName += ".pdf";
		else if(reqType == REQ_EXPORT_EXCEL1) exportBaseName += ".xls";
		else if(reqType == REQ_EXPORT_EXCEL2) exportBaseName += ".xls";
		else if(reqType == REQ_EXPORT_RTF) exportBaseName += ".rtf";
		else if(reqType == REQ_EXPORT_HWP) exportBaseName += ".hwp";
		else if(reqType == REQ_EXPORT_HML) exportBaseName += ".hml";
		else if(reqType == REQ_EXPORT_PPTX) exportBaseName += ".pptx";
		else if(reqType == REQ_EXPORT_DOCX) exportBaseName += ".docx";
		else if(reqType == REQ_EXPORT_CELL) exportBaseName += ".xls";
		
		if(reqType == REQ_EXPORT_PDF) exportPath = xmlFilePath + "/" + "export" + "/" + exportBaseName;
		else if(reqType == REQ_EXPORT_EXCEL1) exportPath = xmlFilePath + "/" + "export" + "/" + exportBaseName;
		else if(reqType == REQ_EXPORT_EXCEL2) exportPath = xmlFilePath + "/" + "export" + "/" + exportBaseName;
		else if(reqType == REQ_EXPORT_RTF) exportPath = xmlFilePath + "/" + "export" + "/" + exportBaseName;
		else if(reqType == REQ_EXPORT_HWP) exportPath = xmlFilePath + "/" + "export" + "/" + exportBaseName;
		else if(reqType == REQ_EXPORT_HML) exportPath = xmlFilePath + "/" + "export" + "/" + exportBaseName;
		else if(reqType == REQ_EXPORT_PPTX) exportPath = xmlFilePath + "/" + "export" + "/" + exportBaseName;
		else if(reqType == REQ_EXPORT_DOCX) exportPath = xmlFilePath + "/" + "export" + "/" + exportBaseName;
		
		File file = new File(exportPath);
		if(file.exists()) file.delete();
		
		// EXPORT 디렉토리
		if(!exportDir.exists()) {
			if(!exportDir.mkdirs()) {
				if(useLog) {
					logBuffer.append("> " + "Export Directory creation fail : " + xmlFilePath + "/" + "export" + NL);
				} else {
					System.out.println("Export Directory creation fail : " + xmlFilePath + "/" + "export");
				}
			}
		}		
		
		// UbiViewer 설정
		UbiViewer ubi = new UbiViewer(false, false);

		
		/////////////////////////////////////////////////////
		// EXCEL
		/////////////////////////////////////////////////////
		if(reqType == REQ_EXPORT_EXCEL2) {	// EXCEL (1개 -> smart)
			// UbiViewer Properties 설정
			boolean isResource = true;
			boolean isDeflater = true;
			boolean isUnicode = false;
			boolean isBase64 = true;
			boolean isUTF8 = false;
			
			try {
				isResource = properties.getProperty(resId + ".resource").equals("false") ? false : true;
			} catch(Exception e) {
				isResource = true;
			}			
				
			try {
				isDeflater = properties.getProperty(resId + ".isDeflater").equals("false") ? false : true;
			} catch(Exception e) {
				isDeflater = true;
			}
			
			try {
				isUnicode = properties.getProperty(resId + ".isUnicode").equals("true") ? true : false;
			} catch(Exception e) {
				isUnicode = false;
			}
			
			try {
				isBase64 = properties.getProperty(resId + ".isBase64").equals("false") ? false : true;
			} catch(Exception e) {
				isBase64 = true;
			}

			try {
				isUTF8 = properties.getProperty(resId + ".utfData").equals("true") ? true : false;
			} catch(Exception e) {
				isUTF8 = false;
			}

			if (isResource == false) {
				ubi.resource = "fixed";
			}
			
			ubi.fileURL				= properties.getProperty(resId + ".resUrl").trim();
			ubi.servletRootURL		= properties.getProperty(resId + ".servletRoot").trim();
			ubi.servletURL1			= "";
			ubi.servletURL2			= properties.getProperty(resId + ".dataUrl").trim();
			
			ubi.jrfFileDir			= jrfDir + "/";	
			ubi.jrfFileName			= jrfFile;
			ubi.arg					= arg;
			if(streamData != null && !streamData.equals("null") && !streamData.equals("")){
				ubi.servletURL2 = "";
				ubi.dataSource = streamData;
			}else{
				ubi.dataSource = properties.getProperty(resId + ".dataSource").trim();
			}
			/****************************************************
			 * 복제당 방지 
			 ****************************************************/
			try{
				ubi.MetaservletURL = properties.getProperty(resId + ".metaDataUrl").trim();
			}catch(Exception ex){}
			if(clientType != null && clientType.equals("nexacro")){
				ubi.clientType = "nexacro";
				if(runtimeData != null && !runtimeData.equals("")){
					ubi.isRuntimeReport = true;
					ubi.runtimeReportSrc = runtimeData;
				}
				ubi.datasetInfos = datasetInfos;
			}
			ubi.exectype			= "TYPE6";
			ubi.isDeflater			= isDeflater;
			ubi.isUnicode			= isUnicode;
			ubi.isBase64			= isBase64;
			ubi.isUTF8				= isUTF8;
			
			ubi.coldim				= properties.getProperty(resId + ".coldim").trim();
			ubi.rowdim				= properties.getProperty(resId + ".rowdim").trim();
			ubi.fontRevision		= true;
			if(!sheetName.equals("")) {
				ubi.sheetName = sheetName;
			}
			try {
				ubi.adjustpage					= excelAdjustpage;
				ubi.excelExportLineItem		= excelLineItem;
				ubi.isExportChartImage				= exportChartImage;
				ubi.excelPrintPaperSize 	= excelPrintPaperSize;
				ubi.excelPrintfitWidth = excelPrintFitWidth;				
				ubi.excelPrintfitHeight	= excelPrintFitHeight;				
			} catch(Exception ex) {
			}
			ubi.setExportParams("EXCEL_NO", exportPath);
		} else {
			// EXCEL 이외에는 XML 을 대상으로
			ubi.servletRootURL		= properties.getProperty(resId + ".servletRoot").trim();
			ubi.servletURL1			= "";
			ubi.servletURL2			= "";
			ubi.jrfFileDir			= "";
			ubi.fontRevision		= true;
			ubi.setJrfFileName(xmlPath);
			ubi.exectype			= "TYPE6";
			ubi.arg					= arg;
			/****************************************************
			 * 복제당 방지 
			 ****************************************************/
			try{
				ubi.MetaservletURL = properties.getProperty(resId + ".metaDataUrl").trim();
			}catch(Exception ex){}
			
			try {
				ubi.excelExportLineItem = excelLineItem;
				ubi.isExportChartImage = exportChartImage;
				ubi.adjustpage	= excelAdjustpage;
				ubi.isVoiceye = isVoiceye;
				
				ubi.excelPrintPaperSize 	= excelPrintPaperSize;
				ubi.excelPrintfitWidth = excelPrintFitWidth;				
				ubi.excelPrintfitHeight	= excelPrintFitHeight;				
				if(isVoiceye){
					ubi.voiceyeClassName = properties.getProperty(resId + ".voiceyeClassName").trim();
				}
				
			} catch(Exception ex) {
			}
			
			/////////////////////////////////////////////////////
			// PDF
			/////////////////////////////////////////////////////
			if(reqType == REQ_EXPORT_PDF) {
				ubi.setExportParams("PDF", exportPath);
			} 
			/////////////////////////////////////////////////////
			// RTF
			/////////////////////////////////////////////////////
			else if(reqType == REQ_EXPORT_RTF) {
				ubi.setExportParams("RTF", exportPath);
			} 
			/////////////////////////////////////////////////////
			// HWP
			/////////////////////////////////////////////////////			
			else if(reqType == REQ_EXPORT_HWP) {
				ubi.setExportParams("HWP", exportPath);
			}
			/////////////////////////////////////////////////////
			// HML
			/////////////////////////////////////////////////////			
			else if(reqType == REQ_EXPORT_HML) {
				ubi.setExportParams("HML", exportPath);
			}
			/////////////////////////////////////////////////////
			// PPTX
			/////////////////////////////////////////////////////			
			else if(reqType == REQ_EXPORT_PPTX) {
				ubi.setExportParams("PPTX", exportPath);
			}
			/////////////////////////////////////////////////////
			// DOCX
			/////////////////////////////////////////////////////						
			else if(reqType == REQ_EXPORT_DOCX) {
				ubi.setExportParams("DOCX", exportPath);
			}
			/////////////////////////////////////////////////////
			// EXCEL OXML
			/////////////////////////////////////////////////////			
			else if(reqType == REQ_EXPORT_EXCEL1) {
				if(!sheetName.equals("")) {
					ubi.sheetName = sheetName;
				}
				ubi.setExportParams("EXCEL", exportPath);
			}
		}
		
		// 리눅스 폰트 패스를 세팅
		if(System.getProperty("os.name").indexOf("Win") == -1) {
			if(StrUtil.toString(System.getProperty("sun.java2d.fontpath")).equals("")) {
				ubi.setFontPath(getUbiPath(System.getProperty("java.home")) + "/" + "lib" + "/" + "fonts");
			} else {
				ubi.setFontPath(getUbiPath(System.getProperty("sun.java2d.fontpath")));
			}
		}
		
		// Viewer 처리
		if(useLog) logBuffer.append("> " + "Create." + NL);	// Create		
		
		boolean			rtn = true;
		
		CreateReportThread viewer = new CreateReportThread(this, ubi);
		viewer.start();
		long startTime = System.currentTimeMillis();
		try {
			while(true) {
				if(System.currentTimeMillis() - startTime > connectionTime) {
					logBuffer.append("> " + "Connection Timeout." + NL);
					
					viewer.interrupt();
					viewer.stop();
					rtn = false;
					break;
				}
		
				viewer.join(10000);
				if(viewer.isAlive()) {
					continue;
				} else {
					break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		//////////////////////////////////////////////////////////////
		// 클라이언트에 파일 전송
		//////////////////////////////////////////////////////////////
		BufferedOutputStream	bos		= null;
		FileInputStream			in		= null;
		try {
			if(rtn && s.isConnected() && !s.getKeepAlive()) {		
				if(useLog) logBuffer.append("> " + "Transfer." + NL);
					
				in = new FileInputStream(exportPath);
				bos = new BufferedOutputStream(s.getOutputStream());
					
				byte buf[] = new byte[BUFSIZE];
				int len;
				while ((len = in.read(buf = new byte[BUFSIZE], 0, buf.length)) != -1) {
					bos.write(buf, 0, len);
				}
				bos.flush();							
			}			
		}catch(SocketException se){
			
		}catch(Exception e) {
			if(useLog) {
				logBuffer.append("> " + "Error : " + e.getMessage() + NL);
			} else {
				e.printStackTrace();
			}
		} finally {
			if(bos != null) {try { bos.close(); bos = null; } catch(Exception ex) {}}			
			if(in != null) {try { in.close(); in = null; } catch(Exception ex) {}}						
		}			
				
		if(useLog) logBuffer.append("> " + "EXPORT END." + NL);
	}
	
	/**
	 * 리포트를 이미지로 생성하여 클라이언트에 전송
	 *   s    --> 클라이언트 접속 Socket
	 *   resId  --> ResId
	 *   resultDir	--> Result 경로
	 *   jrfDir --> JRF 경로
	 *   jrfFile --> Menu 경로
	 */
	private void outputExportImage(Socket s, String resId, String key, String resultDir, String jrfDir, String jrfFile, String arg, boolean isStreaming, String exportSeq, String session, boolean useLog, StringBuffer logBuffer) {
		if(useLog) {
			logBuffer.append("------------------------------------------------------------" + NL);
			logBuffer.append("> " + "IMAGE START." + NL);
		}
		
		String		xmlFilePath	= "";
		String		imagePath	= "";
		
		// IMAGE 의 PATH 를 세팅
		if(jrfFile.lastIndexOf(",") < 0) {
			xmlFilePath = jrfFile.substring(0, jrfFile.lastIndexOf("."));
		} else {
			xmlFilePath = jrfFile.substring(0, jrfFile.indexOf(",")).substring(0, jrfFile.indexOf("."));
		}
		String baseName = getUbiPath(xmlFilePath);
		if(baseName.lastIndexOf(SLASH) > 0) {
			baseName = baseName.substring(baseName.lastIndexOf(SLASH)+1);
		}
		xmlFilePath = resultDir + SLASH + resId;
		
		imagePath = xmlFilePath + "/" + baseName + ".gif";
		File file = new File(imagePath);
		if(file.exists()) file.delete();
		
		// UbiViewer 설정
		UbiViewer ubi = new UbiViewer(false, false);
		
		// UbiViewer Properties 설정
		boolean	isResource = true;
		boolean	isDeflater = true;	// 기본값
		boolean isUnicode = false;
		boolean isBase64 = true;	// 기본값
		boolean isUTF8 = false;
		
		try {
			isResource = properties.getProperty(resId + ".resource").equals("false") ? false : true;
		} catch(Exception e) {
			isResource = true;
		}

		try {
			isDeflater = properties.getProperty(resId + ".isDeflater").equals("false") ? false : true;
		} catch(Exception e) {
			isDeflater = true;
		}
		
		try {
			isUnicode = properties.getProperty(resId + ".isUnicode").equals("true") ? true : false;
		} catch(Exception e) {
			isUnicode = false;
		}
		
		try {
			isBase64 = properties.getProperty(resId + ".isBase64").equals("false") ? false : true;
		} catch(Exception e) {
			isBase64 = true;
		}

		try {
			isUTF8 = properties.getProperty(resId + ".utfData").equals("true") ? true : false;
		} catch(Exception e) {
			isUTF8 = false;
		}

		if (isResource == false) {
			ubi.resource = "fixed";
		}
		
		ubi.fileURL				= properties.getProperty(resId + ".resUrl").trim();
		ubi.servletRootURL		= properties.getProperty(resId + ".servletRoot").trim();
		ubi.servletURL1			= "";
		ubi.servletURL2			= properties.getProperty(resId + ".dataUrl").trim();
		
		ubi.jrfFileDir			= jrfDir + "/";	
		ubi.jrfFileName			= jrfFile;
		ubi.arg					= arg;
		/****************************************************
		 * 복제당 방지 
		 ****************************************************/
		try{
			ubi.MetaservletURL = properties.getProperty(resId + ".metaDataUrl").trim();
		}catch(Exception ex){}
		ubi.dataSource			= properties.getProperty(resId + ".dataSource").trim();
		ubi.exectype			= "TYPE6";
		ubi.isDeflater			= isDeflater;
		ubi.isUnicode			= isUnicode;
		ubi.isBase64			= isBase64;
		ubi.isUTF8				= isUTF8;
		
		ubi.coldim				= properties.getProperty(resId + ".coldim").trim();
		ubi.rowdim				= properties.getProperty(resId + ".rowdim").trim();
		ubi.fontRevision		= true;
		
		ubi.setExportParams("image", imagePath);
		
		// Viewer 처리
		if(useLog) logBuffer.append("> " + "Create." + NL);	// Create		
		
		boolean	rtn = true;
		
		CreateReportThread viewer = new CreateReportThread(this, ubi);
		viewer.start();
		long startTime = System.currentTimeMillis();
		try {
			while(true) {
				if(System.currentTimeMillis() - startTime > connectionTime) {
					logBuffer.append("> " + "Connection Timeout." + NL);
					viewer.interrupt();
					viewer.stop();
					rtn = false;
					break;
				}

				viewer.join(10000);
				if(viewer.isAlive()) {
					continue;
				} else {
					break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		//////////////////////////////////////////////////////////////
		// 클라이언트에 파일 전송
		//////////////////////////////////////////////////////////////
		BufferedOutputStream	bos		= null;
		FileInputStream			in		= null;
		try {
			if(rtn && s.isConnected() && !s.getKeepAlive()) {							
				if(useLog) logBuffer.append("> " + "Transfer." + NL);
				in = new FileInputStream(imagePath);
				bos = new BufferedOutputStream(s.getOutputStream());
				
				byte buf[] = new byte[BUFSIZE];
				int len;
				while ((len = in.read(buf = new byte[BUFSIZE], 0, buf.length)) != -1) {
					bos.write(buf, 0, len);
				}
				bos.flush();
			}			
		} catch(Exception e) {
			if(useLog) {
				logBuffer.append("> " + "Error : " + e.getMessage() + NL);
			} else {
				e.printStackTrace();
			}
		} finally {
			if(bos != null) {try { bos.close(); bos = null; } catch(Exception ex) {}}			
			if(in != null) {try { in.close(); in = null; } catch(Exception ex) {}}						
		}			
				
		if(useLog) logBuffer.append("> " + "IMAGE END." + NL);
	}

	// offset 위치부터 length 바이트를 읽어 <Doc> 으로 감싼 문자열로 반환
	synchronized private String readStreamFile(String fileName,long offset, long length){

		String result = "";
		FileInputStream	reader = null;
		ByteArrayOutputStream byteS = new ByteArrayOutputStream();
		try{
			byte[]		cs			= null;
			File file = new File(fileName);

			reader = new FileInputStream(file);

			reader.skip(offset);
			int read = 0;
			
			if(offset != 0)	byteS.write("<Doc>".getBytes());

			
			while(true) {
				cs = new byte[BUFSIZE];
				
				read = reader.read(cs, 0, (int)Math.min(BUFSIZE, length));
					
				if(read > 0){
					byteS.write(cs, 0, read);		
					length -= read;
					
					if(length != 0) continue;
				}
				
				byteS.write("</Doc>".getBytes());
				
				result = byteS.toString("UTF-8");
				byteS.close();
				break;
			}				
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(reader != null){
				try{reader.close();reader = null;}catch(Exception e){}
			}
		}
		
		
		return result;
		
		
	}
		

	synchronized private String readFile(String fileName) {
		StringBuffer sb = new StringBuffer();
		BufferedReader	reader = null;
		try {
			char[]		cs			= null;
			int			readBytes		= 0;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileName)), "UTF-8"), BUFSIZE);
			while((readBytes = reader.read(cs = new char[BUFSIZE], 0, BUFSIZE)) != -1) { 
				sb.append(cs, 0, readBytes);
			}
			reader.close();
			
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(reader  != null) {
				try { reader = null; } catch(Exception ex) {}
			}
		}

		return sb.toString().trim();
	}

	private boolean isBlank(String str) {
		if(str == null) return true;
		return (str.trim().length() == 0);
	}
	
	private String blankToStr(String str) {
		return blankToStr(str, "");
	}
	
	private String blankToStr(String str, String blankStr) {
		return isBlank(str) ? blankStr : str;
	}
	
	private boolean isNull(String str) {
		if(str == null) return true;
		return (str.length() == 0);
	}
	
	private String nullToStr(String str) {
		return nullToStr(str, "");
	}
	
	private String nullToStr(String str, String nullStr) {
		return isNull(str) ? nullStr : str;
	}	

	// path 가 baseDir 자신이거나 그 하위에 있는지 확인
	private boolean isPathInside(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if(target.equals(base)) return true;
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch(IOException e) {
			return false;
		}
	}

	// 역슬래시를 슬래시로 바꾸고 끝의 슬래시를 제거
	private String getUbiPath(String str) {
		if(!isBlank(str)) {
			str = Convert.replace(str, BSLASH, SLASH);
			while(str.lastIndexOf(SLASH) == str.length() - 1) {
				str = str.substring(0, str.lastIndexOf(SLASH));
			}
		}
		return str;
	}
	
	
	private String getDateTime(){
		try{
			Date dateNow = new Date(System.currentTimeMillis());
			SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
			return formatter.format(dateNow);
		}catch(Exception e){
			return "";
		}
	}
	
	private String sendRequest(Socket s, StringBuffer req) {
		StringBuffer buf = new StringBuffer();
		BufferedWriter	writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), BUFSIZE);
			writer.write(req.toString());
			writer.flush();
		}catch(Exception e){
			String ip = s.getInetAddress().getHostAddress();
			buf.append(NL + "--------------------------------------------------------------------------------");
			buf.append(NL + "[E][" + ip + "][" + getDateTime() + "][SEND REQUEST]");
			buf.append(NL + "[E][" +  ip + "][" + getDateTime() + "]" + TAB + "- Msg : " + e.getMessage());
			buf.append(NL + "--------------------------------------------------------------------------------");			
			
		}finally {
			if(writer  != null) {
				try { writer = null; } catch(Exception ex) {}
			}
		}
		return buf.toString();
	}	

	
	public byte[] htonl(int i){
		byte[] b = new byte[4];
		b[0] = (byte)((i >> 24) & 0xff);
		b[1] = (byte)((i >> 16) & 0xff);
		b[2] = (byte)((i >> 8 ) & 0xff);
		b[3] = (byte)((i >> 0 ) & 0xff);
		return b;
		
	}
		
	/***************************************************************************************************************************************
	 * ubidaemon.log에 콘솔로그를 남기기 위한 클래스
	 ***************************************************************************************************************************************/
	static class UbiLog {		
		private final UbiDaemon daemon;
		private static final String DAEMON_LOG_NM  = "ubidaemon.log";
		private static final String SLASH = "/";
		
		protected final String LINE_SEPERATOR    = System.getProperty("line.separator");
		public boolean				init;
		public String				logPath;
		public String				backupStyle;
		public String				backupPattern;
		public int					backupSize;
		public Logger	daemonLogger;

		UbiLog(UbiDaemon daemon) {
			this.daemon = daemon;
			init			= false;
			logPath			= null;
			backupStyle		= null;
			backupPattern	= null;
			backupSize		= 5;
			daemonLogger = Logger.getLogger("UBIDAEMON_LOG");
		}
		
		public void initLog(String logPath, String backupStyle, String backupPattern, int backupSize) throws Exception {
			this.logPath			= logPath;
			this.backupStyle		= backupStyle;
			this.backupPattern		= backupPattern;
			this.backupSize			= backupSize;
			daemonLogger.setLevel(Level.INFO);
			PatternLayout logPatternLayout	= new PatternLayout("%m%n");
			
			String daemonFilePath    = logPath + SLASH + DAEMON_LOG_NM;
			String datePattern		= "'.'" + backupPattern;
			RollingFileAppender	rollingAppenderDaemon = null ;
			DailyRollingFileAppender dailyRollingAppenderDaemon = null;
			
			try {
			    if(backupStyle.equalsIgnoreCase("File")) {
			        rollingAppenderDaemon = new RollingFileAppender(logPatternLayout, daemonFilePath);
			        try {  rollingAppenderDaemon.setMaxBackupIndex(backupSize); } catch(Exception ex) {}
				    try {   rollingAppenderDaemon.setMaxFileSize(backupPattern); } catch(Exception ex) {rollingAppenderDaemon.setMaxFileSize("10MB");}
				    daemonLogger.addAppender(rollingAppenderDaemon);
				}else {
				    dailyRollingAppenderDaemon = new DailyRollingFileAppender(logPatternLayout, daemonFilePath, datePattern);
				    daemonLogger.addAppender(dailyRollingAppenderDaemon);
				}
			
			    // 표준 출력/에러를 로그 파일로 돌림
			    PrintStream loggerStream = new PrintStream(new LoggingOutputStream(this, daemonLogger, false), true);
			    PrintStream errLoggerStream = new PrintStream(new LoggingOutputStream(this, daemonLogger, true), true);
			    System.setOut(loggerStream);
			    System.setErr(errLoggerStream);
			    if(!init) {
				    init = true;
				}
			} catch(Exception e) {
				throw new Exception(e.getMessage());
			}
		}
		
		public void info(Object message) {
			try {
				daemonLogger.info(message);
				if(!backupStyle.equalsIgnoreCase("File")) deleteLog();
			} catch(Exception e) {
				System.out.println(message);
			}
		}
		
		public void error(Object message) {
			 try {
			     daemonLogger.info(message);
				 if(!backupStyle.equalsIgnoreCase("File"))  deleteLog();
			 } catch(Exception e) {
			     System.out.println(message);
			 }
		 }
		
		public void writeLog(String message) {
			info("[" + getCurrentDateTime() + "] " + message);
			
		}
		
		public void writeSeparate() {
			info("------------------------------------------------------------");
		}
		
		String getCurrentDateTime(){
			try{
				Date dateNow = new Date(System.currentTimeMillis());
				SimpleDateFormat formatter = new SimpleDateFormat ("yy/MM/dd HH:mm:ss");
				return formatter.format(dateNow);
			}catch(Exception e){
				return "";
			}
		}
		
		// 보관 개수를 넘는 날짜별 로그 파일을 삭제
		private void deleteLog() {
			File[] logFiles = null;
			if(backupSize > 0) {	
				logFiles = new File(logPath).listFiles(new GatewayLogFilter());
				if(logFiles != null && logFiles.length > backupSize) {
					Arrays.sort(logFiles);	// 날짜 순으로 정렬하여 오래된 파일부터 삭제
					for(int i=0; i<logFiles.length-backupSize; i++){
						try { logFiles[i].delete(); } catch(Exception e) {}
					}
				}
			}
		}
		
		static private class LoggingOutputStream extends OutputStream {
			private final UbiLog ubiLog;
			protected Logger log;
			protected boolean isError;
			protected boolean hasBeenClosed;
			protected byte[] buf;
			protected int count;
			private int    bufLength;
			public static final int DEFAULT_BUFFER_LENGTH = 2048;

			private LoggingOutputStream(UbiLog log) {
			    this.ubiLog = log;
				this.hasBeenClosed = false;
			}

			public LoggingOutputStream(UbiLog log, Logger log4j, boolean isError) throws IllegalArgumentException {
			    this.ubiLog = log;
				this.hasBeenClosed = false;
				if (log4j == null)  throw new IllegalArgumentException("log == null");
				this.isError = isError;
				this.log = log4j;
				this.bufLength = DEFAULT_BUFFER_LENGTH;
				this.buf = new byte[DEFAULT_BUFFER_LENGTH];
				this.count = 0;
			}

			/**
			* Flushes the buffered output and marks this stream as closed.
			* A closed stream cannot perform output operations and cannot be reopened.
			*/
			public void close() {
				flush(); hasBeenClosed = true;
			}
			public void write(int b) throws IOException {
				if (this.hasBeenClosed) throw new IOException("The stream has been closed.");
				// don't log nulls
				if (b == 0) return;
				// would this be writing past the buffer?
				if (this.count == this.bufLength) {
					// grow the buffer
					int newBufLength = this.bufLength +LoggingOutputStream.DEFAULT_BUFFER_LENGTH;
					byte[] newBuf = new byte[newBufLength];
					System.arraycopy(this.buf, 0, newBuf, 0, this.bufLength);
					this.buf = newBuf; this.bufLength = newBufLength;
				}

				this.buf[this.count] = (byte) b;
				this.count++;
			}

			/**
			* Writes the buffered bytes to the log, skipping a lone line separator.
			*/
			public void flush() {
				if (this.count == 0) {
					return;
				}
				if(this.count == this.ubiLog.LINE_SEPERATOR.length()) {
					if(((char) this.buf[0]) == this.ubiLog.LINE_SEPERATOR.charAt(0) && ((this.count == 1) ||
								((this.count == 2) && ((char) this.buf[1]) == this.ubiLog.LINE_SEPERATOR.charAt(1)))) {
						reset();
						return;
					}
				}

				final byte[] recopy = new byte[this.count];
				System.arraycopy(this.buf, 0, recopy, 0, this.count);
				if(this.isError)
					this.ubiLog.error(new String(recopy));
				else
					this.ubiLog.info(new String(recopy));
				reset();
			}

			private void reset() {
				this.count = 0;
			}
		}
		
		class GatewayLogFilter implements FilenameFilter{
			private final String SLASH        = "/";
			
			public boolean accept(File dir, String name) {
				return new File(dir + SLASH  + name).isFile() && name.indexOf(DAEMON_LOG_NM) == 0 && name.length() == (DAEMON_LOG_NM + "." + backupPattern).length();
			}
		}
	}
	
	// 설정된 주기마다 결과 디렉토리의 오래된 파일을 삭제
	static class UbiDaemonTask extends TimerTask{
		
		private final UbiDaemon daemon;
		Properties properties;
		int taskPeriod;
		String taskPeriodType;
		
		public UbiDaemonTask(UbiDaemon daemon, Properties properties, int taskPeriod, String taskPeriodType, StringBuffer buf){
		    this.daemon = daemon;
			this.properties = properties;
			this.taskPeriod = taskPeriod;
			this.taskPeriodType = taskPeriodType;
			buf.append("> Deleting task period : Every " + taskPeriod + " " + taskPeriodType + daemon.NL);
			
		}
		
		public void run(){
			StringBuffer	buf = new StringBuffer();
			buf.append("[" + daemon.getDateTime() + "]" + "TASK START." + daemon.NL);
			buf.append("============================================================" + daemon.NL);

			String[] listResId = null;
			String delPerType = "DAY";
			
			long delPeriodTime = 0;
			int delPeriod = 0;
		
			long curTime = System.currentTimeMillis();
			
			try{
				String taskResId = properties.getProperty("taskResId");
				if(taskResId != null){
					listResId = taskResId.split(",");
				}
				
			}catch(Exception e){
			}

			try {
				delPeriod = Integer.parseInt(properties.getProperty("delPeriod"));
				
			} catch(Exception e) {
			}			

			try{
				delPerType = properties.getProperty("delPeriodType", delPerType);
			}catch(Exception e){
			}finally{
				if(delPerType.equals("MINUTE")) {
					delPeriodTime = daemon.MINUTE	* delPeriod;
				}else if(delPerType.equals("HOUR")) {
					delPeriodTime = daemon.HOUR	* delPeriod;
				}else if(delPerType.equals("DAY")) {
					delPeriodTime = daemon.DAY	* delPeriod;
				}else if(delPerType.equals("WEEK")) {
					delPeriodTime = daemon.WEEK	* delPeriod;
				}else if(delPerType.equals("MONTH")) {
					delPeriodTime = daemon.MONTH	* delPeriod;
				}else if(delPerType.equals("YEAR")) {
					delPeriodTime = daemon.YEAR	* delPeriod;
				}else{
					delPerType = "DAY";
					delPeriodTime = daemon.DAY	* delPeriod;
					
				}			
			}
			
			if(listResId != null && listResId.length > 0){
				for(int p = 0; p < listResId.length; p++ ){
					String resId = listResId[p];
					String resultPathTmp = null;
					resultPathTmp = properties.getProperty(resId + ".resultDir");
					if(resultPathTmp != null){
						String resultPath = daemon.getUbiPath(resultPathTmp) + "/" + resId;
						File resultFile = new File(resultPath);
						buf.append("> ResId : " + resId + daemon.NL);
						buf.append("> Directory : " + resultPath + daemon.NL);
						buf.append("> Condition : " + delPeriod + " " + delPerType + daemon.NL);
						
						File[] fList = null;
						if(resultFile.exists()){
							fList = resultFile.listFiles();
							if(fList != null && fList.length > 0){
								for(int i = 0; i < fList.length; i++){
									File del = fList[i];
									if(del.isDirectory()){
										if(delPeriodTime == 0 || (curTime - del.lastModified() > delPeriodTime)){
											delete(del);
											buf.append("   - " + del.getName() + " file deleted." + daemon.NL);
										}else if(del.getName().equalsIgnoreCase("runtime") && del.exists()){											
											File[] delList = del.listFiles();
											if(delList != null && delList.length > 0){
												for(int di = 0; di < delList.length; di++){
													File delFile = delList[di];
													if(delPeriodTime == 0 || (curTime - delFile.lastModified() > delPeriodTime)){
														delFile.delete();
													}
												}
											}
										}
									}
								}
							}
						}
					}else{
						buf.append("============================================================" + daemon.NL);
						buf.append("> ResId(" + resId + ") not exists." + daemon.NL);
					}
						
				}
			}else{
				buf.append("> TaskResId not exists." + daemon.NL);
			}
			buf.append("============================================================" + daemon.NL);
			buf.append("[" + daemon.getDateTime() + "]" + "TASK COMPLETED." + daemon.NL + daemon.NL + daemon.NL);
			System.out.print(buf.toString());
		}
		private void delete(File f){
			if(f.exists()){
				File[] fList = f.listFiles();
				if(fList != null){
					int nLength = fList.length;
					if(nLength > 0){
						for(int i = 0; i < nLength; i++){
							File del = fList[i];
							if(del.isDirectory())
								delete(del);
							else
							    del.delete();
						}
					}
					f.delete();	// 지우지 못한 파일이 있으면 다음 작업에서 다시 시도
				}
			}
		}
	}
	
	/**
	 * 문서를 만드는 독립적인 thread
	 */
	static class CreateReportThread extends Thread {
		private final UbiDaemon daemon;
		private UbiViewer ubi					= null;				// viewer
		private String    errorMessage	= "";				// viewer 사용 중 에러 메세지

		public CreateReportThread(UbiDaemon daemon, UbiViewer ubi) {
			this.daemon = daemon;
			this.ubi = ubi;
		}
		
		public void run() {
			try {
				ubi.loadReport();
				errorMessage = ubi.getLastError();
			} catch(Exception e) {
				e.printStackTrace();
			}
			ubi = null;
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}
		
	}
	class CreateStreamReportThread extends Thread {
		private UbiViewer ubi					= null;				// viewer
		private String    errorMessage	= "";				// viewer 사용 중 에러 메세지

		public CreateStreamReportThread(UbiViewer ubi) {
			this.ubi = ubi;
		}
		
		@Override
		public void run() {
			try {
				ubi.loadStreamReport(true);
				errorMessage = ubi.getLastError();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}
		
	}	
}
