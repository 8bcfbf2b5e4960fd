/*
 * An include tag of the permission config, whose file attribute holds a referenced file name.
 */
package com.telsaria.studio.backend.model.specificpermission

import com.intellij.util.xml.Attribute
import com.intellij.util.xml.DomElement
import com.intellij.util.xml.GenericAttributeValue

interface PermissionsInclude : DomElement {
    @get:Attribute("file")
    val file: GenericAttributeValue<String>
}
