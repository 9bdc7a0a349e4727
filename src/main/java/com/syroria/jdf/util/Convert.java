/*
 * Null-safe wrapper over String.replace that passes a null input straight through.
 */
package com.syroria.jdf.util;

/**
 * 문자열 변환 유틸리티
 */
public class Convert {
	// str 안의 모든 from 을 to 로 바꿈
	public static String replace(String str, String from, String to) {
		return str == null ? null : str.replace(from, to);
	}
}
