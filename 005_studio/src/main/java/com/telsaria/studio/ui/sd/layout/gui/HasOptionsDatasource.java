/*
 * Gives the name of a component's options datasource; it is read-only.
 */
package com.telsaria.studio.ui.sd.layout.gui;

public interface HasOptionsDatasource {
    String getOptionsDatasource();
}
