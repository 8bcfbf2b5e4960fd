/*
 * Resolves font-icon paths to a field of the CubaFontAwesomeImpl model, named by whatever follows
 * the prefix.
 */
package com.telsaria.studio.ui.util.icon.resolver

import com.telsaria.studio.ui.util.icon.IconPathResolver
import com.telsaria.studio.ui.util.icon.model.CubaFontAwesomeImpl
import com.telsaria.studio.ui.util.icon.util.EnumIconsSupport
import com.intellij.openapi.project.Project
import com.intellij.psi.NavigatablePsiElement

class FontAwesomePathResolver(project: Project) : EnumIconsSupport(project), IconPathResolver {

    override fun findIconElement(iconPath: String): NavigatablePsiElement? {
        // The prefix is cut by length only, so "font-icon:CHECK" looks up CHECK.
        return CubaFontAwesomeImpl(project).findFieldByName(iconPath.substring("font-icon:".length))
    }

    override fun isApplicable(iconPath: String): Boolean = iconPath.isFontAwesome()
}
