/*
 * Quick fix that declares a static final SLF4J Logger field in the containing class, initialised
 * through LoggerFactory for that class, and then rewrites the flagged statement into a call on the
 * new field. applyFix chooses a free field name once and gives it both to addLoggerField and to
 * the transformer, so the declaration and the rewritten call agree.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.util.getContainingClass
import com.intellij.codeInsight.daemon.impl.quickfix.JavaCreateFieldFromUsageHelper
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiModifier
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.util.PsiUtil

class AddStaticLoggerAndTransformToLogFix(private val isOut: Boolean) : AddLoggerFieldFix() {

    override fun getName(): String = CubaResourceBundle.message("cuba.fixes.AddStaticLoggerAndTransformStatementToLoggerCallMethod")

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val psiElement = descriptor.psiElement
        val loggerFieldName = psiElement.getLoggerFieldName()
        // addLoggerField adds nothing when no class contains the element, but the transformer is
        // still called afterwards with the same name.
        addLoggerField(psiElement, project, loggerFieldName)
        val transformer = TransformToLogLanguageService.getInstance(psiElement)
        transformer?.invoke(psiElement, loggerFieldName, isOut)
    }

    private fun addLoggerField(psiElement: PsiElement, project: Project, loggerFieldName: String) {
        val psiClass = psiElement.getContainingClass() ?: return
        val loggerFqn = "org.slf4j.Logger"

        val factory = JavaPsiFacade.getElementFactory(project)
        val type = factory.createTypeFromText(loggerFqn, psiClass)
        val field = factory.createField(loggerFieldName, type)
        // Visibility follows the shared protected-field preference, while static and final are
        // always set.
        PsiUtil.setModifierProperty(field, if (useProtected()) PsiModifier.PROTECTED else PsiModifier.PRIVATE, true)
        PsiUtil.setModifierProperty(field, PsiModifier.STATIC, true)
        PsiUtil.setModifierProperty(field, PsiModifier.FINAL, true)

        // Fully qualified names keep the text valid without imports. For class Foo this gives
        // org.slf4j.LoggerFactory.getLogger(Foo.class).
        val initializerText = "org.slf4j.LoggerFactory.getLogger(${psiClass.name}.class)"
        val expression = factory.createExpressionFromText(initializerText, psiClass)
        field.initializer = expression

        val classFields = psiClass.fields
        // The first declared field is the insertion anchor; a class with no fields passes null.
        val anchorField = if (classFields.isNotEmpty()) psiClass.fields[0] else null

        val insertedField = JavaCreateFieldFromUsageHelper().insertFieldImpl(psiClass, field, anchorField)

        // Shortening replaces the qualified org.slf4j references in the initializer with short
        // names, adding imports where possible.
        insertedField?.initializer?.let { JavaCodeStyleManager.getInstance(project).shortenClassReferences(it) }
    }
}
