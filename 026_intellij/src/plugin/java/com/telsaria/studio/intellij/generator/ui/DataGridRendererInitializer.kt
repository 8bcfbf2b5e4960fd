/*
 * Declares how renderer code for a data-grid column is added to a screen controller, starting
 * either from the column's XML tag or from explicit grid and column ids.
 */
package com.telsaria.studio.intellij.generator.ui

import com.telsaria.studio.backend.model.renderer.RendererModel
import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiClass
import com.intellij.psi.xml.XmlTag

interface DataGridRendererInitializer : CubaLanguageService {
    /**
     * Callers get an implementation through this companion as
     * DataGridRendererInitializer.getInstance(aClass), and its result may be null.
     */
    companion object : CubaLanguageService.Provider<DataGridRendererInitializer>(DataGridRendererInitializer::class.java)

    fun initRenderer(tag: XmlTag, aClass: PsiClass, editor: Editor, rendererModel: RendererModel)

    fun initRenderer(dataGridId: String, columnId: String, aClass: PsiClass, editor: Editor, rendererModel: RendererModel)
}
