/*
 * Contract for a pageable list of plugin links. It exposes the current page as parallel arrays of
 * names, URLs, codes, descriptions and thumbnails, gives access to single entries by index, and
 * supports page navigation. PagedPluginList implements it by wrapping another implementation.
 */
package com.valsano.perfectplayer.plugins;

public interface PluginSource
{
  public String getDescription(int p_index);
  public boolean containsPlugin(String p_url);
  public boolean addEntry(String[] p_item);
  public String[] getUrls();
  public void setMessage(String p_text);
  public boolean addEntryAt(int p_index);
  public String[] getThumbnails();
  public Object getTag();
  public String[] getEntryAt(int p_index);
  public boolean nextPage();
  public boolean isCached();
  public String[] getNames();
  public boolean previousPage();
  public int[] getCodes();
  public int getVersion();
  public boolean isLocal();
  public boolean loadPage();
  public String getPluginName();
  public boolean isEditable();
}
