/*
 * Turns on the inherited XML message folding only for files that have a root tag and a namespace
 * equal to the menu schema URI.
 */
package com.telsaria.studio.intellij.folding

import com.telsaria.studio.backend.util.XmlHelper
import com.intellij.psi.xml.XmlFile

class MenuMessageFoldingBuilder : XmlMessageFoldingBuilder() {

    override fun isEnabled(xmlFile: XmlFile?): Boolean {
        xmlFile ?: return false
        xmlFile.rootTag ?: return false

        val namespace = XmlHelper.getNamespace(xmlFile)
        if (!namespace.equals("http://schemas.telsaria.com/cuba/menu.xsd"))
            return false

        return true
    }
}
