/*
 * Inserts Kotlin event-listener methods into a class through an IntelliJ live template. `generate`
 * runs inside a write command. It moves the caret to an insertion point, builds the template with
 * `buildTemplate` and starts it. It reformats the surrounding code just before the template
 * finishes. `buildTemplate` emits one method per active event type of the model. Entity listener
 * models get a transactional listener annotation with the event's phase and an entity-specific
 * parameter type. Other models get a plain Spring listener annotation and the event type's `fqn`.
 */
package com.telsaria.studio.intellij.action.events

import com.telsaria.studio.backend.ed.EntityDesignHelper
import com.telsaria.studio.backend.kotlin.resolveToKotlinType
import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel.EventListenerType
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils
import com.telsaria.studio.intellij.action.moveToBestGenerationPosition
import com.telsaria.studio.intellij.action.reformatCode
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
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtElement

class KtBackendEventHandlerGenerator(private val project: Project,
                                   private val templateManager: TemplateManager,
                                   private val kotlinAsJavaSupport: KotlinAsJavaSupport
) : BackendEventHandlerGenerator {

    override fun generate(editor: Editor, targetClass: PsiClass, model: EventListenerModel, asLastMember: Boolean) {
        // Only classes whose navigation element is Kotlin source are handled; for anything else
        // the method returns without opening a write command.
        val tkClass = targetClass.navigationElement as? KtClassOrObject ?: return
        executeWriteCommand(project, "Generate Event handler") {
            // The template is inserted at the caret, so the caret must be positioned first; the
            // returned element is kept so it can be reformatted later.
            val surrounding = moveToBestGenerationPosition(tkClass, project, editor, asLastMember)
            val template = buildTemplate(tkClass, model)
            TemplateManager.getInstance(project)
                .startTemplate(editor, template, object : TemplateEditingAdapter() {
                    override fun beforeTemplateFinished(state: TemplateState, template: Template?) {
                        // Reformatting runs while the template is still active, after the user has
                        // edited the method name.
                        surrounding.reformatCode()
                    }
                })
        }
    }

    /**
     * All methods go into one template. Each has an editable `methodName` variable and an end
     * variable that leaves the caret inside the body.
     */
    fun buildTemplate(targetClass: KtClassOrObject, model: EventListenerModel): Template {
        val template = templateManager.createTemplate("", "")
        val isDataEvent = model is EntityListenerModel
        for (eventType in model.activeEventTypes) {
            val eventName = getEventNameInCamelcase(eventType.generateEventName())
            val componentId = if (isDataEvent) (model as EntityListenerModel).entity.name else ""
            val methodNameBase = getDefaultMethodName(eventName, componentId)
            // The name is checked against the light-class view of the Kotlin class, so members are
            // seen as Java members.
            val methodName: String = CodeGenerationUtils.getOrderedMethodName(kotlinAsJavaSupport.getLightClass(targetClass), methodNameBase)

            // append event method template
            if (isDataEvent) {
                // The cast assumes every active event type of an entity listener model is a
                // `Phase`.
                template.addTextSegment(generateSubscriptionAnnotation(eventType as EntityListenerModel.Phase))
            } else {
                template.addTextSegment("@org.springframework.context.event.EventListener ")
            }
            template.addTextSegment("fun ")
            template.addVariable(VariableNode("methodName", TextExpression(methodName)), true)
            val eventFqn = getEventType(model, eventType)
            // With an event type `a.B`, this produces `(event: a.B) {` followed by a newline.
            template.addTextSegment("(event: %s) {\n".format(eventFqn))
            template.addEndVariable()
            template.addTextSegment("\n}")
        }
        template.isToIndent = true
        // Long fully qualified names written into the text are shortened when the template is
        // expanded.
        template.isToShortenLongNames = true
        template.isToReformat = true
        return template
    }

    private fun getEventType(model: EventListenerModel, event: EventListenerType): String {
        return if (model is EntityListenerModel) {
            val entity = model.entity
            // This may be an empty string when the id type cannot be resolved, and it is passed to
            // `generateEventType` as is.
            val keyType = getKotlinIdType(entity, project)
            model.generateEventType(keyType)
        } else {
            event.fqn
        }
    }

    private fun getDefaultMethodName(eventName: String, componentId: String): String {
        val listenerComponentId = StringUtils.defaultString(componentId)
        // Runs of non-word characters become dots before camel-casing, so `a-b` is treated like
        // the path `a.b`; underscores count as word characters and are kept.
        val componentPart = CodeGenerationUtils.pathToUpperCamelCase(listenerComponentId.replace("[^\\w]+".toRegex(), "."))
        return "on" + componentPart + eventName
    }

    private fun generateSubscriptionAnnotation(phase: EntityListenerModel.Phase): String {
        return buildString {
            append("@org.springframework.transaction.event.TransactionalEventListener")
            append("(")
            // The constant name is written verbatim, so it must match a constant of Spring's
            // `TransactionPhase`.
            append("phase = org.springframework.transaction.event.TransactionPhase.").append(phase.name)
            append(")")
            append("\n")
        }
    }

    /**
     * Returns an empty string when the entity has no id type, when its class is not Kotlin-backed,
     * or when the type cannot be resolved to a Kotlin type.
     */
    private fun getKotlinIdType(entity: EntityPsi, project: Project): String {
        val idType = EntityDesignHelper.getIdType(entity)
        return if (idType != null) {
            val entityKtClass = entity.psiClass.navigationElement as? KtElement ?: return ""
            val kotlinType = idType.resolveToKotlinType(project, entityKtClass)
            // The resolved type is rendered as it would be written in source code.
            if (kotlinType != null) IdeDescriptorRenderers.SOURCE_CODE_TYPES.renderType(kotlinType) else ""
        } else {
            ""
        }
    }
}
