package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

/**
 * DOM model of a screens config file root: its included configs and its registered screens.
 */
public interface ScreenConfigRootElement extends DomElement {
    @SubTagList("include")
    List<IncludeItem> getIncludeItems();

    @SubTagList("screen")
    List<ScreenConfigItem> getScreens();

    /**
     * Appends a new "screen" entry.
     */
    @SubTagList("screen")
    ScreenConfigItem addScreen();
}
