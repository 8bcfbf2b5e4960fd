/*
 * Generates Kotlin handlers. It works on the KtClassOrObject behind the given PsiClass, adds the
 * open modifier, picks an insertion point and starts a live template with one open fun per active
 * event. buildTemplate follows the Java generator but writes Kotlin syntax, hands the light class
 * to getOrderedMethodName and gets the entity's id type as Kotlin source text from
 * getKotlinIdType. The element returned by moveToBestGenerationPosition is reformatted through a
 * template listener just before the template finishes.
 */
package com.telsaria.studio.intellij.action.events

import com.telsaria.studio.backend.ed.EntityDesignHelper
import com.telsaria.studio.backend.kotlin.resolveToKotlinType
import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.intellij.action.moveToBestGenerationPosition
import com.telsaria.studio.intellij.action.reformatCode
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel.Phase
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel.EventListenerType
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.codeInsight.template.impl.TextExpression
import com.intellij.codeInsight.template.impl.VariableNode
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import org.apache.commons.lang3.StringUtils
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.idea.util.application.executeWriteCommand
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject

class KtBackendEventHandlerGenerator(private val project: Project) : BackendEventHandlerGenerator {

    private val templateManager = TemplateManager.getInstance(project)
    /**
     * Supplies the light PsiClass view of the Kotlin declaration that getOrderedMethodName needs.
     */
    private val kotlinAsJavaSupport = KotlinAsJavaSupport.getInstance(project)

    override fun generate(editor: Editor, targetClass: PsiClass, model: EventListenerModel, asLastMember: Boolean) {
        // Only classes backed by Kotlin source are handled; for any other navigation element,
        // generate returns before any write command.
        val classOrObject = targetClass.navigationElement as? KtClassOrObject ?: return
        executeWriteCommand(project, "Generate Event handler") {
            // Kotlin classes are final by default, so open is added explicitly.
            classOrObject.addModifier(KtTokens.OPEN_KEYWORD)
            // The returned element is kept so the listener below can reformat the code around the
            // insertion point.
            val surrounding = moveToBestGenerationPosition(classOrObject, project, editor, asLastMember)
            val template = buildTemplate(classOrObject, model)
            // The reformat runs in beforeTemplateFinished, after the user has edited the method
            // name, so it covers the final text.
            TemplateManager.getInstance(project).startTemplate(editor, template, object : TemplateEditingAdapter() {
                override fun beforeTemplateFinished(state: TemplateState?, template: Template?) {
                    reformatCode(surrounding)
                }
            })
        }
    }

    private fun buildTemplate(targetClass: KtClassOrObject, model: EventListenerModel): Template {
        val template = templateManager.createTemplate("", "")

        val isEntityModel = model is EntityListenerModel

        // Unlike the Java generator, no event is skipped. An entity whose id type is unresolved
        // still gets a handler, with an empty id type argument.
        for (activeEvent in model.activeEventTypes) {

            val eventName = getEventNameInCamelcase(generateEventName(activeEvent))
            val entityName = if (isEntityModel) (model as EntityListenerModel).entity.className else ""
            val methodName = getDefaultMethodName(eventName, entityName)
            // getOrderedMethodName takes a PsiClass, so it gets the light class of the Kotlin
            // declaration.
            val listenerMethodName = CodeGenerationUtils.getOrderedMethodName(kotlinAsJavaSupport.getLightClass(targetClass), methodName)

            // Uses the same annotation choice as the Java generator: TransactionalEventListener
            // for entity phases other than BEFORE_PERSIST, otherwise EventListener.
            template.addTextSegment(
                    if (isEntityModel && activeEvent !== Phase.BEFORE_PERSIST)
                        generateSubscriptionAnnotation(activeEvent as Phase?)
                    else
                        "@org.springframework.context.event.EventListener ")
            // Written as open fun, matching the open modifier added to the class.
            template.addTextSegment("open fun ")
            template.addVariable(VariableNode("methodName", TextExpression(listenerMethodName)), true)
            // Uses Kotlin parameter order, with the name before the type, e.g. (event:
            // com.x.SomeEvent).
            template.addTextSegment(String.format("(event: %s) {\n", getEventType(model, activeEvent)))
            template.addEndVariable()
            template.addTextSegment("\n}")
        }

        template.isToIndent = true
        template.isToShortenLongNames = true
        template.isToReformat = true
        return template
    }

    /**
     * Never returns null; an unresolved id type gives an empty string in its place.
     */
    private fun getEventType(model: EventListenerModel?, event: EventListenerType?): String {
        if (model is EntityListenerModel) {
            if (event === Phase.BEFORE_PERSIST)
                return "com.telsaria.cuba.core.app.events.EntityPersistingEvent<" + model.entity.fqn + ">"
        }
        // The id type is resolved only for entity listeners; BEFORE_PERSIST has already returned
        // above without it.
        val kotlinIdType = if (model is EntityListenerModel) getKotlinIdType(model.entity, project) else null
        return when (model) {
            is EntityListenerModel -> {
                // For example, an id rendered as java.util.UUID gives
                // EntityChangedEvent<com.x.Order, java.util.UUID>, and an empty id text gives
                // "<com.x.Order, >".
                model.generateEventType(kotlinIdType)
            }
            else -> {
                // Non-entity models use the event's fqn; a null event throws.
                event!!.fqn
            }
        }
    }

    private fun getDefaultMethodName(eventName: String, componentId: String): String {
        // This matches the Java version: a null component id becomes empty, and non-word runs
        // become dots before camel-casing.
        val suggestedName = StringUtils.defaultString(componentId).replace("[^\\w]+".toRegex(), ".")
        return "on" + CodeGenerationUtils.pathToUpperCamelCase(suggestedName) + eventName
    }

    /**
     * Builds the same annotation text as the Java generator; a null phase throws.
     */
    private fun generateSubscriptionAnnotation(phase: Phase?): String {
        val sb = StringBuilder("@org.springframework.transaction.event.TransactionalEventListener")
        sb.append("(")
        sb.append("phase = org.springframework.transaction.event.TransactionPhase.").append(phase!!.name)
        sb.append(")")
        sb.append("\n")
        return sb.toString()
    }

    /**
     * Returns the entity's id type as Kotlin source text. It returns an empty string when the
     * entity is not declared in Kotlin, has no id type, or the type does not resolve.
     */
    private fun getKotlinIdType(entity: EntityPsi, project: Project) : String {
        val classOrObject = entity.psiClass.navigationElement as? KtClassOrObject ?: return ""
        val idType = EntityDesignHelper.getIdType(entity)
        // SOURCE_CODE_TYPES renders the resolved Kotlin type as it would be written in source.
        return idType?.resolveToKotlinType(project, classOrObject)
                ?.let { IdeDescriptorRenderers.SOURCE_CODE_TYPES.renderType(it) }
                ?: ""

    }

}
