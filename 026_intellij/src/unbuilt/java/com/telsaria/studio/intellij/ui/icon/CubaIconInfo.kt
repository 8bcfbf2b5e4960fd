/*
 * Wraps an IconInfo together with a loader that finds its image in the given project and module.
 * The image is loaded at most once, and scaled copies are handed out on request.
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
    /**
     * Constructing the loader already resolves the PSI element for the icon path.
     */
    private val imageIconLoader = CubaImageIconLoader(CubaIconNavigablePsiElement(iconInfo.iconPath, project, module))
    /**
     * lazy defers the load until the first loadIcon call and keeps its result, null included.
     */
    private val icon: ImageIcon? by lazy { imageIconLoader.loadIcon() }

    val iconPath: String? get() = iconInfo.iconPath
    val iconPreview: String get() = iconInfo.iconPreview

    fun loadIcon(width: Int, height: Int, hints: Int): Icon? {
        // Each call builds a new ImageIcon of exactly width by height with the given AWT hints, or
        // returns null when loading failed.
        return icon?.image?.let { ImageIcon(it.getScaledInstance(width, height, hints)) }
    }
}
