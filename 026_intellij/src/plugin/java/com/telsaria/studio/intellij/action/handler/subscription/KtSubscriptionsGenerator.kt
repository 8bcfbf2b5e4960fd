/*
 * Annotates a matching existing Kotlin function as a subscription handler or adds a new handler
 * function to a live template, resolving the method name the same way the Java generator does.
 * Existing functions are found through the Kotlin PSI of the target class. Their parameter types
 * are compared through the UAST Java view of each function. The annotation text is built the same
 * way as for Java and is inserted with its fully qualified name, which is shortened afterwards.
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
import com.intellij.psi.PsiMethod
import org.apache.commons.text.StringEscapeUtils
import org.jetbrains.kotlin.idea.core.ShortenReferences
import org.jetbrains.kotlin.idea.util.findAnnotation
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.uast.toUElement

class KtSubscriptionsGenerator : SubscriptionsGenerator {
    override fun adaptExistingMethod(
            handlerInfo: HandlerInfo,
            targetClass: PsiClass,
            methodName: String?): Boolean {
        require(handlerInfo is Subscription)
        val defaultMethodName = if (methodName.isNullOrEmpty()) getDefaultMethodName(handlerInfo) else StringUtil.sanitizeJavaIdentifier(methodName)

        // If the class's navigation element is not a Kotlin class or object, nothing can be
        // adapted and false is returned.
        val ktClass = targetClass.navigationElement as? KtClassOrObject ?: return false
        // Only functions declared directly in this class or object body with exactly the resolved
        // name are considered.
        val methods = ktClass.declarations.filterIsInstance<KtNamedFunction>().filter { it.name == defaultMethodName }
        val project = ktClass.project

        for (method in methods) {
            // Converting through UAST gives a Java PsiMethod whose parameter type can be compared
            // by text, as in the Java generator; functions without such a view are skipped.
            val uMethod: PsiMethod = method.toUElement()?.javaPsi as? PsiMethod ?: continue
            val parameters = uMethod.parameterList.parameters
            if (parameters.size != 1) continue
            val type = parameters[0].type
            if (!type.equalsToText(handlerInfo.eventClassName)) continue

            // Functions already annotated with Subscribe are skipped and the loop goes on, so only
            // the first unannotated match is changed.
            if (method.findAnnotation(FqName("com.telsaria.cuba.gui.screen.Subscribe")) == null) {
                WriteCommandAction.writeCommandAction(project)
                        .withName("Generate Handler")
                        .run<Throwable> {
                            val annotation = KtPsiFactory(project, markGenerated = false)
                                    .createAnnotationEntry(generateSubscriptionAnnotation(handlerInfo))
                            // The entry is added with the fully qualified annotation name, and
                            // ShortenReferences then replaces it with a short reference where
                            // possible. The non-null assertion throws if addAnnotationEntry
                            // returns null.
                            ShortenReferences.DEFAULT.process(method.addAnnotationEntry(annotation)!!)
                        }
                return true
            }

        }
        return false
    }

    override fun contributeToTemplate(subscriptionCandidate: HandlerInfo, template: Template, methodName: String?, targetClass: PsiClass, protectedModifiers: Boolean) {
        require(subscriptionCandidate is Subscription)
        val defaultMethodName = if (methodName.isNullOrEmpty()) getDefaultMethodName(subscriptionCandidate) else StringUtil.sanitizeJavaIdentifier(methodName)
        val orderedMethodName = CodeGenerationUtils.getOrderedMethodName(targetClass, defaultMethodName)

        // The leading newline separates the new function from whatever comes before the insertion
        // point.
        template.addTextSegment("\n")
        template.addTextSegment(generateSubscriptionAnnotation(subscriptionCandidate))
        // Handlers that are not protected become private here, whereas the Java generator writes
        // public, or no modifier in Groovy.
        template.addTextSegment(if (protectedModifiers) "protected " else "private ")
        template.addTextSegment("fun ")

        // As in the Java generator, only an unchanged caller-supplied name is written literally;
        // otherwise the name becomes an editable variable preset to orderedMethodName.
        if (methodName == orderedMethodName) {
            template.addTextSegment(orderedMethodName)
        } else {
            template.addVariable(VariableNode("methodName", TextExpression(orderedMethodName)), true)
        }
        // The event parameter uses Kotlin name: Type syntax with the event class name exactly as
        // given.
        template.addTextSegment(String.format("(event: %s) {\n", subscriptionCandidate.eventClassName))
        template.addEndVariable()
        template.addTextSegment("\n}")
    }

    /**
     * Builds the same text as the Java generator. For example, with both an id and an explicit
     * target it produces @...Subscribe(id = "okBtn", target = <target fqn>) followed by a newline;
     * the id is escaped with Java string rules.
     */
    private fun generateSubscriptionAnnotation(subscriptionCandidate: Subscription): String {
        val builder = StringBuilder(java.lang.StringBuilder("@com.telsaria.cuba.gui.screen.Subscribe"))
        if (subscriptionCandidate.componentId != null || subscriptionCandidate.target.isExplicit) {
            builder.append("(")
            val explicitTarget = subscriptionCandidate.target.isExplicit
            if (subscriptionCandidate.componentId != null) {
                if (explicitTarget)
                    // id = is written only when a target argument follows it.
                    builder.append("id = ")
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
}
