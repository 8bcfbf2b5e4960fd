/*
 * Builds a Java quick fix that adds a method with the given name, return type and parameters to a
 * target class; the method is assembled as PSI up front and inserted by AddMethodFix when applied.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.intellij.codeInsight.daemon.impl.quickfix.AddMethodFix
import com.intellij.codeInsight.daemon.impl.quickfix.CreateFromUsageUtils
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.modcommand.ModCommandService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiType

class JavaAddMethodFixFactory(project: Project) : AddMethodFixFactory {

    private val elementFactory = PsiElementFactory.getInstance(project)

    override fun createFix(
        targetClass: PsiClass,
        methodName: String,
        returnType: PsiType,
        vararg parameters: AddMethodFixFactory.Parameter
    ): LocalQuickFix {
        // Parameters are appended in vararg order, so the signature keeps the caller's order.
        val method = elementFactory.createMethod(methodName, returnType)
        parameters.forEach {
            method.parameterList.add(elementFactory.createParameter(it.name, it.type))
        }
        // Fills in a default body suited to the return type before the method is handed to the
        // fix.
        CreateFromUsageUtils.setupMethodBody(method)
        // Wraps AddMethodFix into a ModCommand based quick fix.
        return ModCommandService.getInstance().wrapToQuickFix(AddMethodFix(method, targetClass))
    }
}
