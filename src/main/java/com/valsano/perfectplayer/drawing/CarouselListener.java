package com.valsano.perfectplayer.drawing;

/**
 * Receives long-press and selection events from a {@link Carousel}.
 */
public interface CarouselListener {
    /**
     * Raised from Carousel.draw on any frame where the long-press conditions hold.
     */
    void onLongPress();

    /**
     * focusedPanel is null when the index is -1 or out of range.
     */
    void onSelectionChanged(Panel focusedPanel, int index);
}
