/*
 * Models the app-component root: one dependsOn string attribute plus repeated module children.
 */
package com.telsaria.studio.backend.dom.appcomponent;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface AppComponentItem extends DomElement {

    @Attribute("dependsOn")
    GenericAttributeValue<String> getDependsOn();

    @SubTagList("module")
    List<ModuleItem> getModules();
    /**
     * Appends a new module tag after the existing ones, so the next getModules call includes it.
     */
    @SubTagList("module")
    ModuleItem addModule();
}
