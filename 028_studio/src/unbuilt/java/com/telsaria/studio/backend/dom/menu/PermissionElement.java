/*
 * A permission tag with a type attribute converted to Permission.PermissionType and a target
 * string; Permissions holds these as its children.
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
