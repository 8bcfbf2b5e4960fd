/*
 * Hooks project-specific reference providers into IntelliJ so that expressions in UAST-supported
 * source files, mostly string literals, get navigable references. Four patterns are built in the
 * companion object. Each matches a literal passed at a fixed argument position to one of a few
 * named methods whose receiver type inherits a given class. The other patterns come from the
 * providers' own companions. registerReferenceProviders pairs each pattern with a new provider
 * instance, and the registrar asks that provider for references whenever its pattern accepts an
 * element.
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
import com.telsaria.studio.intellij.reference.provider.MetaPropertyReferenceProvider
import com.telsaria.studio.intellij.reference.provider.NamePatternReferenceProvider
import com.telsaria.studio.intellij.reference.provider.RequiredViewReferenceProvider
import com.telsaria.studio.intellij.reference.provider.ViewNameLiteralReferenceProvider
import com.telsaria.studio.intellij.reference.provider.role.URoleEntityAttributeAccessReferenceProvider
import com.telsaria.studio.intellij.reference.provider.role.URoleEntityNameReferenceProvider
import com.telsaria.studio.intellij.reference.provider.role.URoleScreenAccessReferenceProvider
import com.telsaria.studio.intellij.reference.provider.role.URoleScreenElementAccessReferenceProvider
import com.telsaria.studio.intellij.reference.provider.role.URoleSpecificAccessReferenceProvider
import com.telsaria.studio.intellij.reference.provider.screen.UiDescriptorReferenceProvider
import com.intellij.patterns.ObjectPattern
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PsiClassPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.registerUastReferenceProvider
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UCallExpressionEx
import org.jetbrains.uast.ULiteralExpression
import org.jetbrains.uast.getUCallExpression

/**
 * The platform instantiates this contributor and calls registerReferenceProviders; it keeps no
 * state beyond the immutable patterns in its companion.
 */
class UastCubaReferenceContributor : PsiReferenceContributor() {

    companion object {

        /**
         * Matches the key literal in the first argument of getMessage or formatMessage on a
         * MessageBundle or a subtype, e.g. messageBundle.getMessage("title").
         */
        private val messageBundlePattern = literalExpressionInCallParameter(
                0,
                arrayOf("getMessage", "formatMessage"),
                "com.telsaria.cuba.gui.screen.MessageBundle"
        )

        /**
         * Uses argument index 1, so in a call such as messages.getMessage(x, "key") only the
         * second literal is matched; a literal in position 0 of the same call is rejected by this
         * pattern.
         */
        private val messagesPattern = literalExpressionInCallParameter(
                1,
                arrayOf("getMessage", "formatMessage"),
                "com.telsaria.cuba.core.global.Messages"
        )

        /**
         * Same method names and position as the MessageBundle pattern, but the receiver must
         * inherit AbstractWindow, so the two patterns never accept the same call.
         */
        private val abstractWindowPattern = literalExpressionInCallParameter(
                0,
                arrayOf("getMessage", "formatMessage"),
                "com.telsaria.cuba.gui.components.AbstractWindow"
        )

        /**
         * Matches the literal given to getInnerComponent on a CompositeComponent inheritor;
         * CompositeInnerComponentReferenceProvider resolves it below.
         */
        private val innerComponentPattern = literalExpressionInCallParameter(
            0,
            arrayOf("getInnerComponent"),
            "com.telsaria.cuba.web.gui.components.CompositeComponent"
        )

        /**
         * Argument order differs from the CallParameterCondition constructor, which takes the
         * class name first; keep the two in step when changing either.
         */
        private fun callParameter(index: Int, methodNames: Array<String>, className: String): PatternCondition<ULiteralExpression>
                = CallParameterCondition(className, index, methodNames)

        /**
         * The instanceOf check runs before the call condition, so only literal expressions are
         * matched; a constant reference or a concatenation passed in the same position never
         * reaches CallParameterCondition.
         */
        private fun literalExpressionInCallParameter(
                index: Int,
                methodNames: Array<String>,
                className: String
        ): ObjectPattern.Capture<ULiteralExpression> =
                StandardPatterns.instanceOf(ULiteralExpression::class.java).with(
                        callParameter(
                                index,
                                methodNames,
                                className
                        )
                )
    }

    // Matches a literal passed at the given argument position to one of the named methods
    // called on an inheritor of the given class.
    private class CallParameterCondition(
        className: String,
        private val index: Int,
        private val methodNames: Array<String>
    ) : PatternCondition<ULiteralExpression>("methodCallParameter") {

        /**
         * The first argument false makes the check non-strict, so the named class itself matches
         * as well as its subclasses.
         */
        val classPattern = PsiClassPattern().inheritorOf(false, className)

        /**
         * Accepts only when three checks all pass: the literal sits in a call at the expected
         * parameter position, the method name is listed, and the receiver type resolves to a
         * matching class.
         */
        public override fun accepts(argumentExpression: ULiteralExpression, context: ProcessingContext?): Boolean {
            // Starts from the literal's parent because the literal itself is never the call; if no
            // call expression is found, the is-check below fails and the condition returns false.
            val expression = argumentExpression.uastParent.getUCallExpression()

            // The argument is compared with the literal being tested, so for getMessage("a", "b")
            // with index 0 only "a" passes even though both literals share the call.
            // UCallExpressionEx is required because it supplies getArgumentForParameter.
            return if (expression is UCallExpressionEx && expression.getArgumentForParameter(index) == argumentExpression &&
                    expression.methodName in methodNames) {
                // The class check is done on the receiver's type, not the resolved method, so a
                // method with a listed name on an unrelated type is rejected here.
                val receiverType = expression.receiverType
                return when(receiverType) {
                    is PsiClassType -> {
                        // resolve() can return null when the type cannot be resolved; that null
                        // goes to the class pattern just as in the non-class branch.
                        val psiClass = receiverType.resolve()
                        classPattern.accepts(psiClass)
                    }
                    else -> classPattern.accepts(null)
                }
            }
            else false
        }
    }


    /**
     * Every registration creates its own provider instance. Several patterns may accept the same
     * element, in which case each matching provider is asked for references.
     */
    override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
        registrar.registerUastReferenceProvider(
                messageBundlePattern,
                MessageBundleMessageReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
                messagesPattern,
                MessagesMessageReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
                abstractWindowPattern,
                LegacyScreenMessageReferenceProvider()
        )

        // The pattern is taken from ComponentFromAnnotationReferenceProvider's companion but
        // paired with the bean-validation message provider, so changes to that pattern affect both
        // registrations.
        registrar.registerUastReferenceProvider(
            ComponentFromAnnotationReferenceProvider.validationPattern,
            BeanValidationMessageReferenceProvider()
        )

        // injectionHostUExpression() accepts any injection-host expression with no further
        // filtering, so ViewNameLiteralReferenceProvider runs on far more elements than the other
        // providers and must reject unrelated ones itself.
        registrar.registerUastReferenceProvider(
                injectionHostUExpression(),
                ViewNameLiteralReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
                UiDescriptorReferenceProvider.uiDescriptorPattern,
                UiDescriptorReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
                UScreenAliasReferenceProvider.pattern,
                UScreenAliasReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
            ComponentFromAnnotationReferenceProvider.pattern,
            ComponentFromAnnotationReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
            CubaInstallSubjectReferenceProvider.pattern,
            CubaInstallSubjectReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
            EntityListenerReferenceProvider.pattern,
            EntityListenerReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
            NamePatternReferenceProvider.pattern,
            NamePatternReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
            MetaPropertyReferenceProvider.pattern,
            MetaPropertyReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
            RequiredViewReferenceProvider.pattern,
            RequiredViewReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
            CompositeDescriptorReferenceProvider.pattern,
            CompositeDescriptorReferenceProvider()
        )

        // Uses the locally built pattern, not one from the provider's companion.
        registrar.registerUastReferenceProvider(
            innerComponentPattern,
            CompositeInnerComponentReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
                IconsReferenceProvider.pattern,
                IconsReferenceProvider()
        )

        // These five role providers each bring their own pattern from their companion objects;
        // this method only pairs them with instances.
        registrar.registerUastReferenceProvider(
                URoleEntityNameReferenceProvider.pattern,
                URoleEntityNameReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
            URoleEntityAttributeAccessReferenceProvider.pattern,
            URoleEntityAttributeAccessReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
            URoleScreenAccessReferenceProvider.pattern,
            URoleScreenAccessReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
            URoleSpecificAccessReferenceProvider.pattern,
            URoleSpecificAccessReferenceProvider()
        )

        registrar.registerUastReferenceProvider(
            URoleScreenElementAccessReferenceProvider.pattern,
            URoleScreenElementAccessReferenceProvider()
        )
    }
}
