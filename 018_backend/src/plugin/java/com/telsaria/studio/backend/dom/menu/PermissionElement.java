/*
 * Maps an XML permission tag onto the IntelliJ DOM model: its type attribute is converted to a
 * Permission.PermissionType value, and its target stays a plain string.
 */
package com.telsaria.studio.backend.dom.menu;

import com.telsaria.studio.backend.model.menu.Permission;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

public interface PermissionElement extends DomElement {
    @Attribute("type")
    GenericAttributeValue<Permission.PermissionType> getType();

    @Attribute("target")
    GenericAttributeValue<String> getTarget();
}
