/*
 * Generates Java or Groovy subscription handlers for Subscription handler infos, either by
 * annotating a matching existing method or by adding text for a new method to a live template.
 * Both paths resolve the method name the same way: a non-empty caller name is sanitized as a Java
 * identifier, and otherwise getDefaultMethodName derives it. generateSubscriptionAnnotation builds
 * the annotation text that both paths use. getPublicModifier picks the visibility for handlers
 * that are not protected.
 */
package com.telsaria.studio.intellij.action.handler.subscription

import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils
import com.telsaria.studio.intellij.generator.ui.HandlerInfo
import com.telsaria.studio.intellij.generator.ui.Subscription
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.impl.TextExpression
import com.intellij.codeInsight.template.impl.VariableNode
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiMethod
import org.apache.commons.text.StringEscapeUtils

class JavaSubscriptionsGenerator : SubscriptionsGenerator {

    override fun adaptExistingMethod(
            subscription: HandlerInfo,
            targetClass: PsiClass,
            methodName: String?): Boolean {
        // Only Subscription instances are handled; any other HandlerInfo makes require throw
        // IllegalArgumentException.
        require(subscription is Subscription)
        val defaultMethodName = if (methodName.isNullOrEmpty()) getDefaultMethodName(subscription) else StringUtil.sanitizeJavaIdentifier(methodName)
        // The false argument limits the search to methods declared in the target class itself,
        // leaving out inherited ones.
        val methods = targetClass.findMethodsByName(defaultMethodName, false)

        // A candidate must take exactly one parameter whose type text equals the event class name.
        // Methods that already carry Subscribe are passed over, so the first unannotated match is
        // the one that gets adapted.
        for (method in methods) {
            if (method !is PsiMethod) continue

            val parameters = method.parameterList.parameters
            if (parameters.size != 1) continue
            val type = parameters[0].type
            if (!type.equalsToText(subscription.eventClassName)) continue

            if (method.getAnnotation("com.telsaria.cuba.gui.screen.Subscribe") == null) {
                // The PSI change runs inside a write command named Generate Handler.
                WriteCommandAction.writeCommandAction(targetClass.project)
                        .withName("Generate Handler")
                        .run<Throwable> {
                            val subscriptionAnnotationText = generateSubscriptionAnnotation(subscription)
                            val annotation = PsiElementFactory.getInstance(targetClass.project).createAnnotationFromText(subscriptionAnnotationText, method)
                            // A null anchor makes addAfter put the annotation first in the
                            // modifier list, ahead of any existing annotations and modifiers.
                            method.modifierList.addAfter(annotation, null)
                        }
                return true
            }
        }
        // False means no existing method was adapted, either because none matched or because every
        // match was already annotated.
        return false
    }

    override fun contributeToTemplate(subscriptionCandidate: HandlerInfo,
                                      template: Template,
                                      methodName: String?,
                                      targetClass: PsiClass,
                                      protectedModifiers: Boolean) {
        require(subscriptionCandidate is Subscription)
        val defaultMethodName = if (methodName.isNullOrEmpty()) getDefaultMethodName(subscriptionCandidate) else StringUtil.sanitizeJavaIdentifier(methodName)
        val orderedMethodName = CodeGenerationUtils.getOrderedMethodName(targetClass, defaultMethodName)

        // The annotation text ends with a newline, so the modifier starts on the next line.
        template.addTextSegment(generateSubscriptionAnnotation(subscriptionCandidate))
        template.addTextSegment(if (protectedModifiers) "protected " else getPublicModifier(targetClass))
        template.addTextSegment("void ")

        // The raw methodName is compared here. A null name, or one that sanitizing or
        // getOrderedMethodName changed, becomes an editable template variable preset to
        // orderedMethodName. Only an unchanged caller name is written as fixed text.
        if (methodName == orderedMethodName) {
            template.addTextSegment(orderedMethodName)
        } else {
            template.addVariable(VariableNode("methodName", TextExpression(orderedMethodName)), true)
        }
        template.addTextSegment(String.format("(%s event) {\n", subscriptionCandidate.eventClassName))
        // The end variable places the caret inside the empty body once the template finishes.
        template.addEndVariable()
        template.addTextSegment("\n}")
    }

    /**
     * Example: componentId okBtn with a non-explicit target gives @...Subscribe("okBtn"). Adding
     * an explicit target gives (id = "okBtn", target = <target fqn>). No id and no explicit target
     * gives the bare annotation.
     */
    private fun generateSubscriptionAnnotation(subscriptionCandidate: Subscription): String {
        val builder = StringBuilder(java.lang.StringBuilder("@com.telsaria.cuba.gui.screen.Subscribe"))
        if (subscriptionCandidate.componentId != null || subscriptionCandidate.target.isExplicit) {
            builder.append("(")
            val explicitTarget = subscriptionCandidate.target.isExplicit
            if (subscriptionCandidate.componentId != null) {
                // The id = name is written only when a target argument follows; on its own the id
                // stays a single unnamed annotation argument.
                if (explicitTarget)
                    builder.append("id = ")
                // The id is Java-escaped and wrapped in double quotes, so quotes or backslashes in
                // it still form a valid string literal.
                builder.append(""""""")
                        .append(StringEscapeUtils.escapeJava(subscriptionCandidate.componentId))
                        .append(""""""")
            }
            if (subscriptionCandidate.target.isExplicit) {
                if (subscriptionCandidate.componentId != null)
                    builder.append(", ")
                builder.append("target = ")
                        .append(subscriptionCandidate.target.fqn)
            }
            builder.append(")")
        }
        builder.append("\n")
        return builder.toString()
    }

    // Groovy members are public by default, so no modifier is written there
    private fun getPublicModifier(targetClass: PsiClass): String =
            if (targetClass.containingFile.language.id == "Groovy") "" else "public "

}
