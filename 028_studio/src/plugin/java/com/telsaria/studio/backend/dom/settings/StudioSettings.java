/*
 * Root element of the studio settings file, grouping general settings, functionality entries and
 * database script exclusions under separate child tags.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTag;

public interface StudioSettings extends DomElement {
    @SubTag("settings")
    Settings getSettings();

    @SubTag("functionalitySettings")
    FunctionalitySettings getFunctionalSettings();

    @SubTag("dbScripts")
    DbScriptsSettings getDbScriptsSettings();
}
