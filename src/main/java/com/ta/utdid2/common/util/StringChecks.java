package com.ta.utdid2.common.util;

public class StringChecks
{
	/**
	 * null and "" are empty; whitespace is not.
	 */
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}
}
