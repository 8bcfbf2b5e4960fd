/*
 * Turns an icon reference into a Swing ImageIcon through the PSI element it resolves to. The
 * constructor resolves that element once. loadIcon then reads image files directly; for enum
 * constants it decodes the constant's argument into a font icon, a module image file or a named
 * icon, and caches the result per element and id. The size-limited loadIcon scales oversized icons
 * down. File reads run inside MetadataUtil.ra, and many failure paths end in null rather than an
 * exception.
 */
package com.telsaria.studio.intellij.ui.icon

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.ui.sd.layout.model.IconInfo
import com.telsaria.studio.ui.util.icon.loader.CubaIconsLoader
import com.telsaria.studio.ui.util.icon.model.CubaFontAwesomeImpl
import com.telsaria.studio.ui.util.icon.model.CubaIconNavigablePsiElement
import com.telsaria.studio.ui.util.icon.util.EnumIconsSupport
import com.telsaria.studio.ui.util.icon.util.IconsLoaderHelper
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiEnumConstant
import com.intellij.psi.PsiField
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.impl.JavaPsiFacadeImpl
import com.intellij.psi.impl.compiled.ClsClassImpl
import com.intellij.psi.impl.source.PsiClassImpl
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ClassInheritorsSearch
import com.intellij.util.SVGLoader
import com.intellij.util.ui.JBImageIcon
import com.vaadin.server.FontIcon
import org.apache.commons.lang3.StringUtils
import java.awt.Image
import java.io.IOException
import javax.swing.ImageIcon

class CubaImageIconLoader(private val cubaIconNavigablePsiElement: CubaIconNavigablePsiElement) {
    /**
     * A smart pointer whose element may no longer be available later; in that case loadIcon
     * returns null.
     */
    val psiElement: SmartPsiElementPointer<NavigatablePsiElement>?

    init {
        psiElement = cubaIconNavigablePsiElement.find()
    }

    fun loadIcon(): ImageIcon? {
        return psiElement?.element?.let { psiElement ->
            when (psiElement) {
                is PsiFile -> {
                    getIconFromVirtualFile(psiElement.virtualFile)
                }
                is PsiEnumConstant -> {
                    // The cache id joins the module name and the icon path, so module "app" and
                    // path "x" give "app@x".
                    loadEnumIcon(psiElement, cubaIconNavigablePsiElement.module, "${cubaIconNavigablePsiElement.module.name}@${cubaIconNavigablePsiElement.iconPath}")
                }
                else -> {
                    null
                }
            }
        }
    }

    fun loadIcon(width: Int, height: Int, hints: Int): ImageIcon? {
        return loadIcon()?.let { imageIcon ->
            val height1 = imageIcon.iconHeight
            val width1 = imageIcon.iconWidth
            // Scaling happens only when a side exceeds its limit, and each side is clamped on its
            // own. A 40×10 icon with a 20×20 limit becomes 20×10, so the aspect ratio is not kept.
            if (width1 > width || height1 > height) {
                imageIcon.image?.let { image ->
                    ImageIcon(image.getScaledInstance(
                            if (width1 < width) width1 else width,
                            if (height1 < height) height1 else height,
                            hints))
                }
            } else {
                // Icons that already fit are returned as they are and are never enlarged.
                imageIcon
            }
        }
    }

    companion object {
        internal val LOG = Logger.getInstance(CubaImageIconLoader::class.java)

        internal fun loadEnumIcon(psiElement: PsiField,
                                  module: Module,
                                  id: String
        ): ImageIcon? {
            // The computed icon is cached under this element and id.
            return MetadataUtil.raPsiCached(psiElement, id) {
                val iconName = EnumIconsSupport.extractEnumArgument(psiElement)
                if (StringUtils.isNotBlank(iconName)) {
                    // The order of checks matters. "font-icon:SAVE" goes to the font-awesome
                    // lookup as "SAVE", a value with both "/" and ":" is treated as a file path,
                    // and only the remaining values containing ":" reach getCubaFontIcon.
                    if (iconName.startsWith("font-icon:")) {
                        return@raPsiCached getFontAwesomeIcon(psiElement.project, iconName.substring("font-icon:".length))
                    } else if (iconName.contains("/")) {
                        val file = SearchHelper.getInstance(psiElement.project)
                                .findFile(iconName, PsiFile::class.java, GlobalSearchScope.moduleScope(module))
                        // When no file is found, control falls through to the lookup by constant
                        // name below.
                        if (file != null) {
                            return@raPsiCached getIconFromVirtualFile(file.virtualFile)
                        }
                    } else if (iconName.contains(":")) {
                        return@raPsiCached getCubaFontIcon(psiElement.project, iconName)
                    } else {
                        // A non-blank argument with neither "/" nor ":" gives null and skips the
                        // name fallback.
                        return@raPsiCached null
                    }
                }
                // no usable argument: look the icon up by the constant's name
                val name = psiElement.name
                // Reached for a blank argument or a missing file: font-awesome is tried first,
                // then an icon whose iconPath equals the name.
                getFontAwesomeIcon(psiElement.project, name) ?: getCubaIcons(psiElement.project, name)
            } as ImageIcon?
        }

        internal fun getIconFromVirtualFile(virtualFile: VirtualFile): ImageIcon? {
            // The list carries the result out of the ra block; it stays empty if the SVG failed to
            // load.
            val icons = arrayListOf<ImageIcon>()
            MetadataUtil.ra {
                val icon = if ("svg" == virtualFile.extension) {
                    try {
                        // The SVG is rendered at scale 1; an IOException is logged and no icon is
                        // produced.
                        JBImageIcon(virtualFile.inputStream.use { SVGLoader.load(null, it, 1f) } as Image)
                    } catch (e: IOException) {
                        LOG.warn(e.message, e)
                        return@ra
                    }
                } else {
                    ImageIcon(virtualFile.contentsToByteArray())
                }
                // Both branches are rewrapped as a plain ImageIcon of the loaded image.
                icons.add(ImageIcon(icon.image))
            }
            return icons.firstOrNull()
        }

        private fun getCubaIcons(project: Project, name: String): ImageIcon? {
            // The whole icon list is loaded again on every call.
            val loadIcons = CubaIconsLoader(project).loadIcons()
            val iconPsi = loadIcons.firstOrNull { it.iconPath == name }
            return iconPsi?.let {
                val icon = IconsLoaderHelper.getInstance(project).createCubaImageIcon(it)
                // An icon that is not valid gives null.
                if (icon.isValid) icon.imageIcon else null
            }
        }

        private fun getFontAwesomeIcon(project: Project, name: String): ImageIcon? {
            // An IllegalArgumentException from the name lookup or from icon creation yields null.
            return try {
                val icon = CubaFontAwesomeImpl(project).valueOf(name)
                val createCubaImageIcon = IconsLoaderHelper.getInstance(project).createCubaImageIcon(IconInfo(icon as FontIcon, name))
                if (createCubaImageIcon.isValid) createCubaImageIcon.imageIcon else null
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        private fun getCubaFontIcon(project: Project, iconPath: String): ImageIcon? {
            return try {
                // Without a FontIcon class in the project's scope there is nothing to search.
                val pc = JavaPsiFacadeImpl.getInstance(project).findClass("com.vaadin.server.FontIcon", GlobalSearchScope.allScope(project))
                ?: return null

                // The search finds inheritors at any depth and leaves out anonymous classes.
                val collection = ClassInheritorsSearch.search(pc, GlobalSearchScope.allScope(project), true, true, false).findAll()
                for (pc1 in collection) {
                    // Compiled classes are used only through a source mirror of type PsiClassImpl;
                    // all other classes are skipped.
                    val m = when (pc1) {
                        is PsiClassImpl -> pc1
                        is ClsClassImpl -> pc1.sourceMirrorClass as? PsiClassImpl
                        else -> null
                    } ?: continue
                    val list = EnumIconsSupport.loadIconsFromClass(m)
                    // The first class holding a matching iconPreview ends the search, even when
                    // its icon is not valid.
                    list.firstOrNull { it.iconPreview == iconPath }?.let {
                        val createCubaImageIcon = IconsLoaderHelper.getInstance(project).createCubaImageIcon(it)
                        return if (createCubaImageIcon.isValid) createCubaImageIcon.imageIcon else null
                    }
                }
                null
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
