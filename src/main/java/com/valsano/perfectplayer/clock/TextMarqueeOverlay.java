package com.valsano.perfectplayer.clock;

import android.graphics.Canvas;

import com.valsano.perfectplayer.drawing.ClipShape;
import com.valsano.perfectplayer.drawing.Panel;
import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.util.UrlTextLoader;

public class TextMarqueeOverlay extends Panel {
	
	private ScrollingText messageView = null;
	
	public String text = null;
	
	public int textStyleKey = 0;
	
	/** 0 left, 1 center, 2 right */
	public int alignment = 0;
	
	/** Text colour. If 0 text not visible */
	public int textColor = 0;

	public int scrollDelay = 4000;
	
	public int scrollPeriod = 3000;
	
	public boolean asyncRendering = false;
	
	public String textUrl = null;
	
	public UrlTextLoader.TextTransformer textTransformer = null;
	
	public float lineHeightRatio = 0.04f;
	
	@Override
	public int draw(Canvas canvas, ClipShape parentClip) {
		int result = super.draw(canvas, parentClip);
		// -1: panel was not drawn
		if (result == -1) {
			return result;
		}
		
		float pxTop = canvas.getHeight() * insets[0];
		float pxLeft = canvas.getHeight() * insets[1];
		float pxBottom = canvas.getHeight() * insets[2];
		float pxRight = canvas.getHeight() * insets[3];
		float pxPadding = canvas.getHeight() * 0.01f;
		
		if (messageView != null) {
			messageView.setBounds(xFactor, yFactor - yOffset, widthFactor, heightFactor);
			// Content is inset by the side insets plus 0.01 of canvas height on every side.
			messageView.setOffsets(pxPadding + pxLeft , pxPadding + pxTop, -pxPadding * 2 - (pxLeft + pxRight),  -pxPadding * 2 - (pxTop + pxBottom)); 
			messageView.setAlpha(alpha);
			messageView.draw(canvas, parentClip);
		}
		return result;
	}
	
	@Override
	public void applySettings() {
		// && binds before ||: the view is dropped when textColor is 0 or when both text and
		// textUrl are null.
		if (text == null && textUrl == null || textColor == 0) {
			messageView = null;
		} else {
			if (messageView == null) {
				messageView = new ScrollingText();
				// Layout mode, scrolling timing and asyncRendering are applied only when the view is
				// created; later changes to those fields do not reach an existing view.
				messageView.setLayoutMode(2);
				messageView.setScrolling(true, scrollDelay, scrollPeriod);
				messageView.setAsyncRendering(asyncRendering);
			}
			messageView.setLineHeightRatio(lineHeightRatio);
			messageView.setText(text, textColor);
			messageView.setAlignment(alignment);
			messageView.setBitmapStyle(textStyleKey);
			// Without both a text URL and a transformer, any pending load for this view is cancelled.
			if (textUrl != null && textTransformer != null) {
				UrlTextLoader.load(textUrl, messageView, textTransformer);
			} else {
				UrlTextLoader.cancel(messageView);
			}
		}
	}
	
	@Override
	public void releaseResources() {
		super.releaseResources();
		if (messageView != null) {
			messageView.release();
		}
	}

}
