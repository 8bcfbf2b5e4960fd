/*
 * Resolves a "set:name" icon path to the enum constant that declares it, by scanning every enum
 * class in the icon enums the helper finds for the module. A constant matches when the argument
 * extracted from it equals the whole icon path. Only paths with a colon and no image extension are
 * accepted.
 */
package com.telsaria.studio.ui.util.icon.resolver

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.ui.util.icon.IconPathResolver
import com.telsaria.studio.ui.util.icon.util.EnumIconsSupport
import com.telsaria.studio.ui.util.icon.util.IconsLoaderHelper
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.NavigatablePsiElement

class CubaIconsSetPathResolver(
        private val iconsLoaderHelper: IconsLoaderHelper,
        val module: Module,
        val project: Project
) : EnumIconsSupport(project), IconPathResolver {

    override fun findIconElement(iconPath: String): NavigatablePsiElement? {
        iconsLoaderHelper.findIconEnums(module).forEach {
            it.classes.forEach {
                if (it.isEnum) {
                    MetadataUtil.getEnumConstants(it).forEach {
                        // The first match wins: this return is non-local and leaves all three
                        // inline loops and the method at once.
                        if (extractEnumArgument(it) == iconPath) {
                            return it as NavigatablePsiElement
                        }
                    }
                }
            }
        }
        return null
    }

    override fun isApplicable(iconPath: String): Boolean {
        // Example: "font-icon:CHECK" also passes, since it has a colon and no image extension.
        return iconPath.contains(":") && !iconPath.endsWith("png") && !iconPath.endsWith("jpeg")
                && !iconPath.endsWith("jpg") && !iconPath.endsWith("gif") && !iconPath.endsWith("svg")
    }
}
