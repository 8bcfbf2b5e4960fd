/*
 * Every DB scripts page tab must implement this; tab changes cast to it.
 */
package com.telsaria.studio.ui.dbupdates;

public interface DbUpdateDesignPanel {

    void openingFocus();
}
