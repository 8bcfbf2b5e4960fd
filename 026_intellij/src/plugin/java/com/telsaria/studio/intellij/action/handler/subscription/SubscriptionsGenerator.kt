/*
 * Shared contract for the per-language subscription generators: it accepts only Subscription
 * handler infos and scans a class through EventSubscriptionsScanner, leaving method adaptation and
 * template generation to the Java and Kotlin implementations.
 */
package com.telsaria.studio.intellij.action.handler.subscription

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager
import com.telsaria.studio.intellij.action.handler.HandlerGenerator
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner
import com.telsaria.studio.intellij.generator.ui.HandlerInfo
import com.telsaria.studio.intellij.generator.ui.Subscription
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement

interface SubscriptionsGenerator : CubaLanguageService, HandlerGenerator {
    override fun accepts(handlerInfo: HandlerInfo) = handlerInfo is Subscription

    override fun scan(psiClass: PsiClass): List<Subscription> = EventSubscriptionsScanner.scanAllSubscriptionsForClass(psiClass)

    companion object {
        // Looks up the implementation registered for the element's language; the result is typed
        // nullable, so callers must handle a missing one.
        fun getInstance(psiElement: PsiElement) = LanguageServiceManager.getService(psiElement, SubscriptionsGenerator::class.java) as SubscriptionsGenerator?
    }
}
