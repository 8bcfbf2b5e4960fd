package com.telsaria.studio.ui.attribute;

/**
 * Told when a refresh has finished and when one is asked for.
 */
public interface RefreshListener {
    void onRefresh();

    void onRefreshRequested();
}
