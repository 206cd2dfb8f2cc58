// Stand-in for the StringUtils of Getui's SDK (gexin-rp-sdk-base), which Maven Central does not serve:
// only the two members the bean calls, handed on to commons-lang3.
package com.gexin.rp.sdk.base.uitls;

public class StringUtils
{
	public static boolean isBlank(String str)
	{
		return org.apache.commons.lang3.StringUtils.isBlank(str);
	}

	public static boolean isNotBlank(String str)
	{
		return org.apache.commons.lang3.StringUtils.isNotBlank(str);
	}
}
