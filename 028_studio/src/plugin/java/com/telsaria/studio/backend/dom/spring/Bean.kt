/*
 * Maps a Spring XML bean tag to a DOM element whose id and class attributes are read as typed
 * values.
 */
package com.telsaria.studio.backend.dom.spring

import com.intellij.util.xml.Attribute
import com.intellij.util.xml.DomElement
import com.intellij.util.xml.GenericAttributeValue

interface Bean : DomElement {
    @Attribute("id")
    fun getId(): GenericAttributeValue<String>
    @Attribute("class")
    fun getClassFqn(): GenericAttributeValue<String>
}
