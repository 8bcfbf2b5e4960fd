/*
 * DOM element whose id attribute is read through id and, being annotated NameValue, acts as the
 * element's name.
 */
package com.telsaria.studio.backend.model.specificpermission

import com.intellij.util.xml.Attribute
import com.intellij.util.xml.DomElement
import com.intellij.util.xml.GenericAttributeValue
import com.intellij.util.xml.NameValue

interface IdOwner : DomElement {
    @get:NameValue
    @get:Attribute("id")
    val id: GenericAttributeValue<String>
}
