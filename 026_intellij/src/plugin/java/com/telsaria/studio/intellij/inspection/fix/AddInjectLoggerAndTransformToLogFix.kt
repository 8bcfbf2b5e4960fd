/*
 * Quick fix that injects an SLF4J Logger field into the class that contains the flagged element
 * and then rewrites the flagged statement into a call on that logger. The field name is computed
 * once and is used both for the injected field and for the rewrite, and injection runs first.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.action.inject.InjectGenerator
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.util.getContainingClass
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

/**
 * isOut is only passed on to the language-specific transformer.
 */
class AddInjectLoggerAndTransformToLogFix(private val isOut: Boolean) : AddLoggerFieldFix() {

    override fun getName(): String = CubaResourceBundle.message("cuba.fixes.InjectLoggerAndTransformStatementToLoggerCallMethod")

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val psiElement = descriptor.psiElement
        // If no class contains the element, the fix neither injects a field nor rewrites the
        // statement.
        val psiClass = psiElement.getContainingClass() ?: return
        val loggerFieldName = psiElement.getLoggerFieldName()
        val obj = InjectableObject(loggerFieldName, "org.slf4j.Logger", "Logger", InjectableObject.Type.INFRASTRUCTURE)
        // Generation runs against the selected editor, which may be null, and useProtected() picks
        // protected or private visibility from the stored preference.
        InjectGenerator.getInstance(psiElement)
                .doGenerate(project, FileEditorManager.getInstance(project).selectedTextEditor, psiClass, listOf(obj), useProtected(), false)
        val transformer = TransformToLogLanguageService.getInstance(psiElement)
        // If the element's language has no transformer, the field is still injected but the
        // statement is left unchanged.
        transformer?.invoke(psiElement, loggerFieldName, isOut)
    }

}
