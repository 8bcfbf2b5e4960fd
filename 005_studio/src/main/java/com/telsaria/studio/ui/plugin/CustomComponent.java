/*
 * Contract a pluggable UI component fulfils: identity, backing class names, icons, property setup.
 */
package com.telsaria.studio.ui.plugin;

public interface CustomComponent {
    String getName();

    String getComponentClassName();

    String getModelClassName();

    void initComponentProperties();

    String getIconsDirectoryPath();
}
