/*
 * Root of a permission config XML: its specific sub-tag holds the top-level permission tree, and
 * each include tag names another file.
 */
package com.telsaria.studio.backend.model.specificpermission

import com.intellij.util.xml.DomElement
import com.intellij.util.xml.SubTag
import com.intellij.util.xml.SubTagList

interface PermissionConfigRootItem : DomElement {
    @get:SubTag("specific")
    val rootCategory: PermissionOwner

    @get:SubTagList("include")
    val includes: List<PermissionsInclude>
}
