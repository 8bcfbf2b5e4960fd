/*
 * Lazily turns an IconInfo into a Swing ImageIcon: font icons are drawn through
 * CubaFontAwesomeImpl, file resources are loaded from disk, and any other iconPath is read as a
 * numeric code point.
 */
package com.telsaria.studio.ui.util.icon.model

import com.telsaria.studio.ui.sd.layout.model.IconInfo
import com.intellij.openapi.project.Project
import com.vaadin.server.FileResource
import com.vaadin.server.FontIcon
import javax.swing.ImageIcon
import jiconfont.DefaultIconCode

class CubaImageIcon(iconInfo: IconInfo, project: Project) {

    val imageIcon by lazy {
        try {
            val resource = iconInfo.resource
            return@lazy when (resource) {
                is FontIcon -> return@lazy CubaFontAwesomeImpl.buildImageIcon(resource, project)
                is FileResource -> ImageIcon(resource.sourceFile.path)
                else -> {
                    val imagePath = iconInfo.iconPath
                    // A code point such as 61440 fits in one char and is drawn; one above 65535
                    // becomes two chars and gives null.
                    imagePath?.toInt()?.let { iconCode ->
                        val fontAwesomeStr: String = String.format("%s", String(intArrayOf(iconCode), 0, 1))
                        if (fontAwesomeStr.length == 1) {
                            CubaFontAwesomeImpl.buildImageIcon(DefaultIconCode("FontAwesome${project.name}", fontAwesomeStr.toCharArray()[0]), project)
                        } else {
                            null
                        }
                    }
                }
            }?.let { ImageIcon(it.image) }

        } catch (e: Exception) {
            // Any exception, such as a non-numeric iconPath, leaves imageIcon null, which makes
            // isValid false.
            null
        }
    }

    val isValid get() = imageIcon != null

}
