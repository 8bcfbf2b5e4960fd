/*
 * Sets out what each kind of handler generator must do. scan finds candidate handlers in a class,
 * and accepts picks the generator that owns a given HandlerInfo. contributeToTemplate then adds
 * that handler's code to a shared live template.
 */
package com.telsaria.studio.intellij.action.handler

import com.telsaria.studio.intellij.action.handler.installpoint.InstallPointGenerator
import com.telsaria.studio.intellij.action.handler.subscription.SubscriptionsGenerator
import com.telsaria.studio.intellij.generator.ui.HandlerInfo
import com.intellij.codeInsight.template.Template
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement

interface HandlerGenerator {

    fun scan(psiClass: PsiClass): List<HandlerInfo>

    fun accepts(handlerInfo: HandlerInfo): Boolean

    fun adaptExistingMethod(handlerInfo: HandlerInfo, targetClass: PsiClass, methodName: String?): Boolean

    fun contributeToTemplate(handler: HandlerInfo, template: Template,
                             methodName: String?, targetClass: PsiClass, protectedModifiers: Boolean)

    companion object {

        // Order matters here: install points are asked before subscriptions. listOfNotNull drops
        // any generator that has no instance for the element.
        @JvmStatic
        fun getAvailableGenerators(psiElement: PsiElement): List<HandlerGenerator> = listOfNotNull(
                InstallPointGenerator.getInstance(psiElement),
                SubscriptionsGenerator.getInstance(psiElement)
        )

        // Throws NoSuchElementException when none of the available generators accepts the info.
        @JvmStatic
        fun getAcceptableGenerator(psiElement: PsiElement, handlerInfo: HandlerInfo): HandlerGenerator {
            return getAvailableGenerators(psiElement).first { it.accepts(handlerInfo) }
        }
    }
}
