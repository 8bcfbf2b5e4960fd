/*
 * Maps a settings root element to two typed DOM children, read from the "settings" and
 * "functionalitySettings" sub-tags.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTag;

public interface StudioSettings extends DomElement {

    @SubTag("settings")
    Settings getSettings();

    @SubTag("functionalitySettings")
    FunctionalitySettings getFunctionalSettings();
}
