/*
 * Chooses which tab SearchWindow opens on and focuses: search or history.
 */
package com.telsaria.studio.ui.app;

public enum SearchMode {
    SEARCH,
    HISTORY
}
