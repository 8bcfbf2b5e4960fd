/*
 * Builds an AddMethodFix for a Java class. It creates a method with the given name and return
 * type, appends one parameter per Parameter in vararg order, and lets CreateFromUsageUtils set up
 * the body. The finished method is then wrapped in a fix for the target class.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.intellij.codeInsight.daemon.impl.quickfix.AddMethodFix
import com.intellij.codeInsight.daemon.impl.quickfix.CreateFromUsageUtils
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiType

class JavaAddMethodFixFactory(private val elementFactory: PsiElementFactory) : AddMethodFixFactory {
    override fun createFix(targetClass: PsiClass, methodName: String, returnType: PsiType, vararg parameters: AddMethodFixFactory.Parameter): LocalQuickFix {
        val method = elementFactory.createMethod(methodName, returnType)
        // An empty vararg yields a method with no parameters.
        parameters.forEach {
            method.parameterList.add(elementFactory.createParameter(it.name, it.type))
        }
        CreateFromUsageUtils.setupMethodBody(method)
        return AddMethodFix(method, targetClass)
    }
}
