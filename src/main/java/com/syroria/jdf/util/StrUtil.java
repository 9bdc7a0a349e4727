/*
 * Null-safe string helpers: one maps null to the empty string, the other swaps null or empty input
 * for a caller-chosen default.
 */
package com.syroria.jdf.util;

/**
 * 문자열 유틸리티
 */
public class StrUtil {
	// null 이면 "" 을 반환
	public static String toString(String str) {
		return str == null ? "" : str;
	}

	// null 이거나 "" 이면 nullStr 을 반환
	public static String nullToStr(String str, String nullStr) {
		return (str == null || str.length() == 0) ? nullStr : str;
	}
}
