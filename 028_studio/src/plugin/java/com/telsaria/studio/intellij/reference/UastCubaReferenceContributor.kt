/*
 * Registers the plugin's reference providers with the IDE, each paired with a pattern that picks
 * the string literals it resolves. Fourteen registrations go through UAST, so Java and Kotlin
 * literals reach those providers as UExpressions. Two are plain PSI registrations on every
 * injection host, and one wraps a PSI provider in a UAST adapter. The companion builds the
 * message-call patterns once and keeps them in fields. A literal matches one of these patterns
 * when it is the argument for a given parameter index of a call whose method name is listed and
 * whose receiver resolves to the named class or an inheritor of it.
 */
package com.telsaria.studio.intellij.reference

import com.telsaria.studio.intellij.reference.provider.BeanValidationMessageReferenceProvider
import com.telsaria.studio.intellij.reference.provider.ComponentFromAnnotationReferenceProvider
import com.telsaria.studio.intellij.reference.provider.CompositeDescriptorReferenceProvider
import com.telsaria.studio.intellij.reference.provider.CompositeInnerComponentReferenceProvider
import com.telsaria.studio.intellij.reference.provider.CubaInstallSubjectReferenceProvider
import com.telsaria.studio.intellij.reference.provider.EntityListenerReferenceProvider
import com.telsaria.studio.intellij.reference.provider.IconsReferenceProvider
import com.telsaria.studio.intellij.reference.provider.LegacyScreenMessageReferenceProvider
import com.telsaria.studio.intellij.reference.provider.MessageBundleMessageReferenceProvider
import com.telsaria.studio.intellij.reference.provider.MessagesMessageReferenceProvider
import com.telsaria.studio.intellij.reference.provider.NamePatternReferenceProvider
import com.telsaria.studio.intellij.reference.provider.RequiredViewReferenceProvider
import com.telsaria.studio.intellij.reference.provider.ViewNameLiteralReferenceProvider
import com.telsaria.studio.intellij.reference.provider.role.URoleScreenAccessReferenceProvider
import com.telsaria.studio.intellij.reference.provider.screen.UiDescriptorReferenceProvider
import com.intellij.patterns.ObjectPattern
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.PsiClassPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.UastInjectionHostReferenceProvider
import com.intellij.psi.registerUastReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UCallExpressionEx
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.ULiteralExpression
import org.jetbrains.uast.getUCallExpression

class UastCubaReferenceContributor: PsiReferenceContributor() {
    override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
        registrar.registerUastReferenceProvider(messageBundlePattern, MessageBundleMessageReferenceProvider())
        // Messages calls take the key at parameter index 1, so this pattern differs from the
        // MessageBundle one only in index and class.
        registrar.registerUastReferenceProvider(messagesPattern, MessagesMessageReferenceProvider())
        // Same index and method names as the MessageBundle pattern, but checked against the
        // AbstractWindow hierarchy.
        registrar.registerUastReferenceProvider(abstractWindowPattern, LegacyScreenMessageReferenceProvider())
        // Reuses the selection pattern published by ComponentFromAnnotationReferenceProvider, so
        // both providers see the same literals.
        registrar.registerUastReferenceProvider(ComponentFromAnnotationReferenceProvider.validationPattern, BeanValidationMessageReferenceProvider())
        // Matches any injection host expression, so this provider must itself filter which
        // literals it resolves (the built provider is a plain PSI provider of Java literals).
        registrar.registerReferenceProvider(PlatformPatterns.psiElement(PsiLanguageInjectionHost::class.java), ViewNameLiteralReferenceProvider())
        registrar.registerUastReferenceProvider(UiDescriptorReferenceProvider.uiDescriptorPattern, object : UastInjectionHostReferenceProvider() {
            // the built provider is a plain PSI provider: it is asked for the references of the annotation's literal
            override fun getReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext) =
                    UiDescriptorReferenceProvider().getReferencesByElement(host, context)
        })
        registrar.registerUastReferenceProvider(UScreenAliasReferenceProvider.myPattern, UScreenAliasReferenceProvider())
        registrar.registerUastReferenceProvider(ComponentFromAnnotationReferenceProvider.pattern, ComponentFromAnnotationReferenceProvider())
        registrar.registerUastReferenceProvider(CubaInstallSubjectReferenceProvider.pattern, CubaInstallSubjectReferenceProvider())
        // the built provider is a plain PSI provider that itself keeps to the literals of a Listeners annotation
        registrar.registerReferenceProvider(PlatformPatterns.psiElement(PsiLanguageInjectionHost::class.java), EntityListenerReferenceProvider())
        registrar.registerUastReferenceProvider(NamePatternReferenceProvider.pattern, NamePatternReferenceProvider())
        registrar.registerUastReferenceProvider(RequiredViewReferenceProvider.pattern, RequiredViewReferenceProvider())
        registrar.registerUastReferenceProvider(CompositeDescriptorReferenceProvider.pattern, CompositeDescriptorReferenceProvider())
        registrar.registerUastReferenceProvider(innerComponentPattern, CompositeInnerComponentReferenceProvider())
        registrar.registerUastReferenceProvider(IconsReferenceProvider.pattern, IconsReferenceProvider())
        registrar.registerUastReferenceProvider(URoleScreenAccessReferenceProvider.pattern, URoleScreenAccessReferenceProvider())
    }

    companion object {
        /**
         * Builds a condition on a literal that holds only if three checks pass: it fills parameter
         * `index` of a call, the method name is one of `methodNames`, and the receiver class is
         * `className` or inherits from it.
         */
        private fun callParameter(index: Int, methodNames: Array<String>, className: String): PatternCondition<ULiteralExpression?> {
            return object : PatternCondition<ULiteralExpression?>("methodCallParameter") {
                /**
                 * With strict set to false, the named class itself matches as well as its
                 * inheritors. The pattern is built once per condition rather than on each accepts
                 * call.
                 */
                val classPattern = PsiClassPattern().inheritorOf(false, className)

                override fun accepts(argumentExpression: ULiteralExpression, context: ProcessingContext?): Boolean {
                    // The call is looked up from the literal's parent. The literal is rejected if
                    // there is no call, or if the call is not a UCallExpressionEx, because only
                    // that type offers getArgumentForParameter.
                    val uCallExpressionEx = argumentExpression.uastParent.getUCallExpression() as? UCallExpressionEx
                            ?: return false
                    // The identity check maps the literal to a parameter slot rather than a
                    // written position. For the Messages pattern, in getMessage(a, "key") only
                    // "key" at index 1 passes, and `a` fails even when it is a literal. A name
                    // outside the list, such as getMainMessage, fails as well.
                    if (uCallExpressionEx.getArgumentForParameter(index) == argumentExpression && methodNames.any { it == uCallExpressionEx.methodName }) {
                        val psiType = uCallExpressionEx.receiverType
                        // A receiver type that is not a class type, or does not resolve, becomes
                        // null, and the class pattern rejects null.
                        return classPattern.accepts((psiType as? PsiClassType)?.resolve())
                    }
                    return false
                }
            }
        }

        /**
         * The instanceOf check screens out non-literal elements before the condition runs, since
         * the condition is typed for ULiteralExpression.
         */
        private fun literalExpressionInCallParameter(index: Int, methodNames: Array<String>, className: String): ObjectPattern.Capture<ULiteralExpression> {
            return StandardPatterns.instanceOf(ULiteralExpression::class.java).with(callParameter(index, methodNames, className))
        }

        private val messageBundlePattern = literalExpressionInCallParameter(0, arrayOf("getMessage", "formatMessage"), "com.telsaria.cuba.gui.screen.MessageBundle")

        private val messagesPattern = literalExpressionInCallParameter(1, arrayOf("getMessage", "formatMessage"), "com.telsaria.cuba.core.global.Messages")

        private val abstractWindowPattern = literalExpressionInCallParameter(0, arrayOf("getMessage", "formatMessage"), "com.telsaria.cuba.gui.components.AbstractWindow")
        /**
         * Matches only the first argument of getInnerComponent on a CompositeComponent or a
         * subclass.
         */
        private val innerComponentPattern = literalExpressionInCallParameter(0, arrayOf("getInnerComponent"), "com.telsaria.cuba.web.gui.components.CompositeComponent")
    }
}
