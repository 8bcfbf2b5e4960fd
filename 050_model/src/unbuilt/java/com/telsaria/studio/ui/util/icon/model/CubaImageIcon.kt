/*
 * Resolves the image for a layout icon once, on first access. Font icons are drawn through
 * CubaFontAwesomeImpl, file resources are loaded from their path, and a numeric iconPath is
 * treated as a code point. Any exception leaves the result null.
 */
package com.telsaria.studio.ui.util.icon.model

import com.telsaria.studio.ui.sd.layout.model.IconInfo
import com.intellij.openapi.project.Project
import com.vaadin.server.FileResource
import com.vaadin.server.FontIcon
import javax.swing.ImageIcon
import jiconfont.DefaultIconCode

class CubaImageIcon(iconInfo: IconInfo, project: Project) {
    val imageIcon: ImageIcon? by lazy {
        try {
            val resource = iconInfo.resource
            if (resource is FontIcon) {
                CubaFontAwesomeImpl.buildImageIcon(resource, project)
            } else {
                val iconPath = iconInfo.iconPath
                (if (resource is FileResource) {
                    // The image is loaded straight from the file resource's source path.
                    ImageIcon(resource.sourceFile.path)
                } else if (iconPath != null) {
                    // Reads iconPath as a decimal code point. Values above 0xFFFF produce a
                    // surrogate pair of length 2, which cannot fit the single char that
                    // DefaultIconCode takes, so they give null.
                    val codePoint = String.format("%s", String(Character.toChars(iconPath.toInt())))
                    if (codePoint.length == 1)
                        CubaFontAwesomeImpl.buildImageIcon(DefaultIconCode("FontAwesome${project.name}", codePoint[0]), project)
                    else
                        null
                } else {
                    null
                })?.let {
                    // Wraps the rendered image in a new ImageIcon.
                    ImageIcon(it.image)
                }
            }
        } catch (e: Exception) {
            null
        }

    }
    val isValid: Boolean
        get() = imageIcon != null
}
