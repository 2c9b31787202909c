/*
 * Lists the image files in the logos folder as carousel entries and shows a title in the header
 * badge. reloadLogos sorts the files ignoring case and keeps a lower-cased copy of each accepted
 * name in logoNames. Because both lists are filled in the same loop, logoNames lines up index for
 * index with the items. selectLogo binary-searches that lower-cased list, so reloadLogos has to
 * run before any selection can match. getSelectedLogo returns the full file name, extension
 * included.
 */
package com.valsano.perfectplayer.osd;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

public class LogoPickerWindow extends Carousel {
  private static final String[] IMAGE_EXTENSIONS = {"png", "jpg", "jpeg", "gif", "bmp"};
  /**
   * Lower-cased file names, in the same order as the carousel items; used only as the
   * binary-search key list.
   */
  private ArrayList<String> logoNames = new ArrayList<String>();
  private HashSet<String> imageExtensions = new HashSet<String>();

  public LogoPickerWindow(PlayerOverlayView owner) {
    super(owner, 0, 0, 0, 0,
        ThemeResources.isSplitStyle() ? ThemeResources.windowBg : Color.TRANSPARENT, ThemeResources.selectionBg, ThemeResources.rolloverBg);
    if (PlayerOverlayView.isRightToLeft) {
      setItemTransform(ThemeResources.scaleMargins(1.0F, 1.0F, 1.0F, 0.0F));
      setItemInsets(ThemeResources.scaleMargins(1.0F, 1.0F, 1.0F, 0.0F));
    } else {
      setItemTransform(ThemeResources.scaleMargins(1.0F, 0.0F, 1.0F, 1.0F));
      setItemInsets(ThemeResources.scaleMargins(1.0F, 0.0F, 1.0F, 1.0F));
    }
    OverlayBadge titleOverlay = new OverlayBadge();
    titleOverlay.fillColor = ThemeResources.windowTitleBg;
    titleOverlay.textColor = ThemeResources.windowTitle;
    titleOverlay.textAlignment = 1;
    setHeader(titleOverlay);
    Collections.addAll(imageExtensions, IMAGE_EXTENSIONS);
  }

  private void setTitle(String title) {
    OverlayBadge titleOverlay = (OverlayBadge)header;
    titleOverlay.primaryTextValue = title;
    setHeader(titleOverlay);
  }

  public void selectLogo(String title) {
    if (title != null) {
      // The title is lower-cased with Locale.ROOT to match the entries added by reloadLogos, so
      // the search ignores case.
      int pos = Collections.binarySearch(logoNames, title.toLowerCase(Locale.ROOT));
      if (pos < 0) {
        // insertion point of a missing name
        pos = -(pos + 1);
      }
      if (items != null && items.size() > 0) {
        if (pos < 0) {
          pos = 0;
        } else if (pos >= items.size()) {
          pos = items.size() - 1;
        }
        // names differing only in case are neighbours; look for the exact match around pos
        boolean found = title.equals(((OverlayBadge)items.get(pos)).primaryTextValue);
        if (!found) {
          // Scans backward, then forward, only while neighbours still equal the title ignoring
          // case. If no exact-case match turns up, pos stays where the binary search put it.
          // Example: files "news.png" and "NEWS.png" both compare equal to "news.png", and the
          // search may land on either one.
          for (int i = pos - 1; i >= 0 && title.equalsIgnoreCase(((OverlayBadge)items.get(i)).primaryTextValue); --i) {
            if (title.equals(((OverlayBadge)items.get(i)).primaryTextValue)) {
              pos = i;
              found = true;
              break;
            }
          }
        }
        if (!found) {
          for (int i = pos + 1; i < items.size() && title.equalsIgnoreCase(((OverlayBadge)items.get(i)).primaryTextValue); ++i) {
            if (title.equals(((OverlayBadge)items.get(i)).primaryTextValue)) {
              pos = i;
              break;
            }
          }
        }
        setSelectedIndex(pos);
      }
    } else {
      // A null title leaves the selection unchanged and only clears the header text.
      title = "";
    }
    setTitle(title);
  }

  @Override
  public int[] draw(Canvas c) {
    int[] result = super.draw(c);
    if (result != null) {
      if (result[0] >= 0) {
        // A non-negative first result entry is passed to handleClick, and a double tap is sent
        // to the owner as a select.
        if (handleClick(result[0])) {
          owner.handleSelect(0);
        }
      }
    }
    return result;
  }

  public String getSelectedLogo() {
    Panel selItem = getSelectedItem();
    if (selItem != null) {
      return ((OverlayBadge)selItem).primaryTextValue;
    }
    return null;
  }

  public void reloadLogos() {
    // the folder the logos are read from and downloaded to (pref_key_logos_dir, else <files>/logos)
    String logosDir = LogoFileUtils.getLogosDir();
    logoNames.clear();
    ArrayList<Panel> logoViews = null;
    // An empty or unset folder path leaves logoViews null, so the carousel shows no items.
    if (!TextUtils.isEmpty(logosDir)) {
      File dir = new File(logosDir);
      File[] files = dir.listFiles();
      if (files != null) {
        // Names are compared ignoring case, which keeps the lower-cased logoNames in the order
        // Collections.binarySearch needs. Null entries compare as equal.
        Arrays.sort(files, new Comparator<File>() {
          @Override
          public int compare(File lhs, File rhs) {
            if (lhs == null || rhs == null) {
              return 0;
            } else {
              return (lhs.getName().compareToIgnoreCase(rhs.getName()));
            }
          }
        });
        logoViews = new ArrayList<Panel>(files.length);
        for (File file : files) {
          String name = file.getName();
          int k = name.lastIndexOf('.');
          // k < length - 1 rejects names that end in a dot. The extension is lower-cased before
          // the lookup, so "Logo.PNG" is accepted: k is 4 and the extension is "png".
          if (k >= 0 && k < name.length() - 1 && imageExtensions.contains(name.substring(k + 1).toLowerCase(Locale.ROOT))) {
            OverlayBadge logoView = new OverlayBadge();
            logoView.textColor = ThemeResources.windowItem;
            logoView.primaryTextValue = name;
            logoViews.add(logoView);
            logoNames.add(name.toLowerCase(Locale.ROOT));
          }
        }
      }
    }
    // logoViews stays null when the folder is unusable or cannot be listed.
    setItems(logoViews);
    setTitle("");
  }
}
