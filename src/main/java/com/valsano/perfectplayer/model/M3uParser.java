/*
 * Reads an M3U playlist from the app's files into ChannelItem objects, one for each #EXTINF line
 * that a stream URL line follows. loadFromFile opens the file named by the PlaylistEntry and
 * passes the stream to parseStream. parseStream walks the lines once and keeps pending state (last
 * item, group, #EXTCTRL value, playlist-wide shift, logo base, catch-up template) that later lines
 * use or reset. Attribute values are taken out with pairs of precompiled patterns, trying the
 * quoted form first and the unquoted form second. The header's url-tvg value is kept in a field,
 * so getEpgUrls reflects the latest parse and belongs after it.
 */
package com.valsano.perfectplayer.model;

import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.catchup.CatchupUrlTemplate;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class M3uParser
{
	/**
	 * Each quoted pattern matches name="..." up to the nearest closing quote, and its unquoted
	 * twin matches a bare value that ends at a quote, whitespace or comma.
	 */
	private Pattern urlTvgQuoted = null;
	private Pattern urlTvgUnquoted = null;
	private Pattern urlLogosQuoted = null;
	private Pattern urlLogosUnquoted = null;
	private Pattern groupTitleQuoted = null;
	private Pattern groupTitleUnquoted = null;
	private Pattern tvgIdQuoted = null;
	private Pattern tvgIdUnquoted = null;
	private Pattern tvgNameQuoted = null;
	private Pattern tvgNameUnquoted = null;
	private Pattern tvgShift = null;
	private Pattern tvgLogoQuoted = null;
	private Pattern tvgLogoUnquoted = null;
	private Pattern radio = null;
	private Pattern description = null;
	private Pattern userAgentQuoted = null;
	private Pattern userAgentUnquoted = null;
	private Pattern forwardedForQuoted = null;
	private Pattern forwardedForUnquoted = null;
	private Pattern catchupQuoted = null;
	private Pattern catchupUnquoted = null;
	private Pattern catchupSourceQuoted = null;
	private Pattern catchupSourceUnquoted = null;
	private Pattern catchupDays = null;
	private Pattern tvgRec = null;
	
	/**
	 * Removes markup such as [COLOR red] and [/color] from channel titles, in any letter case,
	 * matching lazily up to the first ']'.
	 */
	private String colorTagRegex = null;
	
	/**
	 * Header url-tvg value from the last parse; it is cleared when each parse starts and read by
	 * getEpgUrls.
	 */
	private String epgUrl = null;

	public M3uParser()
	{
		urlTvgQuoted = Pattern.compile("url-tvg\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
		urlTvgUnquoted = Pattern.compile("url-tvg\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
		urlLogosQuoted = Pattern.compile("url-logos\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
		urlLogosUnquoted = Pattern.compile("url-logos\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
		groupTitleQuoted = Pattern.compile("group-title\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
		groupTitleUnquoted = Pattern.compile("group-title\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
		tvgIdQuoted = Pattern.compile("tvg-id\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
		tvgIdUnquoted = Pattern.compile("tvg-id\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
		tvgNameQuoted = Pattern.compile("tvg-name\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
		tvgNameUnquoted = Pattern.compile("tvg-name\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
		// tvg-shift, catchup-days and tvg-rec each have one pattern that accepts digits with or
		// without quotes, and only tvg-shift also allows a sign.
		tvgShift = Pattern.compile("tvg-shift\\s*=\\s*\"?\\s*[+-]?\\d+\\s*\"?", Pattern.CASE_INSENSITIVE);
		tvgLogoQuoted = Pattern.compile("tvg-logo\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
		tvgLogoUnquoted = Pattern.compile("tvg-logo\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
		radio = Pattern.compile("radio\\s*=\\s*\"?.+?[\"\\s,]", Pattern.CASE_INSENSITIVE);
		description = Pattern.compile("description\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
		userAgentQuoted = Pattern.compile("user-agent\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
		userAgentUnquoted = Pattern.compile("user-agent\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
		forwardedForQuoted = Pattern.compile("x-forwarded-for\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
		forwardedForUnquoted = Pattern.compile("x-forwarded-for\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
		catchupQuoted = Pattern.compile("catchup(-type)?\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
		catchupUnquoted = Pattern.compile("catchup(-type)?\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
		catchupSourceQuoted = Pattern.compile("catchup-source\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
		catchupSourceUnquoted = Pattern.compile("catchup-source\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
		catchupDays = Pattern.compile("catchup-days\\s*=\\s*\"?\\s*\\d+\\s*\"?", Pattern.CASE_INSENSITIVE);
		tvgRec = Pattern.compile("tvg-rec\\s*=\\s*\"?\\s*\\d+\\s*\"?", Pattern.CASE_INSENSITIVE);
		colorTagRegex = "(?i)" + Pattern.quote("[") + "/?" + Pattern.quote("color") + ".*?" + Pattern.quote("]");
	}

	/**
	 * Returns 0 after reading to the end, -3 for a null stream or list (before any progress is
	 * reported) and -2 on an I/O error. Parsed items are appended to items, so entries found
	 * before an error stay there.
	 */
	private int parseStream(FileInputStream fis, PlaylistEntry programInfo, ArrayList<ChannelItem> items, boolean isEpgOnly, PlaylistSyncThread syncThread)
	{	
		if (fis == null || items == null)
			return -3;
		
		BufferedReader lineReader = null;
		
		try
		{
			epgUrl = null;
			
			lineReader = new BufferedReader(new InputStreamReader(fis, "UTF8"));
			
			long fileSize = 0;
			// The size drives progress reporting and stays 0 if the channel can't be queried.
			try { fileSize = fis.getChannel().size(); } catch (Exception e) {}
			
			String l;
			ChannelItem lastItem = null;
			String lastGroupTitle = null;
			String lastCountry = null;
			String extCtrlValue = null;
			boolean flagSilent = true;
			String streamInfo = null;
			CatchupUrlTemplate streamProps = null;
			int nTimeShift = 0;
			int chIndexInShift = 0;
			
			LogoFileUtils.reportProgress(0f, true, syncThread);
			
			// Options after '|' in the playlist's own URL, with the '|' included, give a default
			// catch-up template, and the #EXTM3U header is consulted only when this yields none.
			if (programInfo != null && !programInfo.disabled && !TextUtils.isEmpty(programInfo.url))
			{
				int nPos = programInfo.url.indexOf('|');
				
				if (nPos >= 0)
				{
					streamProps = parseCatchup(programInfo.url.substring(nPos), null);
				}
			}
			
			while ((l = lineReader.readLine()) != null)
			{
				l = l.trim();
				
				// flagSilent stays true until a tag line is handled. So only the first #EXTM3U,
				// and only before any #EXTCTRL, #EXTGRP or #EXTINF, is read as the header;
				// contains() lets it sit anywhere in the line.
				if (flagSilent && l.contains("#EXTM3U"))
				{
					epgUrl = LogoFileUtils.extractAssignedValue(l, urlTvgQuoted);
					
					if (epgUrl == null)
					{
						epgUrl = LogoFileUtils.extractAssignedValue(l, urlTvgUnquoted);
					}
					
					streamInfo = LogoFileUtils.extractAssignedValue(l, urlLogosQuoted);
					
					if (streamInfo == null)
					{
						streamInfo = LogoFileUtils.extractAssignedValue(l, urlLogosUnquoted);
					}
					
					if (streamInfo != null && streamInfo.length() == 0)
					{
						streamInfo = null;
					}
					
					// The trailing slash lets bare logo names be appended directly, e.g. logos
					// plus abc.png gives logos/abc.png.
					if (streamInfo != null && !streamInfo.endsWith("/"))
					{
						streamInfo += "/";
					}
					
					// playlist-wide shift, used by channels without their own tvg-shift
					try
					{
						// parseInt throws on a missing value, so a header without tvg-shift keeps
						// 0.
						nTimeShift = Integer.parseInt(LogoFileUtils.extractAssignedValue(l, tvgShift));
					}
					catch (Exception e)
					{
					}
					
					if (programInfo != null && !programInfo.disabled && streamProps == null)
						streamProps = parseCatchup(l, null);
					
					flagSilent = false;
				}
				else if (l.indexOf("#EXTCTRL:") == 0)
				{
					// 9 is the length of "#EXTCTRL:", and an empty value clears any pending one.
					// The value waits for the next stream line.
					if (l.length() > 9)
					{
						extCtrlValue = l.substring(9).trim();
						
						if (extCtrlValue.length() == 0)
						{
							extCtrlValue = null;
						}
					}
					else
					{
						extCtrlValue = null;
					}
					
					flagSilent = false;
				}
				else if (l.indexOf("#EXTGRP:") == 0)
				{
					// 8 is the length of "#EXTGRP:". The group fills the pending item if it has
					// none, and otherwise serves the next #EXTINF that lacks group-title.
					lastCountry = null;
					
					if (l.length() > 8)
					{
						lastCountry = l.substring(8).trim();
						
						if (lastCountry.length() == 0)
						{
							lastCountry = null;
						}
						else if (lastItem != null && lastItem.country == null)
						{
							lastItem.country = lastCountry;
						}
					}
					
					flagSilent = false;
				}
				else if (l.indexOf("#EXTINF:") == 0)
				{
					// The title is the text after the last comma, or after the first space when
					// there is no comma. E.g. '#EXTINF:-1 tvg-id="x",[COLOR red]News[/COLOR]'
					// gives uniqueKey News. A separator at the very end leaves no title, and the
					// item is dropped.
					int sepIndex = l.lastIndexOf(",");
					
					if(sepIndex == -1)
						sepIndex = l.indexOf(" ");
					
					if (sepIndex != -1 && sepIndex < l.length() - 1)
					{
						lastItem = new ChannelItem();
						lastItem.uniqueKey = l.substring(sepIndex + 1).replaceAll(colorTagRegex, "").trim();
						// The tvg-id value goes into logoUrl. tvg-name goes into groupTitle, falls
						// back to the title, and has spaces turned to underscores and letters
						// upper-cased, e.g. My Tv becomes MY_TV.
						lastItem.logoUrl = LogoFileUtils.extractAssignedValue(l, tvgIdQuoted);
						
						if (lastItem.logoUrl == null)
							lastItem.logoUrl = LogoFileUtils.extractAssignedValue(l, tvgIdUnquoted);
						
						lastItem.groupTitle = LogoFileUtils.extractAssignedValue(l, tvgNameQuoted);
						
						if (lastItem.groupTitle == null)
							lastItem.groupTitle = LogoFileUtils.extractAssignedValue(l, tvgNameUnquoted);

						if (lastItem.groupTitle == null)
							lastItem.groupTitle = lastItem.uniqueKey;
						
						if (lastItem.groupTitle != null)
							lastItem.groupTitle = lastItem.groupTitle.replace(' ', '_').toUpperCase();
						
						lastItem.language = LogoFileUtils.extractAssignedValue(l, tvgLogoQuoted);
						
						if (lastItem.language == null)
							lastItem.language = LogoFileUtils.extractAssignedValue(l, tvgLogoUnquoted);
						
						// EPG-only loads keep the raw tvg-logo value or null. Otherwise a missing
						// logo becomes the title plus .png, and a logo without one of the listed
						// image extensions gets .png appended.
						if (!isEpgOnly)
						{
							if (lastItem.language == null)
							{
								lastItem.language = lastItem.uniqueKey + ".png";
							}
							else
							{
								String logoLower = lastItem.language.toLowerCase(Locale.ROOT);
								
								if (!logoLower.endsWith(".png") && !logoLower.endsWith(".jpeg") && !logoLower.endsWith(".jpg")
										&& !logoLower.endsWith(".gif") && !logoLower.endsWith(".bmp"))
									lastItem.language = lastItem.language + ".png";
								
								// a bare file name is resolved against url-logos, a full path is split into url and file name
								if (!lastItem.language.contains("/"))
								{
									// Without url-logos a bare name leaves tvgId unset, and a
									// value ending in '/' is left as it is.
									if (streamInfo != null)
										lastItem.tvgId = streamInfo + lastItem.language;
								}
								else if (!lastItem.language.endsWith("/"))
								{
									// E.g. dir/a/b.jpg keeps the full path in tvgId and b.jpg in
									// language.
									lastItem.tvgId = lastItem.language;
									lastItem.language = lastItem.tvgId.substring(lastItem.tvgId.lastIndexOf('/') + 1);
								}
							}
						}
						
						try
						{
							// The channel's tvg-shift wins unless it is missing, unparseable or 0,
							// in which case the header shift is used. With header tvg-shift=2, a
							// channel value of -1 gives -1 and no channel value gives 2.
							chIndexInShift = Integer.parseInt(LogoFileUtils.extractAssignedValue(l, tvgShift));
						}
						catch (Exception e)
						{
							chIndexInShift = 0;
						}
						
						if (chIndexInShift == 0)
						{
							lastItem.channelNumber = nTimeShift;
						}
						else
						{
							lastItem.channelNumber = chIndexInShift;
						}
						
						// Group precedence runs group-title quoted, then unquoted, then a pending
						// #EXTGRP, then the previous channel's group. Any non-null result becomes
						// the remembered group for later channels.
						lastItem.country = LogoFileUtils.extractAssignedValue(l, groupTitleQuoted);
						
						if (lastItem.country == null)
							lastItem.country = LogoFileUtils.extractAssignedValue(l, groupTitleUnquoted);
						
						if (lastItem.country == null && lastCountry != null)
							lastItem.country = lastCountry;
						
						if (lastItem.country == null)
							lastItem.country = lastGroupTitle;
						else
							lastGroupTitle = lastItem.country;
						
						boolean ra = false;
						// Only a value equal to true or yes, in any case, sets favorite; no radio
						// attribute leaves it false.
						String _ra = LogoFileUtils.extractAssignedValue(l, radio);
						
						if (_ra != null && (_ra.equalsIgnoreCase("true") || _ra.equalsIgnoreCase("yes")))
							ra = true;

						lastItem.favorite = ra;
						
						if (programInfo != null)
						{
							// For a disabled playlist the description value goes into tvgName and
							// no catch-up is set. Otherwise the line's own catch-up attributes
							// take priority, and the playlist default serves as fallback unless
							// its format is 6.
							if (programInfo.disabled)
							{
								lastItem.tvgName = LogoFileUtils.extractAssignedValue(l, description);
							}
							else
							{
								lastItem.streamInfo = parseCatchup(l, streamProps);
								
								if (lastItem.streamInfo == null && streamProps != null && streamProps.format != 6)
								{
									lastItem.streamInfo = streamProps;
								}
							}
						}
						
						flagSilent = false;
					}
					else
					{
						// Clearing lastItem keeps a following URL line from attaching to an
						// earlier item.
						flagSilent = false;
						lastItem = null;
						continue;
					}
				}
				else if (lastItem != null && (l.toUpperCase().indexOf("UDP:") == 0 ||
											  l.toUpperCase().indexOf("HTTP:") == 0 ||
											  l.toUpperCase().indexOf("HTTPS:") == 0 ||
											  l.toUpperCase().indexOf("RTP:") == 0 ||
											  l.toUpperCase().indexOf("RTSP:") == 0 || 
											  l.toUpperCase().indexOf("RTMP:") == 0 || 
											  l.toUpperCase().indexOf("RTMPE:") == 0 || 
											  l.toUpperCase().indexOf("MMS:") == 0 || 
											  l.toUpperCase().indexOf("MMSH:") == 0))
				{
					// A URL line counts only when an #EXTINF item is pending and the line starts
					// with one of the listed schemes, compared in upper case; other lines are
					// ignored. The item is added here, and the pending #EXTCTRL and #EXTGRP values
					// are cleared so they don't carry over to the next channel.
					lastItem.name = l.trim();
					
					// options after '|' carry the request headers
					if (lastItem.name.contains("|"))
					{
						// The user-agent value goes into shortName and x-forwarded-for into
						// streamUrl, both searched over the whole line. name then keeps only the
						// part before the first '|'.
						lastItem.shortName = LogoFileUtils.extractAssignedValue(l, userAgentQuoted);
						
						if (lastItem.shortName == null)
							lastItem.shortName = LogoFileUtils.extractAssignedValue(l, userAgentUnquoted);
						
						lastItem.streamUrl = LogoFileUtils.extractAssignedValue(l, forwardedForQuoted);
						
						if (lastItem.streamUrl == null)
							lastItem.streamUrl = LogoFileUtils.extractAssignedValue(l, forwardedForUnquoted);

						lastItem.name = lastItem.name.substring(0, lastItem.name.indexOf("|")).trim();
					}
					
					lastItem.programInfo = programInfo;
					
					if (extCtrlValue != null)
					{
						lastItem.tvgLogo = extCtrlValue;
					}
					
					items.add(lastItem);
					extCtrlValue = null;
					lastCountry = null;
					lastItem = null;
				}
				
				// progress by read position in the file
				LogoFileUtils.reportStreamProgress(fis, fileSize, 100f, syncThread);
			}
			
			return 0;
		}
		catch(IOException e)
		{
			return -2;
		}
		finally
		{
			try
			{
				// Closing the reader also closes fis, so fis is closed directly only when building
				// the reader failed. Progress is set to 100 on every path that entered the try.
				if (lineReader != null)
					lineReader.close();
				else if (fis != null)
					fis.close();
			}
			catch(IOException e)
			{
			}
			
			LogoFileUtils.reportProgress(100f, true, syncThread);
		}
	}
	
	private CatchupUrlTemplate parseCatchup(String text, CatchupUrlTemplate streamInfo)
	{
		if (text == null) return null;
		
		// catchup or catchup-type gives the type, catchup-source the template and catchup-days the
		// window. E.g. 7 days gives 7*24*60*60*1000 = 604800000 ms, 0 is stored as -1, and a
		// missing or non-numeric value leaves the constructor's default.
		String type = LogoFileUtils.extractAssignedValue(text, catchupQuoted);
		
		if (type == null)
			type = LogoFileUtils.extractAssignedValue(text, catchupUnquoted);
		
		if (!TextUtils.isEmpty(type))
		{
			CatchupUrlTemplate result = new CatchupUrlTemplate(type);
			
			result.template = LogoFileUtils.extractAssignedValue(text, catchupSourceQuoted);
			
			if (result.template == null)
				result.template = LogoFileUtils.extractAssignedValue(text, catchupSourceUnquoted);
			
			try
			{
				result.delayMillis = Integer.parseInt(LogoFileUtils.extractAssignedValue(text, catchupDays)) * 24L * 60 * 60 * 1000;
				
				if (result.delayMillis == 0)
					result.delayMillis = -1;
			}
			catch (Exception ignored) { }
			
			// A format 5 result becomes format 6 when the fallback template passed in has format
			// 6.
			if (streamInfo != null && streamInfo.format == 6 && result.format == 5)
				result.format = 6;
			
			// If there is no type or validate() yields null, tvg-rec is tried instead, and its
			// number goes into delayMillis unscaled under type unknown. With no usable value the
			// method returns null.
			result = result.validate();
			
			if (result != null)
				return result;
		}
		
		try
		{
			int recValue = Integer.parseInt(LogoFileUtils.extractAssignedValue(text, tvgRec));
			
			CatchupUrlTemplate result = new CatchupUrlTemplate("unknown");
			
			result.delayMillis = recValue;
			
			return result.validate();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public int loadFromFile(PlaylistEntry programInfo, ArrayList<ChannelItem> items, boolean isEpgOnly, PlaylistSyncThread syncThread)
	{
		try
		{
			if (programInfo == null || items == null)
				return -3;
			
			// Opens the playlist's saved copy from the app's private files through the static
			// application context. A missing file returns -1 and null arguments return -3;
			// otherwise parseStream's code is returned.
			return parseStream(MainActivity.appContext.openFileInput(programInfo.getFileName(true)), programInfo, items, isEpgOnly, syncThread);
		}
		catch (FileNotFoundException e)
		{
			return -1;
		}
	}
	
	public ArrayList<String> getEpgUrls()
	{
		// Returns null when there is no header value. A comma-separated list is split, each part
		// trimmed and blanks dropped, e.g. 'a.xml, ,b.xml' gives [a.xml, b.xml], and a list of
		// only blanks gives null.
		if (TextUtils.isEmpty(epgUrl))
			return null;
		
		ArrayList<String> result = null;
		
		if (!epgUrl.contains(","))
		{
			result = new ArrayList<String>(1);
			result.add(epgUrl);
		}
		else
		{
			String[] urls = epgUrl.split(",");
			
			for (int i = 0; i < urls.length; i++)
			{
				urls[i] = urls[i].trim();
				
				if (!TextUtils.isEmpty(urls[i]))
				{
					if (result == null)
						result = new ArrayList<String>(urls.length - i);
					
					result.add(urls[i]);
				}
			}
		}
		
		return result;
	}
}
