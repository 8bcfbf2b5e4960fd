/*
 * Maps the functionalitySettings tag, whose entries are child tags also named
 * functionalitySettings, each read as a FunctionalityItem.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface FunctionalitySettings extends DomElement {
    @SubTagList("functionalitySettings")
    List<FunctionalityItem> getFunctionalityItems();
}
