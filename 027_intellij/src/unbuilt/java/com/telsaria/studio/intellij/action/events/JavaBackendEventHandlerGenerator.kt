/*
 * Generates Java event handler methods by moving the caret to an insertion point and starting one
 * live template. The template holds a method for each active event type of the wizard model. For
 * entity listener models, each method gets a TransactionalEventListener annotation carrying the
 * phase and takes an EntityChangedEvent typed with the entity and its id type. Other models get
 * Spring's EventListener and take the event's fully qualified class. Each method name is a
 * template variable, and the end marker sits inside the body.
 */
package com.telsaria.studio.intellij.action.events

import com.telsaria.studio.backend.ed.EntityDesignHelper
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel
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
import org.apache.commons.lang3.StringUtils

class JavaBackendEventHandlerGenerator(val project: Project, val templateManager: TemplateManager) : BackendEventHandlerGenerator {

  override fun generate(editor: Editor, targetClass: PsiClass, model: EventListenerModel, asLastMember: Boolean) {
    // The caret is positioned before the template starts because the template is inserted at the
    // caret.
    if (asLastMember) {
      LiveTemplatePositionUtils.moveToLastMember(editor, targetClass)
    }
    else {
      LiveTemplatePositionUtils.moveToOptimalPosition(editor, targetClass)
    }

    val manager = TemplateManager.getInstance(project)
    WriteCommandAction.runWriteCommandAction(project, "Generate Event handler", null,
                                             Runnable { manager.startTemplate(editor, buildTemplate(targetClass, model)) })
  }

  internal fun buildTemplate(targetClass: PsiClass,
                             model: EventListenerModel): Template {
    val parent = templateManager.createTemplate("", "")
    val isEntityListenerModel = model is EntityListenerModel
    model.activeEventTypes.forEach { event ->
      val eventType = getEventType(model, event) ?: return@forEach
      val eventNameNormalized = getEventNameInCamelcase(event.generateEventName())
      // Entity listener method names include the entity name, while other listeners pass an empty
      // component id.
      val findRootPackageString = (if (isEntityListenerModel) (model as EntityListenerModel).entity.name else "")
      val methodName = CodeGenerationUtils.getOrderedMethodName(targetClass, getDefaultMethodName(eventNameNormalized, findRootPackageString))

      parent.addTextSegment(if (isEntityListenerModel) generateSubscriptionAnnotation(event as EntityListenerModel.Phase)
                            else "@org.springframework.context.event.EventListener ");
      parent.addTextSegment("public void ")
      parent.addVariable(VariableNode("methodName", TextExpression(methodName)), true)
      parent.addTextSegment(String.format("(%s event) {\n", eventType))
      // The end marker comes between the signature line and the closing brace, so it lands inside
      // the body.
      parent.addEndVariable()
      parent.addTextSegment("\n}")
    }
    // Segments use fully qualified names, so shortening and reformatting on insertion turn them
    // into imports and indented code.
    parent.isToIndent = true
    parent.isToShortenLongNames = true
    parent.isToReformat = true
    return parent
  }

  private fun getEventType(model: EventListenerModel, event: EventListenerModel.EventListenerType): String? {
    return if (model is EntityListenerModel) {
      // With id type java.lang.Long and entity demo.Order, the result is
      // EntityChangedEvent<demo.Order, java.lang.Long>.
      val idType = EntityDesignHelper.getIdType(model.entity) ?: return null
      idType.canonicalText?.let { model.generateEventType(it) }
    }
    else event.fqn
  }

  private fun getDefaultMethodName(eventName: String, componentId: String): String {
    @Suppress("NAME_SHADOWING")
    val componentId = StringUtils.defaultString(componentId)
    // replace runs of non-word symbols with dots, convert the dotted format to UpperCamelCase
    val id = CodeGenerationUtils.pathToUpperCamelCase(componentId.replace("[^\\w]+".toRegex(), "."))
    // With id part "Order" and event name "BeforeCommit", the result is "onOrderBeforeCommit".
    return "on$id$eventName"
  }

  private fun generateSubscriptionAnnotation(phase: EntityListenerModel.Phase): String {
    // For phase BEFORE_COMMIT this gives
    // "@org.springframework.transaction.event.TransactionalEventListener(phase =
    // org.springframework.transaction.event.TransactionPhase.BEFORE_COMMIT)" plus a newline. The
    // Phase enum names must match TransactionPhase constants for the generated code to compile.
    val annotation = StringBuilder("@org.springframework.transaction.event.TransactionalEventListener")

    annotation.append("(")
    annotation.append("phase = org.springframework.transaction.event.TransactionPhase.").append(
        phase.name)
    annotation.append(")")

    annotation.append("\n")
    return annotation.toString()
  }
}
