/*
 * Resolves image paths that contain a slash to a PSI file, looked up relative to the web theme.
 * findIconElement reads the theme from the web module property and falls back to the default theme
 * when it is blank. It then asks AppIconsLoader for a replacement path. A replacement starting
 * with "font-icon:" goes to the injected font-awesome resolver, and any other path goes to
 * findElement, which tries several candidate locations in a fixed order.
 */
package com.telsaria.studio.ui.util.icon.resolver

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.pm.ThemeManager
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.ui.util.icon.IconPathResolver
import com.telsaria.studio.ui.util.icon.loader.AppIconsLoader
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope

import java.nio.file.InvalidPathException

import org.apache.commons.lang3.StringUtils

class RelativePathResolver(
        val searchHelper: SearchHelper,
        val appPropertiesFacade: AppPropertiesFacade,
        private val fontAwesomePathResolver: IconPathResolver,
        val project: Project
) : IconPathResolver {

    private val log = Logger.getInstance(RelativePathResolver::class.java)
    /**
     * Built once at construction, so every lookup searches the same whole-project scope, libraries
     * included.
     */
    private val searchScope = GlobalSearchScope.allScope(project)

    override fun findIconElement(iconPath: String): NavigatablePsiElement? {
        if (iconPath.startsWith("resource://")) {
            return null
        }

        var themeName = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.web.theme")
        if (StringUtils.isBlank(themeName)) {
            themeName = ThemeManager.getDefaultTheme()
        }

        val replace = AppIconsLoader(project).findReplace(themeName, iconPath)
        return if (replace != null) {
            if (replace.startsWith("font-icon:")) {
                fontAwesomePathResolver.findIconElement(replace)
            } else {
                findElement(themeName, replace)
            }
        } else findElement(themeName, iconPath)
    }

    private fun findElement(themeName: String, iconPath: String): NavigatablePsiElement? =
            try {
                val path = "$themeName/$iconPath"
                // The first hit wins, in this order: the bare path, then "theme/path", then
                // themeFrom and vaadinThemeFrom applied to that combined path. For example, theme
                // "halo" with "icons/a.png" tries "icons/a.png" and then "halo/icons/a.png".
                val psiFile = searchHelper.findFile(iconPath, PsiFile::class.java, searchScope)
                        ?: searchHelper.findFile(path, PsiFile::class.java, searchScope)
                        ?: searchHelper.findFile(IconPathResolver.themeFrom(path), PsiFile::class.java, searchScope)
                        ?: searchHelper.findFile(IconPathResolver.vaadinThemeFrom(path), PsiFile::class.java, searchScope)
                psiFile as NavigatablePsiElement?
            } catch (ex: InvalidPathException) {
                log.warn(ex.message, ex)
                null
            }

    /**
     * For example, "icons/a.png" applies, while "a.png" (no slash) and "icons/a" (no image
     * extension) do not.
     */
    override fun isApplicable(iconPath: String): Boolean =
            iconPath.contains("/") && (iconPath.endsWith("png") ||
                    iconPath.endsWith("jpeg") ||
                    iconPath.endsWith("jpg") ||
                    iconPath.endsWith("gif") ||
                    iconPath.endsWith("svg"))
}
