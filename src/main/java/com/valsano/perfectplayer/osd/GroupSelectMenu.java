/*
 * Lists group names in a carousel, with an extra first entry for creating a new group and a header
 * that shows the current group. setGroups fills the list, selectGroup highlights a name, and
 * getSelectedGroupName either returns the chosen name or, for the first entry, opens a text-input
 * dialog whose result goes to owner.setTrackLanguage. draw forwards clicks and two event codes
 * from the carousel to the owner.
 */
package com.valsano.perfectplayer.osd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.clock.OverlayBadge;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;

import java.util.ArrayList;

public class GroupSelectMenu extends Carousel {
    public GroupSelectMenu(PlayerOverlayView owner) {
        super(owner, 0f, 0f, 0f, 0f,
                ThemeResources.isSplitStyle() ? ThemeResources.windowBg : 0, ThemeResources.selectionBg, ThemeResources.rolloverBg);
        if (PlayerOverlayView.isRightToLeft) {
            setItemTransform(ThemeResources.scaleMargins(1f, 1f, 1f, 0f));
            setItemInsets(ThemeResources.scaleMargins(1f, 1f, 1f, 0f));
        } else {
            setItemTransform(ThemeResources.scaleMargins(1f, 0f, 1f, 1f));
            setItemInsets(ThemeResources.scaleMargins(1f, 0f, 1f, 1f));
        }

        OverlayBadge header = new OverlayBadge();
        header.fillColor = ThemeResources.windowTitleBg;
        header.textColor = ThemeResources.windowTitle;
        header.textAlignment = 1;

        setHeader(header);
    }

    /**
     * Reuses the header object created in the constructor, so that header must still be an
     * OverlayBadge.
     */
    private void setHeaderText(String groupName) {
        OverlayBadge header = (OverlayBadge) this.header;
        header.primaryTextValue = groupName;

        setHeader(header);
    }

    /**
     * Position 0 is always the add entry, so n names give n+1 items; a null list counts as empty
     * and still leaves the add entry.
     */
    public void setGroups(ArrayList<String> groups) {
        int count = (groups == null) ? 0 : groups.size();
        ArrayList<Panel> listItems = new ArrayList<Panel>(count + 1);

        // 'Add to a new Group' button (first position)
        OverlayBadge addGroupItem = new OverlayBadge();
        addGroupItem.textColor = ThemeResources.windowItem;
        addGroupItem.primaryTextValue = MainActivity.appContext.getString(R.string.text_add_into_a_new_group);
        addGroupItem.bitmap = ThemeResources.getIcon(0x90B);
        listItems.add(addGroupItem);

        if (groups != null)
            for (String groupName : groups) {
                OverlayBadge listItem = new OverlayBadge();
                listItem.textColor = ThemeResources.windowItem;
                listItem.primaryTextValue = groupName;
                listItems.add(listItem);
            }

        setItems(listItems);

        // The header text is cleared each time the list is replaced.
        setHeaderText("");
    }

    @Override
    public int[] draw(Canvas canvas) {
        int[] events = super.draw(canvas);
        if (events != null) {
            // events[0] carries a clicked index when non-negative. Only when handleClick returns
            // true is the owner called with null. Code 2 in events[4] maps to an up key and code 1
            // to a down key.
            if (events[0] >= 0 && handleClick(events[0])) // Handle click, if not intercepted already
                owner.setTrackLanguage(null, false);

            if (events[4] == 2)
                owner.onUpKey(false, 1);
            else if (events[4] == 1)
                owner.onDownKey(false, 1);
        }

        return events;
    }

    public void clearList() {
        setItems((ArrayList<Panel>) null);

        setHeaderText("");
    }

    /**
     * Returns null both for the add entry, after opening the dialog, and for a selection that is
     * not a badge. A new name reaches the owner later through the dialog, not through this return
     * value.
     */
    public String getSelectedGroupName() {
        if (getSelectedIndex() == 0)
            showNewGroupDialog();
        else {
            Panel item = getSelectedItem();
            if (item instanceof OverlayBadge)
                return ((OverlayBadge) item).primaryTextValue;
        }

        return null;
    }

    public void selectGroup(String groupName) {
        if (groupName == null)
            setHeaderText("");
        else {
            setHeaderText(groupName);

            ArrayList<Panel> items = getItems();
            if (items != null) {
                // index also counts the add button, so it matches setSelectedIndex positions. The first
                // matching name wins, and no match leaves the selection unchanged while the header
                // still shows the name.
                int index = 0;
                for (Panel item : items) {
                    if (item instanceof OverlayBadge) {
                        OverlayBadge badge = (OverlayBadge) item;
                        if (groupName.equals(badge.primaryTextValue)) {
                            setSelectedIndex(index);
                            break;
                        }
                    }

                    index++;
                }
            }
        }
    }

    /**
     * Subtitle flag 2 stays set while the dialog is open. OK clears it directly, and the negative
     * button cancels the dialog so the cancel listener clears it. Input is trimmed, and blank
     * input is ignored while the flag is still cleared.
     */
    private void showNewGroupDialog() {
        MainActivity.instance.setSubtitleFlag(2, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        builder.setTitle(MainActivity.appContext.getString(R.string.text_add_into_a_new_group));

        final EditText input = new EditText(MainActivity.instance);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine();
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String groupName = input.getText().toString().trim();
                if (!TextUtils.isEmpty(groupName))
                    owner.setTrackLanguage(groupName, false);

                MainActivity.instance.setSubtitleFlag(2, false);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MainActivity.instance.setSubtitleFlag(2, false);
            }
        });

        builder.show();
    }
}
