/*
 * Declares a single callback, openingFocus, for project properties panels.
 */
package com.telsaria.studio.ui.pm;

public interface ProjectPropertiesPanel {

    void openingFocus();

}
