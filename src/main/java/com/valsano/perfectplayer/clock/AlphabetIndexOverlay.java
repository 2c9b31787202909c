/*
 * Shows a row of 27 selectable cells, a "0" cell for digits followed by A to Z, and tracks which
 * one is selected. selectLetter, nextLetter and previousLetter move the selection index, drawExtra
 * highlights the cell at that index on each draw, and currentChar turns the index back into '0' or
 * a lowercase letter.
 */
package com.valsano.perfectplayer.clock;

import android.graphics.Canvas;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.ScrollingText;

public class AlphabetIndexOverlay extends IndicatorWrapper {

	private ScrollingText[] letterViews = new ScrollingText[27];
	
	private int selectedIndex = 0;

	{
		drawsExtra = true;
		createLetterViews();
	}

	public AlphabetIndexOverlay() {
		super(false);
	}
	
	private void createLetterViews() {
		for (int i = 0; i < letterViews.length; ++i) {
			letterViews[i] = new ScrollingText();
		}
	}
	
	@Override
	public int draw(Canvas canvas, ClipShape parentClip) {
		return super.draw(canvas, parentClip);
	}
	
	public void selectLetter(char ch) {
		if (Character.isDigit(ch)) {
			selectedIndex = 0;
			return;
		}
		ch = Character.toLowerCase(ch);
		// other characters keep the current selection
		if (ch < 'a' || ch > 'z') {
			return;
		}
		// Index 0 is the digit cell, so letters shift up by one: 'C' becomes 'c', giving 'c' - 'a'
		// + 1 = 3.
		selectedIndex = ch - 'a' + 1;
		if (selectedIndex >= 0 && selectedIndex < letterViews.length) {
			return;
		}
		selectedIndex = 0;
	}
	
	@Override
	protected void drawExtra(Canvas canvas, ClipShape parentClip) {
		float pxInset = canvas.getHeight() * 0.015f;
		// Half the difference between the right and left insets, converted to pixels through the
		// canvas height.
		float halfWidth = (insets[3] - insets[1]) / 2 * canvas.getHeight();
		ClipShape clipZone = new ClipShape(parentClip, getRect());
		char ch = 'A';
		for (int i = 0; i < letterViews.length; ++i) {
			ScrollingText view = letterViews[i];
			String value;
			if (i == 0) {
				value = "0";
			} else {
				// ch advances only on letter cells, so cell 1 shows "A" and cell 26 shows "Z".
				value = Character.toString(ch++); 
			}
			view.setText(value, i == selectedIndex ? (ThemeResources.isSplitStyle() ? ThemeResources.buttonSelected : ThemeResources.selectionBg ) : ThemeResources.windowTitle, i == selectedIndex);
			view.setAlignment(1);
			// Each slot is widthFactor / 27 wide, and the 0.06-wide cell is centred in its slot by
			// adding half the leftover width.
			view.setBounds(xFactor + (widthFactor * i / letterViews.length) + ((widthFactor / letterViews.length - 0.06f) / 2)
					, yFactor, 0.06f, heightFactor);
			view.setOffsets(pxInset - halfWidth, pxInset, -2 * pxInset, -2 * pxInset); 
			view.draw(canvas, clipZone);
		}
	}

	@Override
	public void releaseResources() {
		super.releaseResources();
		for (ScrollingText view: letterViews) {
			view.release();
		}
	}
	
	public char currentChar() {
		if (selectedIndex == 0) { 
			return '0';
		}
		char ch = 'a';
		// Walks from 'a' up to the index: index 3 steps twice, giving 'c'.
		for (int i = 1; i < selectedIndex; ++i) {
			ch = (char) (((int) ch) + 1);
		}
		return ch;
	}

	public void nextLetter() {
		// Wraps from 26 ('z') back to 0 (the digit cell).
		selectedIndex = (selectedIndex + 1) % letterViews.length;
	}

	public void previousLetter() {
		--selectedIndex;
		if (selectedIndex < 0) {
			selectedIndex = letterViews.length - 1;
		}
	}

}
