/*
 * Declares a generator that writes Spring event handler methods into a class. Its shared flow
 * opens the subscription wizard and passes the wizard's model to generate. Afterwards, if the
 * model is an entity listener whose entity does not yet publish entity-changed events, a copy of
 * the entity model with that flag set is committed back to the entity class.
 */
package com.telsaria.studio.intellij.action.events

import com.telsaria.studio.backend.ed.EntityWriter
import com.telsaria.studio.backend.model.EntityModel
import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel
import com.telsaria.studio.intellij.action.creation.eventListener.SubscribeToEventWizard
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.module.ModuleUtil
import com.intellij.psi.PsiClass

interface BackendEventHandlerGenerator : CubaLanguageService{

    fun generate(editor: Editor, targetClass: PsiClass, model: EventListenerModel, asLastMember: Boolean)

    fun showWizardAndGenerate(editor: Editor, targetClass: PsiClass) {
        val cubaModule = CubaModule.fromModule(ModuleUtil.findModuleForPsiElement(targetClass))

        val wizard = SubscribeToEventWizard(targetClass.project, targetClass, cubaModule)

        if (wizard.showAndGet()) {
            // Generation runs first, with asLastMember false, so the implementation picks the
            // insertion point; the entity class is only updated after the handler exists.
            generate(editor, targetClass, wizard.getModel(), false)
            (wizard.getModel() as? EntityListenerModel)?.run {
                val entityModel = entity
                if (!entityModel.isPublishEntityChangedEvents) {
                    //add @PublishEntityChangedEvents for entity class if it's not present
                    val psiWriter = EntityWriter.getInstance(entityModel.psiClass)
                    // The flag is set on a copy, so the wizard's own entity model is left
                    // unchanged; if getInstance returns null, the commit is skipped.
                    val copy = EntityModel().copyFrom(entityModel)
                    copy.isPublishEntityChangedEvents = true
                    psiWriter?.commitEntityToPsi(copy, entityModel.psiClass)
                }
            }
        }
    }

    companion object : CubaLanguageService.Provider<BackendEventHandlerGenerator>(BackendEventHandlerGenerator::class.java)
}
