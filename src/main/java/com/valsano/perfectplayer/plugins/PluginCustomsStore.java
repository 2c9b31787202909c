/*
 * Holds, in two static maps, the saved favorite links for each plugin (keyed by plugin name plus
 * URL) and a proxy string for each plugin. Both are persisted in the app-private file
 * pluginsCustoms.xml. load clears both maps and refills them from the file, and save rewrites the
 * whole file from them. saveEntry and setProxy change memory only, so their changes last only once
 * save runs. An entry is stored only if it is a favorite, has a name and has a positive timestamp.
 * getLinks returns copies of a plugin's entries, newest first, and PagedPluginList pages over
 * them. The maps have no synchronization.
 */
package com.valsano.perfectplayer.plugins;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PluginCustomsStore
{

  private static final String logTag = "e";
  /**
   * Holds only entries that pass isInvalid's check. saveEntry and load both refuse or remove
   * anything else.
   */
  private static HashMap<Key, Entry> entries = new HashMap<Key, Entry>();
  private static HashMap<String, String> proxies = new HashMap<String, String>();

  /**
   * Entries that are not favorites are never stored, so in practice this counts all stored links
   * for the plugin. A null plugin name gives 0.
   */
  public static int countFavorites(String p_plugin)
  {
    int result = 0;

    if (p_plugin == null)
    {
      return 0;
    }

    for (Map.Entry<Key, Entry> entry : entries.entrySet())
    {
      if (p_plugin.equals(entry.getKey().pluginName) && entry.getValue().favorite)
      {
        result++;
      }
    }

    return result;
  }

  /**
   * p_item has the layout [name, url, description, thumbnail], as built by
   * PagedPluginList.getEntryAt, and must have at least four elements. A null URL or plugin name
   * stores nothing.
   */
  public static void saveEntry(String p_plugin, String[] p_item, boolean p_fav)
  {
    if (p_item == null)
    {
      return;
    }
    Key k = new Key();
    k.pluginName = p_plugin;
    k.url = p_item[1];
    if (k.isIncomplete())
    {
      return;
    }
    Entry val = entries.get(k);
    if (val == null)
    {
      val = new Entry();
      val.name = p_item[0];
      val.description = p_item[2];
      val.thumbnailUrl = p_item[3];
      val.favorite = p_fav;
      val.lastModified = System.currentTimeMillis();
      // A new item saved with p_fav false or a null name is simply not added.
      if (val.isInvalid())
        return;
    }
    else
    {
      val.name = p_item[0];
      val.description = p_item[2];
      val.thumbnailUrl = p_item[3];
      val.favorite = p_fav;
      val.lastModified = System.currentTimeMillis();
      // An existing entry is updated in place and removed if it no longer qualifies. Saving with
      // p_fav false is how a favorite is dropped. Each save refreshes the timestamp, which moves
      // the link to the front of getLinks.
      if (val.isInvalid())
      {
        entries.remove(k);
        return;
      }
    }
    entries.put(k, val);
  }

  public static boolean load()
  {

    // The maps are cleared before the file is read. A missing file therefore leaves both empty,
    // and a parse error keeps whatever was read before the error.
    entries.clear();
    proxies.clear();

    InputStream inputStream = null;
    try
    {
      inputStream = MainActivity.appContext.openFileInput("pluginsCustoms.xml");
    }
    catch (FileNotFoundException ex)
    {
      Log.w(logTag, "File 'pluginsCustoms.xml' not found");
      return false;
    }

    XmlPullParser parser = Xml.newPullParser();
    int eventType = -1;
    Key k = null;
    Entry val = null;
    String tmp = null;
    String attrPluginName = null;
    String attrLinkURL = null;
    String attrLinkName = null;
    String attrLinkDescription = null;
    String attrLinkThumbURL = null;
    String attrFavorite = null;
    String attrLastModified = null;
    try
    {
      try
      {
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(inputStream, null);
        eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {

          // Reset for every parser event, so only a PluginCustom start tag can commit an entry at
          // the check below.
          k = null;
          val = null;
          tmp = parser.getName();

          if (eventType == XmlPullParser.START_TAG)
          {

            if (tmp.equals("PluginCustom"))
            {
              k = new Key();
              attrPluginName = parser.getAttributeValue(null, "pluginName");
              k.pluginName = attrPluginName;
              attrLinkURL = parser.getAttributeValue(null, "linkURL");
              k.url = attrLinkURL;
              val = new Entry();
              attrLinkName = parser.getAttributeValue(null, "linkName");
              val.name = attrLinkName;
              attrLinkDescription = parser.getAttributeValue(null, "linkDescription");
              val.description = attrLinkDescription;
              attrLinkThumbURL = parser.getAttributeValue(null, "linkThumbURL");
              val.thumbnailUrl = attrLinkThumbURL;
              attrFavorite = parser.getAttributeValue(null, "favorite");
              // Only "yes", in any case, marks a favorite. Without it the entry fails isInvalid
              // and is dropped.
              if ("yes".equalsIgnoreCase(attrFavorite))
              {
                val.favorite = true;
              }
              try
              {
                attrLastModified = parser.getAttributeValue(null, "lastModified");
                // A missing or non-numeric lastModified leaves 0, which also makes the entry
                // invalid.
                val.lastModified = Long.parseLong(attrLastModified);
              }
              catch (Exception x)
              {
              }
            }
            else if (tmp.equals("PluginProxy"))
            {
              attrPluginName = parser.getAttributeValue(null, "pluginName");
              String attrProxy = parser.getAttributeValue(null, "proxy");
              // Proxy elements with an empty plugin name or proxy value are ignored.
              if (!TextUtils.isEmpty(attrPluginName) && !TextUtils.isEmpty(attrProxy))
              {
                proxies.put(attrPluginName, attrProxy);
              }
            }

          }

          // Applies the same rules as saveEntry, so file contents cannot add entries that
          // saveEntry would refuse.
          if (k != null && !k.isIncomplete() && !val.isInvalid())
          {
            entries.put(k, val);
          }

          eventType = parser.next();
        }

      }
      catch (XmlPullParserException ex)
      {
        Log.e(logTag, "Error parsing 'pluginsCustoms.xml'");
        return false;
      }
      catch (IOException ex)
      {
        Log.e(logTag, "Error reading 'pluginsCustoms.xml'");
        return false;
      }
    }
    finally
    {
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (IOException ex)
        {
          Log.e(logTag, "Exception", ex);
        }
      }
    }

    return true;
  }

  public static boolean isFavorite(String p_plugin, String p_url)
  {
    boolean result = false;
    Entry val = null;

    Key k = new Key();
    k.pluginName = p_plugin;
    k.url = p_url;
    if (k.isIncomplete())
    {
      return false;
    }
    val = entries.get(k);
    result = (val != null && val.favorite);

    return result;
  }

  /**
   * Returns null for a null plugin name, and an empty list when the plugin has no links. Each Link
   * is a new object, so changing one does not change the store.
   */
  public static ArrayList<Link> getLinks(String p_plugin)
  {
    if (p_plugin == null)
    {
      return null;
    }
    final ArrayList<Link> result = new ArrayList<Link>();

    for (Map.Entry<Key, Entry> entry : entries.entrySet())
    {
      if (p_plugin.equals(entry.getKey().pluginName))
      {
        Link tmp = new Link();
        tmp.name = entry.getValue().name;
        tmp.url = entry.getKey().url;
        tmp.description = entry.getValue().description;
        tmp.thumbnailUrl = entry.getValue().thumbnailUrl;
        tmp.lastModified = entry.getValue().lastModified;
        result.add(tmp);
      }
    }

    // Newest first
    Collections.sort(result, new Comparator<Link>()
    {
      @Override
      public int compare(Link o1, Link o2)
      {
        int result = 0;
        // Equal timestamps compare as 0. The sort is stable, so ties keep the HashMap's iteration
        // order, which is not specified.
        if (o1 == null || o2 == null || o1.lastModified == o2.lastModified)
          return result;
        if (o1.lastModified > o2.lastModified)
          result = -1;
        else
          result = 1;
        return result;
      }
    }
    );

    return result;
  }

  public static void save()
  {
    OutputStream outputStream = null;
    try
    {
      // MODE_PRIVATE replaces any existing file contents rather than appending.
      outputStream = MainActivity.appContext.openFileOutput("pluginsCustoms.xml", Context.MODE_PRIVATE);
    }
    catch (FileNotFoundException ex)
    {
      Log.e(logTag, "Error creating 'pluginsCustoms.xml'");
      return;
    }

    try
    {

      try
      {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(new OutputStreamWriter(outputStream, "UTF-8"));

        // A line-separator text node follows each element so that each element sits on its own
        // line.
        String endl = System.getProperty("line.separator");

        serializer.startDocument("UTF-8", null);

        serializer.text(endl);

        serializer.startTag("", "PluginsCustoms");
        serializer.text(endl);

        Set<Key> keys = entries.keySet();
        for (Key key : keys)
        {
          if (key != null && !key.isIncomplete())
          {
            Entry val = entries.get(key);
            if (val != null && !val.isInvalid())
            {
              serializer.startTag("", "PluginCustom");

              serializer.attribute("", "pluginName", key.pluginName);

              serializer.attribute("", "linkURL", key.url);

              // Null optional attributes are left out, and load then reads them back as null.
              // favorite and lastModified are always written, because isInvalid requires both.
              if (val.name != null)
              {
                serializer.attribute("", "linkName", val.name);
              }

              if (val.description != null)
              {
                serializer.attribute("", "linkDescription", val.description);
              }

              if (val.thumbnailUrl != null)
              {
                serializer.attribute("", "linkThumbURL", val.thumbnailUrl);
              }

              if (val.favorite)
              {
                serializer.attribute("", "favorite", "yes");
              }

              if (val.lastModified > 0)
              {
                serializer.attribute("", "lastModified", Long.toString(val.lastModified));
              }

              serializer.text(endl);

              serializer.endTag("", "PluginCustom");
              serializer.text(endl);
            }
          }
        }

        Set<String> proxyKeys = proxies.keySet();
        for (String key : proxyKeys)
        {
          // Entries with an empty plugin name or empty proxy are skipped, matching what load
          // accepts.
          if (TextUtils.isEmpty(key))
            continue;
          String value = proxies.get(key);
          if (TextUtils.isEmpty(value))
            continue;
          serializer.startTag("", "PluginProxy");
          serializer.attribute("", "pluginName", key);
          serializer.attribute("", "proxy", value);
          serializer.text(endl);
          serializer.endTag("", "PluginProxy");
          serializer.text(endl);
        }

        serializer.endTag("", "PluginsCustoms");

        serializer.endDocument();
        serializer.flush();

        outputStream.flush();
      }
      catch (UnsupportedEncodingException ex)
      {
        Log.e(logTag, "Error creating 'pluginsCustoms.xml' - unsupported encoding");
        return;
      }
      catch (IOException ex)
      {
        Log.e(logTag, "Error creating 'pluginsCustoms.xml' - IO exception");
        return;
      }

    }
    finally
    {
      if (outputStream != null)
      {
        try
        {
          outputStream.close();
        }
        catch (IOException ex)
        {
          Log.e(logTag, "Exception", ex);
        }
      }
    }
  }

  /**
   * An empty or null proxy removes the plugin's setting, and an empty plugin name is ignored. Call
   * save to persist the change.
   */
  public static void setProxy(String p_plugin, String p_proxy)
  {
    if (!TextUtils.isEmpty(p_plugin))
    {
      if (TextUtils.isEmpty(p_proxy))
      {
        proxies.remove(p_plugin);
      }
      else
      {
        proxies.put(p_plugin, p_proxy);
      }
    }
  }

  public static String getProxy(String p_plugin)
  {
    if (p_plugin == null)
    {
      return null;
    }
    String result = proxies.get(p_plugin);
    return result;
  }

  /**
   * Every path here checks isIncomplete before using a Key in the map, so equals only ever
   * compares keys whose fields are both set.
   */
  private static class Key
  {
    public String pluginName = null;
    public String url = null;

    public boolean isIncomplete()
    {
      boolean result = (pluginName == null || url == null);
      return result;
    }

    @Override
    public boolean equals(Object o)
    {
      boolean result = false;

      if (o instanceof Key)
      {
        result = (pluginName.equals(((Key)o).pluginName) && url.equals(((Key)o).url));
      }

      return result;
    }

    @Override
    public int hashCode()
    {
      int result = 0;

      if (isIncomplete())
      {
        return 0;
      }

      // Hashes the joined string, so ("ab","c") and ("a","bc") collide, but equals still tells
      // them apart by comparing the fields one at a time.
      result = (pluginName + url).hashCode();

      return result;
    }
  }

  private static class Entry
  {
    public String name = null;
    public String description = null;
    public String thumbnailUrl = null;
    public boolean favorite = false;
    public long lastModified = 0;

    /**
     * An entry counts only with a name, the favorite flag set and a positive timestamp. Missing
     * any one of these means it is dropped.
     */
    public boolean isInvalid()
    {
      boolean result = (name == null || !favorite || lastModified <= 0);
      return result;
    }
  }

  /**
   * A read-only snapshot of one stored link, handed out by getLinks.
   */
  public static class Link
  {
    public String name = null;
    public String url = null;
    public String description = null;
    public String thumbnailUrl = null;
    public long lastModified = 0;
  }

}
