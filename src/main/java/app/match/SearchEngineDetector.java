/*
 * Names the search engine behind a URL string. detect parses it, tries the Google rules before the
 * Baidu ones, and returns the engine name or null. isSearchUrl then checks that name against the
 * static set, which holds the same two names detect returns.
 */
package app.match;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class SearchEngineDetector implements Serializable
{
	public static final Set<String> searchEngines = new HashSet<String>();
	static
	{
		searchEngines.add("Google Search");
		searchEngines.add("Baidu Search");
	}
	public String detect(String urlString)
	{
		URL url;
		try
		{
			url = new URL(urlString);
		}
		catch(MalformedURLException e)
		{
			// Unparsable input counts as no engine, so isSearchUrl gives false for it.
			return null;
		}
		boolean google = isGoogleSearch(urlString,url);
		if(google)
		{
			return "Google Search";
		}
		boolean baidu = isBaiduSearch(urlString,url);
		if(baidu)
			return "Baidu Search";
		return null;
	}
	public final boolean isBaiduSearch(String urlString, URL url)
	{
		String host = url.getHost();
		if(!host.startsWith("www.baidu.") && !host.startsWith("baidu.") && !host.startsWith("m.baidu."))
			return false;
		String path = url.getPath();
		if(path.equals("") || path.equals("/") || path.equals("/s") || path.equals("/link") || path.startsWith("/from="))
			return true;
		return false;
	}
	public final boolean isGoogleSearch(String urlString, URL url)
	{
		String host = url.getHost();
		if(!host.startsWith("www.google.") && !host.startsWith("google."))
			return false;
		String path = url.getPath();
		if(path.equals("") || path.equals("/") || path.equals("/search"))
			return true;
		if(path.equals("/url") || path.equals("/setprefs") || path.equals("/webhp"))
			return true;
		return false;
	}
	public boolean isSearchEngineName(String name)
	{
		if(name==null)
			return false;
		return searchEngines.contains(name);
	}
	public boolean isSearchUrl(String urlString)
	{
		String name = detect(urlString);
		return isSearchEngineName(name);
	}
}
