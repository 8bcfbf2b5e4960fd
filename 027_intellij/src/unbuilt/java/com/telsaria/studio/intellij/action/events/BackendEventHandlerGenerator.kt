/*
 * Shared entry point for language-specific event handler generators. The wizard's confirmed model
 * is passed to the implementation's generate. When that model is an entity listener, the entity is
 * then switched to publish entity changed events if it does not already. Top-level helpers turn
 * event type names into method-name parts and build the EntityChangedEvent type text used for
 * handler parameters.
 */
package com.telsaria.studio.intellij.action.events

import com.telsaria.studio.backend.ed.EntityWriter
import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityModel
import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel
import com.telsaria.studio.intellij.action.creation.eventListener.SubscribeToEventWizard
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.module.ModuleUtil
import com.intellij.psi.PsiClass
import org.apache.commons.lang.WordUtils

interface BackendEventHandlerGenerator : CubaLanguageService {

  fun showWizardAndGenerate(editor: Editor, targetClass: PsiClass) {

    val cubaModule = CubaModule.fromModule(
        ModuleUtil.findModuleForPsiElement(targetClass))
    val wizard = SubscribeToEventWizard(targetClass.getProject(), targetClass, cubaModule)
    // Nothing is generated if the wizard is cancelled.
    if (wizard.showAndGet()) {
      // Passing false for asLastMember lets the implementation pick the insertion position instead
      // of forcing the end of the class.
      generate(editor, targetClass, wizard.model, false)

      val entityListenerModel = wizard.model as? EntityListenerModel ?: return
      val entity = entityListenerModel.entity
      // The flag is set on a fresh copy of the entity model, and that copy is committed back to
      // the entity's PSI class, so the wizard's entity object itself is not modified.
      if (entity.isPublishEntityChangedEvents) return
      val newEntity = EntityModel().copyFrom(entity)
      newEntity.isPublishEntityChangedEvents = true
      EntityWriter.getInstance(entity.psiClass).commitEntityToPsi(newEntity as Entity, entity.psiClass)

    }
  }

  fun generate(editor: Editor, targetClass: PsiClass, model: EventListenerModel, asLastMember: Boolean)

  companion object : CubaLanguageService.Provider<BackendEventHandlerGenerator>(BackendEventHandlerGenerator::class.java)
}

internal fun EventListenerModel.EventListenerType.generateEventName(): String {
  // The generic part is removed first, so a trailing "Event" before it can still match;
  // "ContextRefreshedEvent<X>" becomes "ContextRefreshed".
  return this.name.replace("<.*>".toRegex(), "").replace("Event\\Z".toRegex(), "").replace(
      "ActionPerformed\\Z".toRegex(), "")
}

internal fun EntityListenerModel.generateEventType(idFqn: String): String {
  // With entity fqn "demo.Order" and id "java.lang.Long", this gives
  // "com.telsaria.cuba.core.app.events.EntityChangedEvent<demo.Order, java.lang.Long>".
  return "com.telsaria.cuba.core.app.events.EntityChangedEvent<${entity.fqn}, $idFqn>"
}

internal fun getEventNameInCamelcase(eventName: String): String {
  // Lowercases everything and capitalizes each space-separated word, so "BEFORE COMMIT" becomes
  // "Before Commit" and then "BeforeCommit" once spaces are dropped.
  val camelCaseEventName = WordUtils.capitalizeFully(eventName)
  return camelCaseEventName.replace(" ", "")
}
