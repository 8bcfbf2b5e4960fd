/*
 * Reads the project's FontAwesome class through PSI to list font icons, and draws single glyphs as
 * Swing images through IconFontSwing. iconValues parses the code point of each upper-case field
 * and wraps it in CubaFontIconImpl; values and valueOf build on that list. Drawing needs
 * IconFontAwesome registered first, so buildImageIcon keeps one CubaFontAwesomeImpl per project in
 * user data and forces its lazy font. The family name, FontAwesome plus the project name, links
 * the registered font to the DefaultIconCode used for drawing.
 */
package com.telsaria.studio.ui.util.icon.model

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.ui.util.icon.CubaFontIcon
import com.telsaria.studio.ui.util.icon.IconPathResolver.Companion.FONT_ICON_PREFIX
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiClass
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

class CubaFontAwesomeImpl(private val project: Project) : CubaFontAwesome {

    /**
     * Created and registered with IconFontSwing only on first access, so any call that reads
     * iconFont also makes the font available for drawing.
     */
    private val iconFont by lazy {
        IconFontAwesome(project).apply {
            IconFontSwing.register(this)
        }
    }

    fun isValid(): Boolean = iconFont.isValid()

    /**
     * Strips an optional font-icon: prefix before matching, so font-icon:HOME and HOME find the
     * same entry; values calls iconValues on every lookup.
     */
    override fun valueOf(iconPath: String): CubaFontIcon? {
        return values()
                .find {
                    it.name == createPreviewIconName(iconPath)
                }
    }

    fun findFieldByName(path: String): PsiField? {
        val fontAwesome: PsiClass? = getFontAwesome(project)

        return fontAwesome?.findFieldByName(path, false)
    }

    override fun values(): List<CubaFontIcon> {
        return iconValues(project)
    }

    /**
     * Tied to the project through Disposer; after dispose the project reference is null, so
     * isValid is false, the family name is empty and the font stream is empty.
     */
    class IconFontAwesome(private var studioProject: Project?) : Disposable, IconFont {

        init {
            studioProject?.let { Disposer.register(it, this)}
        }

        override fun dispose() {
            studioProject = null
        }

        /**
         * Must equal the family passed to DefaultIconCode in buildImageIcon and CubaImageIcon, or
         * IconFontSwing cannot match this font when drawing.
         */
        override fun getFontFamily(): String {
            return if (isValid()) "FontAwesome${studioProject?.name}" else ""
        }

        fun isValid(): Boolean {
            val project = studioProject
            return project != null && StudioProject.isCubaProjectParsed(project)
        }

        /**
         * Every failure logs a warning and returns an empty stream instead of throwing; when
         * several files share the name, the first match is used.
         */
        override fun getFontInputStream(): InputStream {
            val project= this.studioProject
            if (project == null) {
                LOG.warn("Can`t create FontInputStream, project is disposed")
                return EmptyInputStream.INSTANCE
            }
            if (!StudioProject.isCubaProjectParsed(project)) {
                LOG.warn("Can`t create FontInputStream, Cuba project cannot by parsed")
                return EmptyInputStream.INSTANCE
            }

            val fontByName = SearchHelper.getInstance(project).findFilesByName("fontawesome-webfont.ttf", PsiFile::class.java, GlobalSearchScope.allScope(project))
            if (fontByName.isEmpty()) {
                LOG.warn("Can`t create FontInputStream, fontawesome-webfont not found or null")
                return EmptyInputStream.INSTANCE
            }
            return try {
                val file = fontByName.iterator().next().virtualFile
                file.inputStream
            } catch (e: Exception) {
                LOG.warn("Can`t create FontInputStream, fontawesome-webfont loaded error", e)
                EmptyInputStream.INSTANCE
            }

        }

    }

    companion object {
        private val LOG = Logger.getInstance(CubaFontAwesomeImpl.Companion::class.java)

        private val INSTANCE_KEY = Key.create<CubaFontAwesomeImpl>("CubaFontAwesomeImpl.instance")

        fun buildImageIcon(resource: FontIcon, project: Project): ImageIcon? {
            return if (!DumbService.isDumb(project) && StudioProject.isCubaProjectParsed(project)) {
                buildImageIcon(DefaultIconCode("FontAwesome${project.name}", resource.codepoint.toChar()), project)
            } else {
                null
            }
        }

        /**
         * Returns null in dumb mode, before the project is parsed, when the font is not valid, or
         * when IconFontSwing throws IllegalArgumentException; otherwise the glyph is drawn at size
         * 16 in the theme link color.
         */
        fun buildImageIcon(defaultIconCode: DefaultIconCode, project: Project): ImageIcon? {
            if (!DumbService.isDumb(project) && StudioProject.isCubaProjectParsed(project)) {
                // Calling isValid forces the lazy font, so it is registered before buildImage
                // looks up the family. One instance is kept per project, so it is registered once.
                val fontAwesome = project.getUserData(INSTANCE_KEY)
                        ?: CubaFontAwesomeImpl(project).also { project.putUserData(INSTANCE_KEY, it) }
                if (!fontAwesome.isValid()) {
                    return null
                }
                return try {
                    ImageIcon(IconFontSwing.buildImage(defaultIconCode, 16.0f, JBUI.CurrentTheme.Link.linkColor()))
                } catch (e: IllegalArgumentException) {
                    LOG.warn(e.message, e)
                    null
                }

            }
            return null
        }

        /**
         * Keeps only all-upper-case field names, so HOME stays and Home is dropped. A failure on
         * one field is logged and skipped, and the rest of the list still builds.
         */
        internal fun iconValues(project: Project): List<CubaFontIcon> {
            val fontAwesome = getFontAwesome(project) ?: return emptyList()

            return MetadataUtil.raPsiCached(fontAwesome) {
                fontAwesome.fields
                        .asSequence()
                        .filter { it.name.toUpperCase() == it.name }
                        .mapNotNull {
                            try {
                                val targetFontAwesome = getFontAwesome(project) ?: return@mapNotNull null
                                val iconName = createPreviewIconName(it.name)
                                val moduleIcon = targetFontAwesome.findFieldByName(iconName, false)

                                if (moduleIcon != null) {
                                    // Parses the field's source text, so the field needs a
                                    // parenthesised hex value such as X(0x1234).
                                    val icon = moduleIcon.navigationElement?.text?.let { text -> getCodePoint(text) }

                                    if (icon != null) {
                                        return@mapNotNull CubaFontIconImpl("FontAwesome", icon, iconName)
                                    }
                                }
                                null
                            } catch (e: IllegalArgumentException) {
                                LOG.warn(e.localizedMessage, e)
                                null
                            }

                        }.toMutableList()
            }
        }

        /**
         * font-icon:HOME becomes HOME; any string without the prefix comes back unchanged.
         */
        internal fun createPreviewIconName(iconPath: String): String {
            return if (iconPath.startsWith(FONT_ICON_PREFIX))
                StringUtils.substring(iconPath, FONT_ICON_PREFIX.length)
            else
                iconPath
        }

        internal fun getFontAwesome(project: Project): PsiClass? {
            return MetadataUtil.getPsiClass(FontAwesome::class.java.name, project)
        }

        // Reads the hex code point between the parentheses, skipping its two-character prefix
        private fun getCodePoint(text: String): Int? {
            // For X(0x1234) this gives 0x1234, then 1234, parsed as 4660; no parentheses or a
            // blank value gives null, and bad hex throws NumberFormatException, which iconValues
            // catches per field.
            val substringBetween = StringUtils.substringBetween(text, "(", ")")

            return if (StringUtils.isBlank(substringBetween)) null
            else substringBetween.substring(2).toInt(16)
        }
    }
}
