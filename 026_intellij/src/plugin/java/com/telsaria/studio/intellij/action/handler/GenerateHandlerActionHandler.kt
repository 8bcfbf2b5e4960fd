/*
 * Declares the entry point that generates event handler code into a class. It is looked up per PSI
 * element through LanguageServiceManager, so each language can supply its own implementation.
 */
package com.telsaria.studio.intellij.action.handler

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager
import com.telsaria.studio.intellij.generator.ui.HandlerInfo
import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement

interface GenerateHandlerActionHandler : CubaLanguageService, CodeInsightActionHandler {

    fun generate(project: Project, editor: Editor, targetClass: PsiClass, infos: List<HandlerInfo>,
                 methodName: String?, useProtectedModifiers: Boolean, asLastMember: Boolean)

    companion object {

        // Returns null when no implementation is registered for the element, so callers must check
        // it before calling generate.
        @JvmStatic
        fun getInstance(psiElement: PsiElement): GenerateHandlerActionHandler? {
            return LanguageServiceManager.getService(psiElement, GenerateHandlerActionHandler::class.java)
        }
    }
}
