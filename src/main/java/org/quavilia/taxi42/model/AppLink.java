package org.quavilia.taxi42.model;

public class AppLink
{
	private String name;
	private String packageName;
	private String uriTemplate;
	private String url;

	public AppLink(String name, String packageName, String uriTemplate, String url)
	{
		this.name = name;
		this.packageName = packageName;
		this.uriTemplate = uriTemplate;
		this.url = url;
	}

	public String getName()
	{
		return name;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public String getUriTemplate()
	{
		return uriTemplate;
	}

	public String getUrl()
	{
		return url;
	}
}
