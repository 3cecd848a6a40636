/*
 * Static predicates that test values for emptiness through Utils and compare two values by their
 * text.
 */
package com.selvator.common.mybatis;

import com.selvator.common.utils.Utils;

public class Check {
	public static boolean empty(Object val) {
		return Utils.isNotValued(val);
	}

	public static boolean notEmpty(Object val) {
		return Utils.isValued(val);
	}

	public static boolean equals(Object val1, Object val2) {
		// A null on either side is never equal, so notEquals(null, null) is true.
		if (val1 == null || val2 == null) return false;

		// A char[] becomes the string of its characters, so new char[]{'a','b'} equals "ab"; any
		// other type uses its toString.
		String s1 = val1 instanceof char[] ? new String((char[])val1) : (val1 instanceof String ? (String)val1 : val1.toString());
		String s2 = val2 instanceof char[] ? new String((char[])val2) : (val2 instanceof String ? (String)val2 : val2.toString());
		return s1.equals(s2);
	}

	public static boolean notEquals(Object val1, Object val2) {
		return !equals(val1, val2);
	}
}
