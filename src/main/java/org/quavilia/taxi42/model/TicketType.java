/*
 * Lists ticket states, each with an integer code from 0 to 2.
 */
package org.quavilia.taxi42.model;

public enum TicketType
{
	NONE(0), TICKET(1), NO_TICKET(2);

	int code;

	private TicketType(int code)
	{
		this.code = code;
	}

};
