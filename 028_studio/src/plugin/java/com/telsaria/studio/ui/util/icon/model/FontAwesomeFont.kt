/*
 * Loads the FontAwesome TrueType file found in the project and caches it as a 16 pt plain font.
 * getFont searches all scopes for the file by name and reads the first match. It stores the result
 * in an atomic reference, and while that result is null a later call searches again. A missing
 * file or a read error is only logged.
 */
package com.telsaria.studio.ui.util.icon.model

import com.telsaria.studio.backend.util.SearchHelper
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import java.awt.Font
import java.util.concurrent.atomic.AtomicReference

class FontAwesomeFont(
    private val project: Project
) {
    /**
     * Null until a load succeeds.
     */
    private val reference: AtomicReference<Font?> = AtomicReference<Font?>(null)

    fun getFont(): Font? {
        // loads the font from the project files until it has been loaded once
        return reference.updateAndGet { font ->
            if (font != null) return@updateAndGet font
            // updateAndGet may run this function again if another thread changes the reference, so
            // the search can happen more than once.
            val psiFiles = SearchHelper.getInstance(project)
                .findFilesByName(fontAwesomeFileName, PsiFile::class.java, GlobalSearchScope.allScope(project))
            if (psiFiles.isNotEmpty()) {
                val fontAwesomeFile = psiFiles.iterator().next()
                try {
                    return@updateAndGet fontAwesomeFile.virtualFile
                        .inputStream
                        .use { inputStream ->
                            Font.createFont(Font.TRUETYPE_FONT, inputStream).deriveFont(Font.PLAIN, 16f)
                        }
                } catch (e: Exception) {
                    log.warn(e.message, e)
                }
            } else {
                log.warn("fontawesome-webfont.ttf not found")
            }
            return@updateAndGet null
        }
    }

    companion object {
        private const val fontAwesomeFileName = "fontawesome-webfont.ttf"
        private val log: Logger = Logger.getInstance(FontAwesomeFont::class.java)
    }
}
