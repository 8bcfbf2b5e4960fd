/*
 * Declares the contract for resolvers that check whether an icon path applies to them and find its
 * navigable PSI element, plus shared constants for font icons, image extensions and theme
 * locations.
 */
package com.telsaria.studio.ui.util.icon

import com.intellij.psi.NavigatablePsiElement
import java.nio.file.Path
import java.nio.file.Paths

interface IconPathResolver {

    fun isApplicable(iconPath: String): Boolean

    fun findIconElement(iconPath: String): NavigatablePsiElement?

    companion object {
        val CUBA_ICON_PATH: Path = Paths.get("com", "telsaria", "cuba", "gui", "icons", "CubaIcon.java")

        const val FONT_ICON_PREFIX: String = "font-icon:"

        const val PNG: String = "png"

        const val JPEG: String = "jpeg"

        const val JPG: String = "jpg"

        const val GIF: String = "gif"

        const val SVG: String = "svg"

        const val CUBA_WEB_THEME_PATH: String = "cuba.web.theme"

        const val DELIMITER: String= ":"

        // Both helpers join parts with the platform separator, so themeFrom("halo") gives
        // themes/halo on Unix and themes\halo on Windows.
        fun themeFrom(path: String): String = Paths.get("themes", path).toString()

        fun vaadinThemeFrom(path: String): String = Paths.get("VAADIN", "themes", path).toString()
    }

}
