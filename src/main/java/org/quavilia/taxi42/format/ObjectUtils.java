package org.quavilia.taxi42.format;

public class ObjectUtils
{
	public static boolean isEqual(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
