/*
 * Resolves an icon reference to a Swing ImageIcon. The constructor looks up the PSI element for
 * the icon path once, and loadIcon branches on what that element is. A file is read directly. An
 * enum constant has its argument read as a prefixed font icon name, a resource path or a font icon
 * reference, and its own name is used as a fallback. SVG files are transcoded to PNG bytes before
 * being wrapped, and the two font helpers turn any exception into null.
 */
package com.telsaria.studio.intellij.ui.icon

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.ui.sd.layout.model.IconInfo
import com.telsaria.studio.ui.util.icon.loader.CubaIconsLoader
import com.telsaria.studio.ui.util.icon.model.CubaFontAwesomeImpl
import com.telsaria.studio.ui.util.icon.model.CubaIconNavigablePsiElement
import com.telsaria.studio.ui.util.icon.model.CubaImageIcon
import com.telsaria.studio.ui.util.icon.util.EnumIconsSupport
import com.telsaria.studio.ui.util.icon.util.IconsLoaderHelper
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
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
import java.io.ByteArrayOutputStream
import javax.swing.ImageIcon
import org.apache.batik.transcoder.SVGAbstractTranscoder
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.PNGTranscoder
import org.apache.commons.lang.StringUtils
import org.apache.batik.transcoder.TranscoderException

class CubaImageIconLoader(private val cubaIconNavigablePsiElement: CubaIconNavigablePsiElement) : EnumIconsSupport(cubaIconNavigablePsiElement.project) {
    private val log = Logger.getInstance(CubaImageIconLoader::class.java)

    private val iconsLoaderHelper: IconsLoaderHelper = IconsLoaderHelper.getInstance(cubaIconNavigablePsiElement.project)
    /**
     * Resolved once at construction; a null pointer, or a pointer whose element no longer
     * resolves, makes loadIcon return null.
     */
    val psiElement: SmartPsiElementPointer<NavigatablePsiElement>? = cubaIconNavigablePsiElement.find()

    fun loadIcon(): ImageIcon? {
        val element = psiElement?.element
        if (element != null) {
            if (element is PsiFile) {
                val virtualFile = element.virtualFile
                return getIconFromVirtualFile(virtualFile)
            } else if (element is PsiField && element is PsiEnumConstant) {
                // The enum branch passes a key built from the module name, '@' and the icon path,
                // for example 'core@ok', so two loaders with the same module and path supply the
                // same key.
                return MetadataUtil.raPsiCached(element, cubaIconNavigablePsiElement.module.name + "@" + cubaIconNavigablePsiElement.iconPath,
                    Computable {
                        val arg = extractEnumArgument(element)
                        if (StringUtils.isNotBlank(arg)) {
                            // Arguments are checked in order: first the 'font-icon:' prefix, then
                            // whether there is no slash, and finally a slash, which marks a file
                            // path searched within the module scope.
                            if (arg!!.startsWith("font-icon:")) {
                                // For 'font-icon:SAVE' the name passed on is 'SAVE'.
                                val fontIconName = arg.substring("font-icon:".length)
                                return@Computable getFontAwesomeIcon(fontIconName)
                            } else if (!arg.contains("/")) {
                                // Without a slash, a colon marks a font icon reference that is
                                // matched against preview text.
                                if (arg.contains(":")) {
                                    return@Computable getCubaFontIcon(arg)
                                }
                                // A plain word such as 'save' stops here and never reaches the
                                // name-based lookup below.
                                return@Computable null
                            }
                            else {
                                val file = SearchHelper.getInstance(element.getProject())
                                    .findFile(arg,
                                        PsiFile::class.java,
                                        GlobalSearchScope.moduleScope(cubaIconNavigablePsiElement.module))
                                // If no file matches, control falls through to the name-based
                                // lookup, as it does for a blank argument.
                                if (file != null) {
                                    return@Computable getIconFromVirtualFile(file.virtualFile)
                                }
                            }
                        }
                        // Fallback: the constant's own name is tried first as a font icon, then as
                        // an icon path from CubaIconsLoader.
                        val name = element.name!!
                        var icon = getFontAwesomeIcon(name)
                        if (icon == null) {
                            icon = getCubaIcons(cubaIconNavigablePsiElement.project, name)
                        }
                        return@Computable icon
                    })
            } else return null
        } else {
            return null
        }
    }

    /**
     * Loads again on each call, with no caching, then scales the result; getScaledInstance keeps
     * the aspect ratio when width or height is negative.
     */
    fun loadIcon(width: Int, height: Int, hints: Int): ImageIcon? {
        val image = loadIcon()?.image ?: return null
        return ImageIcon(image.getScaledInstance(width, height, hints))
    }

    /**
     * Loads the full icon list on each call and takes the first entry whose iconPath equals the
     * name exactly; an invalid icon gives null.
     */
    private fun getCubaIcons(project: Project, name: String): ImageIcon? {
        val cubaIconsLoader = CubaIconsLoader(project)
        val iconInfoList = cubaIconsLoader.loadIcons()
        val iconInfo = iconInfoList.firstOrNull{ it.iconPath == name }
        return if (iconInfo != null) {
            val theImageIcon: CubaImageIcon = iconsLoaderHelper.createCubaImageIcon(iconInfo)
            if (theImageIcon.isValid) {
                theImageIcon.getImageIcon()
            } else {
                null
            }
        } else {
            return null
        }
    }

    private fun getIconFromVirtualFile(virtualFile: VirtualFile): ImageIcon? {
        // The list carries the result out of the Runnable; it stays empty, which gives null, when
        // SVG transcoding fails.
        val list = mutableListOf<ImageIcon>()
        MetadataUtil.ra(Runnable {
            var icon: ImageIcon

            if (virtualFile.extension == "svg") {
                // SVG files are rendered to PNG first
                try {
                    val svgFile = TranscoderInput(virtualFile.inputStream)
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    val pngFile = TranscoderOutput(byteArrayOutputStream)
                    val transcoder = PNGTranscoder()
                    // Tells Batik which namespace URI the document element uses.
                    transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_DOCUMENT_ELEMENT_NAMESPACE_URI, "http://www.w3.org/2000/svg")
                    // use closes the input stream after transcoding, while the PNG bytes collect
                    // in memory.
                    svgFile.inputStream.use { transcoder.transcode(svgFile, pngFile) }
                    byteArrayOutputStream.flush()
                    icon = ImageIcon(byteArrayOutputStream.toByteArray())
                } catch (e: TranscoderException) {
                    log.warn(e.message, e)
                    return@Runnable
                }

            } else {
                // Non-SVG content goes to ImageIcon as raw bytes, so only formats the Java image
                // toolkit can decode will show.
                icon = ImageIcon(virtualFile.contentsToByteArray())
            }
            list.add(ImageIcon(icon.image))
        })
        return list.firstOrNull()
    }

    private fun getFontAwesomeIcon(name: String): ImageIcon? {
        try {
            val fontAwesome = CubaFontAwesomeImpl(cubaIconNavigablePsiElement.project)
            // valueOf maps the name to a font glyph; an unknown name gives null, and any exception
            // is caught below and also gives null.
            val valueOf = fontAwesome.valueOf(name)

            if (valueOf != null) {
                val theImageIcon = iconsLoaderHelper.createCubaImageIcon(IconInfo(valueOf, name))
                if (theImageIcon.isValid) {
                    return theImageIcon.getImageIcon()
                }
                return null
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }

    private fun getCubaFontIcon(iconPath: String): ImageIcon? {
        try {
            val fontIconClassName = "com.vaadin.server.FontIcon"
            val psiClass = JavaPsiFacadeImpl.getInstance(project).findClass(fontIconClassName, GlobalSearchScope.allScope(project))
            if (psiClass == null) {
                return null
            }
            // Deep search of every inheritor in the whole scope, with anonymous classes excluded.
            val classes = ClassInheritorsSearch.search(psiClass, GlobalSearchScope.allScope(project), true, true, false).findAll()
            for (anInterface in classes) {
                val myClass = when (anInterface) {
                    is PsiClassImpl -> anInterface
                    is ClsClassImpl -> anInterface.sourceMirrorClass as PsiClassImpl
                    else -> null
                }
                if (myClass != null) {
                    val iconInfoList = loadIconsFromClass(myClass)
                    // Matching uses iconPreview, not iconPath.
                    val iconInfo = iconInfoList.firstOrNull { it.iconPreview == iconPath }
                    // The first class holding a match decides the result, even when its icon is
                    // invalid; classes without a match are skipped.
                    return if (iconInfo != null) {
                        val theImageIcon = iconsLoaderHelper.createCubaImageIcon(iconInfo)
                        if (theImageIcon.isValid) {
                            theImageIcon.getImageIcon()
                        } else {
                            null
                        }
                    } else {
                        continue
                    }
                }
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }
}
