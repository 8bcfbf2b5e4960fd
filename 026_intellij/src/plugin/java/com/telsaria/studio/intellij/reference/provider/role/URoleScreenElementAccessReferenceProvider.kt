package com.telsaria.studio.intellij.reference.provider.role

import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiReferenceBase

// matches "component[innerComponent]"
private val INNER_COMPONENT_PATTERN = """(.+?)\[(.+?)]""".toRegex()
// matches "component<action>"
private val COMPONENT_ACTION_PATTERN = """(.+?)<(.+?)>""".toRegex()

/**
 * Lets reference code reach the project through the referenced element.
 */
private val PsiReferenceBase<*>.project: Project
    get() = element.project

/**
 * A single instance, shared by all code in this file.
 */
private val windowDescriptorElementSearch: WindowDescriptorElementSearch = WindowDescriptorElementSearch()
