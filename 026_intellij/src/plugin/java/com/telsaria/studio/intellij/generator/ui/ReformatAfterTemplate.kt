/*
 * Reformats a method with the project's code style when a live template editing session ends,
 * hooking the template's finish event.
 */
package com.telsaria.studio.intellij.generator.ui

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod
import com.intellij.psi.codeStyle.CodeStyleManager

class ReformatAfterTemplate(
    private val aClass: PsiClass,
    private val initMethod: PsiMethod
): TemplateEditingAdapter()  {
    /**
     * Ignores both arguments; formats only the method given at construction, while the class just
     * supplies the project.
     */
    override fun beforeTemplateFinished(state: TemplateState, template: Template?) {
        val codeStyleManager = CodeStyleManager.getInstance(aClass.project)
        codeStyleManager.reformat(initMethod)
    }
}
