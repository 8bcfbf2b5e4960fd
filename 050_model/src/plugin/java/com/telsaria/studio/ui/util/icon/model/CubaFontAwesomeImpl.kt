/*
 * Provides the FontAwesome icon set to the plugin UI. It lists the icons by reading code points
 * from the upper-case fields of the FontAwesome class in the project's PSI, and it renders single
 * glyphs as Swing images. Rendering needs the font file to be registered with IconFontSwing first.
 * That happens through the lazily created IconFontAwesome, which loads the font file from the
 * project and stops working once the project is disposed. Every entry point returns null or an
 * empty result while indexing is running or the CUBA project is not parsed.
 */
package com.telsaria.studio.ui.util.icon.model

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.ui.util.icon.CubaFontIcon
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiField
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.ui.JBUI
import com.vaadin.server.FontAwesome
import com.vaadin.server.FontIcon
import java.io.InputStream
import javax.swing.ImageIcon
import jiconfont.DefaultIconCode
import jiconfont.IconFont
import jiconfont.swing.IconFontSwing
import org.apache.commons.lang3.StringUtils
import org.apache.http.impl.io.EmptyInputStream

class CubaFontAwesomeImpl(private val project: Project) : CubaFontAwesome{
    companion object {
        private val LOG = Logger.getInstance(CubaFontAwesomeImpl.Companion::class.java)

        private val INSTANCE_KEY = Key.create<CubaFontAwesomeImpl>("CubaFontAwesomeImpl.instance")

        /**
         * Uses the font family "FontAwesome<project name>", the same name that
         * IconFontAwesome.getFontFamily reports, so IconFontSwing matches this glyph to the font
         * registered for this project.
         */
        fun buildImageIcon(resource: FontIcon, project: Project): ImageIcon? {
            if (DumbService.isDumb(project) || !StudioProject.isCubaProjectParsed(project))
                return null

            return buildImageIcon(DefaultIconCode("FontAwesome${project.name}", resource.codepoint.toChar()), project)
        }

        fun buildImageIcon(defaultIconCode: DefaultIconCode, project: Project): ImageIcon? {
            if (DumbService.isDumb(project) || !StudioProject.isCubaProjectParsed(project))
                return null

            // One instance is kept per project so that its lazy iconFont registers the font with
            // IconFontSwing once, before buildImage needs it.
            val fontAwesome = project.getUserData(INSTANCE_KEY)
                ?: CubaFontAwesomeImpl(project).also { project.putUserData(INSTANCE_KEY, it) }
            // Calling isValid forces the lazy iconFont to be created, which registers the font
            // before buildImage runs.
            if (!fontAwesome.isValid())
                return null

            return try {
                // Renders a 16-point glyph in the theme's link colour. A glyph that cannot be
                // drawn throws IllegalArgumentException, which is logged and returned as null.
                ImageIcon(IconFontSwing.buildImage(defaultIconCode, 16F, JBUI.CurrentTheme.Link.linkColor()))
            } catch (e: IllegalArgumentException) {
                LOG.warn(e.message, e)
                null
            }
        }

        internal fun iconValues(project: Project): List<CubaFontIcon> {
            val fontAwesome = getFontAwesome(project) ?: return emptyList()

            // The list is built inside MetadataUtil.raPsiCached, keyed on the FontAwesome PSI
            // class, so it is not rebuilt by scanning fields on every call.
            return MetadataUtil.raPsiCached(fontAwesome) {
                mutableListOf<CubaFontIconImpl>().apply {
                    // icon constants are the upper-case fields of FontAwesome
                    fontAwesome.fields.filter { it.name.toUpperCase() == it.name }.mapNotNullTo(this) { field ->
                        try {
                            val fontAwesomeClass = getFontAwesome(project) ?: return@mapNotNullTo null
                            val previewName = createPreviewIconName(field.name)
                            val fieldByName = fontAwesomeClass.findFieldByName(previewName, false)
                            fieldByName?.navigationElement?.text?.let {
                                // A field whose declaration has no parenthesised value is skipped.
                                // A value that is not valid hex throws NumberFormatException,
                                // which is an IllegalArgumentException, so the catch below logs it
                                // and the field is dropped.
                                val codePoint = getCodePoint(it) ?: return@mapNotNullTo null
                                return@mapNotNullTo CubaFontIconImpl("FontAwesome", codePoint, previewName)
                            }
                        } catch(e: IllegalArgumentException) {
                            LOG.warn(e.localizedMessage, e)
                        }

                        null
                    }
                }
            }
        }

        internal fun createPreviewIconName(iconPath: String): String {
            // "font-icon:" is 10 characters long, so "font-icon:ANCHOR" becomes "ANCHOR". Any
            // other input is returned unchanged.
            return if (iconPath.startsWith("font-icon:")) StringUtils.substring(iconPath, 10) else iconPath
        }

        internal fun getFontAwesome(project: Project) = MetadataUtil.getPsiClass(FontAwesome::class.java.name, project)

        // reads the hex code point written as "(0x....)" in the field declaration
        internal fun getCodePoint(text: String): Int? {
            val substringBetween = StringUtils.substringBetween(text, "(", ")")

            if (StringUtils.isBlank(substringBetween))
                return null

            // Drops the two-character "0x" prefix and parses the rest as base 16. For example,
            // "(0x41)" gives "0x41", then "41", then 65.
            return substringBetween.substring(2).toInt(16)
        }
    }

    /**
     * Created on first use and registered with IconFontSwing only once for each instance.
     */
    private val iconFont: IconFontAwesome by lazy {
        IconFontAwesome(project).apply {
            IconFontSwing.register(this)
        }
    }

    class IconFontAwesome(studioProject : Project?) : Disposable, IconFont {
        private var studioProject: Project? = studioProject

        init {
            if (studioProject != null)
                // Ties this font to the project's lifetime so that dispose runs when the project
                // closes.
                Disposer.register(studioProject, this)

        }

        override fun dispose() {
            // Clearing the project makes isValid false, so getFontFamily returns an empty string
            // and getFontInputStream returns an empty stream.
            studioProject = null
        }

        override fun getFontFamily(): String {
            return if (isValid) {
            "FontAwesome${studioProject?.name}"
            } else {
                ""
            }
        }

        val isValid: Boolean
            get() {
                return studioProject != null && StudioProject.isCubaProjectParsed(studioProject!!)

            }

        override fun getFontInputStream(): InputStream {
            if (studioProject == null) {
                LOG.warn("Can`t create FontInputStream, project is disposed")
                return EmptyInputStream.INSTANCE
            } else if (!StudioProject.isCubaProjectParsed(studioProject!!)) {
                LOG.warn("Can`t create FontInputStream, Cuba project cannot by parsed")
                return EmptyInputStream.INSTANCE
            } else {
                // Searches all scope, including libraries, for the font file. When several files
                // match, the first one found is used.
                val psiFiles = SearchHelper.getInstance(studioProject!!).findFilesByName("fontawesome-webfont.ttf", PsiFile::class.java, GlobalSearchScope.allScope(studioProject!!))

                if (psiFiles.isEmpty()) {
                    LOG.warn("Can`t create FontInputStream, fontawesome-webfont not found or null")
                    return EmptyInputStream.INSTANCE
                } else {
                    try {
                        return psiFiles.iterator().next().virtualFile.inputStream
                    } catch (e: java.lang.Exception) {
                        LOG.warn("Can`t create FontInputStream, fontawesome-webfont loaded error", e)
                        return EmptyInputStream.INSTANCE
                    }
                }
            }
        }
    }

    fun isValid(): Boolean {
        return iconFont.isValid
    }

    override fun valueOf(iconPath: String): CubaFontIcon? {
        // Both the stored names and iconPath are normalised without the "font-icon:" prefix. The
        // lookup is a linear scan over the cached list.
        return values().firstOrNull { it.name == createPreviewIconName(iconPath) }
    }

    fun findFieldByName(path: String): PsiField? {
        val pc = getFontAwesome(project)
        return pc?.findFieldByName(path, false)
    }

    override fun values(): List<CubaFontIcon> {
        // Returns an empty list when the FontAwesome class cannot be resolved in the project.
        return iconValues(project)
    }
}
