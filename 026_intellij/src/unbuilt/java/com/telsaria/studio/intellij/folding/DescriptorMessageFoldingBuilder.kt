/*
 * Turns on the inherited XML message folding for window descriptor files when the project's
 * foldDescriptors setting is on. The same setting decides whether those regions start collapsed.
 */
package com.telsaria.studio.intellij.folding

import com.telsaria.studio.backend.config.PluginProjectConfig
import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.util.XmlHelper
import com.intellij.lang.ASTNode
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlFile

open class DescriptorMessageFoldingBuilder : XmlMessageFoldingBuilder() {

    override fun isEnabled(xmlFile: XmlFile?): Boolean {
        xmlFile ?: return false
        val tag = xmlFile.rootTag ?: return false

        val namespace = XmlHelper.getNamespace(xmlFile)

        // The namespace must be one that CubaWindows.isWindowNamespace accepts.
        if (!CubaWindows.isWindowNamespace(namespace))
            return false

        val project = tag.project

        if (!isFoldingInDescriptorsEnabled(project))
            return false

        return true
    }

    private fun isFoldingInDescriptorsEnabled(project: Project): Boolean {
        return PluginProjectConfig.getInstance(project).state.foldDescriptors
    }

    /**
     * Regions start collapsed only while the setting is on, and a node without a PSI element or
     * project stays expanded.
     */
    override fun isCollapsedByDefault(node: ASTNode): Boolean {
        val psiElement = node.psi ?: return false
        val project = psiElement.project ?: return false
        return isFoldingInDescriptorsEnabled(project)
    }
}
