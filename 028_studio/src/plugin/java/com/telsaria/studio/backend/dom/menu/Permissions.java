/*
 * Container tag under a menu item that lists its permission children and appends new ones under
 * the same tag name.
 */
package com.telsaria.studio.backend.dom.menu;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface Permissions extends DomElement{

    @SubTagList("permission")
    List<PermissionElement> getPermissions();

    @SubTagList("permission")
    PermissionElement addPermission();
}
