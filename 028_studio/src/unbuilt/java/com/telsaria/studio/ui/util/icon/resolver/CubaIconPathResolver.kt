/*
 * Resolves a bare icon name to a field of an enum class in the Java file at
 * IconPathResolver.CUBA_ICON_PATH. Each enum in that file is searched for a field with exactly
 * that name, ignoring inherited fields, and the first hit is returned. Only paths with no colon
 * and no image extension apply.
 */
package com.telsaria.studio.ui.util.icon.resolver

import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.ui.util.icon.IconPathResolver
import com.intellij.openapi.project.Project
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.search.GlobalSearchScope

class CubaIconPathResolver(val searchHelper: SearchHelper, val project: Project) : IconPathResolver {

    override fun findIconElement(iconPath: String): NavigatablePsiElement? {
        val file = searchHelper.findFile(IconPathResolver.CUBA_ICON_PATH, PsiJavaFile::class.java,
                GlobalSearchScope.allScope(project))
        if (file != null) {
            file.classes.forEach {
                if (it.isEnum) {
                    val field = it.findFieldByName(iconPath, false)
                    if (field != null) {
                        return field as NavigatablePsiElement
                    }
                }
            }
        }
        return null
    }

    override fun isApplicable(iconPath: String): Boolean {
        // Paths with a colon are left to CubaIconsSetPathResolver.
        return !iconPath.contains(":") && !iconPath.endsWith("png") && !iconPath.endsWith("jpeg")
                && !iconPath.endsWith("jpg") && !iconPath.endsWith("gif") && !iconPath.endsWith("svg")
    }
}
