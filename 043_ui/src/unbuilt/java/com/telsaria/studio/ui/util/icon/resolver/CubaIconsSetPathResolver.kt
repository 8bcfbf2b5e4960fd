/*
 * Resolves icon names that contain a colon but have no image extension to an enum constant from
 * the icon enums that the loader helper finds for the module. findIconElement flattens those files
 * into enum classes and then into their constants. It returns the first constant whose extracted
 * enum argument equals the whole icon path.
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
) : IconPathResolver {

    override fun findIconElement(iconPath: String): NavigatablePsiElement? {
        val enums = iconsLoaderHelper.findIconEnums(module)
        // Nulls are dropped at each stage. When several constants share an argument, the order of
        // the found enums decides which one is returned, and null means none matched.
        return enums.filterNotNull()
                .flatMap { it.classes.toList() }
                .filterNotNull()
                .filter { it.isEnum }
                .flatMap { MetadataUtil.getEnumConstants(it) }
                .filterNotNull()
                .firstOrNull { EnumIconsSupport.extractEnumArgument(it) == iconPath }
    }

    override fun isApplicable(iconPath: String): Boolean =
            iconPath.contains(":") &&
                    !iconPath.endsWith("png") &&
                    !iconPath.endsWith("jpeg") &&
                    !iconPath.endsWith("jpg") &&
                    !iconPath.endsWith("gif") &&
                    !iconPath.endsWith("svg")

}
