package org.quavilia.taxi42.model;

public class Account
{
	private String id;
	private String title;
	private String details;

	public Account(String id, String title, String details)
	{
		this.id = id;
		this.title = title;
		this.details = details;
	}

	public String getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDetails()
	{
		return details;
	}
}
