/*
 * Resolves image-file icon paths to PSI files for the project's web theme. The theme is the
 * cuba.web.theme property of the web module, or the project's default theme when that is blank.
 * AppIconsLoader may give a theme-specific replacement path: a replacement starting with
 * font-icon: goes to the injected font resolver, and any other path is searched as a file.
 */
package com.telsaria.studio.ui.util.icon.resolver

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.model.StudioProject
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
import org.apache.commons.lang.StringUtils

class RelativePathResolver(
        val searchHelper: SearchHelper,
        val appPropertiesFacade: AppPropertiesFacade,
        private val fontAwesomePathResolver: IconPathResolver,
        val project: Project
) : IconPathResolver {

    private val log = Logger.getInstance(RelativePathResolver::class.java)
    private val searchScope = GlobalSearchScope.allScope(project)

    override fun findIconElement(iconPath: String): NavigatablePsiElement? {
        // A missing property becomes empty, so the blank check below covers both cases.
        var themeName: String = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.web.theme") ?: ""
        if (StringUtils.isBlank(themeName)) {
            themeName = ThemeManager.getDefaultTheme(StudioProject.getInstance(project))
        }

        val replace = AppIconsLoader(project).findReplace(themeName, iconPath)
        return if (replace != null) {
            if (replace.startsWith("font-icon:")) {
                fontAwesomePathResolver.findIconElement(replace)
            } else {
                findElement(themeName, replace)
            }
        } else {
            findElement(themeName, iconPath)
        }
    }

    private fun findElement(themeName: String, iconPath: String): NavigatablePsiElement? {

        // Example: theme halo and icons/a.png give halo/icons/a.png.
        val iconPathWithTheme = themeName + '/' + iconPath
        return try {
            // Tries four paths in order: the path as given, the path under the theme folder, then
            // the themeFrom and vaadinThemeFrom forms of the themed path. The first file found
            // wins.
            searchHelper.findFile(iconPath, PsiFile::class.java, searchScope)
                    ?: searchHelper.findFile(iconPathWithTheme, PsiFile::class.java, searchScope)
                    ?: searchHelper.findFile(IconPathResolver.themeFrom(iconPathWithTheme),
                            PsiFile::class.java, searchScope)
                    ?: searchHelper.findFile(IconPathResolver.vaadinThemeFrom(iconPathWithTheme),
                            PsiFile::class.java, searchScope)
        } catch (e: InvalidPathException) {
            // A malformed path is logged and reported as not found.
            log.warn(e.message, e)
            null
        }
    }

    override fun isApplicable(iconPath: String): Boolean {
        // Example: images/save.png applies, but save.png without a slash does not.
        return iconPath.contains("/")
                && (iconPath.endsWith("png") || iconPath.endsWith("jpeg")
                || iconPath.endsWith("jpg") || iconPath.endsWith("gif")
                || iconPath.endsWith("svg"))
    }
}
