/*
 * Lets a resolver say whether it handles an icon path and find the PSI element that path points
 * to. It also holds constants shared by resolvers: the font-icon prefix, the image extensions, the
 * theme property name and builders for theme paths.
 */
package com.telsaria.studio.ui.util.icon

import com.intellij.psi.NavigatablePsiElement
import java.nio.file.Paths

interface IconPathResolver {

    fun findIconElement(iconPath: String): NavigatablePsiElement?

    fun isApplicable(iconPath: String): Boolean

    companion object {
        const val FONT_ICON_PREFIX = "font-icon:"

        const val PNG = "png"
        const val JPEG = "jpeg"
        const val JPG = "jpg"
        const val GIF = "gif"
        const val SVG = "svg"

        const val CUBA_WEB_THEME_PATH = "cuba.web.theme"
        const val DELIMITER = ":"
        /**
         * Built with Paths so the separator follows the host file system, e.g.
         * com/telsaria/cuba/gui/icons/CubaIcon.java on Unix.
         */
        val CUBA_ICON_PATH: String = Paths.get("com", "telsaria", "cuba", "gui", "icons", "CubaIcon.java").toString()
        /**
         * On Unix, themeFrom("halo") gives themes/halo.
         */
        fun themeFrom(path: String): String = Paths.get("themes", path).toString()
        fun vaadinThemeFrom(path: String): String = Paths.get("VAADIN", "themes", path).toString()
    }
}
