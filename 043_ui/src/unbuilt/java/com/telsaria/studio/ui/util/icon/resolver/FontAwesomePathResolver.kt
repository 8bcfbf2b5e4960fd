/*
 * Resolves icon paths that EnumIconsSupport.isFontAwesome accepts to a field of
 * CubaFontAwesomeImpl.
 */
package com.telsaria.studio.ui.util.icon.resolver

import com.telsaria.studio.ui.util.icon.IconPathResolver
import com.telsaria.studio.ui.util.icon.model.CubaFontAwesomeImpl
import com.telsaria.studio.ui.util.icon.util.EnumIconsSupport
import com.intellij.openapi.project.Project
import com.intellij.psi.NavigatablePsiElement

class FontAwesomePathResolver(
        val project: Project
) : IconPathResolver {

    /**
     * substring(10) drops the ten characters of a "font-icon:" prefix before looking up the field
     * name. A path shorter than ten characters throws StringIndexOutOfBoundsException.
     */
    override fun findIconElement(iconPath: String): NavigatablePsiElement? =
            CubaFontAwesomeImpl(project).findFieldByName(iconPath.substring(10))

    override fun isApplicable(iconPath: String): Boolean =
            EnumIconsSupport.isFontAwesome(iconPath)
}
