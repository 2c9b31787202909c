/*
 * Drives the on-screen channel list: it turns the channels and playlists passed to setData into
 * rows of channels or group folders, shown in one of three layouts (plain list, two-line details,
 * or a table of three cells per row), and keeps the side views in step with the selection. Every
 * rebuild goes through refreshList or selectGroup into rebuildList, which recomputes the group
 * names, builds rows with buildItems and createItem, and hands them to the carousel base. The mode
 * held in mode2 replaces the side view with an EPG mapping menu, a letter index, a logo picker or
 * a group editor, and sends keys and edits to it; each edit is written through the custom stores
 * and followed by a reload. Reordering only sets pending flags, which savePendingChanges writes
 * out later. The same state feeds a remote server through getDataSource, whose playlist and
 * checksum are recomputed on each refresh while the remote preference is on.
 */
package com.valsano.perfectplayer.osd;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchTracker;
import com.valsano.perfectplayer.catchup.CatchupUrlTemplate;
import com.valsano.perfectplayer.catchup.StreamUrlBuilder;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.CarouselListener;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.ShapeUtil;
import com.valsano.perfectplayer.clock.IndicatorWrapper;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.clock.SelectableGroup;
import com.valsano.perfectplayer.clock.TextOverlay;
import com.valsano.perfectplayer.epg.ChannelMapping;
import com.valsano.perfectplayer.epg.CustomEpgStore;
import com.valsano.perfectplayer.epg.EpgFile;
import com.valsano.perfectplayer.epg.EpgLoader;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.logo.CustomLogoStore;
import com.valsano.perfectplayer.model.ChannelCustoms;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.model.ChannelOrder;
import com.valsano.perfectplayer.model.GroupOrder;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.player.PlayedUrlStore;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.util.ImageLoader;
import com.valsano.perfectplayer.util.LogoFileUtils;

import app.tallanex.ServerListener;

import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Panel on the OSD that shows the list of TV channels (or channel groups) together with its sub-panels:
 * EPG of the selected channel, program details, and the editors for EPG mapping, logos and groups.
 */
public class ChannelListPanel extends Carousel
{
   /**
    * Layout styles. Each one chooses the row type built in createItem, the row height set in
    * rebuildList and the side view that draw paints next to the list.
    */
   private final static int STYLE_LIST = 1;
   private final static int STYLE_DETAILS = 2;
   private final static int STYLE_TABLE = 3;

   /**
    * Values for mode2. MODE_MAIN is normal browsing; each of the others makes setMode force list
    * style and open its own editor, and changes how handleKey, createItem and the selection
    * listener behave.
    */
   private final static int MODE_MAIN = 1;
   private final static int MODE_OPTIONS_1 = 2;
   private final static int MODE_OPTIONS_2 = 3;
   private final static int MODE_OPTIONS_3 = 4;
   private final static int MODE_CHANNELS = 5;
   private final static int MODE_FAVORITES = 6;

   /**
    * Current mode. Only setMode changes it, and most key, draw and selection code branches on it.
    */
   private int mode2 = MODE_MAIN;
   /**
    * True once setData is called with complete data. Editing actions, moveItem and the editor part
    * of the selection listener do nothing while it is false, and setMode can clear it again.
    */
   private boolean loaded = false;
   private int viewMode = STYLE_LIST;

   private ArrayList<ChannelItem> channels = null;
   private ArrayList<PlaylistEntry> filters = null; // Playlists, each can be selected or not.
   private ArrayList<Integer> visibleIndexes = null; // Indexes of channels sent to the remote.
   private boolean showGroups = false; // When false - show selected group channels.
   private String selectedGroup = null; // Currently selected channels group.
   private ArrayList<String> groupNames = null; // Ordered group names (either as in the playlist, or as set by the user)
   private boolean hasMultiFilter = false;

   private EpgTimelineView listView = null; // Long list of programs panel
   private EpgWindow detailsView = null; // Detailed program info panel
   private TrackMenu menuView = null;
   private EpgInfoOverlay bottomPanel = null;
   private LetterIndexWindow numericView = null;
   private LogoPickerWindow searchView = null;
   private GroupSelectMenu groupEditView = null;

   private Bitmap markedIcon = null;
   private Bitmap pinnedIcon = null;
   private Bitmap groupFolderIcon = null;
   private Bitmap lockIcon = null;
   private Bitmap favoriteIcon = null;
   private Bitmap newIcon = null;
   private Bitmap titleImage = null;
   private Bitmap folderIcon = null;
   private Bitmap folderIconAlt = null;
   /**
    * Whether the side view (timeline, details or an editor) is drawn beside the list.
    * setAdditionalVisible saves it to preferences, and restoreAdditionalState reads it back.
    */
   private boolean additionalVisible = false;
   private boolean favoritesOnly = false;
   /**
    * Set by rebuildGroupNames when any channel that passes its filters carries the favorite flag.
    */
   private boolean hasFavorites = false;
   /**
    * Height kept free for the bottom info panel, as a fraction of the canvas. setBounds takes it
    * off the list height, and draw adds it back when painting the background.
    */
   private float bottomInset = 0f;
   /**
    * Clip handed to layoutPanels and applied around the background fill, or around the list in
    * split style; null means nothing is clipped.
    */
   private Path clipPath2 = null;

   /**
    * Set when moveItem or setChannelAlias changes an order. savePendingChanges writes and clears
    * both flags; setData clears them without writing, so unsaved orders are dropped.
    */
   private boolean pendingChannelSave = false;
   private boolean pendingGroupSave = false;
   /**
    * Time of the last detail refresh, used to throttle refreshItemDetails. Zero lets the first
    * call run at once.
    */
   private long lastRefreshTime = 0;
   /**
    * Created once in rebuildList and reused for every rebuild; only its text and icon change.
    */
   IndicatorWrapper headerItem = null;
   /**
    * Number typed so far through inputDigit. Reset to zero on each rebuild and after
    * commitDigitInput.
    */
   private int pendingDigits = 0;
   /**
    * Number of rows created by the latest rebuild. createItem counts it up from zero, and it
    * bounds the numbers inputDigit and commitDigitInput accept.
    */
   private int itemCount = 0;
   private SimpleDateFormat timeFormat = null;
   private RectF backgroundRect = new RectF();
   private Paint backgroundPaint = new Paint();
   /**
    * Built on the first getDataSource call and returned on every later one.
    */
   private ServerListener dataSource = null;
   /**
    * Sum of hash codes of the channels offered to the remote. updateVisibleIndexes recomputes it,
    * and the data source reports it as the playlist checksum.
    */
   private int contentHash = 0;
   /**
    * Returned by the data source's isLoading. It stays true until refreshList first recomputes the
    * visible indexes with the remote preference on.
    */
   private boolean remoteSyncEnabled = true;

   //--------------------------------------------------------------------------------------------//

   public ChannelListPanel(PlayerOverlayView view)
   {
      // In split style the carousel gets the accent window background; otherwise 0 is passed for
      // that color.
      super(view, 0, 0, 0, 0,
            ThemeResources.isSplitStyle() ? ThemeResources.windowAccentBg : 0,
            ThemeResources.selectionBg,
            ThemeResources.rolloverBg);

      // In 12-hour mode the formatter uses symbols whose am/pm strings are forced to lowercase
      // "am" and "pm". A start at 21:05 then shows as "09:05 pm", whatever the device locale.
      if(PlayerOverlayView.is24HourClock)
      {
         timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
      }
      else
      {
         DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
         symbols.setAmPmStrings(new String[]{"am", "pm"});

         timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
         timeFormat.setDateFormatSymbols(symbols);
      }

      // Initialize view components

      listView = new EpgTimelineView(view, this);
      detailsView = new EpgWindow(view);

      // The saved layout picks the style and the owner's buffer setup. Any stored value other than
      // details or table falls back to list style.
      if("details".equals(MainActivity.prefs.getString("pref_key_channels_list_view_mode", "list")))
      {
         viewMode = STYLE_DETAILS;
         view.configureBuffers(1, 2);
      }
      else if("table".equals(MainActivity.prefs.getString("pref_key_channels_list_view_mode", "list")))
      {
         viewMode = STYLE_TABLE;
         view.configureBuffers(1, 3);
      }
      else
      {
         viewMode = STYLE_LIST;
         view.configureBuffers(1, 1);
      }

      selectedGroup = MainActivity.prefs.getString("pref_key_channels_list_selected_group", null);
      // Folder view needs the folders preference on. The saved in-groups flag defaults to true
      // only when no group was saved, so a first start with folders enabled opens on the group
      // list.
      showGroups =
            MainActivity.prefs.getBoolean("pref_key_show_channels_groups_as_folders", false) &&
            MainActivity.prefs.getBoolean("pref_key_channels_list_in_groups", selectedGroup == null);

      // In folder view no group is open, so a saved group is dropped.
      if(showGroups)
      {
         selectedGroup = null;
      }

      favoritesOnly = MainActivity.prefs.getBoolean("pref_key_channels_list_in_favorites", false);

      listView.setListener(new EpgInfoListener() // Forward info change to bottom pane, overlaid
      {
         @Override public void onEpgInfoChanged(EpgProgramme epgInfo)
         {
            // Only the plain list in main mode shows the timeline's programme in the bottom panel;
            // the table fills it from the selection listener instead.
            if(bottomPanel != null && viewMode == STYLE_LIST && mode2 == MODE_MAIN)
            {
               bottomPanel.setEpgInfo(epgInfo);
            }
         }
      });

      // Keeps the side views in step with the list selection. A null item is ignored.
      setListener(new CarouselListener()
      {
         @Override public void onSelectionChanged(Panel item, int selectedIndex)
         {
            if(item == null)
            {
               return;
            }

            // The details layout follows the selection at all times, even before the data is
            // complete or while the side view is hidden.
            if(viewMode == STYLE_DETAILS)
            {
               detailsView.setChannel(((OverlayBadge)item).mediaItem);
               return;
            }

            // In table style the bottom panel shows the current programme of the selected cell.
            if(viewMode == STYLE_TABLE && bottomPanel != null)
            {
               bottomPanel.setEpgInfo(getCurrentInfo());
            }

            // The editors below react only in list style, with complete data and the side view
            // shown.
            if(!loaded || !additionalVisible || viewMode != STYLE_LIST)
            {
               return;
            }

            ChannelItem channel;

            switch(mode2)
            {
               // Mapping editor: highlight the mapping built from the channel's groupTitle and
               // epgChannelId. Group rows, which have hidden set, are skipped.
               case MODE_OPTIONS_1:
                  if(menuView == null)
                  {
                     return;
                  }

                  if(((channel = ((OverlayBadge)item).mediaItem) == null) || channel.hidden)
                  {
                     return;
                  }

                  menuView.selectTrack(new ChannelMapping(channel.groupTitle, channel.epgChannelId));
                  break;

               case MODE_OPTIONS_2:
                  break;

               case MODE_OPTIONS_3:
                  if(searchView == null)
                  {
                     return;
                  }

                  if(((channel = ((OverlayBadge)item).mediaItem) == null) || channel.hidden)
                  {
                     return;
                  }

                  // The logo picker is pointed at the custom logo name first, then a logo file
                  // found for the channel, and last the channel title when neither exists.
                  String logoFile = CustomLogoStore.getLogoFileName(channel.uniqueKey);

                  if(TextUtils.isEmpty(logoFile))
                  {
                     logoFile = LogoFileUtils.findLogoFile(channel);
                  }

                  if(logoFile == null)
                  {
                     logoFile = channel.uniqueKey;
                  }

                  searchView.selectLogo(logoFile);
                  break;

               // Group editor: highlight the channel's group, which this code keeps in the country
               // field.
               case MODE_CHANNELS:
                  if(groupEditView == null)
                  {
                     return;
                  }

                  if(((channel = ((OverlayBadge)item).mediaItem) == null) || channel.hidden)
                  {
                     return;
                  }

                  groupEditView.selectGroup(channel.country);
                  break;
            }
         }

         // A long press resets touch tracking and locks it before asking the owner to start
         // playback.
         @Override public void onLongPress()
         {
            TouchTracker.reset();
            TouchTracker.setLocked(true);
            view.startPlayback(false);
         }
      });

      // The side panel comes back as the user left it.
      restoreAdditionalState();
   }

   /**
    * Updates time/percent info of all items in the details and table views.
    */
   private void refreshItemDetails()
   {
      if(items == null)
      {
         return;
      }

      if(viewMode != STYLE_DETAILS && viewMode != STYLE_TABLE)
      {
         return; // Details are shown in details and table views only.
      }

      // Example: after a refresh at 10,000 ms, a draw at 13,000 ms returns early, and the next
      // draw from 15,000 ms on refreshes again.
      if(lastRefreshTime != 0)
      {
         long spent = System.currentTimeMillis() - lastRefreshTime;
         if(spent < 5 * 1000) // Refresh once per 5 sec. at maximum.
         {
            return;
         }
      }

      // Details rows are TextOverlay items directly. Table rows are SelectableGroup rows whose
      // children are the cells, and padding cells are null, so the instanceof check skips them.
      if(viewMode == STYLE_DETAILS)
      {
         for(Panel panel : items)
         {
            if(panel instanceof TextOverlay)
            {
               updateDetailItem((TextOverlay)panel);
            }
         }
      }
      else // if(viewMode == STYLE_TABLE)
      {
         for(Panel panel : items)
         {
            if(!(panel instanceof SelectableGroup))
            {
               continue;
            }

            ArrayList<Panel> childItems = ((SelectableGroup)panel).getChildren();

            if(childItems == null)
            {
               continue;
            }

            for(Panel childItem : childItems)
            {
               if(childItem instanceof TextOverlay)
               {
                  updateDetailItem((TextOverlay)childItem);
               }
            }
         }
      }

      lastRefreshTime = System.currentTimeMillis();
   }

   /**
    * Updates EPG timelines of the sub-panels.
    */
   private void updateTimelines()
   {
      // The timelines are only reset while the main side view is active.
      if(!isOverlayActive())
      {
         return;
      }

      if(listView.isTimeShifted())
      {
         // setShift(0) brings a shifted timeline back to the current time.
         listView.setShift(0);
      }

      // The details view gets the same treatment through stepEvent(0) when it holds a selected
      // time.
      if(detailsView.hasSelectedTime())
      {
         detailsView.stepEvent(0);
      }
   }

   /**
    * Scrolls groups to next.
    */
   private void selectNextGroup()
   {
      // With no groups to step through, or in folder view, the key just moves the selection. In
      // table style the column of the old row is applied to the new row.
      if(groupNames == null || groupNames.size() == 0 || showGroups)
      {
         if(viewMode == STYLE_TABLE)
         {
            int itemIndex = -1;
            Panel selectedItem = getSelectedItem();

            if(selectedItem instanceof SelectableGroup)
            {
               itemIndex = ((SelectableGroup)selectedItem).getSelectedIndex();
            }

            selectNext(); // No groups to switch, just scroll.

            Panel newItem = getSelectedItem();

            if(itemIndex >= 0 && newItem instanceof SelectableGroup)
            {
               ((SelectableGroup)newItem).selectIndex(itemIndex);
            }
         }
         else
         {
            selectNext();
         }

         return;
      }

      if(channels == null)
      {
         return;
      }

      // Example with groups [A, B, C]: no open group gives index 0 and opens A; A opens B; C runs
      // past the end and falls back to all channels. An open group no longer in the list also
      // leads to A.
      int foundIndex = 0;

      if(selectedGroup != null)
      {
         foundIndex = -1;

         for(int i = 0; i < groupNames.size(); i++)
         {
            if(selectedGroup.equals(groupNames.get(i)))
            {
               foundIndex = i;
               break;
            }
         }

         foundIndex++; // Next group, or the first one if the selected group is not found.
      }

      if(foundIndex >= groupNames.size())
      {
         foundIndex = -1;
      }

      selectGroup(foundIndex == -1 ? null : groupNames.get(foundIndex), false);
   }

   /**
    * Scrolls groups to previous.
    */
   private void selectPreviousGroup()
   {
      if(groupNames == null || groupNames.size() == 0 || showGroups)
      {
         if(viewMode == STYLE_TABLE)
         {
            int itemIndex = -1;
            Panel selectedItem = getSelectedItem();

            if(selectedItem instanceof SelectableGroup)
            {
               itemIndex = ((SelectableGroup)selectedItem).getSelectedIndex();
            }

            selectPrevious(); // No groups to switch, just scroll.

            Panel newItem = getSelectedItem();

            if(itemIndex >= 0 && newItem instanceof SelectableGroup)
            {
               ((SelectableGroup)newItem).selectIndex(itemIndex);
            }
         }
         else
         {
            selectPrevious();
         }

         return;
      }

      // In folder mode, leaving a group goes back to the folder list, and a group-row item
      // carrying the open group's name is passed to focusChannel to put the selection on that
      // group's row.
      if(MainActivity.prefs.getBoolean("pref_key_show_channels_groups_as_folders", false))
      {
         // When groups are shown as folders - focus on current group item.

         ChannelItem groupItem = new ChannelItem();

         groupItem.uniqueKey = selectedGroup;
         groupItem.hidden = true;

         selectGroup(null, true);
         focusChannel(groupItem);
      }
      else
      {
         // Example with groups [A, B, C]: all channels goes to C, C goes to B, and A goes to all
         // channels. An open group missing from the list also goes to all channels.
         int foundIndex;

         if(selectedGroup != null)
         {
            foundIndex = -1;

            for(int i = 0; i < groupNames.size(); i++)
            {
               if(!selectedGroup.equals(groupNames.get(i)))
               {
                  continue;
               }

               foundIndex = i - 1;
               break;
            }
         }
         else // if(selectedGroup == null)
         {
            foundIndex = groupNames.size() - 1;
         }

         if(foundIndex < 0)
         {
            selectGroup(null, false); // List all channels.
         }
         else
         {
            selectGroup(groupNames.get(foundIndex), false);
         }
      }
   }

   /**
    * Builds visible panel list (items) for the selected group, limited to the selected playlists.
    */
   private ArrayList<Panel> buildItems(HashSet<Integer> selectedIndexes)
   {
      // Capacity hints only: with all channels shown the full count, otherwise at most 50 entries.
      // In table style three entries share a row, so 7 entries give (7 - 1) / 3 + 1 = 3 rows. The
      // local itemCount here is separate from the field that createItem counts.
      int channelCount = selectedGroup == null && !isFavoritesOnly() // All channels
                         ? (showGroups ? groupNames : channels).size()
                         : Math.min(50, channels.size());

      int itemCount = viewMode == STYLE_TABLE
                      ? (selectedGroup == null && !isFavoritesOnly()
                         ? ((showGroups ? groupNames : channels).size() - 1) / 3 + 1
                         : Math.min(16, (channels.size() - 1) / 3 + 1))
                      : channelCount;

      ArrayList<Panel> newItems = new ArrayList<>(itemCount);
      ArrayList<ChannelItem> orderedChannels = new ArrayList<>(channelCount);
      // Keys of name plus URL suffix already taken, so a channel repeated under the same key
      // appears once. In MODE_FAVORITES neither de-duplication nor adaptive sorting applies, so
      // rows keep the stored order that moveItem edits.
      HashSet<String> usedHashes = mode2 != MODE_FAVORITES ? new HashSet<String>() : null;
      boolean adaptiveSort = mode2 != MODE_FAVORITES &&
                             MainActivity.prefs.getBoolean("pref_key_channels_list_adaptive_sorting", false);

      // Folder view: the first entry has a null title and stands for all channels, followed by one
      // entry per group name. Each has hidden set to mark it as a group row, and its lock flag
      // comes from the group lock.
      if(showGroups)
      {
         ChannelItem allItem = new ChannelItem();
         allItem.uniqueKey = null;
         allItem.hidden = true;
         orderedChannels.add(allItem);

         for(int index = 0; index < groupNames.size(); index++)
         {
            ChannelItem group = new ChannelItem();
            group.uniqueKey = groupNames.get(index);
            group.hidden = true;
            group.catchupEnabled = ChannelCustoms.isGroupLocked(group);

            orderedChannels.add(group);
         }
      }
      else // Channels
      {
         // Channel view: a channel is kept when it lies in the shown scope (any group when none is
         // open, otherwise the open group) and then passes the favorites, playlist and duplicate
         // checks.
         for(int i = 0; i < channels.size(); i++)
         {
            ChannelItem channel = channels.get(i);

            // Hidden channels appear in the group edit mode:

            if(mode2 != MODE_CHANNELS && ChannelCustoms.isGroupHidden(channel))
            {
               continue;
            }

            if(channel == null || channel.name == null)
            {
               continue;
            }

            if(selectedGroup == null)
            {
               if(isFavoritesOnly() && !channel.recordable)
               {
                  continue;
               }

               // A channel with playlist position 0 is kept whatever playlists are chosen; any
               // other needs its 1-based playlist number in the selected set.
               if(selectedIndexes != null && channel.programInfo != null)
               {
                  if(channel.programInfo.position != 0 && !selectedIndexes.contains(channel.programInfo.position))
                  {
                     continue;
                  }
               }

               if(usedHashes != null)
               {
                  if(usedHashes.contains(channel.urlSuffix == null ? channel.name : channel.name + channel.urlSuffix))
                  {
                     continue;
                  }
               }

               if(usedHashes != null)
               {
                  usedHashes.add(channel.urlSuffix == null ? channel.name : channel.name + channel.urlSuffix);
               }
            }
            else if(selectedGroup.equals(channel.country))
            {
               if(isFavoritesOnly() && !channel.recordable)
               {
                  continue;
               }

               if(selectedIndexes != null && channel.programInfo != null)
               {
                  if(channel.programInfo.position != 0 && !selectedIndexes.contains(channel.programInfo.position))
                  {
                     continue;
                  }
               }

               if(usedHashes != null)
               {
                  if(usedHashes.contains(channel.urlSuffix == null ? channel.name : channel.name + channel.urlSuffix))
                  {
                     continue;
                  }
               }

               if(usedHashes != null)
               {
                  usedHashes.add(channel.urlSuffix == null ? channel.name : channel.name + channel.urlSuffix);
               }
            }
            else
            {
               continue;
            }

            // The watch count is stored on the channel before insertion so adaptive sorting can
            // compare it.
            channel.watchCount = PlayedUrlStore.getWatchCount(VideoPlayer.getMediaUrl(channel));

            insertChannel(orderedChannels, channel, adaptiveSort);
         }
      }

      // Null tells rebuildList that favorites-only mode has nothing to show.
      if(orderedChannels.size() == 0 && isFavoritesOnly())
      {
         return null;
      }

      // Three entries fill one table row; a final partial row is padded with nulls, so 7 entries
      // make rows of 3, 3 and 1 plus two null cells.
      if(viewMode == STYLE_TABLE)
      {
         ArrayList<Panel> currentPanels = null;

         for(int i = 0; i < orderedChannels.size(); i++)
         {
            if(currentPanels == null)
            {
               currentPanels = new ArrayList<>(3);
            }

            currentPanels.add(createItem(orderedChannels.get(i)));

            if(currentPanels.size() == 3)
            {
               newItems.add(new SelectableGroup(currentPanels));

               currentPanels = null;
            }
         }

         if(currentPanels != null)
         {
            int missingItemCount = 3 - currentPanels.size();

            for(int i = 0; i < missingItemCount; i++)
            {
               currentPanels.add(null);
            }

            newItems.add(new SelectableGroup(currentPanels));
         }
      }
      else
      {
         for(int i = 0; i < orderedChannels.size(); i++)
         {
            newItems.add(createItem(orderedChannels.get(i)));
         }
      }

      // The timeline receives the same ordered entries, so its rows line up with the list rows.
      listView.setChannels(orderedChannels);

      return newItems;
   }

   /**
    * Updates current/next program and progress info of a details item.
    */
   private void updateDetailItem(TextOverlay item)
   {
      ChannelItem channel = item.mediaItem;

      // Group rows carry no programme data.
      if(channel.hidden)
      {
         return;
      }

      // The channel is refreshed before its current and next programme fields are read.
      channel.refresh();

      EpgProgramme epgInfo;

      if((epgInfo = channel.currentProgram) != null)
      {
         item.titleText = epgInfo.title;
         item.titleColor = ThemeResources.primaryTextColor;
      }
      else
      {
         item.titleText = null;
      }

      // The extra text is the next programme's start time in the 12- or 24-hour pattern chosen in
      // the constructor; a start of 0 leaves it empty.
      if(channel.nextProgram != null)
      {
         long nextStart = channel.nextProgram.start;

         if(nextStart != 0)
         {
            item.extraText = timeFormat.format(Long.valueOf(nextStart));
            item.extraColor = ThemeResources.timeColor;
         }
         else
         {
            item.extraText = null;
         }

         item.subtitleText = channel.nextProgram.title;
         item.subtitleColor = ThemeResources.isSplitStyle() ? ThemeResources.accentTextColor : ThemeResources.primaryTextColor;
      }
      else
      {
         item.extraText = null;
         item.subtitleText = null;
      }

      // Progress is the elapsed share of the current programme: started 10:00, ends 11:00, read at
      // 10:15 gives 15 / 60 = 0.25. Missing or equal bounds set it to -1.
      if(channel.currentStart != 0 && channel.currentEnd != 0 && channel.currentEnd != channel.currentStart)
      {
         item.seekPosition = (System.currentTimeMillis() - channel.currentStart) / (float)(channel.currentEnd - channel.currentStart);
         item.minVisible = 0;
         item.maxVisible = 100;
      }
      else
      {
         item.seekPosition = -1f;
      }

      item.applySettings();
   }

   /**
    * Appends the channel, or with sort on places it before the first non-group entry with a lower
    * watch count. Example: counts [5, 2, 0] and a new 3 give [5, 3, 2, 0]. A count of 0 or an
    * empty list appends at once, and a count no higher than any entry reaches the last index and
    * appends.
    */
   private void insertChannel(ArrayList<ChannelItem> channels, ChannelItem channel, boolean sort)
   {
      if(!sort || channel.watchCount == 0 || channels.size() == 0)
      {
         channels.add(channel);
         return;
      }

      for(int i = 0; i < channels.size(); i++)
      {
         if(!channels.get(i).hidden && channel.watchCount > channels.get(i).watchCount)
         {
            channels.add(i, channel);
            break;
         }

         if(i == channels.size() - 1)
         {
            channels.add(channel);
            break;
         }
      }
   }

   /**
    * Central rebuild. Group names are recomputed, the open group is checked against them, rows are
    * built, and only then are header, row height and items set on the base, in that order.
    */
   private void rebuildList(HashSet<Integer> selectedIndexes, boolean updateTimelines)
   {
      if(channels == null)
      {
         return;
      }

      rebuildGroupNames(selectedIndexes);

      // The group editor's list is refreshed with the new names.
      if(mode2 == MODE_CHANNELS && groupEditView != null)
      {
         groupEditView.setGroups(groupNames);
      }

      // Folder view is turned off when there are no groups or the folders preference is off.
      if(groupNames.size() == 0 || !MainActivity.prefs.getBoolean("pref_key_show_channels_groups_as_folders", false))
      {
         showGroups = false;
      }

      // An open group that no longer appears, for example after its last channel was hidden or
      // filtered out, falls back to all channels.
      if(!showGroups && selectedGroup != null && !groupNames.contains(selectedGroup))
      {
         selectedGroup = null;
      }
      else if(showGroups)
      {
         selectedGroup = null;
      }

      // Digit input and row numbering restart, since createItem counts itemCount up from zero.
      pendingDigits = 0;
      itemCount = 0;

      ArrayList<Panel> visibleItems = buildItems(selectedIndexes);

      // An empty favorites-only result turns favorites mode off again; toggleFavoritesMode then
      // reloads the list.
      if(visibleItems == null)
      {
         toggleFavoritesMode(); // No favorites, toggle back.

         return;
      }

      if(headerItem == null)
      {
         headerItem = new IndicatorWrapper(false);
         headerItem.fillColor = ThemeResources.headerBgColor;
         headerItem.textColor = ThemeResources.headerTextColor;
         headerItem.textAlignment = 1;
      }

      headerItem.primaryTextValue =
            showGroups
            ? MainActivity.appContext.getString(R.string.osd_channels_window_groups)
            : selectedGroup == null ? MainActivity.appContext.getString(R.string.osd_channels_window_all_channels) : selectedGroup;

      if(titleImage == null)
      {
         titleImage = ThemeResources.getIcon(2314);
      }

      headerItem.setBitmap(titleImage);

      setHeader(headerItem);

      // Row height is one cell in list style, 1.5 cells in details and 2 cells per table row.
      setItemSize(
            viewMode == STYLE_LIST ? PlayerOverlayView.cellHeight :
            viewMode == STYLE_DETAILS ? PlayerOverlayView.cellHeight * 1.5f :
            PlayerOverlayView.cellHeight * 2f);

      setItems(visibleItems);

      if(updateTimelines)
      {
         updateTimelines();
      }
   }

   /**
    * Moves the selected row one step within items and in the backing data: channels inside the
    * channels list, groups through GroupOrder. Moving past either end wraps around.
    */
   private void moveItem(boolean upDirection, boolean forGroups)
   {
      if(!loaded)
      {
         return;
      }

      if(items == null)
      {
         return;
      }

      int count = items.size();
      int selectedIndex = getSelectedIndex();
      boolean wrapped;
      int newIndex;

      // In group mode row 0 is the all-channels entry and cannot move, so at least two group rows
      // are needed. With row 0 selected the key just moves the selection.
      if(forGroups)
      {
         if(count < 3 || selectedIndex < 1)
         {
            // Either header is selected, or there are no groups to swap.

            if(selectedIndex == 0)
            {
               if(upDirection)
               {
                  selectPrevious();
               }
               else
               {
                  selectNext();
               }
            }

            return;
         }
      }
      else
      {
         if(count < 2 || selectedIndex < 0)
         {
            return;
         }
      }

      // Define new selected index:

      if(forGroups) // The first item is "all channels", groups start from 1.
      {
         if(!upDirection) // Move item down
         {
            // Example with 5 rows (all channels plus 4 groups): moving down from row 4 wraps to 1,
            // and moving up from row 1 wraps to 4.
            wrapped = selectedIndex >= (count - 1);

            newIndex =
                  wrapped // Last item
                  ? 1 // Move top.
                  : selectedIndex + 1;
         }
         else // Move item up
         {
            wrapped = selectedIndex == 1;

            newIndex =
                  wrapped // First group
                  ? count - 1 // Move bottom.
                  : selectedIndex - 1;
         }
      }
      else // Channels
      {
         if(!upDirection) // Move item down
         {
            // Channels use every row: with 5 rows, down from 4 wraps to 0 and up from 0 wraps to
            // 4.
            wrapped = selectedIndex >= (count - 1);

            newIndex =
                  wrapped // Last item
                  ? 0 // Move top.
                  : selectedIndex + 1;
         }
         else // Move item up
         {
            wrapped = selectedIndex == 0;

            newIndex =
                  wrapped // First item
                  ? count - 1 // Move bottom.
                  : selectedIndex - 1;
         }
      }

      Panel selectedItem = getSelectedItem();

      if(selectedItem instanceof OverlayBadge)
      {
         OverlayBadge selectedChannelItem = (OverlayBadge)selectedItem;
         ChannelItem selectedChannel = selectedChannelItem.mediaItem;

         // A group row in channel mode, or a channel row in group mode, is not moved; the key
         // moves the selection instead.
         if(selectedChannel != null && selectedChannel.hidden != forGroups)
         {
            if(upDirection)
            {
               selectPrevious();
            }
            else
            {
               selectNext();
            }

            return;
         }

         Panel unselectedItem;
         ChannelItem unselectedChannel = null;

         if(newIndex < items.size())
         {
            unselectedItem = items.get(newIndex);

            if(unselectedItem instanceof OverlayBadge)
            {
               unselectedChannel = ((OverlayBadge)unselectedItem).mediaItem;

               // Abort moving channels between groups, abort moving groups between channels
               if(unselectedChannel != null && unselectedChannel.hidden != forGroups)
               {
                  if(upDirection)
                  {
                     selectPrevious();
                  }
                  else
                  {
                     selectNext();
                  }

                  return;
               }
            }
         }
         else
         {
            unselectedItem = null;
         }

         if(selectedChannel == null || unselectedChannel == null)
         {
            return;
         }

         // Move items:

         if(!forGroups)
         {
            int selectedChannelIndex = -1;
            int unselectedChannelIndex = -1;

            // Both positions are found by identity in the full channels list, which also holds
            // channels that are not shown.
            for(int i = 0; (selectedChannelIndex < 0 || unselectedChannelIndex < 0) && i < channels.size(); i++)
            {
               if(unselectedChannelIndex < 0 && channels.get(i) == unselectedChannel)
               {
                  unselectedChannelIndex = i;
               }
               else if(selectedChannelIndex < 0 && channels.get(i) == selectedChannel)
               {
                  selectedChannelIndex = i;
               }
            }

            if(selectedChannelIndex < 0 || unselectedChannelIndex < 0 || unselectedChannelIndex == selectedChannelIndex)
            {
               return;
            }

            // The selected channel takes the neighbour's slot. Example: selected at 7 and
            // neighbour at 3 leave the selected channel at 3 and the neighbour at 4; selected at 3
            // and neighbour at 7 leave the selected channel just after the neighbour.
            channels.add(unselectedChannelIndex, channels.remove(selectedChannelIndex));
         }
         else
         {
            // A false result from moveGroup means the order did not change, so the rows stay as
            // they are.
            if(!GroupOrder.moveGroup(channels, selectedChannel.uniqueKey, unselectedChannel.uniqueKey))
            {
               // No real modify, abort.
               return;
            }
         }

         items.add(newIndex, items.remove(selectedIndex));

         setSelectedIndex(newIndex);

         // Modify items numbers:

         if(wrapped)
         {
            // After a wrap every row has shifted, so all visible numbers are rewritten as position
            // plus one.
            for(int i = 0; i < items.size(); i++)
            {
               if(!(items.get(i) instanceof OverlayBadge))
               {
                  continue;
               }

               ((OverlayBadge)items.get(i)).secondaryTextValue =
                     PlayerOverlayView.isRightToLeft
                     ? "." + (i + 1)
                     : (i + 1) + ".";

               items.get(i).applySettings();
            }
         }
         else // Swap numbers:
         {
            // A single step only swaps the number labels of the two rows.
            String swappedTitle = selectedChannelItem.secondaryTextValue;

            selectedChannelItem.secondaryTextValue = ((OverlayBadge)unselectedItem).secondaryTextValue;
            ((OverlayBadge)unselectedItem).secondaryTextValue = swappedTitle;

            selectedItem.applySettings();
            unselectedItem.applySettings();
         }

         // The new order stays in memory until savePendingChanges writes it.
         if(forGroups)
         {
            pendingGroupSave = true;
         }
         else
         {
            pendingChannelSave = true;
         }
      }
   }

   /**
    * Scrolls to the position of the specified channel, switching the group if needed.
    * Returns false if channel is null or not found in the list.
    */
   private boolean focusChannelAt(ChannelItem channel, int itemIndex)
   {
      if(channel == null)
      {
         return false;
      }

      int[] newLocation = null;

      // A channel without a group is found only in the all-channels list, and a group entry has no
      // group either. selectGroup(null, channel.hidden) opens folder view for group entries and
      // all channels for the rest.
      if(channel.country == null)
      {
         if(selectedGroup != null || channel.hidden != showGroups)
         {
            // Switch Groups/All-Channels.
            selectGroup(null, channel.hidden);
         }

         newLocation = locateChannel(channel, itemIndex);
      }
      else if(!channel.country.equals(selectedGroup) && (selectedGroup != null || showGroups))
      {
         // Channel from another group.

         if(groupNames.contains(channel.country))
         {
            // A channel of another group, while a group or folder view is open, switches to its
            // group first, but only if that group still exists; otherwise nothing is located.
            selectGroup(channel.country, false);
            newLocation = locateChannel(channel, itemIndex);
         }
      }
      else
      {
         // Either the channel's group is already open or all channels are shown.
         newLocation = locateChannel(channel, itemIndex);
      }

      if(newLocation != null)
      {
         // In table style the second index of the location selects the cell within the row.
         setSelectedIndex(newLocation[0]);

         if(viewMode == STYLE_TABLE)
         {
            Panel selectedItem = getSelectedItem();

            if(selectedItem instanceof SelectableGroup)
            {
               ((SelectableGroup)selectedItem).selectIndex(newLocation[1]);
            }
         }
      }
      else
      {
         // When the channel cannot be located the list scrolls to the top, so false is returned
         // even though the selection moved.
         if(items != null && items.size() > 0)
         {
            // Scroll to top:

            setSelectedIndex(0);

            // For table mode - select first item in the row:

            if(viewMode == STYLE_TABLE)
            {
               Panel selectedItem = getSelectedItem();

               if(selectedItem instanceof SelectableGroup)
               {
                  ((SelectableGroup)selectedItem).selectIndex(0);
               }
            }
         }
      }

      return newLocation != null;
   }

   /**
    * Helper method. Returns indexes (item, child) or null.
    */
   private int[] findInItem(ChannelItem channel, Panel item, int index)
   {
      if(item == null)
      {
         return null;
      }

      // Table rows are searched cell by cell. Padding cells fail the instanceof check but are
      // still counted, so the column index matches the cell position.
      if(viewMode == STYLE_TABLE)
      {
         int itemIndex = 0;

         for(Panel child : ((SelectableGroup)item).getChildren())
         {
            if(child instanceof OverlayBadge && channel.isSameChannel(((OverlayBadge)child).mediaItem))
            {
               return new int[]{index, itemIndex};
            }

            itemIndex++;
         }
      }
      else if(viewMode == STYLE_DETAILS)
      {
         if(channel.isSameChannel(((TextOverlay)item).mediaItem))
         {
            return new int[]{index, 0};
         }
      }
      else // if(viewMode == STYLE_LIST)
      {
         if(channel.isSameChannel(((OverlayBadge)item).mediaItem))
         {
            return new int[]{index, 0};
         }
      }

      return null;
   }

   /**
    * Collects group names in first-seen order from channels that pass the hidden, favorites and
    * playlist checks, then applies the saved user order or the playlist order. hasFavorites comes
    * from the same filtered channels.
    */
   private void rebuildGroupNames(HashSet<Integer> selectedIndexes)
   {
      groupNames = new ArrayList<>();
      hasFavorites = false;

      for(int i = 0; i < channels.size(); i++)
      {
         ChannelItem channel = channels.get(i);

         // Hidden channels appear in the group edit mode:

         if(mode2 != MODE_CHANNELS && ChannelCustoms.isGroupHidden(channel))
         {
            continue;
         }

         if(isFavoritesOnly() && !channel.recordable)
         {
            continue;
         }

         if(selectedIndexes != null && channel.programInfo != null)
         {
            // Only channels of the selected playlists are taken.

            if(channel.programInfo.position != 0 && !selectedIndexes.contains(channel.programInfo.position))
            {
               continue;
            }
         }

         if(!hasFavorites && channel.recordable)
         {
            hasFavorites = true;
         }

         // Channels without a group add no folder.
         if(channel.country == null)
         {
            continue;
         }

         if(!groupNames.contains(channel.country))
         {
            groupNames.add(channel.country);
         }
      }

      groupNames = GroupOrder.sortByGroupOrder(groupNames); // Get last user ordering or original group ordering
   }

   private void refreshList(boolean force, boolean updateTimelines)
   {
      // force lets setData rebuild even while channels is still null.
      if(!force && channels == null)
      {
         return;
      }

      // Selection, row count and scroll offset are read before the rebuild so the same channel can
      // be focused again afterwards.
      ChannelItem oldSelectedItem = getSelectedChannel();
      int selectedIndex = getSelectedIndex();
      int oldItemCount = getItems() == null ? 0 : getItems().size();
      float oldScrollOffset = getScrollOffset();
      CarouselListener listener = null;

      // The listener is only detached when a channel was selected, so the rebuild does not push
      // intermediate selections to the side views.
      if(oldSelectedItem != null)
      {
         listener = getListener();

         // Remove the listener while the list is rebuilt.

         setListener(null);
      }

      HashSet<Integer> selectedIndexes = getSelectedIndexes();
      rebuildList(selectedIndexes, updateTimelines);

      if(oldSelectedItem != null)
      {
         setListener(listener);
      }

      // The old scroll offset comes back only if the channel was found at the same index and the
      // row count did not change.
      if(focusChannelAt(oldSelectedItem, selectedIndex) && oldItemCount > 0 &&
         getItems() != null && getItems().size() == oldItemCount &&
         selectedIndex == getSelectedIndex())
      {
         setScrollOffset(oldScrollOffset);
      }

      // The remote's playlist and checksum are recomputed only with the remote preference on; the
      // first such update also ends the loading state it reports.
      if(!MainActivity.prefs.getBoolean("pref_key_enable_perfect_remote", false))
      {
         return;
      }

      updateVisibleIndexes(selectedIndexes);

      remoteSyncEnabled = false;
   }

   /**
    * Locates channel in the list.
    * First checks the item at the given index, then all the others.
    * If not found, null.
    */
   private int[] locateChannel(ChannelItem channel, int selectedIndex)
   {
      if(channel == null || items == null)
      {
         return null;
      }

      // A negative hint means the current selection, which is what focusChannel passes with -1.
      if(selectedIndex < 0)
      {
         selectedIndex = getSelectedIndex();
      }

      int[] newIndexes;

      if(selectedIndex >= 0 && selectedIndex < items.size())
      {
         newIndexes = findInItem(channel, items.get(selectedIndex), selectedIndex);

         if(newIndexes != null)
         {
            return newIndexes;
         }
      }

      int itemIndex = -1;

      for(Panel item : items)
      {
         itemIndex++;

         if(itemIndex == selectedIndex)
         {
            continue; // Already searched.
         }

         newIndexes = findInItem(channel, item, itemIndex);

         if(newIndexes != null)
         {
            return newIndexes;
         }
      }

      return null;
   }

   /**
    * Builds one row for a channel or group entry. The row number comes from the itemCount field,
    * so rows must be created in display order after rebuildList has reset it.
    */
   private OverlayBadge createItem(ChannelItem channel)
   {
      // List style uses the plain badge; details and table use TextOverlay, told whether it is a
      // table cell.
      OverlayBadge newItem = viewMode == STYLE_LIST ? new OverlayBadge() : new TextOverlay(viewMode == STYLE_TABLE);

      if(viewMode == STYLE_LIST)
      {
         newItem.secondaryTextStyleKey = 102;
         newItem.textStyleKey = 101;
      }
      else if(viewMode == STYLE_DETAILS)
      {
         ((TextOverlay)newItem).titleStyleKey = 103;
         newItem.secondaryTextStyleKey = 102;
         newItem.textStyleKey = 101;
      }
      else if(viewMode == STYLE_TABLE)
      {
         ((TextOverlay)newItem).extraStyleKey = 105;
         ((TextOverlay)newItem).subtitleStyleKey = 104;
         ((TextOverlay)newItem).titleStyleKey = 103;
         newItem.secondaryTextStyleKey = 102;
         newItem.textStyleKey = 101;
      }

      itemCount++; // itemCount starts counting items from 1 to N.

      // In folder view the entry with a null title is labelled as all channels; every other row
      // shows its title.
      newItem.primaryTextValue = showGroups && channel.uniqueKey == null ? MainActivity.appContext.getString(R.string.osd_channels_window_all_channels) : channel.uniqueKey;

      if(PlayerOverlayView.isRightToLeft)
      {
         newItem.textAlignment = 2;

         if(newItem instanceof TextOverlay)
         {
            ((TextOverlay)newItem).titleAlignment = 2;
            ((TextOverlay)newItem).subtitleAlignment = 2;
            ((TextOverlay)newItem).extraAlignment = 2;
         }
      }

      // In details and table styles channel rows draw extra text and are 0.82 of a cell tall,
      // while group rows take a full cell.
      if(viewMode == STYLE_DETAILS || viewMode == STYLE_TABLE)
      {
         newItem.drawsExtra = !channel.hidden;
         newItem.relativeHeight = channel.hidden ? PlayerOverlayView.cellHeight : PlayerOverlayView.cellHeight * 0.82f;
         newItem.fillColor = ThemeResources.itemBgColor;
      }

      // In MODE_OPTIONS_1 a channel that is not enabled and whose mapping EpgLoader does not match
      // gets the unmapped color. Otherwise channel rows in details and table get the secondary
      // color, and everything else the primary one.
      newItem.textColor = mode2 == MODE_OPTIONS_1 && !channel.hidden
                          ? !channel.enabled && !EpgLoader.matchesChannel(new ChannelMapping(channel.groupTitle, channel.epgChannelId))
                            ? ThemeResources.unmappedTextColor
                            : ThemeResources.primaryTextColor
                          : viewMode != STYLE_LIST && !channel.hidden
                            ? ThemeResources.secondaryTextColor
                            : ThemeResources.primaryTextColor;
      // Numbers read "12." or, in right-to-left layouts, ".12".
      newItem.secondaryTextValue =
            PlayerOverlayView.isRightToLeft
            ? "." + itemCount
            : itemCount + ".";

      newItem.secondaryTextColor = ThemeResources.numberColor;

      // The icon is drawn faded in list style and for group rows in every style.
      if(viewMode == STYLE_LIST || channel.hidden)
      {
         newItem.iconAlpha = 0.15f;
      }

      newItem.mediaItem = channel;

      // Group rows get a folder icon, one for list style and another for details and table.
      if(channel.hidden)
      {
         if(viewMode == STYLE_LIST)
         {
            if(folderIcon == null)
            {
               folderIcon = ThemeResources.getIcon(1009);
            }

            newItem.bitmap = folderIcon;
         }
         else // if(viewMode == STYLE_DETAILS || viewMode == STYLE_TABLE)
         {
            if(folderIconAlt == null)
            {
               folderIconAlt = ThemeResources.getIcon(1010);
            }

            newItem.bitmap = folderIconAlt;
         }
      }

      newItem.setEnabled(true);

      // A channel row in a locked group may get a group-lock badge, and in MODE_CHANNELS rows
      // whose group is hidden get a hidden badge.
      boolean inLockedGroup = !channel.hidden && ChannelCustoms.isGroupLocked(channel);
      boolean hidden = mode2 == MODE_CHANNELS && ChannelCustoms.isGroupHidden(channel);
      boolean hasCatchup = false;

      // hasCatchup is set when stream info exists and either the playlist type is 2 or the stream
      // format is one of the listed values.
      if(channel.streamInfo != null)
      {
         if(channel.programInfo == null || channel.programInfo.type != 2)
         {
            int catchupMode = channel.streamInfo.format;

            if(catchupMode == 5 || catchupMode == 6 || catchupMode == 1000)
            {
               hasCatchup = true;
            }
         }
         else
         {
            hasCatchup = true;
         }
      }

      if(hasCatchup ||
         channel.catchupEnabled ||
         inLockedGroup ||
         channel.recordable ||
         hidden)
      {
         // Badge order: catchup, favorite, then the channel lock, or the group lock when the
         // channel has none, then the hidden badge, which differs for group and channel rows.
         ArrayList<Bitmap> icons = new ArrayList<>();

         if(hasCatchup)
         {
            if(newIcon == null)
            {
               newIcon = ThemeResources.getIcon(3006);
            }

            icons.add(newIcon);
         }

         if(channel.recordable)
         {
            if(favoriteIcon == null)
            {
               favoriteIcon = ThemeResources.getIcon(3000);
            }

            icons.add(favoriteIcon);
         }

         if(channel.catchupEnabled)
         {
            if(markedIcon == null)
            {
               markedIcon = ThemeResources.getIcon(3001);
            }

            icons.add(markedIcon);
         }
         else if(inLockedGroup)
         {
            if(pinnedIcon == null)
            {
               pinnedIcon = ThemeResources.getIcon(3002);
            }

            icons.add(pinnedIcon);
         }

         if(hidden)
         {
            if(channel.hidden)
            {
               if(groupFolderIcon == null)
               {
                  groupFolderIcon = ThemeResources.getIcon(3004);
               }

               icons.add(groupFolderIcon);
            }
            else
            {
               if(lockIcon == null)
               {
                  lockIcon = ThemeResources.getIcon(3005);
               }

               icons.add(lockIcon);
            }
         }

         newItem.setFrames(icons);
      }

      if(hasMultiFilter && !channel.hidden)
      {
         // With several playlists, show which one the channel comes from.

         if(channel.programInfo != null && channel.programInfo.position > 0)
         {
            newItem.badgeIndex = channel.programInfo.position;
         }
      }

      // Details and table rows get their programme texts and progress right away, before the
      // throttled refresh in draw.
      if(viewMode == STYLE_DETAILS || viewMode == STYLE_TABLE)
      {
         if(newItem instanceof TextOverlay)
         {
            updateDetailItem((TextOverlay)newItem);
         }
      }

      return newItem;
   }

   /**
    * Lists the channel indexes the remote may see: every group, not only the open one, without
    * hidden groups, non-favorites in favorites-only mode or channels of unchosen playlists. Unlike
    * buildItems, hidden groups are left out in every mode.
    */
   private void updateVisibleIndexes(HashSet<Integer> selectedIndexes)
   {
      contentHash = 0;

      if(visibleIndexes != null)
      {
         visibleIndexes.clear();
      }

      if(channels == null || channels.size() == 0)
      {
         return;
      }

      if(visibleIndexes == null)
      {
         visibleIndexes = new ArrayList<>();
      }

      for(int index = 0; index < channels.size(); index++)
      {
         ChannelItem channel = channels.get(index);

         if(ChannelCustoms.isGroupHidden(channel))
         {
            continue;
         }

         if(isFavoritesOnly() && !channel.recordable)
         {
            continue;
         }

         if(selectedIndexes != null && channel.programInfo != null)
         {
            // Only channels of the selected playlists are taken.

            if(channel.programInfo.position != 0 && !selectedIndexes.contains(channel.programInfo.position))
            {
               continue;
            }
         }

         visibleIndexes.add(index);

         // The checksum adds the hash of each entry's index, title and playlist name, so a
         // reorder, rename or playlist change alters it; int addition wraps on overflow.
         contentHash += (String.valueOf(index) + channel.uniqueKey +
                         (channel.programInfo == null || channel.programInfo.name == null ? "" : channel.programInfo.name))
               .hashCode();
      }
   }

   /**
    * Returns the title of the item with the given 1-based number, or an empty string.
    */
   private String getItemTitle(int itemIndex)
   {
      // Zero means nothing has been typed.
      if(itemIndex == 0)
      {
         return "";
      }

      Panel indexedItem;

      // Example in table style: number 5 is row (5 - 1) / 3 = 1, cell (5 - 1) % 3 = 1. A padding
      // cell is null, so its title is empty.
      if(viewMode == STYLE_TABLE)
      {
         indexedItem = items.get((itemIndex - 1) / 3);

         if(indexedItem instanceof SelectableGroup)
         {
            indexedItem = ((SelectableGroup)indexedItem).getChildren().get((itemIndex - 1) % 3);
         }
      }
      else
      {
         indexedItem = items.get(itemIndex - 1);
      }

      return indexedItem instanceof OverlayBadge
             ? ((OverlayBadge)indexedItem).primaryTextValue
             : "";
   }

   /**
    * Table navigation: keys 1 and 2 switch groups, 3 to 6 move between rows and keep the column,
    * and 7 to 10 move within the row, spilling into the next group or row at the edges.
    */
   private void handleTableKey(int keyCode)
   {
      Panel selectedItem = getSelectedItem();

      if(!(selectedItem instanceof SelectableGroup))
      {
         return;
      }

      SelectableGroup selectedRow = (SelectableGroup)selectedItem;
      int groupIndex = selectedRow.getSelectedIndex();
      final CarouselListener listener = getListener();
      int nextGroupIndex = -1;

      switch(keyCode)
      {
         case 1:
            selectNextGroup();
            return;

         case 2:
            selectPreviousGroup();
            return;

         // The column index is saved here and applied to the new row after the move.
         case 3:
            setListener(null);
            selectPrevious();
            nextGroupIndex = groupIndex;
            break;

         case 4:
            setListener(null);
            selectNext();
            nextGroupIndex = groupIndex;
            break;

         case 5:
            setListener(null);
            selectPrevious();
            nextGroupIndex = groupIndex;
            break;

         case 6:
            setListener(null);
            selectNext();
            nextGroupIndex = groupIndex;
            break;

         // At the first cell the previous group opens instead.
         case 7:
            if(groupIndex <= 0)
            {
               selectPreviousGroup();
               return;
            }

            setListener(null);

            selectedRow.selectPrevious();
            break;

         case 8:
         {
            ArrayList<Panel> children = selectedRow.getChildren();

            // At the last cell, or before a padding cell, the next group opens instead.
            if(children == null || children.size() == 0 ||
               groupIndex == children.size() - 1 ||
               children.get(groupIndex + 1) == null)
            {
               // If can't select next item in the row - select next group.

               selectNextGroup();
               return;
            }

            setListener(null);

            selectedRow.selectNext();
            break;
         }

         // Like key 8, but at the edge it goes to the first cell of the next row instead of
         // switching groups.
         case 9:
         {
            setListener(null);

            ArrayList<Panel> children = selectedRow.getChildren();

            if(children != null && children.size() != 0 &&
               groupIndex != children.size() - 1 &&
               children.get(groupIndex + 1) != null)
            {
               selectedRow.selectNext();
               break;
            }

            // If can't select next item in the row - go to the first item of the next row.

            selectNext();

            selectedItem = getSelectedItem();

            if(selectedItem instanceof SelectableGroup)
            {
               SelectableGroup nextRow = (SelectableGroup)selectedItem;

               if(nextRow.getChildren() != null && nextRow.getChildren().size() > 0)
               {
                  nextRow.selectIndex(0);
               }
            }

            break;
         }

         // At the first cell, goes to the last cell of the previous row.
         case 10:
            setListener(null);

            if(groupIndex <= 0)
            {
               selectPrevious();

               selectedItem = getSelectedItem();

               if(selectedItem instanceof SelectableGroup)
               {
                  SelectableGroup previousRow = (SelectableGroup)selectedItem;

                  if(previousRow.getChildren() != null && previousRow.getChildren().size() > 0)
                  {
                     previousRow.selectIndex(previousRow.getChildren().size() - 1);
                  }
               }

               break;
            }

            selectedRow.selectPrevious();
            break;

         default:
            return;
      }

      if(nextGroupIndex >= 0)
      {
         selectedItem = getSelectedItem();

         if(selectedItem instanceof SelectableGroup)
         {
            ((SelectableGroup)selectedItem).selectIndex(nextGroupIndex);
         }
      }

      // The listener is attached again before the final index is set once more.
      setListener(listener);
      setSelectedIndex(getSelectedIndex());
   }

   /**
    * Hides the panel, frees the views the new style does not use and clears the image memory
    * cache, then saves the style and reloads. With the current style it still hides, saves and
    * reloads.
    */
   private void setViewMode(int mode)
   {
      hide();

      if(viewMode != mode)
      {
         viewMode = mode;

         // Clear cached images:

         ImageLoader.clearMemoryCache();

         if(mode == STYLE_LIST)
         {
            detailsView.recycleItems();
            listView.forgetLastSelected();
         }
         else if(mode == STYLE_DETAILS)
         {
            listView.recycleItems();
            // Details style has no bottom panel, so it is closed.
            closePanel();
         }
         else if(mode == STYLE_TABLE)
         {
            listView.recycleItems();
            detailsView.recycleItems();
         }

         owner.configureBuffers(1, 0);
      }

      SharedPreferences.Editor editor = MainActivity.prefs.edit();

      editor.putString("pref_key_channels_list_view_mode",
                       mode == STYLE_DETAILS ? "details" : mode == STYLE_TABLE ? "table" : "list");
      editor.apply();

      reloadContent();
   }

   public EpgProgramme getCurrentInfo()
   {
      // List and details take the programme from their side view. Table refreshes the selected
      // channel and returns its current programme; group rows and other cases give null.
      if(viewMode == STYLE_LIST)
      {
         return listView.getCurrentProgramme();
      }
      else if(viewMode == STYLE_DETAILS)
      {
         return detailsView.getCurrentProgramme();
      }
      else if(viewMode == STYLE_TABLE)
      {
         ChannelItem channel = getSelectedChannel();

         if(channel != null && !channel.hidden)
         {
            channel.refresh();

            return channel.currentProgram;
         }
      }

      return null;
   }

   public int getViewMode()
   {
      return viewMode;
   }

   /**
    * Restores the saved visibility of the additional panel.
    */
   public void restoreAdditionalState()
   {
      setAdditionalVisible(MainActivity.prefs.getBoolean("pref_key_channels_window_additional_selected", false));
   }

   public boolean isAdditionalVisible()
   {
      return additionalVisible;
   }

   public boolean isOverlayActive()
   {
      // The timeline or details view acts as side view only in main mode.
      return additionalVisible && mode2 == MODE_MAIN;
   }

   public boolean hasFavoriteChannels()
   {
      return hasFavorites;
   }

   public boolean hasFavoriteItems()
   {
      // True when the current editing mode has unsaved reordering: channel order in MODE_FAVORITES
      // or group order in MODE_CHANNELS.
      return
            mode2 == MODE_FAVORITES && pendingChannelSave ||
            mode2 == MODE_CHANNELS && pendingGroupSave;
   }

   public boolean isAllChannels()
   {
      return !showGroups && selectedGroup == null;
   }

   public boolean isFavoritesOnly()
   {
      return favoritesOnly;
   }

   public boolean canScrollList()
   {
      // True only while the visible side view has left its default: a shifted timeline in list
      // style or a selected time in details.
      return isOverlayActive() && ((viewMode == STYLE_LIST && listView.isTimeShifted()) || (viewMode == STYLE_DETAILS && detailsView.hasSelectedTime()));
   }

   /**
    * Removes the bottom sub-panel. If was not visible, does nothing.
    */
   public void closePanel()
   {
      if(bottomPanel != null)
      {
         bottomPanel.recycleItems();
         bottomPanel = null;
      }
   }

   public void reloadContent()
   {
      refreshList(false, true); // Remember selection, scroll position, update timelines.
   }

   /**
    * Saves changes
    */
   /**
    * True while a channel or group reorder waits for savePendingChanges.
    */
   public boolean hasPendingChanges()
   {
      return pendingChannelSave || pendingGroupSave;
   }

   /**
    * Writes the in-memory channel order and the group order, each only when a move marked it, and
    * clears the flag afterwards.
    */
   public void savePendingChanges()
   {
      if(pendingChannelSave)
      {
         ChannelOrder.saveChannelOrder(channels);
         pendingChannelSave = false;
      }

      if(pendingGroupSave)
      {
         GroupOrder.saveGroupOrder();
         pendingGroupSave = false;
      }
   }

   public void savePreferences()
   {
      // Stores folder view and the open group so the constructor can restore them.
      SharedPreferences.Editor editor = MainActivity.prefs.edit();

      editor.putBoolean("pref_key_channels_list_in_groups", showGroups);
      editor.putString("pref_key_channels_list_selected_group", selectedGroup);
      editor.apply();
   }

   public boolean commitDigitInput()
   {
      // Nothing typed, or a number above the row count, clears the input and returns false.
      if(pendingDigits == 0 || pendingDigits > itemCount)
      {
         pendingDigits = 0;
         return false;
      }

      // Select item with number specified

      if(viewMode == STYLE_TABLE)
      {
         // Example: number 7 in table style selects row (7 - 1) / 3 = 2 and cell (7 - 1) % 3 = 0.
         setSelectedIndex((pendingDigits - 1) / 3);

         Panel selectedRow = getSelectedItem();

         if(selectedRow instanceof SelectableGroup)
         {
            ((SelectableGroup)selectedRow).selectIndex((pendingDigits - 1) % 3);
         }
      }
      else
      {
         setSelectedIndex(pendingDigits - 1);
      }

      pendingDigits = 0;

      return true;
   }

   public void toggleViewMode()
   {
      // Cycles list, details, table and back to list.
      if(viewMode == STYLE_LIST)
      {
         setViewMode(STYLE_DETAILS);
      }
      else if(viewMode == STYLE_DETAILS)
      {
         setViewMode(STYLE_TABLE);
      }
      else
      {
         setViewMode(STYLE_LIST);
      }
   }

   /**
    * Positions the list's side views and the bottom panel from relative bounds. The bottom height
    * is kept for later setBounds and draw calls.
    */
   public void layoutPanels(float relX, float relY, float relWidth, float relHeight, float bottomHeight, Path clipPath)
   {
      bottomInset = bottomHeight;

      clipPath2 = clipPath;

      if(bottomHeight > 0)
      {
         setTopOffset(bottomHeight);
         listView.setTopOffset(bottomHeight);
      }
      else
      {
         setTopOffset(0);
         listView.setTopOffset(0);
      }

      // A bottom panel exists only with a positive height outside details style, and it is filled
      // with the current programme when created.
      if(bottomHeight > 0 && viewMode != STYLE_DETAILS)
      {
         if(bottomPanel == null)
         {
            bottomPanel = new EpgInfoOverlay(owner, bottomHeight);

            // Update state, current epg info:
            bottomPanel.setEpgInfo(getCurrentInfo());
         }
      }
      else
      {
         closePanel();
      }

      // Right-to-left mirrors the x position: relX 0.1 with width 0.3 becomes 1.0 - 0.4 = 0.6. The
      // timeline stops above the bottom panel, while the other views use the full height.
      if(PlayerOverlayView.isRightToLeft)
      {
         listView.setBounds(
               1.0f - (relX + relWidth),
               relY,
               relWidth,
               relHeight - bottomHeight);

         detailsView.setBounds(
               1.0f - (relX + relWidth),
               relY,
               relWidth,
               relHeight);

         if(bottomPanel != null)
         {
            bottomPanel.setBounds(
                  1.0f - (relX + relWidth),
                  relY + relHeight - bottomHeight,
                  relWidth,
                  bottomHeight);
         }

         if(menuView != null)
         {
            menuView.setBounds(
                  1.0f - (relX + relWidth),
                  relY,
                  relWidth,
                  relHeight);
         }

         if(numericView != null)
         {
            numericView.setBounds(
                  1.0f - (relX + relWidth),
                  relY,
                  relWidth,
                  relHeight);
         }

         if(searchView != null)
         {
            searchView.setBounds(
                  1.0f - (relX + relWidth),
                  relY,
                  relWidth,
                  relHeight);
         }

         if(groupEditView != null)
         {
            groupEditView.setBounds(
                  1.0f - (relX + relWidth),
                  relY,
                  relWidth,
                  relHeight);
         }
      }
      else
      {
         listView.setBounds(relX, relY, relWidth, relHeight - bottomHeight);

         detailsView.setBounds(relX, relY, relWidth, relHeight);

         if(bottomPanel != null)
         {
            bottomPanel.setBounds(
                  relX,
                  relY + relHeight - bottomHeight,
                  relWidth, bottomHeight);
         }

         if(menuView != null)
         {
            menuView.setBounds(
                  relX,
                  relY,
                  relWidth,
                  relHeight);
         }

         if(numericView != null)
         {
            numericView.setBounds(
                  relX,
                  relY,
                  relWidth,
                  relHeight);
         }

         if(searchView != null)
         {
            searchView.setBounds(
                  relX,
                  relY,
                  relWidth,
                  relHeight);
         }

         if(groupEditView != null)
         {
            groupEditView.setBounds(
                  relX,
                  relY,
                  relWidth,
                  relHeight);
         }
      }
   }

   /**
    * Switches the editing mode. Each editor mode forces list style, frees the other views and
    * closes the bottom panel, then creates its own editor on first use. The current mode returns
    * at once.
    */
   public void setMode(int mode, boolean resetLoaded)
   {
      if(mode2 == mode)
      {
         return;
      }

      mode2 = mode;

      // resetLoaded makes editing actions wait for the next complete setData.
      if(resetLoaded)
      {
         loaded = false;
      }

      int newItemIndex = -1;

      switch(mode2)
      {
         // Back to main only frees the editors; the list is not rebuilt here.
         case MODE_MAIN:
            if(menuView != null)
            {
               menuView.recycleItems();
            }

            if(numericView != null)
            {
               numericView.recycleItems();
            }

            if(searchView != null)
            {
               searchView.recycleItems();
            }

            if(groupEditView != null)
            {
               groupEditView.recycleItems();
            }

            return;

         case MODE_OPTIONS_1:
            if(viewMode != STYLE_LIST)
            {
               setViewMode(STYLE_LIST);
            }

            listView.recycleItems();
            detailsView.recycleItems();
            closePanel();

            if(numericView != null)
            {
               numericView.recycleItems();
            }

            if(searchView != null)
            {
               searchView.recycleItems();
            }

            if(groupEditView != null)
            {
               groupEditView.recycleItems();
            }

            if(menuView == null)
            {
               menuView = new TrackMenu(owner);
               menuView.setActive(true);
            }

            menuView.showMatchedChannels();
            return;

         case MODE_OPTIONS_2:
            if(viewMode != STYLE_LIST)
            {
               setViewMode(STYLE_LIST);
            }

            listView.recycleItems();
            detailsView.recycleItems();
            closePanel();

            if(menuView != null)
            {
               menuView.recycleItems();
            }

            if(searchView != null)
            {
               searchView.recycleItems();
            }

            if(groupEditView != null)
            {
               groupEditView.recycleItems();
            }

            if(numericView == null)
            {
               numericView = new LetterIndexWindow(owner);
               numericView.setActive(true);
            }

            // The letter index starts at '0'. With a loaded selection, the code then falls through
            // to selectIndex, so the list keeps the current channel.
            numericView.jumpToLetter('0', true);

            if(loaded)
            {
               newItemIndex = getSelectedIndex();

               if(newItemIndex >= 0)
               {
                  break;
               }
            }

            return;

         case MODE_OPTIONS_3:
            if(viewMode != STYLE_LIST)
            {
               setViewMode(STYLE_LIST);
            }

            listView.recycleItems();
            detailsView.recycleItems();
            closePanel();

            if(menuView != null)
            {
               menuView.recycleItems();
            }

            if(numericView != null)
            {
               numericView.recycleItems();
            }

            if(groupEditView != null)
            {
               groupEditView.recycleItems();
            }

            if(searchView == null)
            {
               searchView = new LogoPickerWindow(owner);
               searchView.setActive(true);
            }

            searchView.reloadLogos();

            // As with the letter index, a loaded selection is applied again below so the logo
            // picker can follow the selected channel.
            if(loaded)
            {
               newItemIndex = getSelectedIndex();

               if(newItemIndex >= 0)
               {
                  break;
               }
            }

            return;

         case MODE_CHANNELS:
            if(viewMode != STYLE_LIST)
            {
               setViewMode(STYLE_LIST);
            }

            listView.recycleItems();
            detailsView.recycleItems();
            closePanel();

            if(menuView != null)
            {
               menuView.recycleItems();
            }

            if(numericView != null)
            {
               numericView.recycleItems();
            }

            if(searchView != null)
            {
               searchView.recycleItems();
            }

            if(groupEditView == null)
            {
               groupEditView = new GroupSelectMenu(owner);
               groupEditView.setActive(true);
            }

            // The group editor starts with the current names; rebuildList refreshes them during
            // the reload.
            groupEditView.setGroups(groupNames);

            reloadContent(); // Reload the list to unhide hidden items
            return;

         case MODE_FAVORITES:
            if(viewMode != STYLE_LIST)
            {
               setViewMode(STYLE_LIST);
            }

            listView.recycleItems();
            detailsView.recycleItems();
            closePanel();

            if(menuView != null)
            {
               menuView.recycleItems();
            }

            if(numericView != null)
            {
               numericView.recycleItems();
            }

            if(searchView != null)
            {
               searchView.recycleItems();
            }

            if(groupEditView != null)
            {
               groupEditView.recycleItems();
            }

            reloadContent(); // Reload the list to hide hidden items
            return;

         default:
            return;
      }

      setSelectedIndex(newItemIndex);
   }

   /**
    * Takes new data: it counts as loaded only when complete, unsaved order changes are dropped, an
    * open mapping or logo editor is refreshed, and a forced rebuild keeps the selected channel.
    */
   public void setData(ArrayList<ChannelItem> channels, ArrayList<PlaylistEntry> filters, boolean complete)
   {
      this.channels = channels;
      this.filters = filters;
      loaded = complete;
      pendingChannelSave = false;
      pendingGroupSave = false;

      if(mode2 == MODE_OPTIONS_1 && menuView != null)
      {
         menuView.showMatchedChannels();
      }

      if(mode2 == MODE_OPTIONS_3 && searchView != null)
      {
         searchView.reloadLogos();
      }

      // Playlist badges on rows appear only when countMatching with 2 finds more than one entry.
      hasMultiFilter = PlaylistEntry.countMatching(filters, 2) > 1;

      refreshList(true, true);
   }

   /**
    * Mirrors the coordinates for right-to-left layouts and leaves space for the bottom panel.
    */
   @Override public boolean setBounds(float relX, float relY, float relWidth, float relHeight)
   {
      return super.setBounds(
            PlayerOverlayView.isRightToLeft
            ? 1.0f - (relX + relWidth)
            : relX,
            relY,
            relWidth,
            relHeight - bottomInset);
   }

   /**
    * Scrolls to the position of the specified channel.
    * If channel is null or not in the list returns false, otherwise true.
    */
   public boolean focusChannel(ChannelItem channel)
   {
      return focusChannelAt(channel, -1);
   }

   /**
    * Sets or clears a group override for every channel sharing the selected title, ignoring case.
    * The first override stores the original group in website, with an empty string for no group,
    * so clearing can restore it.
    */
   public boolean setChannelAlias(String aliasText, boolean restoreOriginal)
   {
      if(!loaded)
      {
         return false;
      }

      ChannelItem channel = getSelectedChannel();

      if(channel == null || channel.hidden)
      {
         return false;
      }

      String title = channel.uniqueKey;

      if(title == null)
      {
         return false;
      }

      // Restoring clears the override, then gives back the original group to matching channels
      // without an override; false when none had one stored.
      if(restoreOriginal)
      {
         ChannelCustoms.setGroupTitle(channel, null);
         ChannelCustoms.save();

         // Restore original groups of all channels with this title.

         boolean updated = false;

         for(ChannelItem channel1 : channels)
         {
            if(!title.equalsIgnoreCase(channel1.uniqueKey))
            {
               continue;
            }

            if(ChannelCustoms.getGroupTitle(channel1) != null)
            {
               continue;
            }

            if(channel1.website != null)
            {
               updated = true;
               channel1.country = "".equals(channel1.website) ? null : channel1.website;
               channel1.website = null;
            }
         }

         if(!updated)
         {
            return false;
         }
      }
      else
      {
         if(groupEditView == null)
         {
            return false;
         }

         if(aliasText == null)
         {
            // Without text, the name selected in the group editor is used.
            aliasText = groupEditView.getSelectedGroupName();
         }

         if(TextUtils.isEmpty(aliasText))
         {
            return false;
         }

         ChannelCustoms.setGroupTitle(channel, aliasText);
         ChannelCustoms.save();

         // A new group name joins the group order, which then needs saving.
         if(GroupOrder.addGroup(aliasText))
         {
            pendingGroupSave = true;
         }

         // Update the group of all channels with this title.

         for(ChannelItem channel1 : channels)
         {
            if(!title.equalsIgnoreCase(channel1.uniqueKey))
            {
               continue;
            }

            String groupTitle = ChannelCustoms.getGroupTitle(channel1);

            if(groupTitle != null)
            {
               if(channel1.website == null)
               {
                  channel1.website = channel1.country == null ? "" : channel1.country;
               }

               channel1.country = groupTitle;
            }
         }
      }

      int refreshIndex = getSelectedIndex();

      // Rebuilds with the same open group, then clamps the old index to the new row count so the
      // selection stays near its place even when the channel moved to another group.
      selectGroup(selectedGroup, false); // Rebuild the list.

      // Keep the selection at the same position.

      if(getItems() != null && getItems().size() > 0)
      {
         setSelectedIndex(refreshIndex >= getItems().size() ? getItems().size() - 1 : refreshIndex);
      }

      return true;
   }

   /**
    * Paints the background, the list, then the side view and bottom panel, and last acts on a
    * click reported by the base draw.
    */
   @Override public int[] draw(Canvas output)
   {
      // Details are refreshed at most every 5 seconds; the background fill is painted only outside
      // split style.
      if(isVisible())
      {
         refreshItemDetails();

         backgroundPaint.setAntiAlias(true);

         if(!ThemeResources.isSplitStyle())
         {
            float startX, endX;

            // With the side view shown outside table style, the background spans from the list to
            // the canvas edge on its side; otherwise it covers only the list width.
            if(PlayerOverlayView.isRightToLeft)
            {
               if(viewMode != STYLE_TABLE && additionalVisible)
               {
                  startX = 0f;
                  endX = (relX + relWidth) * output.getWidth();
               }
               else
               {
                  startX = relX * output.getWidth();
                  endX = startX + relWidth * output.getWidth();
               }
            }
            else
            {
               startX = relX * output.getWidth();
               endX =
                     startX + (
                           viewMode != STYLE_TABLE && additionalVisible
                           ? 1.0f - relX
                           : relWidth) * output.getWidth();
            }

            float startY = relY * output.getHeight();
            // The height includes the bottom panel height that setBounds took off the list.
            float endY = startY + relHeight * output.getHeight() + bottomInset * output.getHeight();

            if(clipPath2 != null)
            {
               output.save();
               output.clipPath(clipPath2);
            }

            backgroundRect.set(startX, startY, endX, endY);
            ShapeUtil.applyColorAlpha(ThemeResources.windowBg, animFactor, backgroundPaint);
            backgroundPaint.setStyle(Paint.Style.FILL);
            output.drawRect(backgroundRect, backgroundPaint);

            if(clipPath2 != null)
            {
               output.restore();
            }
         }
      }

      // In split style the list itself is clipped instead of the background.
      if(ThemeResources.isSplitStyle() && clipPath2 != null)
      {
         output.save();
         output.clipPath(clipPath2);
      }

      int[] selectionIndex = super.draw(output);

      if(ThemeResources.isSplitStyle() && clipPath2 != null)
      {
         output.restore();
      }

      // Side views are drawn in list style, or in details style while in main mode, and only with
      // the side view shown and the panel visible.
      if((viewMode == STYLE_LIST || (viewMode == STYLE_DETAILS && mode2 == MODE_MAIN)) &&
         additionalVisible && isVisible())
      {
         switch(mode2)
         {
            case MODE_OPTIONS_1:
               if(menuView != null)
               {
                  menuView.draw(output);
               }

               break;

            case MODE_OPTIONS_2:
               if(numericView != null)
               {
                  numericView.draw(output);
               }

               break;

            case MODE_OPTIONS_3:
               if(searchView != null)
               {
                  searchView.draw(output);
               }

               break;

            case MODE_CHANNELS:
               if(groupEditView != null)
               {
                  groupEditView.draw(output);
               }

               break;

            case MODE_MAIN:
               if(viewMode == STYLE_LIST)
               {
                  // The timeline copies the list's scroll offset and selection each frame so its
                  // rows stay aligned.
                  listView.setScrollOffset(getScrollOffset());
                  listView.setSelectedIndex(getSelectedIndex());
                  listView.draw(output);
               }
               else if(viewMode == STYLE_DETAILS)
               {
                  detailsView.draw(output);
               }
               break;
         }
      }

      // The bottom panel is drawn in main mode, either for the list with the side view shown or
      // for the table.
      if(mode2 == MODE_MAIN && bottomInset > 0f && bottomPanel != null &&
         ((viewMode == STYLE_LIST && additionalVisible) || viewMode == STYLE_TABLE))
      {
         bottomPanel.draw(output);
      }

      if(selectionIndex != null)
      {
         // For a table row, a cell index in the third slot is applied after handleClick and the
         // listener is notified; owner.handleSelect(1) follows only when handleClick returned
         // true.
         if(selectionIndex[2] >= 0 && getSelectedItem() instanceof SelectableGroup)
         {
            if(selectionIndex[0] >= 0)
            {
               boolean result = handleClick(selectionIndex[0]);

               ((SelectableGroup)getSelectedItem()).selectIndex(selectionIndex[2]);
               notifySelectionChanged();

               if(result)
               {
                  owner.handleSelect(1);
               }
            }
         }
         else if(selectionIndex[0] >= 0)
         {
            if(handleClick(selectionIndex[0]))
            {
               owner.handleSelect(1);
            }
         }

         // The second and fifth slots choose at most one follow-up: above 300 starts playback,
         // above 200 or a fifth slot of 2 calls onLeftRightKey, above 100 or a fifth slot of 1
         // calls handleKeyPress.
         if(selectionIndex[1] > 300)
         {
            owner.startPlayback(false);
         }
         else if(selectionIndex[1] > 200 || selectionIndex[4] == 2)
         {
            owner.onLeftRightKey(1, false);
         }
         else if(selectionIndex[1] > 100 || selectionIndex[4] == 1)
         {
            owner.handleKeyPress(1, false);
         }
      }

      return selectionIndex;
   }

   /**
    * Without play it only shows the panel; with play it also resets the timelines and may run the
    * busy check.
    */
   public void onLeftRightKey(int direction, boolean play)
   {
      if(!play)
      {
         super.show(direction);
         return;
      }

      boolean hadOverlay = isVisible();

      super.show(direction);

      // The busy check (with its please-wait message) runs only when the panel was hidden, is now visible and the data
      // is still loading.
      if(!loaded && !hadOverlay && isVisible())
      {
         owner.checkBusy(true);
      }

      updateTimelines();
   }

   public void selectGroup(String group, boolean forceFolderMode)
   {
      // Folder view needs both the preference and the caller's request, and in folder view no
      // group is open. The list is rebuilt with the current playlist selection.
      showGroups = MainActivity.prefs.getBoolean("pref_key_show_channels_groups_as_folders", false) && forceFolderMode;
      selectedGroup = showGroups ? null : group;

      rebuildList(getSelectedIndexes(), true);
   }

   /**
    * Copies EPG data from the given channels to the channels with the same title.
    */
   public void copyEpgData(ArrayList<ChannelItem> updatedChannels)
   {
      if(channels == null || updatedChannels == null)
      {
         return;
      }

      // Each non-group channel takes the schedule reference of an updated channel with the same
      // title, ignoring case; with several matches the last one wins.
      for(ChannelItem channel : channels)
      {
         if(channel == null || channel.hidden || channel.uniqueKey == null)
         {
            continue;
         }

         for(ChannelItem updated : updatedChannels)
         {
            if(updated != null && channel.uniqueKey.equalsIgnoreCase(updated.uniqueKey))
            {
               channel.epgSchedule = updated.epgSchedule;
            }
         }
      }
   }

   /**
    * A channel row may be played. A group row is opened instead (a null title is the "All
    * channels" entry), and false is returned.
    */
   public boolean canPlay(ChannelItem channel)
   {
      if(channel == null)
      {
         return false;
      }

      if(channel.hidden)
      {
         selectGroup(channel.uniqueKey, false);
         return false;
      }

      return true;
   }

   public boolean focusSameChannel(ChannelItem channel)
   {
      // Tries each matching channel of the full list in order and stops at the first one that can
      // be focused.
      if(channel != null && channels != null)
      {
         for(int i = 0; i < channels.size(); i++)
         {
            if(channel.isSameChannel(channels.get(i)) && focusChannel(channels.get(i)))
            {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Applies one visible flag per enabled playlist entry, in order, and stores each entry. The
    * sizes must agree with countMatching(filters, 2), otherwise false; the list is not rebuilt
    * here.
    */
   public boolean setFilterStates(ArrayList<Boolean> states)
   {
      if(filters != null && PlaylistEntry.countMatching(filters, 2) == states.size())
      {
         int stateIndex = 0;

         for(PlaylistEntry entry : filters)
         {
            if(entry.disabled)
            {
               continue;
            }

            if(stateIndex >= states.size())
            {
               return false;
            }

            entry.visible = states.get(stateIndex).booleanValue();
            PlaylistSyncThread.playlistStore.updatePlaylist(entry);
            stateIndex++;
         }

         return true;
      }

      return false;
   }

   @Override public void show(int direction)
   {
      onLeftRightKey(direction, true);
   }

   /**
    * Adds a digit, or with -1 removes the last one, and returns the title of the row with that
    * number plus the number padded with one underscore per digit still possible. A leading zero is
    * refused.
    */
   public String[] inputDigit(int digit)
   {
      if(itemCount == 0 || (pendingDigits == 0 && digit == 0))
      {
         return null;
      }

      int newValue = pendingDigits;

      if(digit >= 0)
      {
         newValue = newValue * 10 + digit; // Append digit

         // A number beyond the row count restarts from the new digit when that digit alone is
         // valid; otherwise the input is refused and kept. Example with 120 rows: 1 then 5 gives
         // 15, and a following 9 makes 159, too large, so it becomes 9.
         if(newValue > itemCount) // Number is greater than the list item count
         {
            if(digit > 0 && digit <= itemCount)
            {
               newValue = digit; // Set current input as entire value
            }
            else
            {
               return null; // Abort
            }
         }
      }
      else if(digit == -1) // Remove last digit
      {
         if(newValue == 0)
         {
            return null;
         }

         newValue = newValue / 10;
      }

      pendingDigits = newValue;

      String[] result = {getItemTitle(newValue), newValue == 0 ? "" : Integer.toString(newValue)};
      // Padding example with 120 rows: 1 gives "1__" since 10 and 100 fit, 12 gives "12_", 15
      // gives "15" because 150 is too large, and an empty input gives "___".
      int multiplier = newValue;

      // Add a placeholder for every digit that can still be entered.

      while(true)
      {
         if(multiplier == 0)
         {
            multiplier = 1;
         }
         else
         {
            multiplier *= 10;
         }

         if(multiplier > itemCount)
         {
            return result;
         }

         result[1] += "_";
      }
   }

   public void scroll(int amount)
   {
      // In main mode both side views get the value; in MODE_OPTIONS_2 it goes to the letter index;
      // other modes ignore it.
      if(mode2 == MODE_MAIN)
      {
         listView.setProgress(amount);
         detailsView.setProgress(amount);
      }
      else if(mode2 == MODE_OPTIONS_2)
      {
         if(numericView != null)
         {
            numericView.setItemValue(amount);
         }
      }
   }

   public void setHeaderIndicator(int amount)
   {
      if(header != null && header instanceof IndicatorWrapper)
      {
         ((IndicatorWrapper)header).show(amount);
      }
   }

   public void hide()
   {
      // Hides through the base with direction -1 and frees all rows and views; editor objects are
      // kept for reuse.
      super.show(-1);
      recycleItems();

      listView.recycleItems();
      detailsView.recycleItems();
      closePanel();

      if(menuView != null)
      {
         menuView.recycleItems();
      }

      if(numericView != null)
      {
         numericView.recycleItems();
      }

      if(searchView != null)
      {
         searchView.recycleItems();
      }

      if(groupEditView != null)
      {
         groupEditView.recycleItems();
      }
   }

   /**
    * Routes keys by mode. Outside table style, key 7 opens the previous group and key 8 breaks out
    * to selectNextGroup in every mode; unknown codes are ignored.
    */
   public void handleKey(int keyCode)
   {
      switch(mode2)
      {
         case MODE_MAIN:
         {
            if(viewMode == STYLE_TABLE)
            {
               handleTableKey(keyCode);
               return;
            }

            if(viewMode != STYLE_LIST && viewMode != STYLE_DETAILS)
            {
               return;
            }

            // List style uses keys 1 and 2 to shift the timeline; details style uses them to step
            // the selected event.
            if(viewMode == STYLE_LIST && keyCode == 1)
            {
               listView.setShift(2);
               return;
            }

            if(viewMode == STYLE_LIST && keyCode == 2)
            {
               listView.setShift(3);
               return;
            }

            if(viewMode == STYLE_DETAILS && keyCode == 1)
            {
               detailsView.stepEvent(1);
               return;
            }

            if(viewMode == STYLE_DETAILS && keyCode == 2)
            {
               detailsView.stepEvent(2);
               return;
            }

            switch(keyCode)
            {
               case 3:
               case 10:
                  selectPrevious();
                  return;
               case 4:
               case 9:
                  selectNext();
                  return;
               case 5:
                  selectPrevious();
                  return;
               case 6:
                  selectNext();
                  return;
               case 7:
                  selectPreviousGroup();
                  return;
               case 8:
                  break;
               default:
                  return;
            }

            break;
         }

         case MODE_OPTIONS_1:
         {
            if(viewMode != STYLE_LIST)
            {
               return;
            }

            // With the side view hidden the keys move the list; with it shown, keys 3 to 6 move
            // the editor's selection instead.
            if(!additionalVisible)
            {
               switch(keyCode)
               {
                  case 3:
                     selectPrevious();
                     return;
                  case 4:
                     selectNext();
                     return;
                  case 5:
                     selectPrevious();
                     return;
                  case 6:
                     selectNext();
                     return;
                  case 7:
                     selectPreviousGroup();
                     return;
                  case 8:
                     break;
                  default:
                     return;
               }
            }
            else
            {
               if(menuView == null)
               {
                  return;
               }

               switch(keyCode)
               {
                  case 3:
                     menuView.selectPrevious();
                     return;
                  case 4:
                     menuView.selectNext();
                     return;
                  case 5:
                     menuView.selectPrevious();
                     return;
                  case 6:
                     menuView.selectNext();
                     return;
                  case 7:
                     selectPreviousGroup();
                     return;
                  case 8:
                     break;
                  default:
                     return;
               }
            }

            break;
         }

         case MODE_OPTIONS_2:
         {
            if(viewMode != STYLE_LIST)
            {
               return;
            }

            if(!additionalVisible)
            {
               switch(keyCode)
               {
                  case 3:
                     selectPrevious();
                     return;
                  case 4:
                     selectNext();
                     return;
                  case 5:
                     selectPrevious();
                     return;
                  case 6:
                     selectNext();
                     return;
                  case 7:
                     selectPreviousGroup();
                     return;
                  case 8:
                     break;
                  default:
                     return;
               }
            }
            else
            {
               if(numericView == null)
               {
                  return;
               }

               // The letter index also uses keys 1 and 2 to change letter.
               switch(keyCode)
               {
                  case 1:
                     numericView.showPreviousLetter();
                     return;
                  case 2:
                     numericView.showNextLetter();
                     return;
                  case 3:
                     numericView.selectPrevious();
                     return;
                  case 4:
                     numericView.selectNext();
                     return;
                  case 5:
                     numericView.selectPrevious();
                     return;
                  case 6:
                     numericView.selectNext();
                     return;
                  case 7:
                     selectPreviousGroup();
                     return;
                  case 8:
                     break;
                  default:
                     return;
               }
            }

            break;
         }

         case MODE_OPTIONS_3:
         {
            if(viewMode != STYLE_LIST)
            {
               return;
            }

            if(!additionalVisible)
            {
               switch(keyCode)
               {
                  case 3:
                     selectPrevious();
                     return;
                  case 4:
                     selectNext();
                     return;
                  case 5:
                     selectPrevious();
                     return;
                  case 6:
                     selectNext();
                     return;
                  case 7:
                     selectPreviousGroup();
                     return;
                  case 8:
                     break;
                  default:
                     return;
               }
            }
            else
            {
               if(searchView == null)
               {
                  return;
               }

               switch(keyCode)
               {
                  case 3:
                     searchView.selectPrevious();
                     return;
                  case 4:
                     searchView.selectNext();
                     return;
                  case 5:
                     searchView.selectPrevious();
                     return;
                  case 6:
                     searchView.selectNext();
                     return;
                  case 7:
                     selectPreviousGroup();
                     return;
                  case 8:
                     break;
                  default:
                     return;
               }
            }

            break;
         }

         case MODE_CHANNELS:
         {
            if(viewMode != STYLE_LIST)
            {
               return;
            }

            if(additionalVisible)
            {
               if(groupEditView == null)
               {
                  return;
               }

               // Keys 3 and 4 move a group in folder view or the editor's selection otherwise,
               // then reach the switch below and leave through its default.
               if(keyCode == 3)
               {
                  if(showGroups)
                  {
                     moveItem(true, true);
                  }
                  else
                  {
                     groupEditView.selectPrevious();
                  }
               }
               else if(keyCode == 4)
               {
                  if(showGroups)
                  {
                     moveItem(false, true);
                  }
                  else
                  {
                     groupEditView.selectNext();
                  }
               }

               switch(keyCode)
               {
                  case 5:
                     groupEditView.selectPrevious();
                     return;
                  case 6:
                     groupEditView.selectNext();
                     return;
                  case 7:
                     selectPreviousGroup();
                     return;
                  case 8:
                     break;
                  default:
                     return;
               }
            }
            else
            {
               switch(keyCode)
               {
                  case 3:
                     if(showGroups)
                     {
                        moveItem(true, true);
                     }
                     else
                     {
                        selectPrevious();
                     }

                     return;
                  case 4:
                     if(showGroups)
                     {
                        moveItem(false, true);
                     }
                     else
                     {
                        selectNext();
                     }

                     return;
                  case 5:
                     selectPrevious();
                     return;
                  case 6:
                     selectNext();
                     return;
                  case 7:
                     selectPreviousGroup();
                     return;
                  case 8:
                     break;
                  default:
                     return;
               }
            }

            break;
         }

         case MODE_FAVORITES:
         {
            if(viewMode != STYLE_LIST)
            {
               return;
            }

            // In MODE_FAVORITES keys 3 and 4 reorder the selected channel instead of moving the
            // selection.
            switch(keyCode)
            {
               case 3:
                  moveItem(true, false);
                  return;
               case 4:
                  moveItem(false, false);
                  return;
               case 5:
                  selectPrevious();
                  return;
               case 6:
                  selectNext();
                  return;
               case 7:
                  selectPreviousGroup();
                  return;
               case 8:
                  break;
               default:
                  return;
            }

            break;
         }

         default:
            return;
      }

      selectNextGroup();
   }

   /**
    * Sets or clears the EPG mapping for the selected title and applies it to every channel with
    * that title, ignoring case. The original groupTitle is kept in category the first time, so
    * later mappings can still restore it.
    */
   public ArrayList<ChannelItem> swapChannelUrl(boolean restoreOriginal)
   {
      if(!loaded)
      {
         return null;
      }

      ArrayList<ChannelItem> translations;

      // Copies of the changed channels are collected only when EPG logos (logo source 3) are enabled. Otherwise
      // the result stays null.
      if(LogoFileUtils.isLogoSourceEnabled(3))
      {
         translations = new ArrayList<>();
      }
      else
      {
         translations = null;
      }

      // The mapping menu must exist, even for a restore.
      if(menuView == null)
      {
         return null;
      }

      ChannelItem channel = getSelectedChannel();

      if(channel == null || channel.hidden)
      {
         return null;
      }

      String title = channel.uniqueKey;

      if(title == null)
      {
         return null;
      }

      if(restoreOriginal)
      {
         // Restore the original EPG mapping of every channel with this title.

         boolean cleared = false;

         for(ChannelItem channel1 : channels)
         {
            if(!title.equalsIgnoreCase(channel1.uniqueKey))
            {
               continue;
            }

            if(channel1.category != null)
            {
               cleared = true;

               // Restoring puts back the stored groupTitle and drops the EPG id.
               channel1.groupTitle = channel1.category;
               channel1.epgChannelId = null;
               channel1.category = null;

               if(translations != null)
               {
                  translations.add(new ChannelItem(channel1));
               }
            }
         }

         if(!cleared)
         {
            return null;
         }

         CustomEpgStore.removeMapping(title);
         CustomEpgStore.save();

         reloadContent();

         // Returns copies of the changed channels, or null when collection is off or the list
         // stayed empty.
         return translations == null || translations.size() != 0 ? translations : null;
      }
      else
      {
         ChannelMapping mapping = menuView.getSelectedMapping();

         if(mapping == null)
         {
            return null;
         }

         CustomEpgStore.putMapping(title, mapping);

         CustomEpgStore.save();

         // Apply the mapping to every channel with this title.

         for(ChannelItem channel1 : channels)
         {
            if(!title.equalsIgnoreCase(channel1.uniqueKey))
            {
               continue;
            }

            // Only the first mapping stores the original.
            if(channel1.category == null)
            {
               channel1.category = channel1.groupTitle;
            }

            channel1.groupTitle = mapping.getTvgName();
            channel1.epgChannelId = mapping.getEpgId();

            if(translations != null)
            {
               translations.add(new ChannelItem(channel1));
            }
         }

         reloadContent();

         return translations == null || translations.size() != 0 ? translations : null;
      }
   }

   /**
    * Sets or removes the custom logo for the selected title and reloads. A new logo comes from the
    * letter index in MODE_OPTIONS_2 or the logo picker in MODE_OPTIONS_3, which also passes true;
    * other modes return false.
    */
   public boolean updateChannelOverride(boolean restoreOriginal)
   {
      if(!loaded)
      {
         return false;
      }

      ChannelItem channel = getSelectedChannel();

      if(channel == null || channel.hidden)
      {
         return false;
      }

      String title = channel.uniqueKey;

      if(title == null)
      {
         return false;
      }

      if(restoreOriginal)
      {
         CustomLogoStore.removeCustomLogo(title);
      }
      else
      {
         String newLogoFile = null;

         if(mode2 == MODE_OPTIONS_2 && numericView != null)
         {
            newLogoFile = numericView.getSelectedName();
         }
         else if(mode2 == MODE_OPTIONS_3 && searchView != null)
         {
            newLogoFile = searchView.getSelectedLogo();
         }

         if(newLogoFile == null)
         {
            return false;
         }

         CustomLogoStore.putCustomLogo(title, newLogoFile, mode2 == MODE_OPTIONS_3);
      }

      CustomLogoStore.saveCustomLogos();

      reloadContent();

      return true;
   }

   public void reloadList(boolean animate)
   {
      // animate is passed as the timeline update flag; selection and scroll are kept as in
      // reloadContent.
      refreshList(false, animate);
   }

   /**
    * Saves the side view state, resets timelines if it becomes active, and when shown applies the
    * selection again so the side view follows the current channel.
    */
   public void setAdditionalVisible(boolean visible)
   {
      additionalVisible = visible;

      SharedPreferences.Editor editor = MainActivity.prefs.edit();

      editor.putBoolean("pref_key_channels_window_additional_selected", visible);
      editor.apply();

      updateTimelines();

      if(visible)
      {
         setSelectedIndex(getSelectedIndex());
      }
   }

   /**
    * Flips the favorite flag, held in recordable, for the selected channel and copies it to every
    * channel with the same title before reloading. Group rows are refused.
    */
   public boolean toggleSelectedFavorite()
   {
      ChannelItem channel = getSelectedChannel();

      if(channel == null || channel.hidden)
      {
         return false;
      }

      String title = channel.uniqueKey;

      if(title == null)
      {
         return false;
      }

      ChannelCustoms.setFavorite(channel, !channel.recordable);
      ChannelCustoms.save();

      // Also update all items:

      for(ChannelItem channel1 : channels)
      {
         if(title.equalsIgnoreCase(channel1.uniqueKey))
         {
            channel1.recordable = ChannelCustoms.isFavorite(channel1);
         }
      }

      reloadContent();

      return true;
   }

   /**
    * Toggles the hidden state ChannelCustoms keeps for the selected row, saves it and reloads.
    */
   public boolean toggleSelectedGroupHidden()
   {
      ChannelItem channel = getSelectedChannel();

      if(channel == null)
      {
         return false;
      }

      ChannelCustoms.setGroupHidden(channel, !ChannelCustoms.isGroupHidden(channel));
      ChannelCustoms.save();

      reloadContent();

      return true;
   }

   /**
    * Toggles the lock held in catchupEnabled: group rows use the group lock, channel rows the
    * per-title lock, which is copied to all channels with that title.
    */
   public boolean toggleSelectedLock()
   {
      ChannelItem channel = getSelectedChannel();

      if(channel == null)
      {
         return false;
      }

      String title = channel.uniqueKey;

      if(title == null)
      {
         return false;
      }

      boolean locked = !channel.catchupEnabled;

      if(channel.hidden)
      {
         ChannelCustoms.setGroupLocked(channel, locked);
         ChannelCustoms.save();
      }
      else
      {
         ChannelCustoms.setLocked(channel, locked);
         ChannelCustoms.save();

         // Also update all items:

         for(ChannelItem channel1 : channels)
         {
            if(title.equalsIgnoreCase(channel1.uniqueKey))
            {
               channel1.catchupEnabled = ChannelCustoms.isLocked(channel1);
            }
         }
      }

      reloadContent();

      return true;
   }

   public void toggleAdditional()
   {
      setAdditionalVisible(!additionalVisible);
   }

   /**
    * Toggles showing only favorite channels.
    */
   public void toggleFavoritesMode()
   {
      // Saved before reloading; rebuildList turns it back off when no favorite is shown.
      favoritesOnly = !isFavoritesOnly();

      SharedPreferences.Editor editor = MainActivity.prefs.edit();

      editor.putBoolean("pref_key_channels_list_in_favorites", favoritesOnly);
      editor.apply();

      reloadContent();
   }

   public int getMode()
   {
      return mode2;
   }

   public ArrayList<ChannelItem> getChannels()
   {
      return channels;
   }

   /**
    * If only some playlists are selected, returns the 1-based indexes of those.
    */
   public HashSet<Integer> getSelectedIndexes()
   {
      // Null means no playlist filter. Example: entries [visible, hidden, visible] give {1, 3}.
      HashSet<Integer> selectedIndexes = null;

      if(filters == null)
      {
         return null;
      }

      for(int i = 0; i < filters.size(); i++)
      {
         if(!filters.get(i).disabled && filters.get(i).visible)
         {
            if(selectedIndexes == null)
            {
               selectedIndexes = new HashSet<>();
            }

            selectedIndexes.add(i + 1); // Always 1-based.
         }
      }

      return selectedIndexes != null && selectedIndexes.size() > 0 ? selectedIndexes : null;
   }

   public ArrayList<PlaylistEntry> getFilters()
   {
      return filters;
   }

   /**
    * Builds, once, the adapter the remote server reads: playlist entries from visibleIndexes, EPG
    * slices, playback and button actions passed to the owner, and icon files from the logos
    * directory.
    */
   public ServerListener getDataSource()
   {
      if(dataSource != null)
      {
         return dataSource;
      }

      dataSource = new ServerListener()
      {
         /**
          * Returns the candidate if it has EPG programmes, otherwise the fallback.
          */
         private ChannelItem preferWithEpg(ChannelItem candidate, ChannelItem fallback)
         {
            if(candidate != null && candidate.epgSchedule != null &&
               candidate.epgSchedule.programs != null && candidate.epgSchedule.programs.size() > 0)
            {
               return candidate;
            }

            return fallback;
         }

         @Override public List<ServerListener.PlaylistItem> getPlaylist()
         {
            if(channels == null || channels.size() == 0)
            {
               return null;
            }

            // Until refreshList has filled visibleIndexes, the remote gets no playlist.
            if(visibleIndexes == null || visibleIndexes.size() == 0)
            {
               return null;
            }

            List<ServerListener.PlaylistItem> serverPlaylist = new ArrayList<>(visibleIndexes.size());
            boolean emptyPin = LogoFileUtils.isPreferenceUnset("pref_key_pin");

            // Each entry keeps its index into channels, which getEpg and onPlay receive back.
            for(Integer index : visibleIndexes)
            {
               if(index < 0 || index >= channels.size())
               {
                  continue;
               }

               ChannelItem channel = channels.get(index);

               if(channel == null)
               {
                  continue;
               }

               ServerListener.PlaylistItem item = new ServerListener.PlaylistItem(index, channel.uniqueKey);

               if(channel.programInfo != null)
               {
                  item.playlistId = channel.programInfo.name;
               }

               // The icon is the custom logo file, else the value of the channel's language field.
               item.iconId = CustomLogoStore.getLogoFileName(channel.uniqueKey);

               if(TextUtils.isEmpty(item.iconId))
               {
                  item.iconId = channel.language;
               }

               item.groupName = channel.country;

               if(channel.name != null)
               {
                  // urlHash is the channel name, prefixed with an underscore when the pin
                  // preference is set.
                  item.urlHash = emptyPin ? channel.name : "_" + channel.name;
                  item.playedNum = PlayedUrlStore.getWatchCount(VideoPlayer.getMediaUrl(channel));
               }

               serverPlaylist.add(item);
            }

            return serverPlaylist;
         }

         // Returns programmes around the one at playedTime: a positive count lists that many from
         // the current one forward, a negative count that many backwards, newest first.
         @Override public List<ServerListener.EpgItem> getEpg(int index, int count, long playedTime)
         {
            ChannelItem channel = null;

            if(channels != null && index >= 0 && index < channels.size())
            {
               channel = channels.get(index);
            }

            if(channel == null || count == 0)
            {
               return null; // No programs.
            }

            // The remote counts seconds; the guide counts milliseconds.
            playedTime *= 1000;

            long programHoursLimit = 0;

            // Backward lists need catchup, and none gives an empty list. The stream's delayMillis
            // then limits how far back to go, and the owner's matching channel is used if it has
            // programmes.
            if(count < 0)
            {
               if(StreamUrlBuilder.resolveMode(channel) == 0)
               {
                  // No catchup information, cancel the operation.
                  return new ArrayList<>(0);
               }

               if(channel.streamInfo != null)
               {
                  programHoursLimit = channel.streamInfo.delayMillis;
               }

               channel = preferWithEpg(owner.findChannel(channel), channel);
            }

            if(channel.epgSchedule == null || channel.epgSchedule.programs == null)
            {
               return null;
            }

            // refreshAt sets currentIndex for the requested time; an index outside the schedule
            // gives null.
            channel.refreshAt(playedTime);

            if(channel.currentIndex < 0 || channel.currentIndex >= channel.epgSchedule.programs.size())
            {
               return null;
            }

            ArrayList<ServerListener.EpgItem> epgItems = new ArrayList<>();
            int currentProgramIndex;

            // Return previous programs:

            if(count <= 0)
            {
               for(currentProgramIndex = channel.currentIndex; currentProgramIndex >= 0 && count < 0;
                   count++, currentProgramIndex--)
               {
                  EpgProgramme epgInfo = channel.epgSchedule.programs.get(currentProgramIndex);

                  // Example: with a limit of 3,600,000 ms, a programme that stopped more than an
                  // hour before playedTime ends the list.
                  if(programHoursLimit > 0 && epgInfo.stop < playedTime - programHoursLimit)
                  {
                     return epgItems;
                  }

                  // Start and stop go back to the remote in seconds.
                  ServerListener.EpgItem item = new ServerListener.EpgItem(epgInfo.title, epgInfo.category, epgInfo.description, epgInfo.start / 1000, epgInfo.stop / 1000);

                  epgItems.add(item);
               }

               return epgItems;
            }

            // Return next programs:

            for(currentProgramIndex = channel.currentIndex;
                currentProgramIndex < channel.epgSchedule.programs.size() && count > 0;
                count--, currentProgramIndex++)
            {
               EpgProgramme epgInfo = channel.epgSchedule.programs.get(currentProgramIndex);
               ServerListener.EpgItem item = new ServerListener.EpgItem(epgInfo.title, epgInfo.category, epgInfo.description, epgInfo.start / 1000, epgInfo.stop / 1000);

               epgItems.add(item);
            }

            return epgItems;
         }

         // Plays the channel at the remote's index. A positive catchupShift first starts catchup
         // on the owner's matching channel, with seconds turned into milliseconds; if that fails
         // nothing is selected.
         @Override public void onPlay(int index, long programTime, long catchupDuration, long catchupShift)
         {
            if(owner == null || owner.checkBusy(false) || channels == null || index < 0 || index >= channels.size())
            {
               return;
            }

            ChannelItem channel = channels.get(index);

            if(catchupShift > 0)
            {
               ChannelItem channel2 = owner.findChannel(channel);

               if(!StreamUrlBuilder.startPlayback(channel2, 0, catchupShift * 1000, catchupDuration * 1000))
               {
                  return;
               }

               channel = preferWithEpg(channel2, channel);
            }

            owner.selectChannel(channel, false);
         }

         // Maps each remote button name to one owner or activity action; unknown names and busy
         // states do nothing.
         @Override public void onButtonClick(String buttonName)
         {
            if(owner == null || owner.checkBusy(false) || buttonName == null)
            {
               return;
            }

            switch(buttonName)
            {
               case "ok":
                  owner.handleSelect(2);
                  break;
               case "ok_long":
                  owner.startPlayback(false);
                  break;
               case "back":
               {
                  MainActivity activity = MainActivity.instance;

                  if(activity != null)
                  {
                     activity.onBackKey();
                  }

                  break;
               }
               case "up":
                  owner.onUpKey(false, 0);
                  break;
               case "down":
                  owner.onDownKey(false, 0);
                  break;
               case "left":
               case "left_long":
                  owner.handleKeyPress(0, buttonName.equals("left_long"));
                  break;
               case "right":
               case "right_long":
                  owner.onLeftRightKey(0, buttonName.equals("right_long"));
                  break;
               case "volume_up":
                  owner.seekBackward();
                  break;
               case "volume_down":
                  owner.seekForward();
                  break;
               case "volume_mute":
                  owner.toggleMute();
                  break;
               case "play_pause":
                  owner.togglePause();
                  break;
               case "stop":
                  owner.pauseOrResume();
                  break;
               case "back_long":
                  MainActivity.instance.handleBack();
                  break;
               default:
                  break;
            }
         }

         // Resolves iconId inside the logos directory by canonical paths; a result outside it, as
         // for "../x", or a failed resolution returns null.
         @Override public File getIconFile(String iconId)
         {
            String logosDir = LogoFileUtils.getLogosDir();

            if(TextUtils.isEmpty(iconId) || TextUtils.isEmpty(logosDir))
            {
               return null;
            }

            File iconFile = new File(logosDir + File.separator + iconId);

            try
            {
               String basePath = new File(logosDir).getCanonicalPath();
               String iconPath = iconFile.getCanonicalPath();

               if(!iconPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
               {
                  return null;
               }
            }
            catch(IOException e)
            {
               return null;
            }

            return iconFile;
         }

         // True until the first refresh with the remote preference on.
         @Override public boolean isLoading()
         {
            return remoteSyncEnabled;
         }

         @Override public List<ServerListener.FavoriteItem> getFavorites()
         {
            return ChannelCustoms.getFavorites();
         }

         @Override public int getPlaylistChecksum()
         {
            return contentHash;
         }

         @Override public int getFavoritesChecksum()
         {
            return 1;
         }
      };

      return dataSource;
   }

   /**
    * In table style this is the selected cell's channel; padding cells and no selection give null.
    */
   public ChannelItem getSelectedChannel()
   {
      Panel selectedPanel = getSelectedItem();

      if(selectedPanel instanceof OverlayBadge)
      {
         return ((OverlayBadge)selectedPanel).mediaItem;
      }

      if(selectedPanel instanceof SelectableGroup)
      {
         Panel panel = ((SelectableGroup)selectedPanel).getSelectedChild();
         return panel instanceof OverlayBadge ? ((OverlayBadge)panel).mediaItem : null;
      }

      return null;
   }
}
