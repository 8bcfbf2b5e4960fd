package com.telsaria.studio.ui;

/**
 * Receives the item id of the checked tree node, which is never null.
 */
public interface CheckListener {

    /**
     * item - it the component which was checked
     */
    void onItemChecked(Object item);

}
