/*
 * Clears the final modifier from the nearest method and the nearest class that enclose the problem
 * element, so the method can be overridden. The two steps are independent. A missing method or
 * class, or a null modifier list, skips only that step.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.util.PsiTreeUtil

class JavaChangeMethodToOpenFix : ChangeMethodToOpen {
    override fun applyFix(problemElement: PsiElement) {
        val targetMethod = PsiTreeUtil.getParentOfType(problemElement, PsiMethod::class.java)
        if (targetMethod != null){
            val modifierList = targetMethod.modifierList
            modifierList?.setModifierProperty(PsiModifier.FINAL, false)
        }
        val targetClass = PsiTreeUtil.getParentOfType(problemElement, PsiClass::class.java)
        if (targetClass != null){
            val modifierList = targetClass.modifierList
            modifierList?.setModifierProperty(PsiModifier.FINAL, false)
        }
    }
}
