/*
 * Wraps an IconInfo for display, loading its image at most once through a CubaImageIconLoader and
 * returning scaled copies on request.
 */
package com.telsaria.studio.intellij.ui.icon

import com.telsaria.studio.ui.sd.layout.model.IconInfo
import com.telsaria.studio.ui.util.icon.model.CubaIconNavigablePsiElement
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.ImageIcon

class CubaIconInfo(
    private val iconInfo: IconInfo,
    project: Project,
    module: Module
) {
    private val imageIconLoader = CubaImageIconLoader(
        CubaIconNavigablePsiElement(iconInfo.iconPath, project, module)
    )

    /**
     * Lazy, so the loader runs only on first use; a null result is also kept, and later calls
     * reuse it instead of retrying.
     */
    private val icon: ImageIcon? by lazy {
        imageIconLoader.loadIcon()
    }

    val iconPath: String?
        get() = iconInfo.iconPath

    val iconPreview: String
        get() = iconInfo.iconPreview

    fun loadIcon(width: Int, height: Int, hints: Int): Icon? {
        val image = icon?.image ?: return null
        return ImageIcon(image.getScaledInstance(width, height, hints))
    }
}
