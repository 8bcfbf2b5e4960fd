/*
 * Callback for tab contents that must react when their tab is selected.
 */
package com.telsaria.studio.ui.projectprops;

public interface SelectableTab {
    void onTabSelected();
}
