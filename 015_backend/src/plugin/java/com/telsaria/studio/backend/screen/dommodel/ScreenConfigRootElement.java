package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

/**
 * DOM model of a screen config file root ("screen-config"): the configs it includes and the screens
 * it registers, in document order.
 */
public interface ScreenConfigRootElement extends DomElement {
    @SubTagList("include")
    List<IncludeItem> getIncludeItems();

    @SubTagList("screen")
    List<ScreenConfigItem> getScreens();

    /**
     * Appends a new "screen" tag after the existing ones.
     */
    @SubTagList("screen")
    ScreenConfigItem addScreen();
}
