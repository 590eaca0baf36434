/*
 * Lists application states, each with a fixed integer code.
 */
package org.quavilia.taxi42.model;

public enum AppState
{
	/**
	 * Codes run 0 to 3 in declaration order.
	 */
	UNKNOWN(0), SCREEN_OFF(1), APPLICATION_BACKGROUND(2), APPLICATION_FOREGROUND(3);
	int code;

	AppState(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
