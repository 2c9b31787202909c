/*
 * Lists a directory as a carousel: a '..' entry first, then subfolders, then files whose lowercase
 * extension is in VIDEO_EXTENSIONS. Each entry has an icon, and files also show watch progress
 * read from PlayedUrlStore. loadDirectory builds the list and records visited folders in history,
 * which goBack and goForward walk without recording, while setPath starts a new history.
 * openSelected enters folders or returns the chosen file, draw turns carousel results into owner
 * callbacks, and a long press starts playback through the owner.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchTracker;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.CarouselListener;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.clock.IndicatorWrapper;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.player.PlayedUrlStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

public class FileBrowserWindow extends Carousel {
  private static final String[] VIDEO_EXTENSIONS = { "3gp", "avi", "dat", "flac", "flv", "m2ts", "m4v", "mkv", "mov", "mp3", "mp4", "mpeg", "mpg", "mts", "qt", "rm", "ts", "wmv"};

  private String currentPath = null;
  /**
   * Reused for every listing: it is cleared and refilled, then passed to setItems as the same list
   * instance.
   */
  private ArrayList<Panel> items2 = new ArrayList<Panel>();
  private Bitmap upIcon = null;
  private Bitmap folderIcon = null;
  private Bitmap videoIcon = null;
  private Bitmap watchedIcon = null;
  private HashSet<String> extensions = new HashSet<String>();

  private File currentDir = null;
  /**
   * Canonical absolute paths of visited folders. historyIndex points at the one shown, or is -1
   * before the first load.
   */
  private ArrayList<String> history = new ArrayList<String>();
  private int historyIndex = -1;

  public FileBrowserWindow(PlayerOverlayView owner) {
    super(owner, 0f, 0f, 0f, 0f, ThemeResources.isSplitStyle() ? ThemeResources.windowAccentBg : ThemeResources.windowBg, ThemeResources.selectionBg, ThemeResources.rolloverBg);

    upIcon = ThemeResources.getIcon(2017);
    folderIcon = ThemeResources.getIcon(1009);
    videoIcon = ThemeResources.getIcon(2018);
    watchedIcon = ThemeResources.getIcon(2019);

    IndicatorWrapper indicator = new IndicatorWrapper(false);
    indicator.primaryTextValue = MainActivity.appContext.getString(R.string.osd_files_window_files);
    indicator.textColor = ThemeResources.windowTitle;
    indicator.fillColor = ThemeResources.windowTitleBg;
    indicator.textAlignment = 1;
    setHeader(indicator);

    Collections.addAll(extensions, VIDEO_EXTENSIONS);

    setListener(new CarouselListener() {
      @Override
      public void onLongPress() {
        // Start playback
        TouchTracker.reset();
        TouchTracker.setLocked(true);
        owner.startPlayback(false);
      }

      @Override
      public void onSelectionChanged(Panel selectedItem, int position) {}
    });
  }

  /**
   * Lists newDir and makes it current. The path is first canonicalised, so '..' parts and symbolic
   * links resolve to a single history entry. A failure leaves everything unchanged, and a path
   * that is not a directory falls back to the root through setPath. selectPrevious preselects the
   * folder that was current before, which is used when going up.
   */
  private void loadDirectory(String newDir, boolean selectPrevious, boolean addHistory) {
    if (newDir == null) return;

    File file = new File(newDir), file2;
    try {
      file2 = new File(file.getCanonicalPath());
    } catch (IOException e) {
      return;
    }

    if (!file2.isDirectory()) {
      // Reset path to root
      setPath("/");
      return;
    }

    File[] items = file2.listFiles();

    if (addHistory) {
      // Entries ahead of the current one are dropped before appending: history [A, B, C] at index
      // 1 becomes [A, B, D] at index 2 after opening D.
      history.subList(historyIndex + 1, history.size()).clear();
      historyIndex++;
      history.add(historyIndex, file2.getAbsolutePath());
    }

    if (items != null) {
      // File.compareTo orders by pathname. The two passes below then put folders before files,
      // each group keeping that order.
      Arrays.sort(items);
    }

    // Fill list; item types: 1 folder, 2 parent folder, 3 media file
    items2.clear();
    // One extra slot for the '..' entry.
    items2.ensureCapacity(items == null ? 1 : items.length + 1);

    OverlayBadge dotDot = new OverlayBadge();
    dotDot.primaryTextValue = "..";
    dotDot.textColor = ThemeResources.windowItem;
    dotDot.textAlignment = PlayerOverlayView.isRightToLeft ? 2 : 0;
    dotDot.layoutMode = 2;
    dotDot.bitmap = upIcon;
    items2.add(dotDot);

    int sel = 0;
    if (items != null) {
      int folderCount = 0;
      for (File item : items) {
        if (item.isDirectory()) {
          folderCount++;
          OverlayBadge dir = new OverlayBadge();
          dir.primaryTextValue = item.getName();
          // currentDir still holds the previous folder here, because it is replaced only after the
          // list is built. folderCount is the folder's 1-based position, which equals its list
          // index because '..' sits at 0. Coming up from b among folders a, b, c selects index 2.
          if (selectPrevious && currentDir.getName().equals(dir.primaryTextValue)) {
            sel = folderCount;
          }
          dir.layoutMode = 1;
          dir.bitmap = folderIcon;
          dir.textColor = ThemeResources.windowItem;
          dir.textAlignment = PlayerOverlayView.isRightToLeft ? 2 : 0;
          items2.add(dir);
        }
      }
      for (File item : items) {
        if (!item.isDirectory()) {
          final String extension;
          String filename = item.getName().toLowerCase(Locale.ROOT);
          int pos = filename.lastIndexOf('.');
          // Files without a dot, or ending in one, are skipped. 'Movie.MKV' yields 'mkv' and is
          // listed, while '.hidden' yields 'hidden' and is not.
          if (pos < 0 || pos >= filename.length() - 1) continue;

          extension = filename.substring(pos + 1);
          if (extensions.contains(extension)) {
            OverlayBadge fileItem = new OverlayBadge();
            fileItem.primaryTextValue = item.getName();
            fileItem.layoutMode = 3;
            fileItem.bitmap = videoIcon;
            fileItem.textColor = ThemeResources.windowItem;
            fileItem.textAlignment = PlayerOverlayView.isRightToLeft ? 2 : 0;
            items2.add(fileItem);
          }
        }
      }
    }
    setItems(items2);
    setSelectedIndex(sel);

    // Must be set before refreshWatchProgress, which builds file paths from currentDir.
    currentDir = file2;
    currentPath = file2.getAbsolutePath();

    refreshWatchProgress();
  }

  @Override
  public boolean setBounds(float x, float y, float scaleW, float scaleH) {
    // Right-to-left layouts mirror the horizontal position: x 0.1 with width 0.3 becomes x 0.6.
    if (PlayerOverlayView.isRightToLeft) {
      return super.setBounds(1 - scaleW - x, y, scaleW, scaleH);
    } else {
      return super.setBounds(x, y, scaleW, scaleH);
    }
  }

  /**
   * Opens the folder part of fileName through setPath, which reloads only if it differs from the
   * stored path, then selects the file part if it is a listed media file. It returns false when
   * there is no separator or the separator is at index 0. A trailing separator still opens the
   * folder but returns false.
   */
  public boolean selectFile(String fileName) {
    if (fileName == null) {
      return false;
    }

    int sep = fileName.lastIndexOf(File.separator);

    if (sep <= 0) {
      return false;
    }

    // Open folder
    setPath(fileName.substring(0, sep));

    if (sep + 1 >= fileName.length()) return false;

    String selItem = fileName.substring(sep + 1);

    if (items != null) {
      // idx counts OverlayBadge entries, which are all the entries loadDirectory builds, so it
      // matches the list position.
      int idx = 0;
      for (Panel item : items) {
        if (item instanceof OverlayBadge) {
          OverlayBadge osdItem = (OverlayBadge)item;
          if (osdItem.layoutMode == 3 && selItem.equals(osdItem.primaryTextValue)) {
            // Selected specified file
            setSelectedIndex(idx);
            return true;
          }
          idx++;
        }
      }
    }

    return false;
  }

  @Override
  public int[] draw(Canvas canvas) {
    int[] ret = super.draw(canvas);

    if (ret != null) {
      if (ret[0] >= 0) {
        if (handleClick(ret[0])) {
          owner.handleSelect(0);
        }
      }

      // With ret[1] at most 200 and ret[4] not 2, handleKeyPress is called only when ret[1] is
      // above 100 or ret[4] is 1. If ret[1] is above 200 or ret[4] is 2, onLeftRightKey is called
      // instead.
      if (ret[1] <= 200 && ret[4] != 2) {
        if (ret[1] > 100 || ret[4] == 1) {
          owner.handleKeyPress(0, false);
        }
      } else {
        owner.onLeftRightKey(0, false);
      }
    }

    return ret;
  }

  /**
   * Starts a fresh history at the given folder, with an empty name meaning the root. Null clears
   * the list but keeps currentDir and history.
   */
  public void setPath(String fullName) {
    if (fullName == null) {
      setItems((ArrayList<Panel>)null);
    } else {
      if (currentPath == null || !currentPath.equals(fullName)) {
        history.clear();
        historyIndex = -1;
        currentPath = fullName;
        loadDirectory(fullName.length() == 0 ? "/" : fullName, false, true);
      }
    }
  }

  public void setScrollPosition(int pos) {
    if (header != null && header instanceof IndicatorWrapper) {
      ((IndicatorWrapper)header).show(pos);
    }
  }

  /**
   * For a folder or '..' this returns null and loads the target only when confirmed, going up with
   * the previous folder preselected. At the root getParent gives null, which loadDirectory
   * ignores. A media item is returned only once a directory is loaded.
   */
  public Panel openSelected(boolean confirmed) {
    Panel item = getSelectedItem();

    if (item == null) {
      return null;
    }

    OverlayBadge osdItem = (OverlayBadge)item;

    if (osdItem.layoutMode == 1) {
      if (confirmed) {
        // Without a loaded directory, the folder name alone is used as a relative path.
        String newPath = (currentDir == null ? "" : currentDir.getPath() + File.separator) + osdItem.primaryTextValue;
        loadDirectory(newPath, false, true);
      }
      return null;
    } else if (osdItem.layoutMode == 2) {
      if (confirmed) {
        if (currentDir != null) {
          loadDirectory(currentDir.getParent(), true, true);
        }
      }
      return null;
    } else {
      if (currentDir == null) {
        return null;
      }
      return item;
    }
  }

  public String getCurrentPath() {
    // The trailing separator lets callers append an entry name directly.
    return currentDir == null ? null : (currentDir.getPath() + File.separator);
  }

  /**
   * Sets each media entry's progress and icon from the stored progress for its full path. Above
   * 0.95 (e.g. 0.96) shows the watched icon, any other positive value such as 0.5 keeps the video
   * icon with that progress, and 0 or less sets progress to -1. The loop treats every entry as an
   * OverlayBadge, as loadDirectory builds them.
   */
  public void refreshWatchProgress() {
    String dir = getCurrentPath();
    if (items == null || dir == null) return;

    for (OverlayBadge item : (ArrayList<OverlayBadge>)(ArrayList) items) {
      if (item.layoutMode != 3) {
        continue;
      }

      float progress = PlayedUrlStore.getProgress(dir + item.primaryTextValue);

      if (progress > 0) {
        boolean watched = progress > 0.95;
        item.progress = progress;
        item.setBitmap(watched ? watchedIcon : videoIcon);
      } else {
        item.progress = -1;
        item.setBitmap(videoIcon);
      }
    }
  }

  /**
   * Reloads the next history entry without recording it; nothing happens at the newest entry.
   */
  public void goForward() {
    if (history.size() == 0) return;
    if (historyIndex < history.size() - 1) {
      historyIndex++;
      loadDirectory(history.get(historyIndex), false, false);
    }
  }

  /**
   * Reloads the previous history entry without recording it; nothing happens at the oldest entry.
   */
  public void goBack() {
    if (history.size() == 0) return;
    if (historyIndex > 0) {
      historyIndex--;
      loadDirectory(history.get(historyIndex), false, false);
    }
  }
}
