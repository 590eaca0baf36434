package org.quavilia.taxi42.model;

public class Addon
{
	private int id;
	private String name;
	private boolean available;
	private boolean selected;

	public Addon(int id, String name, boolean available, boolean selected)
	{
		this.id = id;
		this.name = name;
		this.available = available;
		this.selected = selected;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public boolean isAvailable()
	{
		return available;
	}

	public boolean isSelected()
	{
		return selected;
	}
}
