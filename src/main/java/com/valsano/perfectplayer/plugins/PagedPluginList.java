/*
 * Presents a PluginSource that switches between two modes. In local mode it serves saved favorite
 * links from PluginCustomsStore for the wrapped source's plugin name, in pages of 10, held as
 * parallel arrays. In the other mode every list call is forwarded to the wrapped source. addEntry
 * picks the mode: a null item selects local mode and a non-null item selects the wrapped source.
 * previousPage on the wrapped source falls back to local mode when that source cannot go back. The
 * wrapper starts in local mode with empty arrays, so loadPage must run before the getters return
 * anything.
 */
package com.valsano.perfectplayer.plugins;

import java.util.ArrayList;

public class PagedPluginList implements PluginSource
{

  private PluginSource source = null;
  private boolean useLocal = true;
  /**
   * Zero-based page number, used only in local mode.
   */
  private int pageIndex = 0;
  private String[] names = null;
  private String[] urls = null;
  private int[] codes = null;
  private String[] descriptions = null;
  private String[] thumbnails = null;
  /**
   * Set by nextPage so that loadPage can tell stepping past the last page apart from a plain
   * reload.
   */
  private boolean loading = false;

  public PagedPluginList(PluginSource p_source)
  {
    source = p_source;
  }

  @Override
  public String getDescription(int p_index)
  {
    String result = null;
    String[] temp = null;

    if (useLocal)
    {
      temp = descriptions;
      if (temp != null && p_index < temp.length)
      {
        result = temp[p_index];
      }
    }
    else
    {
      result = source.getDescription(p_index);
    }

    return result;
  }

  @Override
  public boolean containsPlugin(String p_url)
  {
    return false;
  }

  @Override
  public boolean addEntry(String[] p_item)
  {
    boolean result = false;
    // The mode is set before the item is forwarded, and a null item is forwarded to the wrapped
    // source as well.
    useLocal = (p_item == null);
    result = source.addEntry(p_item);
    return result;
  }

  @Override
  public String[] getUrls()
  {
    String[] result = null;

    if (useLocal)
    {
      result = urls;
    }
    else
    {
      result = source.getUrls();
    }

    return result;
  }

  @Override
  public void setMessage(String p_text)
  {
    // Messages reach only sources reporting version 6 or higher; for older ones the text is
    // dropped.
    if (getVersion() >= 6)
    {
      source.setMessage(p_text);
    }
  }

  @Override
  public boolean addEntryAt(int p_index)
  {
    boolean result = false;

    if (useLocal)
    {
      // The index must be valid for both names and urls. A shorter description or thumbnail array
      // yields null in that slot.
      if (names != null && names.length > p_index && urls != null && urls.length > p_index)
      {
        String[] tmp = new String[]{names[p_index], urls[p_index],
          (descriptions != null && descriptions.length > p_index) ? (descriptions[p_index]) : null,
          (thumbnails != null && thumbnails.length > p_index) ? (thumbnails[p_index]) : null};
        // The array passed is non-null, so this call also switches the wrapper to the wrapped
        // source.
        result = addEntry(tmp);
      }
    }
    else
    {
      result = source.addEntryAt(p_index);
    }

    return result;
  }

  @Override
  public String[] getThumbnails()
  {
    String[] result = null;

    if (useLocal)
    {
      result = thumbnails;
    }
    else
    {
      result = source.getThumbnails();
    }

    return result;
  }

  @Override
  public Object getTag()
  {
    return source.getTag();
  }

  @Override
  public String[] getEntryAt(int p_index)
  {
    // In local mode the result is [name, url, description, thumbnail], or null when the index is
    // out of range.
    String[] result = null;

    if (useLocal)
    {
      if (names != null && names.length > p_index && urls != null && urls.length > p_index)
      {
        result = new String[4];
        result[0] = names[p_index];
        result[1] = urls[p_index];
        result[2] = descriptions != null && descriptions.length > p_index ? descriptions[p_index] : null;
        result[3] = thumbnails != null && thumbnails.length > p_index ? thumbnails[p_index] : null;
      }
    }
    else
    {
      result = source.getEntryAt(p_index);
    }

    return result;
  }

  @Override
  public boolean nextPage()
  {
    boolean result = false;

    if (useLocal)
    {
      // The index moves forward before loading. If that runs past the last page, loadPage moves it
      // back and returns false.
      pageIndex++;
      loading = true;
      result = loadPage();
    }
    else
    {
      result = source.nextPage();
    }

    return result;
  }

  @Override
  public boolean isCached()
  {
    return false;
  }

  @Override
  public String[] getNames()
  {
    String[] result = null;

    if (useLocal)
    {
      result = names;
    }
    else
    {
      result = source.getNames();
    }

    return result;
  }

  @Override
  public boolean previousPage()
  {
    boolean result = false;

    if (useLocal)
    {
      // Page 0 is the first page, so there is nothing before it.
      if (pageIndex == 0)
      {
        result = false;
      }
      else
      {
        pageIndex--;
        result = loadPage();
      }
    }
    else
    {
      result = source.previousPage();
      if (!result)
      {
        // When the wrapped source cannot go back, this returns to the local favorites list and
        // reports the addEntry result instead.
        result = addEntry((String[])null);
      }
    }

    return result;
  }

  @Override
  public int[] getCodes()
  {
    int[] result = null;

    if (useLocal)
    {
      result = codes;
    }
    else
    {
      result = source.getCodes();
    }

    return result;
  }

  @Override
  public int getVersion()
  {
    return source.getVersion();
  }

  @Override
  public boolean isLocal()
  {
    // Reports local when either this wrapper is in local mode or the wrapped source says it is
    // local.
    return (useLocal || source.isLocal());
  }

  @Override
  public boolean loadPage()
  {
    boolean result = false;

    if (useLocal)
    {
      ArrayList<PluginCustomsStore.Link> temp = PluginCustomsStore.getLinks(getPluginName());
      // With no saved links, the page and all arrays except codes are reset, and the load still
      // counts as success.
      if (temp.size() <= 0)
      {
        pageIndex = 0;
        loading = false;
        names = null;
        urls = null;
        descriptions = null;
        thumbnails = null;
        result = true;
      }
      else
      {

        boolean retry = false;

        // Pages hold 10 links each; clamp the page index to the last page
        while (pageIndex > (temp.size() - 1) / 10)
        {
          pageIndex--;
          retry = true;
        }

        // When nextPage overshot, this returns false. The arrays are left as they were, and the
        // index is already back on the page they show.
        if (retry && loading)
        {
          loading = false;
          result = false;
        }
        else
        {

          loading = false;

          // For page 2 of 25 links, the range is 20 to 25, exclusive, so the page holds 5 entries.
          int startIndex = pageIndex * 10;
          int endIndex = (pageIndex + 1) * 10;
          if (endIndex >= temp.size())
          {
            endIndex = temp.size();
          }
          int count = endIndex - startIndex;
          names = new String[count];
          urls = new String[count];
          codes = new int[count];
          descriptions = new String[count];
          thumbnails = new String[count];

          int j = 0;
          for (int i = startIndex; i < endIndex; i++)
          {
            j = i - startIndex;
            names[j] = temp.get(i).name;
            urls[j] = temp.get(i).url;
            // Every local entry gets the same code, 2.
            codes[j] = 2;
            descriptions[j] = temp.get(i).description;
            thumbnails[j] = temp.get(i).thumbnailUrl;
          }

          result = true;
        }
      }
    }
    else
    {
      result = source.loadPage();
    }

    return result;
  }

  @Override
  public String getPluginName()
  {
    return source.getPluginName();
  }

  @Override
  public boolean isEditable()
  {
    // Editing requires both version 6 or higher and an editable wrapped source.
    return (getVersion() >= 6 && source.isEditable());
  }

  public PluginSource getSource()
  {
    return source;
  }

}
