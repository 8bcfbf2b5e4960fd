/*
 * Resolves an icon name that has no colon and no image extension to a constant of an enum, which
 * is declared in a fixed Java file looked up across the whole project scope. isApplicable filters
 * the name first, then findIconElement checks each enum class in that file for a field with
 * exactly that name.
 */
package com.telsaria.studio.ui.util.icon.resolver

import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.ui.util.icon.IconPathResolver
import com.intellij.openapi.project.Project
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.search.GlobalSearchScope

class CubaIconPathResolver(
        val searchHelper: SearchHelper,
        val project: Project
) : IconPathResolver {

    override fun findIconElement(iconPath: String): NavigatablePsiElement? {
        val enumClass = searchHelper.findFile(
                IconPathResolver.CUBA_ICON_PATH,
                PsiJavaFile::class.java,
                GlobalSearchScope.allScope(project)
        )
        enumClass?.let {
            it.classes.forEach { aClass ->
                if (aClass.isEnum) {
                    // Passing false skips inherited fields, so only constants declared in the enum
                    // itself can match. The first match returns at once, and null means no enum
                    // had it.
                    aClass.findFieldByName(iconPath, false)?.let {
                        return it
                    }
                }
            }
        }

        return null
    }

    /**
     * For example, "ok" applies, but "a:b" and "x.png" do not.
     */
    override fun isApplicable(iconPath: String): Boolean =
            !iconPath.contains(":") &&
                    !iconPath.endsWith("png") &&
                    !iconPath.endsWith("jpeg") &&
                    !iconPath.endsWith("jpg") &&
                    !iconPath.endsWith("gif") &&
                    !iconPath.endsWith("svg")

}
