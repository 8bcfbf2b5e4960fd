/*
 * Generates Java handlers. Inside one write command it clears the target class's final modifier,
 * moves the caret to an insertion point and starts a live template with one handler method per
 * active event type of the model. buildTemplate assembles the text, using getEventType for the
 * parameter type, getDefaultMethodName for the suggested name and generateSubscriptionAnnotation
 * for transactional phases. The method name is an editable template variable, and the caret ends
 * inside the body.
 */
package com.telsaria.studio.intellij.action.events

import com.telsaria.studio.backend.ed.EntityDesignHelper
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel.Phase
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel.EventListenerType
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils
import com.telsaria.studio.intellij.action.insight.LiveTemplatePositionUtils
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.TextExpression
import com.intellij.codeInsight.template.impl.VariableNode
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiModifier
import org.apache.commons.lang3.StringUtils

class JavaBackendEventHandlerGenerator(val project: Project) : BackendEventHandlerGenerator {

    val templateManager: TemplateManager = TemplateManager.getInstance(project)

    override fun generate(editor: Editor, targetClass: PsiClass, model: EventListenerModel, asLastMember: Boolean) {
        WriteCommandAction.runWriteCommandAction(project, "Generate Event handler", null, Runnable {

            val modifierList = targetClass.modifierList
            // A null modifier list leaves the class as it is; the change happens inside the write
            // command because it edits PSI.
            modifierList?.setModifierProperty(PsiModifier.FINAL, false)
            if (asLastMember) {
                LiveTemplatePositionUtils.moveToLastMember(editor, targetClass)
            } else LiveTemplatePositionUtils.moveToOptimalPosition(editor, targetClass)

            // startTemplate inserts at the caret, so positioning must happen before this step.
            val template = buildTemplate(targetClass, model)
            TemplateManager.getInstance(project).startTemplate(editor, template)
        })
    }

    private fun buildTemplate(targetClass: PsiClass, model: EventListenerModel): Template {
        val template = templateManager.createTemplate("", "")

        val isEntityModel = model is EntityListenerModel

        // Every active event appends its own annotated method to the single template, so one
        // wizard run can produce several handlers.
        for (activeEvent in model.activeEventTypes) {
            // An entity with no id type gets a null event type, and that event is skipped with no
            // method written.
            val eventType = getEventType(model, activeEvent) ?: continue

            val eventName = getEventNameInCamelcase(generateEventName(activeEvent))
            // Non-entity models pass an empty entity name, so the default name holds only "on" and
            // the event name part.
            val entityName = if (isEntityModel) (model as EntityListenerModel).entity.className else ""
            val methodName = getDefaultMethodName(eventName, entityName)
            // The result becomes the initial value of the editable methodName variable below.
            var listenerMethodName = CodeGenerationUtils.getOrderedMethodName(targetClass, methodName)

            // Entity listeners get TransactionalEventListener for every phase except
            // BEFORE_PERSIST; that phase and all non-entity models get a plain EventListener. The
            // cast expects every active event of an entity model to be a Phase.
            template.addTextSegment(
                    if (isEntityModel && activeEvent !== Phase.BEFORE_PERSIST)
                        generateSubscriptionAnnotation(activeEvent as Phase?)
                    else
                        "@org.springframework.context.event.EventListener ")
            template.addTextSegment("public void ")
            template.addVariable(VariableNode("methodName", TextExpression(listenerMethodName)), true)
            // The type is written fully qualified; isToShortenLongNames later replaces it with a
            // short name plus an import.
            template.addTextSegment(String.format("(%s event) {\n", eventType))
            // The caret lands here, in the empty method body, once the user finishes the template.
            template.addEndVariable()
            template.addTextSegment("\n}")
        }

        template.isToIndent = true
        template.isToShortenLongNames = true
        template.isToReformat = true
        return template
    }

    /**
     * Returns the handler parameter type text, or null when an entity listener's entity has no id
     * type.
     */
    private fun getEventType(model: EventListenerModel?, event: EventListenerType?): String? {
        if (model is EntityListenerModel) {
            // BEFORE_PERSIST uses EntityPersistingEvent, typed only by the entity, e.g.
            // EntityPersistingEvent<com.x.Order>; other phases also need the id type.
            if (event === Phase.BEFORE_PERSIST)
                return "com.telsaria.cuba.core.app.events.EntityPersistingEvent<" + model.entity.fqn + ">"
        }
        if (model is EntityListenerModel) {
            val idType = EntityDesignHelper.getIdType(model.entity)
            val idCanonicalText = idType?.canonicalText ?: return null
            return model.generateEventType(idCanonicalText)
        } else {
            // Non-entity models use the event type's own fqn; a null event throws.
            return event!!.fqn
        }
    }

    private fun getDefaultMethodName(eventName: String, componentId: String): String {
        // defaultString turns null into an empty string, and runs of non-word characters become
        // dots, e.g. "my-entity" becomes "my.entity", before pathToUpperCamelCase.
        val suggestedName = StringUtils.defaultString(componentId).replace("[^\\w]+".toRegex(), ".")
        return "on" + CodeGenerationUtils.pathToUpperCamelCase(suggestedName) + eventName
    }

    /**
     * Example output: @...TransactionalEventListener(phase = ...TransactionPhase.AFTER_COMMIT)
     * plus a newline. The Phase name must match a TransactionPhase constant, and a null phase
     * throws.
     */
    private fun generateSubscriptionAnnotation(phase: Phase?): String {
        val sb = StringBuilder("@org.springframework.transaction.event.TransactionalEventListener")
        sb.append("(")
        sb.append("phase = org.springframework.transaction.event.TransactionPhase.").append(phase!!.name)
        sb.append(")")
        sb.append("\n")
        return sb.toString()
    }

}
