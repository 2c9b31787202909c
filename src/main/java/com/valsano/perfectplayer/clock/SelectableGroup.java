/*
 * Lays out a row of child panels side by side within its own bounds and keeps one of them as the
 * selected index. Bounds, alpha, y offset, pressed state, settings and release calls are each
 * forwarded to every non-null child, but only the selected child ever receives pressed as true.
 * setChildren comes first, since it assigns default insets by position and resets the selection;
 * applySettings then hands the group's colours down before clearing the group's own decoration.
 * Null entries are allowed, and every loop skips them.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Canvas;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.Panel;

import java.util.ArrayList;

/**
 * Panel that contains a row of child panels, one of which can be selected. It also supports pressed state.
 */
public class SelectableGroup extends Panel {

	private ArrayList<Panel> children = null;

	// Default insets assigned to children depending on their position.
	private final float[] insetsFirst = ThemeResources.scaleMargins(1, 1, 1, 0.5f);
	private final float[] insetsMiddle = ThemeResources.scaleMargins(0.5f, 1, 1, 0.5f);
	private final float[] insetsLast = ThemeResources.scaleMargins(0.5f, 1, 1, 1);
	private final float[] insetsSingle = ThemeResources.scaleMargins(1, 1, 1, 1);

	/**
	 * Fractions of the group width, used only when the length equals the child count.
	 */
	private float[] childWeights = null;

	/** Current child that is selected. */
	private int selectedIndex = -1;

	public SelectableGroup() {
	}

	public SelectableGroup(ArrayList<Panel> _children) {
		setChildren(_children);
	}

	/**
	 * Lets the selection skip disabled children only while one is enabled, so when none is enabled
	 * it stops at a disabled child instead of skipping it.
	 */
	private boolean hasFocusableChild() {
		if (children == null) {
			return false;
		}
		for (Panel p : children) {
			if (p != null && p.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws all children.
	 * @return 100 plus the index of the last child whose draw returned 1, otherwise 0
	 */
	@Override
	public int draw(Canvas base, ClipShape clipShape) {
		// A base result of -1 ends drawing; any other base result is replaced by the hit value.
		int result = super.draw(base, clipShape);
		if (result == -1) {
			return result;
		}
		int hit = 0;
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Panel currentChild = children.get(i);
				if (currentChild != null) {
					if (currentChild.draw(base, clipShape) == 1) {
						// Later children overwrite earlier hits, so if children 1 and 3 both
						// return 1, the group returns 103.
						hit = 100 + i;
					}
				}
			}
		}
		return hit;
	}

	@Override
	public void setAlpha(float alpha) {
		super.setAlpha(alpha);
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Panel currentChild = children.get(i);
				if (currentChild != null) {
					currentChild.setAlpha(alpha);
				}
			}
		}
	}


	@Override
	public void setBounds(float x, float y, float width, float height) {
		super.setBounds(x, y, width, height);

		//set size of our children
		if (children != null) {
			float currentX = 0;
			for (int i = 0; i < children.size(); i++) {
				Panel currentChild = children.get(i);
				if (currentChild != null) {
					// Each child starts after the sum of the earlier weights; weights {0.25, 0.75}
					// on width 400 place child 0 at x with width 100 and child 1 at x + 100 with
					// width 300.
					if (childWeights != null && childWeights.length == children.size()) {
						if (i > 0) {
							currentX += childWeights[i - 1] * width;
						}
						currentChild.setBounds(x + currentX, y, width * childWeights[i], height);
					} else {
						// Without matching weights the width is split evenly: three children on
						// width 300 get 100 each, at x, x + 100 and x + 200.
						currentChild.setBounds(x + i * width / children.size(), y, width / children.size(), height);
					}
				}
			}
		}
	}

	public void setChildren(ArrayList<Panel> _children) {
		setChildren(_children, null);
	}

	public void setChildren(ArrayList<Panel> _children, float[][] _insets) {
		// Runs before the new list is stored, so it releases the previous children.
		releaseResources();
		children = _children;
		if (children == null || children.size() == 0) {
			selectedIndex = -1;
		} else {
			// The selection resets to 0 even if that child is null or disabled.
			selectedIndex = 0;
			for (int i = 0; i < _children.size(); i++) {
				Panel currentChild = _children.get(i);
				if (currentChild != null) {
					// Custom insets apply only when there is one entry per child and this child's
					// entry has four values.
					if (_insets != null && _insets.length == children.size() && _insets[i].length == 4) {
						currentChild.setInsets(_insets[i]);
					} else {
						currentChild.setInsets(_children.size() == 1 ? insetsSingle :
						                       i == 0 ? insetsFirst :
						                       i == _children.size() - 1 ? insetsLast : insetsMiddle);
					}
				}
			}
		}
	}

	@Override
	public void setYOffset(float _yOffset) {
		super.setYOffset(_yOffset);
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Panel currentChild = children.get(i);
				if (currentChild != null) {
					currentChild.setYOffset(_yOffset);
				}
			}
		}
	}

	@Override
	public void setPressed(boolean _pressed) {
		super.setPressed(_pressed);
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Panel currentChild = children.get(i);
				if (currentChild != null) {
					// Every other child is cleared, and releasing the press clears the selected
					// child as well.
					if (_pressed && i == selectedIndex) {
						currentChild.setPressed(true);
					} else {
						currentChild.setPressed(false);
					}
				}
			}
		}
	}

	public void setWeights(float[] weights) {
		// Only stored; the layout changes on the next setBounds.
		childWeights = weights;
	}

	@Override
	public void applySettings() {
		super.applySettings();

		if (children != null && children.size() > 0) {
			for (int i = 0; i < children.size(); i++) {
				Panel currentChild = children.get(i);
				if (currentChild != null) {
					// A child keeps its own fill unless it is 0; disabled children get neither the
					// alternate fill nor the rollover glow.
					if (currentChild.fillColor == 0) {
						currentChild.fillColor = fillColor;
					}
					if (currentChild.isEnabled()) {
						currentChild.altFillColor = altFillColor;
						currentChild.setGlowColor(ThemeResources.rolloverBg);
					}
					currentChild.applySettings();
				}
			}
		}
		// These resets come after the children have copied altFillColor, so clearing the group's
		// colour does not pass 0 to them.
		setInsets(new float[] { 0, 0, 0, 0, });
		setGlowColor(0);
		setHoverColor(0);
		strokeColor = 0;
		altFillColor = 0;
	}

	public boolean selectIndex(int index) {
		// There is no range check: an out-of-range index is stored as given, and getSelectedChild
		// then returns null; a null child at the index moves the selection back.
		selectedIndex = index;
		if (children != null) {
			if (selectedIndex >= 0 && selectedIndex < children.size()) {
				if (children.get(selectedIndex) == null) {
					selectPrevious();
				}
			}
		}
		return true;
	}

	@Override
	public void releaseResources() {
		super.releaseResources();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Panel currentChild = children.get(i);
				if (currentChild != null) {
					currentChild.releaseResources();
				}
			}
		}
	}

	public ArrayList<Panel> getChildren() {
		return children;
	}

	public Panel getSelectedChild() {
		if (children != null && selectedIndex >= 0 && selectedIndex < children.size()) {
			return children.get(selectedIndex);
		}
		return null;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void selectNext() {
		if (children == null || children.size() == 0) {
			selectedIndex = -1;
			return;
		}
		// Wraps around: with three children, index 2 moves to 0.
		selectedIndex++;
		if (selectedIndex >= children.size()) {
			selectedIndex = 0;
		}

		Panel nextChild = children.get(selectedIndex);
		// Null children are always skipped; disabled ones are skipped only while some child is
		// enabled.
		if (nextChild == null || (!nextChild.isEnabled() && hasFocusableChild())) {
			selectNext();
		}
	}

	public void selectPrevious() {
		if (children == null || children.size() == 0) {
			selectedIndex = -1;
			return;
		}
		selectedIndex--;
		if (selectedIndex < 0) {
			// From index 0 the selection wraps to the last child.
			selectedIndex = children.size() - 1;
		}

		Panel nextChild = children.get(selectedIndex);
		if (nextChild == null || (!nextChild.isEnabled() && hasFocusableChild())) {
			selectPrevious();
		}
	}

}
