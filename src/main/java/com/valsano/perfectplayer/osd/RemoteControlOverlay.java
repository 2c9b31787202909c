/*
 * Draws an on-screen remote as a vertical carousel of ten icon buttons that slides in from the
 * screen edge; when hidden, only the toggle button stays visible. The constructor derives every
 * size from the cell height and the expand icon's aspect ratio, and restores the hidden state from
 * shared preferences. buildButtons then creates the items in a fixed order. drawPanel animates the
 * slide, swaps the toggle icon and publishes the panel's pixel rectangle to TouchTracker. onLayout
 * positions each button inside that panel, and draw turns the activated item index into a call on
 * the owner view or the activity.
 */
package com.valsano.perfectplayer.osd;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchTracker;
import com.valsano.perfectplayer.drawing.Carousel;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.clock.IconItem;

import java.util.ArrayList;

public class RemoteControlOverlay extends Carousel {
	private Bitmap expandIcon = null, collapseIcon = null;						// top-level button bitmaps
	private IconItem toggleButton = null, 										// top-level buttons
		backButton = null, pauseButton = null, stopButton = null,
		forwardButton = null, rewindButton = null,
		upButton = null, downButton = null, leftButton = null, rightButton = null;
	private final float buttonSize, toggleWidth,								// button size, toggle button width
		buttonHeight, buttonGap, panelWidth, panelHeight;						// button height, button gap, container dimensions
	private boolean hidden = true;												// is top-level button group hidden?
	/**
	 * Zero means no slide is running. drawPanel sets it back to zero once the slide is over.
	 */
	private long toggleTimeMillis = 0;											// animation start time

	public RemoteControlOverlay(PlayerOverlayView owner) {
		super(owner, 3,
				0, 0, 0, 0, ThemeResources.isSplitStyle() ? ThemeResources.windowAccentBg : ThemeResources.windowBg, 0, ThemeResources.buttonRollover);
		if (PlayerOverlayView.isRightToLeft) {
			// Right-to-left swaps which icon is used for expand and which for collapse, since the
			// panel opens from the other side.
			expandIcon = ThemeResources.getIcon(2401);
			collapseIcon = ThemeResources.getIcon(2400);
		} else {
			expandIcon = ThemeResources.getIcon(2400);
			collapseIcon = ThemeResources.getIcon(2401);
		}

		// All sizes are in units of canvas height. With cellHeight 0.04, buttons are 0.06, the gap
		// is 0.006 and the panel is 0.192 tall. A toggle icon half as wide as tall gives
		// toggleWidth 0.03 and panelWidth 0.222. expandIcon must be loaded before toggleWidth is
		// computed.
		buttonSize = 1.5f * PlayerOverlayView.cellHeight;
		toggleWidth = buttonSize * expandIcon.getWidth() / expandIcon.getHeight();
		buttonHeight = buttonSize;
		buttonGap = 0.1f * buttonHeight;
		panelWidth = 3 * buttonHeight + 2 * buttonGap + toggleWidth;
		panelHeight = 3 * buttonHeight + 2 * buttonGap;

		// The default is true, so the panel starts collapsed; toggleHidden writes the same key.
		hidden = MainActivity.prefs.getBoolean("pref_key_remote_control_hidden", true);
		buildButtons();
	}

	private void buildButtons() {
		setItemHoverColor(ThemeResources.buttonPressed);
		setLayoutEnabled(false);
		setActive(true);
		setMirrored(true);
		setVertical(true);
		if (ThemeResources.isSplitStyle()) {
			if (PlayerOverlayView.isRightToLeft)
				setRoundedCorners(new boolean[] {false, true, true, false});
			else
				setRoundedCorners(new boolean[] {true, false, false, true});
		}
		setItemInsets(new float[] {0.004f, 0.004f, 0.004f, 0.004f});

		// The toggle has no fill, and the last four buttons are drawn with a stroke only. The
		// other five use the button background fill.
		toggleButton = new IconItem(ThemeResources.isNotClassic() ? 2 : 1);
		toggleButton.bitmap = hidden ? expandIcon : collapseIcon;
		toggleButton.repeatMode = 1;
		toggleButton.fillColor = 0;

		backButton = new IconItem(ThemeResources.isNotClassic() ? 2 : 1);
		backButton.bitmap = ThemeResources.getIcon(2402);
		backButton.repeatMode = 1;
		backButton.fillColor = ThemeResources.buttonBg;

		pauseButton = new IconItem(ThemeResources.isNotClassic() ? 2 : 1);
		pauseButton.bitmap = ThemeResources.getIcon(2403);
		pauseButton.repeatMode = 1;
		pauseButton.fillColor = ThemeResources.buttonBg;

		stopButton = new IconItem(ThemeResources.isNotClassic() ? 2 : 1);
		stopButton.bitmap = ThemeResources.getIcon(2404);
		stopButton.repeatMode = 1;
		stopButton.fillColor = ThemeResources.buttonBg;

		forwardButton = new IconItem(ThemeResources.isNotClassic() ? 2 : 1);
		forwardButton.bitmap = ThemeResources.getIcon(2405);
		forwardButton.repeatMode = 1;
		forwardButton.fillColor = ThemeResources.buttonBg;

		rewindButton = new IconItem(ThemeResources.isNotClassic() ? 2 : 1);
		rewindButton.bitmap = ThemeResources.getIcon(2406);
		rewindButton.repeatMode = 1;
		rewindButton.fillColor = ThemeResources.buttonBg;

		upButton = new IconItem(ThemeResources.isNotClassic() ? 2 : 1);
		upButton.bitmap = ThemeResources.getIcon(2407);
		upButton.repeatMode = 1;
		upButton.fillColor = 0;
		upButton.strokeColor = ThemeResources.buttonBg;

		downButton = new IconItem(ThemeResources.isNotClassic() ? 2 : 1);
		downButton.bitmap = ThemeResources.getIcon(2408);
		downButton.repeatMode = 1;
		downButton.fillColor = 0;
		downButton.strokeColor = ThemeResources.buttonBg;

		leftButton = new IconItem(ThemeResources.isNotClassic() ? 2 : 1);
		leftButton.bitmap = ThemeResources.getIcon(2409);
		leftButton.repeatMode = 1;
		leftButton.fillColor = 0;
		leftButton.strokeColor = ThemeResources.buttonBg;

		rightButton = new IconItem(ThemeResources.isNotClassic() ? 2 : 1);
		rightButton.bitmap = ThemeResources.getIcon(2410);
		rightButton.repeatMode = 1;
		rightButton.fillColor = 0;
		rightButton.strokeColor = ThemeResources.buttonBg;

		// Order matters: draw dispatches on result[0] values 0 to 9, and 0 toggles the panel,
		// matching toggleButton being added first.
		ArrayList<Panel> items = new ArrayList<Panel>(10);
		items.add(toggleButton);
		items.add(backButton);
		items.add(pauseButton);
		items.add(stopButton);
		items.add(forwardButton);
		items.add(rewindButton);
		items.add(upButton);
		items.add(downButton);
		items.add(leftButton);
		items.add(rightButton);
		setItems(items);
	}

    private void toggleHidden() {
    	hidden = !hidden;

    	// The timestamp starts the slide in drawPanel. apply saves the new state asynchronously,
    	// so the constructor restores it next time.
    	toggleTimeMillis = System.currentTimeMillis();

    	SharedPreferences.Editor prefs = MainActivity.prefs.edit();
        prefs.putBoolean("pref_key_remote_control_hidden", hidden);
        prefs.apply();
    }

	@Override
	public int[] draw(Canvas canvas) {
		// Touch bounds are cleared before each carousel draw; drawPanel sets them for a visible
		// panel.
		TouchTracker.clearBounds();												// clear touch bounds

 		int[] result = super.draw(canvas);
		// A non-null result means an item was activated. Value 0 toggles the panel, each of 1 to 9
		// forwards to one action on the owner view or MainActivity.instance, and any other value
		// is ignored.
		if (result != null) {
			if (result[0] == 0) toggleHidden();
			else if (result[0] == 1) owner.onDownKey(false, 0);
			else if (result[0] == 2) owner.onUpKey(false, 0);
			else if (result[0] == 3) owner.handleKeyPress(0, false);
			else if (result[0] == 4) owner.onLeftRightKey(0, false);
			else if (result[0] == 5) owner.handleSelect(0);
			else if (result[0] == 6) MainActivity.instance.onBackKey();
			else if (result[0] == 7) owner.restartPlayback();
			else if (result[0] == 8) owner.startPlayback(false);
			else if (result[0] == 9) owner.toggleControls();
		}
		return result;
	}

	public void drawPanel(Canvas canvas) {
		if (!isVisible()) {
			TouchTracker.clearBounds();
		} else {
			float uiScale = (float)canvas.getWidth() / (float)canvas.getHeight();
			float m = 1.0f;
			// m runs from 0 to 1 over 250 ms after a toggle. A value outside that range, including
			// one from a clock that went backwards, ends the slide and snaps to the final
			// position.
			if (toggleTimeMillis != 0) {
				m = (System.currentTimeMillis() - toggleTimeMillis) / 250.0f;
				if (m < 0.0f || m > 1.0f) {
					toggleTimeMillis = 0;
					m = 1.0f;
				}
			}
			// The toggle icon is swapped only after the slide finishes, and the item's layer is
			// then updated with it.
			if (m >= 1.0f && ((hidden && toggleButton.bitmap != expandIcon) || (!hidden && toggleButton.bitmap != collapseIcon))) {
				toggleButton.bitmap = hidden ? expandIcon : collapseIcon;
				toggleButton.updateLayer();
			}

			// x is in canvas-height units, so the right edge is uiScale. Left-to-right, the open
			// panel starts at uiScale - panelWidth and the hidden one at uiScale - toggleWidth.
			// For uiScale 1.7778, panelWidth 0.222 and toggleWidth 0.03, that is 1.5558 open,
			// 1.7478 hidden and 1.6518 halfway. Right-to-left moves between 0 and -(panelWidth -
			// toggleWidth), which keeps the toggle at the panel's right end on screen. The panel
			// is centred vertically.
			if (PlayerOverlayView.isRightToLeft)
				setBounds((hidden ? 1.0f - m : m) * (panelWidth - toggleWidth) - (panelWidth - toggleWidth), (1.0f - panelHeight) / 2.0f, panelWidth, panelHeight);
			else
				setBounds(uiScale - (hidden ? 1.0f - m : m) * (panelWidth - toggleWidth) - toggleWidth, (1.0f - panelHeight) / 2.0f, panelWidth, panelHeight);
			// buildButtons sets both vertical and mirrored, so x and width scale by canvas
			// height, matching the units above.
			float x = (vertical ? canvas.getHeight() : canvas.getWidth()) * relX;
			float y = canvas.getHeight() * relY;
			TouchTracker.setBounds(x, y, x + (mirrored ? canvas.getHeight() : canvas.getWidth()) * relWidth, y + canvas.getHeight() * relHeight);
		}
	}

	@Override
	public void onLayout() {
		// Buttons are placed inside the bounds set by drawPanel. The toggle is centred vertically
		// at the left in left-to-right and at the right end in right-to-left. The other nine fill
		// a three-by-three grid of buttonSize cells that starts buttonGap below the top and
		// buttonGap beside the toggle side.
		if (PlayerOverlayView.isRightToLeft) {
			toggleButton.setBounds(relX + 2.0f * buttonGap + 3.0f * buttonSize, relY + (panelHeight - buttonHeight) / 2.0f, toggleWidth, buttonHeight);
			backButton.setBounds(relX + buttonGap + buttonSize, relY + buttonGap, buttonSize, buttonSize);
			pauseButton.setBounds(relX + buttonGap + buttonSize, relY + buttonGap + 2.0f * buttonSize, buttonSize, buttonSize);
			stopButton.setBounds(relX + buttonGap, relY + buttonGap + buttonSize, buttonSize, buttonSize);
			forwardButton.setBounds(relX + buttonGap + 2.0f * buttonSize, relY + buttonGap + buttonSize, buttonSize, buttonSize);
			rewindButton.setBounds(relX + buttonGap + buttonSize, relY + buttonGap + buttonSize, buttonSize, buttonSize);
			upButton.setBounds(relX + buttonGap + 2.0f * buttonSize, relY + buttonGap + 2.0f * buttonSize, buttonSize, buttonSize);
			downButton.setBounds(relX + buttonGap, relY + buttonGap + 2.0f * buttonSize, buttonSize, buttonSize);
			leftButton.setBounds(relX + buttonGap + 2.0f * buttonSize, relY + buttonGap, buttonSize, buttonSize);
			rightButton.setBounds(relX + buttonGap, relY + buttonGap, buttonSize, buttonSize);
		} else {
			toggleButton.setBounds(relX, relY + (panelHeight - buttonHeight) / 2.0f, toggleWidth, buttonHeight);
			backButton.setBounds(relX + toggleWidth + buttonGap + buttonSize, relY + buttonGap, buttonSize, buttonSize);
			pauseButton.setBounds(relX + toggleWidth + buttonGap + buttonSize, relY + buttonGap + 2.0f * buttonSize, buttonSize, buttonSize);
			stopButton.setBounds(relX + toggleWidth + buttonGap, relY + buttonGap + buttonSize, buttonSize, buttonSize);
			forwardButton.setBounds(relX + toggleWidth + buttonGap + 2.0f * buttonSize, relY + buttonGap + buttonSize, buttonSize, buttonSize);
			rewindButton.setBounds(relX + toggleWidth + buttonGap + buttonSize, relY + buttonGap + buttonSize, buttonSize, buttonSize);
			upButton.setBounds(relX + toggleWidth + buttonGap, relY + buttonGap + buttonSize * 2, buttonSize, buttonSize);
			downButton.setBounds(relX + toggleWidth + buttonGap + 2.0f * buttonSize, relY + buttonGap + 2.0f * buttonSize, buttonSize, buttonSize);
			leftButton.setBounds(relX + toggleWidth + buttonGap, relY + buttonGap, buttonSize, buttonSize);
			rightButton.setBounds(relX + toggleWidth + buttonGap + 2.0f * buttonSize, relY + buttonGap, buttonSize, buttonSize);
		}
	}
}
