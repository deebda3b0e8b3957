package com.sap.feliz.framework.fragments;

/**
 * Callbacks from FelizFragment's swipe handling. They fire only for swipes beyond a sixth of the
 * wrapper width: onSwipe first, then exactly one of onSwipeLeft or onSwipeRight.
 */
public interface FelizSwipeListener {

    /**
     * Fires when a Swipe motion takes place (left swipe or right swipe)
     */
    public void onSwipe();

    /**
     * Fires when the swipe motion is from right to left
     */
    public void onSwipeLeft();

    /**
     * Fires when the swipe motion is from left to right
     */
    public void onSwipeRight();
}
