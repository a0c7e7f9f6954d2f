package de.priritor.blockit;

/**
 * In memory list item
 */
public class ListItem
{
	String url;
	String title;

	public ListItem(String title, String url)
	{
		this.url = url;
		this.title = title;
	}
}
