// Stand-in for the SDK util package's string holder: a mutable String, used as an out parameter.
package com.tme.sdk.util;

public class StringWrapper
{
	private String mValue;

	public String getValue()
	{
		return mValue;
	}

	public void setValue(String value)
	{
		mValue = value;
	}
}
