/*
 * Models the root beans tag, listing each nested bean sub-tag as a Bean.
 */
package com.telsaria.studio.backend.dom.spring

import com.intellij.util.xml.DomElement
import com.intellij.util.xml.SubTagList

interface Beans : DomElement {
    @SubTagList("bean")
    fun getBeans(): List<Bean>
}
