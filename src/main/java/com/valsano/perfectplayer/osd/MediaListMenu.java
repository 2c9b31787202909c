/*
 * Builds the contents of a dimmed overlay menu in one of three layouts: a per-channel menu, a
 * two-row menu for a single stream, and a search-results menu. Each builder turns its flags into a
 * header plus an ordered list of panels, and each panel carries an integer actionId. Each builder
 * first resets the selected channel, reminder and query state, then hands the list to setItems and
 * stamps fadeStartTime. draw uses that stamp to darken the screen behind the menu. After a pick,
 * callers combine getSelectedActionId with getMenuChannel, getQuery and the two isSame checks to
 * learn what the choice applies to. Decoder rows in all three layouts come from buildDecoderItem,
 * which shows the decoder stored for a key.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.catchup.StreamUrlBuilder;
import com.valsano.perfectplayer.model.ChannelCustoms;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.epg.ReminderScheduler;
import com.valsano.perfectplayer.player.PlayedUrlStore;
import com.valsano.perfectplayer.player.VideoPlayer;
import com.valsano.perfectplayer.drawing.DraggableWidget;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.clock.CheckMark;
import com.valsano.perfectplayer.clock.CyclingLabel;
import com.valsano.perfectplayer.clock.OverlayBadge;

import java.util.ArrayList;

public class MediaListMenu extends DraggableWidget {
    /**
     * Four padding values passed with each row's icon only when ThemeResources.isSplitStyle() is
     * true; otherwise null is passed, so every icon row in the three builders follows the same
     * theme rule.
     */
    private static final float[] shadowOffsets = new float[]{0.002f, 0.004f, 0.002f, 0.004f};
    /**
     * Start time of the backdrop fade in milliseconds. Each builder sets it to the current time,
     * and draw resets it to 0 once 400 ms have passed; 0 then means a full backdrop with no
     * further timing.
     */
    private long fadeStartTime = 0;

    /**
     * Channel the menu was built for. Only buildChannelMenu sets it non-null; the other builders
     * clear it, so getMenuChannel and isSameChannel report no channel for them.
     */
    private ChannelItem selectedChannel = null;
    /**
     * Programme offered for a reminder in the channel menu; the other builders clear it, so
     * isSameReminder returns false after them.
     */
    private EpgProgramme reminder = null;
    /**
     * Key the current menu acts on: null for the channel menu, prefix plus title for the simple
     * menu, and the URL (possibly null) for the search menu.
     */
    private String query = null;

    /**
     * Passes the width limits, scroll amount and minimum visibility duration straight to
     * DraggableWidget; the header and rows are set only by the builders below.
     */
    public MediaListMenu(PlayerOverlayView parent, float min_width, float max_width, float vScroll,
                         float minVisibilityDuration) {
        super(parent, min_width, max_width, vScroll, minVisibilityDuration);
    }

    /**
     * Builds the decoder row, whose cycling label starts at the decoder saved in PlayedUrlStore
     * for the given key. Index 0 is the "default" text and indexes 1 to 5 line up with the five
     * decoder values compared below, so the text array and the comparison chain must keep the same
     * order.
     */
    private CyclingLabel buildDecoderItem(String url) {
        CyclingLabel decoderItem = new CyclingLabel();
        decoderItem.primaryTextValue = MainActivity.appContext.getString(R.string.pref_playback_title_decoder);
        decoderItem.textColor = ThemeResources.windowItem;
        decoderItem.setBitmapAndPadding(ThemeResources.getIcon(2016), ThemeResources.isSplitStyle() ? shadowOffsets : null);
        decoderItem.texts = new String[]{
                MainActivity.appContext.getString(R.string.text_default),
                MainActivity.appContext.getString(R.string.array_decoder_auto),
                MainActivity.appContext.getString(R.string.array_decoder_native),
                MainActivity.appContext.getString(R.string.array_decoder_hw),
                MainActivity.appContext.getString(R.string.array_decoder_sw),
                MainActivity.appContext.getString(R.string.array_decoder_hw_plus)
        };
        decoderItem.cyclingTextColor = ThemeResources.windowItem;
        // dec stays null when no key is given or the store has no entry, which fails every
        // comparison below and lands on index 0.
        String dec = null;
        if (url != null) {
            PlayedUrlStore.Entry urlEntry = PlayedUrlStore.getEntry(url);
            if (urlEntry != null) dec = urlEntry.decoder;
        }
        // Each comparison is called on the resource string, so a null dec simply fails each test.
        // For example, a stored value equal to array_decoder_value_hw gives index 3, which shows
        // the array_decoder_hw label. An unrecognised value also lands on index 0.
        if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(dec))
            decoderItem.index = 1;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_native).equals(dec))
            decoderItem.index = 2;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(dec))
            decoderItem.index = 3;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_sw).equals(dec))
            decoderItem.index = 4;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus).equals(dec))
            decoderItem.index = 5;
        else
            decoderItem.index = 0;
        return decoderItem;
    }

    /**
     * Builds the full menu for channel sc, or a generic one when sc is null, from the view, mode
     * and feature flags. It first counts the rows from the flags to size the list, then adds them
     * in a fixed order: back, view-dependent rows, archive, search, decoder and PiP, view mode and
     * preview, sorting, favourites, lock, group visibility, show-all, playlists and sleep timer.
     * Returns the counted number.
     */
    public int buildChannelMenu(ChannelItem sc, boolean hasHiddenGroups, boolean showAllChannels,
                                 boolean epgShift, int view, int mode, boolean epgVisible,
                                 boolean hasPlaylists, EpgProgramme reminder, boolean showSave) {
        // Stored so later callers can check which channel and programme the chosen action refers
        // to; query is cleared because this menu is not keyed by a URL.
        selectedChannel = sc;
        this.reminder = reminder;
        query = null;
        OverlayBadge header = new OverlayBadge();
        header.textColor = ThemeResources.windowTitle;
        header.textAlignment = 1;
        header.fillColor = ThemeResources.windowTitleBg;
        // The channel's uniqueKey becomes the title when present; a null sc or an empty key falls
        // back to the generic menu title.
        header.primaryTextValue = sc != null && !TextUtils.isEmpty(sc.uniqueKey) ? sc.uniqueKey :
                MainActivity.appContext.getString(R.string.osd_media_list_menu_window_title);
        header.setMarquee(true, 2000, 2000);
        setHeader(header);
        // Starts at 2 for the back row and the sorting switch, which are added in every case; the
        // sleep timer is counted further down. Example: view 1, mode 1, no channel, no reminder,
        // no hidden groups and no playlists gives 2 + 1 (info bar) + 2 (view, preview) + 1 (sleep
        // timer) = 6.
        int itemsCount = 2;
        boolean reminderSet = false;
        // Rows in this block appear only in views 1 and 2. reminderSet records the outcome of the
        // single clock check here, and the adding step below reuses it instead of reading the
        // clock again.
        if (view == 1 || view == 2) {
            if (showSave && (mode == 6 || mode == 5)) itemsCount++;
            if (mode != 6) itemsCount++;
            // The reminder row needs mode 1, a visible EPG and a programme whose start is still
            // later than the current clock.
            if (mode == 1 && epgVisible && reminder != null && reminder.start > System.currentTimeMillis()) {
                itemsCount++;
                reminderSet = true;
            } else if (mode == 2) {
                itemsCount++;
            }
        }
        if (mode == 1) itemsCount += 2; // "View" and "Preview"
        else if (mode == 3 || mode == 4) itemsCount++; // logos assign mode
        if (hasPlaylists) itemsCount++;
        boolean hasArchive = false;
        if (sc != null) {
            // Archive needs a mode other than 6 and a non-zero result from
            // StreamUrlBuilder.resolveMode for the channel.
            hasArchive = mode != 6 && StreamUrlBuilder.resolveMode(sc) != 0;
            if (hasArchive) itemsCount++;
            itemsCount++; // "Search channel"
            // A channel with hidden set gets only the lock row, and only when it has a uniqueKey.
            // The group-visibility row also needs mode 5, and for a visible channel it further
            // needs epgShift to be false.
            if (!sc.hidden) {
                itemsCount += 4; // "Decoder", "PiP", "Favorites", "Lock"
                if (!epgShift && mode == 5) itemsCount++; // "Show/hide group"
            } else if (sc.uniqueKey != null) {
                itemsCount += 1; // "Lock"
                if (mode == 5) itemsCount++; // "Show/hide group"
            }
        }
        if (hasHiddenGroups) itemsCount++; // "Show all/Favorites"
        itemsCount++; // "Sleep timer"
        // Sized with the count above. Rows are appended with pos++, so their order in the list is
        // the order of the add calls below.
        ArrayList<Panel> items = new ArrayList<>(itemsCount);
        int pos = 0;
        OverlayBadge backButton = new OverlayBadge();
        backButton.setBitmapAndPadding(ThemeResources.getIcon(2001),
                ThemeResources.isSplitStyle() ? shadowOffsets : null);
        backButton.primaryTextValue = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        backButton.textColor = ThemeResources.windowItem;
        // actionId 1 is also what getSelectedActionId returns when nothing is selected.
        backButton.actionId = 1;
        items.add(pos++, backButton);
        if (view == 1 || view == 2) {
            // The save row needs both showSave and mode 5 or 6, and it is the first row after
            // back.
            if (showSave && (mode == 6 || mode == 5)) {
                OverlayBadge saveBtn = new OverlayBadge();
                saveBtn.actionId = 25;
                saveBtn.primaryTextValue = MainActivity.appContext.getString(R.string.text_save);
                saveBtn.textColor = ThemeResources.windowItem;
                saveBtn.setBitmapAndPadding(ThemeResources.getIcon(2028), ThemeResources.isSplitStyle() ? shadowOffsets : null);
                items.add(pos++, saveBtn);
            }
            CheckMark logosAssignCheckbox = null;
            // Mode 6 gets no info-bar toggle. The label starts with hide or show depending on
            // epgVisible, and the action id follows it (3 to hide, 2 to show); the mode then
            // decides the noun and the icon.
            if (mode != 6) {
                OverlayBadge infoBar = new OverlayBadge();
                StringBuilder title = new StringBuilder();
                if (epgVisible) {
                    title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide)).append(' ');
                    infoBar.actionId = 3;
                } else {
                    title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ');
                    infoBar.actionId = 2;
                }
                if (mode == 1) {
                    title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_epg));
                    infoBar.setBitmapAndPadding(ThemeResources.getIcon(2002),
                            ThemeResources.isSplitStyle() ? shadowOffsets : null);
                } else if (mode == 2) {
                    title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_epg_list));
                    infoBar.setBitmapAndPadding(ThemeResources.getIcon(2002),
                            ThemeResources.isSplitStyle() ? shadowOffsets : null);
                } else if (mode == 3 || mode == 4) {
                    title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_logos_list));
                    infoBar.setBitmapAndPadding(ThemeResources.getIcon(2003),
                            ThemeResources.isSplitStyle() ? shadowOffsets : null);
                    // In modes 3 and 4, a checkbox for the local logos assign preference is
                    // prepared here but added after the EPG shift slot. Its initial state comes
                    // from preferences, defaulting to false.
                    logosAssignCheckbox = new CheckMark();
                    logosAssignCheckbox.primaryTextValue = MainActivity.appContext.getString(R.string.pref_general_title_logos_dir);
                    logosAssignCheckbox.textColor = ThemeResources.windowItem;
                    logosAssignCheckbox.actionId = 18;
                    logosAssignCheckbox.setChecked(MainActivity.prefs.getBoolean("pref_key_local_logos_assign_mode", false), false);
                } else if (mode == 5) {
                    // Mode 5 uses the lower-cased groups word, converted with the default locale.
                    title.append(MainActivity.appContext.getString(R.string.osd_channels_window_groups).toLowerCase());
                    infoBar.setBitmapAndPadding(ThemeResources.getIcon(2004),
                            ThemeResources.isSplitStyle() ? shadowOffsets : null);
                }
                infoBar.primaryTextValue = title.toString();
                infoBar.textColor = ThemeResources.windowItem;
                items.add(pos++, infoBar);
            }
            // EPG shift row, only in mode 2, drawn at a smaller scale.
            if (mode == 2) {
                CyclingLabel epgOffsetButton = new CyclingLabel();
                epgOffsetButton.primaryTextValue = MainActivity.appContext.getString(R.string.text_epg_shift).replace(":", "");
                epgOffsetButton.textColor = ThemeResources.windowItem;
                epgOffsetButton.setBitmapAndPadding(ThemeResources.getIcon(2005),
                        ThemeResources.isSplitStyle() ? shadowOffsets : null);
                // Builds 21 labels from -10 to +10. Positive values get an explicit plus sign,
                // while zero and negatives come from Integer.toString, so index 10 reads "0".
                String[] pos_texts = new String[21];
                for (int i = -10; i < 11; i++)
                    pos_texts[i + 10] = i > 0 ? "+" + i : Integer.toString(i);
                epgOffsetButton.texts = pos_texts;
                epgOffsetButton.cyclingTextColor = ThemeResources.windowItem;
                // An offset outside -10..10 is shown as 0. Otherwise the index is the offset plus
                // 10; for example, an offset of -3 selects index 7, the "-3" label.
                int currentOffset = ChannelCustoms.getEpgShift(sc);
                if (currentOffset < -10 || currentOffset > 10) currentOffset = 0;
                epgOffsetButton.index = currentOffset + 10;
                epgOffsetButton.setScale2(0.7f);
                epgOffsetButton.actionId = 21;
                items.add(pos++, epgOffsetButton);
            }
            // Only modes 3 and 4 create this checkbox, and only inside views 1 and 2, so it
            // follows the info bar directly.
            if (logosAssignCheckbox != null) {
                items.add(pos++, logosAssignCheckbox);
            }
            if (reminderSet) {
                OverlayBadge notifyItem = new OverlayBadge();
                notifyItem.setBitmapAndPadding(ThemeResources.getIcon(2006),
                        ThemeResources.isSplitStyle() ? shadowOffsets : null);
                // The label flips between cancel and set according to whether ReminderScheduler
                // already holds a reminder for this programme on this channel.
                notifyItem.primaryTextValue = MainActivity.appContext.getString(ReminderScheduler.isReminderSet(reminder, sc) ?
                        R.string.osd_media_list_menu_window_cancel_notify_of_a_programme :
                        R.string.osd_media_list_menu_window_set_notify_of_a_programme);
                notifyItem.textColor = ThemeResources.windowItem;
                notifyItem.actionId = 16;
                items.add(pos++, notifyItem);
            }
        }
        // hasArchive can only be true when a channel was given, since it is computed inside the sc
        // check above.
        if (sc != null && hasArchive) {
            OverlayBadge archiveItem = new OverlayBadge();
            archiveItem.setBitmapAndPadding(ThemeResources.getIcon(2007),
                    ThemeResources.isSplitStyle() ? shadowOffsets : null);
            archiveItem.primaryTextValue = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_archive);
            archiveItem.textColor = ThemeResources.windowItem;
            archiveItem.actionId = 24;
            items.add(pos++, archiveItem);
        }
        if (sc != null) {
            OverlayBadge searchButton = new OverlayBadge();
            searchButton.setBitmapAndPadding(ThemeResources.getIcon(2008),
                    ThemeResources.isSplitStyle() ? shadowOffsets : null);
            searchButton.primaryTextValue = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_search_channel);
            searchButton.textColor = ThemeResources.windowItem;
            ArrayList<Bitmap> frames = new ArrayList<>();
            // A single frame, chosen among four icons by right-to-left layout and by whether the
            // full version is unlocked.
            frames.add(ThemeResources.getIcon(PlayerOverlayView.isRightToLeft ? MainActivity.fullVersionUnlocked ? 2035 : 2037 :
                    MainActivity.fullVersionUnlocked ? 2034 : 2036
            ));
            searchButton.frameScale = 1.0f;
            searchButton.setFrames(frames);
            searchButton.actionId = 17;
            items.add(pos++, searchButton);
            // Decoder and PiP rows appear only for channels without the hidden flag. The decoder
            // row is looked up under the channel's media URL from VideoPlayer and uses action 19.
            if (!sc.hidden) {
                CyclingLabel decoderItem = buildDecoderItem(VideoPlayer.getMediaUrl(sc));
                decoderItem.actionId = 19;
                items.add(pos++, decoderItem);
                OverlayBadge pipItem = new OverlayBadge();
                pipItem.setBitmapAndPadding(ThemeResources.getIcon(2038),
                        ThemeResources.isSplitStyle() ? shadowOffsets : null);
                pipItem.primaryTextValue = "PiP";
                // Without the full version, the PiP row is still added but drawn in the disabled
                // colour.
                pipItem.textColor = MainActivity.fullVersionUnlocked ? ThemeResources.windowItem
                        : ThemeResources.windowItemDisabled;
                pipItem.actionId = 28;
                items.add(pos++, pipItem);
            }
        }
        if (mode == 1) {
            CyclingLabel viewModeItem = new CyclingLabel();
            viewModeItem.primaryTextValue = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view);
            viewModeItem.textColor = ThemeResources.windowItem;
            viewModeItem.setBitmapAndPadding(ThemeResources.getIcon(2009),
                    ThemeResources.isSplitStyle() ? shadowOffsets : null);
            viewModeItem.texts = new String[]{
                    MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_list),
                    MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_details),
                    MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_table)
            };
            viewModeItem.cyclingTextColor = ThemeResources.windowItem;
            // Index 2 (table) for view 3 and index 1 (details) for view 2; any other view keeps
            // the label's initial index.
            if (view == 3) viewModeItem.index = 2;
            if (view == 2) viewModeItem.index = 1;
            viewModeItem.actionId = 13;
            items.add(pos++, viewModeItem);
        }
        if (mode == 1) {
            boolean unlocked = MainActivity.fullVersionUnlocked;
            CheckMark previewSwitch = new CheckMark();
            previewSwitch.primaryTextValue = MainActivity.appContext.getString(R.string.text_preview);
            previewSwitch.textColor = unlocked ? ThemeResources.windowItem : ThemeResources.windowItemDisabled;
            previewSwitch.actionId = 27;
            // Shown checked only when the full version is unlocked and the preview preference is
            // on, so a locked install always shows it unchecked.
            previewSwitch.setChecked(unlocked && MainActivity.prefs.getBoolean("pref_key_preview", false), false);
            items.add(pos++, previewSwitch);
        }
        CheckMark sortSwitch = new CheckMark();
        // Mode 6 swaps the adaptive sorting switch (action 15) for sort-by-name (action 26). Each
        // reflects its own preference, defaulting to false.
        if (mode != 6) {
            sortSwitch.primaryTextValue = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_adaptive_sorting);
            sortSwitch.textColor = ThemeResources.windowItem;
            sortSwitch.actionId = 15;
            sortSwitch.setChecked(MainActivity.prefs.getBoolean("pref_key_channels_list_adaptive_sorting", false), false);
        } else {
            sortSwitch.primaryTextValue = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_sort_by_name);
            sortSwitch.textColor = ThemeResources.windowItem;
            sortSwitch.actionId = 26;
            sortSwitch.setChecked(MainActivity.prefs.getBoolean("pref_key_channels_list_sort_by_name", false), false);
        }
        items.add(pos++, sortSwitch);
        if (sc != null) {
            if (!sc.hidden) {
                OverlayBadge favoritesItem = new OverlayBadge();
                favoritesItem.setBitmapAndPadding(ThemeResources.getIcon(2010),
                        ThemeResources.isSplitStyle() ? shadowOffsets : null);
                // The label is chosen by sc.recordable: true shows remove, false shows add.
                favoritesItem.primaryTextValue = MainActivity.appContext.getString(sc.recordable ?
                        R.string.osd_media_list_menu_window_remove_from_favorites :
                        R.string.osd_media_list_menu_window_add_to_favorites);
                favoritesItem.textColor = ThemeResources.windowItem;
                favoritesItem.actionId = 4;
                items.add(pos++, favoritesItem);
            }
            if (!sc.hidden || sc.uniqueKey != null) {
                OverlayBadge lockInput = new OverlayBadge();
                lockInput.setBitmapAndPadding(ThemeResources.getIcon(2011),
                        ThemeResources.isSplitStyle() ? shadowOffsets : null);
                // Group wording for a hidden item and channel wording otherwise; unlock wording
                // when sc.catchupEnabled is true, lock wording when it is false.
                lockInput.primaryTextValue = MainActivity.appContext.getString(sc.hidden ?
                        (sc.catchupEnabled ? R.string.osd_media_list_menu_window_unlock_group :
                                R.string.osd_media_list_menu_window_lock_group) :
                        (sc.catchupEnabled ? R.string.osd_media_list_menu_window_unlock_channel :
                                R.string.osd_media_list_menu_window_lock_channel));
                lockInput.textColor = ThemeResources.windowItem;
                lockInput.actionId = 5;
                items.add(pos++, lockInput);
            }
            // Same conditions as in the count above. The label reads show when ChannelCustoms
            // reports the group hidden and hide otherwise, followed by the group word.
            if (((!sc.hidden && !epgShift) || (sc.hidden && sc.uniqueKey != null)) && mode == 5) {
                OverlayBadge hideGroupItem = new OverlayBadge();
                hideGroupItem.setBitmapAndPadding(ThemeResources.getIcon(2033),
                        ThemeResources.isSplitStyle() ? shadowOffsets : null);
                StringBuilder title = new StringBuilder();
                if (ChannelCustoms.isGroupHidden(sc))
                    title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show));
                else
                    title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide));
                hideGroupItem.primaryTextValue = title.append(' ').append(MainActivity.appContext.getString(
                        R.string.osd_media_list_menu_window_group)).toString();
                hideGroupItem.textColor = ThemeResources.windowItem;
                hideGroupItem.actionId = 6;
                items.add(pos++, hideGroupItem);
            }
        }
        if (hasHiddenGroups) {
            OverlayBadge showAllSwitchButton = new OverlayBadge();
            showAllSwitchButton.setBitmapAndPadding(ThemeResources.getIcon(2012),
                    ThemeResources.isSplitStyle() ? shadowOffsets : null);
            StringBuilder title = new StringBuilder();
            // Reads "show all" when showAllChannels is true and "show favorites" otherwise. Action
            // 11 here differs from the 12 used by the search menu for the same label.
            title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ')
                    .append(MainActivity.appContext.getString(showAllChannels ? R.string.text_all :
                            R.string.text_favorites));
            showAllSwitchButton.primaryTextValue = title.toString();
            showAllSwitchButton.textColor = ThemeResources.windowItem;
            showAllSwitchButton.actionId = 11;
            items.add(pos++, showAllSwitchButton);
        }
        if (hasPlaylists) {
            OverlayBadge playlistsSelector = new OverlayBadge();
            playlistsSelector.setBitmapAndPadding(ThemeResources.getIcon(2013),
                    ThemeResources.isSplitStyle() ? shadowOffsets : null);
            playlistsSelector.primaryTextValue = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_select_playlists);
            playlistsSelector.textColor = ThemeResources.windowItem;
            playlistsSelector.actionId = 7;
            items.add(pos++, playlistsSelector);
        }
        // Always the last row, and it has no icon.
        OverlayBadge sleepTimerItem = new OverlayBadge();
        sleepTimerItem.primaryTextValue = MainActivity.appContext.getString(R.string.text_sleep_timer);
        sleepTimerItem.textColor = ThemeResources.windowItem;
        sleepTimerItem.actionId = 29;
        items.add(pos++, sleepTimerItem);
        setItems(items);
        // Restarts the backdrop fade each time the menu is rebuilt.
        fadeStartTime = System.currentTimeMillis();
        // Returns the precomputed count rather than reading the list's size.
        return itemsCount;
    }

    /**
     * Builds a two-row menu, back and decoder, for the stream named by title. When either argument
     * is empty it returns 0 and leaves the previous menu and state untouched; otherwise it returns
     * 2.
     */
    @SuppressWarnings("UnusedReturnValue")
    public int buildSimpleMenu(String prefix, String title) {
        if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(title)) return 0;
        selectedChannel = null;
        reminder = null;
        // The concatenation is both the value returned by getQuery and the key the decoder
        // choice is looked up under.
        query = prefix + title;
        // Fixed at two: the back row and the decoder row.
        final int itemsCount = 2;
        OverlayBadge header = new OverlayBadge();
        header.textColor = ThemeResources.windowTitle;
        header.textAlignment = 1;
        header.fillColor = ThemeResources.windowTitleBg;
        header.primaryTextValue = title;
        header.setMarquee(true, 2000, 2000);
        setHeader(header);
        int pos = 0;
        ArrayList<Panel> items = new ArrayList<>(itemsCount);
        OverlayBadge backButton = new OverlayBadge();
        backButton.setBitmapAndPadding(ThemeResources.getIcon(2001),
                ThemeResources.isSplitStyle() ? shadowOffsets : null);
        backButton.primaryTextValue = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        backButton.textColor = ThemeResources.windowItem;
        backButton.actionId = 1;
        items.add(pos++, backButton);
        CyclingLabel decoderItem = buildDecoderItem(query);
        // Action 20 is shared with the search menu's decoder row, while the channel menu uses 19.
        decoderItem.actionId = 20;
        items.add(pos++, decoderItem);
        setItems(items);
        fadeStartTime = System.currentTimeMillis();
        return itemsCount;
    }

    /**
     * Builds the search results menu: back, an additional-info toggle and a view-mode row always,
     * plus optional search, decoder, favourites, show-all and proxy rows. The count is worked out
     * from the same flags before the rows are added. A null name switches the title to the generic
     * one and drops the favourites row.
     */
    public int buildSearchMenu(String name, String url, boolean hasFavoriteChannels, boolean hasHiddenGroups,
                               boolean showAllChannels, int mode, boolean epgVisible, boolean hasBackButton,
                               boolean hasExternalRequestChannels) {
        selectedChannel = null;
        reminder = null;
        // The URL serves both as the value getQuery returns and as the decoder lookup key.
        query = url;
        OverlayBadge header = new OverlayBadge();
        header.textColor = ThemeResources.windowTitle;
        header.textAlignment = 1;
        header.fillColor = ThemeResources.windowTitleBg;
        if (name == null)
            header.primaryTextValue = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_title);
        else
            header.primaryTextValue = name;
        header.setMarquee(true, 2000, 2000);
        setHeader(header);
        // 3 covers back, the info toggle and view mode, plus one for the search row that comes
        // with hasBackButton. For example, hasBackButton with a non-empty URL and a name gives 4 +
        // 1 + 1 = 6.
        int itemsCount = hasBackButton ? 4 : 3;
        if (!TextUtils.isEmpty(url)) itemsCount++;
        if (name != null) itemsCount++;
        if (hasHiddenGroups) itemsCount++;
        if (hasExternalRequestChannels) itemsCount++;
        ArrayList<Panel> items = new ArrayList<>(itemsCount);
        int pos = 0;
        OverlayBadge backButton = new OverlayBadge();
        backButton.setBitmapAndPadding(ThemeResources.getIcon(2001),
                ThemeResources.isSplitStyle() ? shadowOffsets : null);
        backButton.primaryTextValue = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        backButton.textColor = ThemeResources.windowItem;
        backButton.actionId = 1;
        items.add(pos++, backButton);
        OverlayBadge infoBar = new OverlayBadge();
        StringBuilder title = new StringBuilder();
        // Uses action 9 to hide and 8 to show, different from the 3 and 2 of the channel menu.
        if (epgVisible) {
            title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide)).append(' ');
            infoBar.actionId = 9;
        } else {
            title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ');
            infoBar.actionId = 8;
        }
        title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_additional_info));
        infoBar.setBitmapAndPadding(ThemeResources.getIcon(2318),
                ThemeResources.isSplitStyle() ? shadowOffsets : null);
        infoBar.primaryTextValue = title.toString();
        infoBar.textColor = ThemeResources.windowItem;
        items.add(pos++, infoBar);
        if (hasBackButton) {
            OverlayBadge searchBtn = new OverlayBadge();
            searchBtn.setBitmapAndPadding(ThemeResources.getIcon(2008),
                    ThemeResources.isSplitStyle() ? shadowOffsets : null);
            searchBtn.primaryTextValue = MainActivity.appContext.getString(R.string.text_search);
            searchBtn.textColor = ThemeResources.windowItem;
            searchBtn.actionId = 22;
            items.add(pos++, searchBtn);
        }
        // The decoder row needs a non-empty URL to key the stored decoder by.
        if (!TextUtils.isEmpty(url)) {
            CyclingLabel decoderItem = buildDecoderItem(url);
            decoderItem.actionId = 20;
            items.add(pos++, decoderItem);
        }
        CyclingLabel viewModeItem = new CyclingLabel();
        viewModeItem.primaryTextValue = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view);
        viewModeItem.textColor = ThemeResources.windowItem;
        viewModeItem.setBitmapAndPadding(ThemeResources.getIcon(2009),
                ThemeResources.isSplitStyle() ? shadowOffsets : null);
        viewModeItem.texts = new String[]{
                MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_list),
                MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_table)
        };
        viewModeItem.cyclingTextColor = ThemeResources.windowItem;
        // Only two view labels exist here, list and table, so mode 2 selects table at index 1.
        if (mode == 2) viewModeItem.index = 1;
        viewModeItem.actionId = 14;
        items.add(pos++, viewModeItem);
        if (name != null) {
            OverlayBadge favoritesBtn = new OverlayBadge();
            favoritesBtn.setBitmapAndPadding(ThemeResources.getIcon(2010),
                    ThemeResources.isSplitStyle() ? shadowOffsets : null);
            // The label follows the hasFavoriteChannels argument rather than a channel field.
            favoritesBtn.primaryTextValue = MainActivity.appContext.getString(hasFavoriteChannels ?
                    R.string.osd_media_list_menu_window_remove_from_favorites :
                    R.string.osd_media_list_menu_window_add_to_favorites);
            favoritesBtn.textColor = ThemeResources.windowItem;
            favoritesBtn.actionId = 10;
            items.add(pos++, favoritesBtn);
        }
        if (hasHiddenGroups) {
            OverlayBadge showAllSwitchButton = new OverlayBadge();
            showAllSwitchButton.setBitmapAndPadding(ThemeResources.getIcon(2012),
                    ThemeResources.isSplitStyle() ? shadowOffsets : null);
            title = new StringBuilder();
            title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ')
                    .append(MainActivity.appContext.getString(showAllChannels ? R.string.text_all :
                            R.string.text_favorites));
            showAllSwitchButton.primaryTextValue = title.toString();
            showAllSwitchButton.textColor = ThemeResources.windowItem;
            showAllSwitchButton.actionId = 12;
            items.add(pos++, showAllSwitchButton);
        }
        if (hasExternalRequestChannels) {
            OverlayBadge proxySet = new OverlayBadge();
            proxySet.setBitmapAndPadding(ThemeResources.getIcon(2015),
                    ThemeResources.isSplitStyle() ? shadowOffsets : null);
            proxySet.primaryTextValue = MainActivity.appContext.getString(R.string.text_set_proxy);
            proxySet.textColor = ThemeResources.windowItem;
            proxySet.actionId = 23;
            items.add(pos++, proxySet);
        }
        setItems(items);
        fadeStartTime = System.currentTimeMillis();
        return itemsCount;
    }

    /**
     * True only when both programmes exist, both have titles, and their start times and titles are
     * equal; a null title on either side never matches.
     */
    public boolean isSameReminder(EpgProgramme programme) {
        return programme != null && reminder != null && programme.title != null && reminder.title != null &&
                programme.start == reminder.start && programme.title.equals(reminder.title);
    }

    /**
     * A null on either side gives false; otherwise equality is decided by
     * ChannelItem.isSameChannel.
     */
    public boolean isSameChannel(ChannelItem sc) {
        return sc != null && selectedChannel != null && sc.isSameChannel(selectedChannel);
    }

    /**
     * Darkens the whole canvas behind the menu before the widget draws itself, fading in over 400
     * ms after each build.
     */
    @Override
    public int[] draw(Canvas canvas) {
        if (isVisible() && fadeStartTime >= 0) {
            float alpha = 1.0f;
            // At 200 ms after a build, alpha is 0.5, giving an argb alpha of round(0.5 * 0.75 *
            // 255) = 96. Once the fade is complete, it stays at round(0.75 * 255) = 191.
            if (fadeStartTime > 0) {
                final long FADE_DURATION = 400; // in msec
                alpha = (System.currentTimeMillis() - fadeStartTime) / (float) FADE_DURATION;
                // A clock reading earlier than the start time yields a negative ratio, clamped to
                // 0.
                if (alpha < 0f) {
                    alpha = 0f;
                } else if (alpha > 1f) {
                    alpha = 1f;
                    // Clearing the start time ends the fade, so later frames skip the time
                    // computation and use full strength.
                    fadeStartTime = 0;
                }
            }
            canvas.drawColor(Color.argb(Math.round(alpha * 0.75f * 0xFF), 0, 0, 0));
        }
        // The parent draw runs on every call, after the backdrop, so the menu content sits on top
        // of the darkening.
        return super.draw(canvas);
    }

    public ChannelItem getMenuChannel() {
        return selectedChannel;
    }

    /**
     * Maps the selected row to its actionId. With no selection it returns 1, the back action; a
     * selected item that is not an OverlayBadge returns -1.
     */
    public int getSelectedActionId() {
        Panel current = getSelectedItem();
        if (current == null) {
            return 1;
        } else if (current instanceof OverlayBadge) {
            return ((OverlayBadge) current).actionId;
        } else
            return -1;
    }

    /**
     * Null after a channel menu; after a search menu it is whatever URL was passed, possibly null.
     */
    public String getQuery() {
        return query;
    }
}
