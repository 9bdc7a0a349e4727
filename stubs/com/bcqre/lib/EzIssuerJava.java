/*
 * 외부 복제 방지 라이브러리 EzIssuerJava 의 대체 구현(stand-in).
 * 실제 복제 방지 기능은 없으며, 프로파일 파일을 XML 로 읽기만 함
 */
package com.bcqre.lib;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class EzIssuerJava {
	// 프로파일 XML 을 읽음. 파일이 없거나 XML 이 아니면 예외
	public void LoadProfile1(String configXmlFile) throws Exception {
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configXmlFile));
	}
}
