package com.telsaria.studio.backend.dom.menu;

import com.telsaria.studio.common.model.MenuScreenItem;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

/**
 * One permission entry: type is parsed into PermissionType, and target stays a plain string.
 */
public interface PermissionElement extends DomElement {
    @Attribute("type")
    GenericAttributeValue<MenuScreenItem.Permission.PermissionType> getType();

    @Attribute("target")
    GenericAttributeValue<String> getTarget();
}
