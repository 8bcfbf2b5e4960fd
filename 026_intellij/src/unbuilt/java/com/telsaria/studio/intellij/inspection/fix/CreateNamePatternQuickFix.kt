/*
 * Adds a name pattern to a CUBA entity from an inspection problem. applyFix finds the enclosing
 * class and collects inherited and own attribute names. It drops names whose trial pattern leads
 * to a cyclic view reference, then shows a multi-select popup in the entity's editor. The chosen
 * names become a pattern such as "%s %s|name,code", written into the entity class in a write
 * command. viewController is assigned in applyFix before filtering reads it. The popup display and
 * the write are each queued with invokeLater.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.google.common.base.Joiner
import com.telsaria.studio.backend.ed.EntityDesignHelper
import com.telsaria.studio.backend.ed.EntityWriter
import com.telsaria.studio.backend.exceptions.CyclicViewReferenceException
import com.telsaria.studio.backend.model.EntityModel
import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.view.ViewController
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.inspection.NamePatternCyclicInspection
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.psi.PsiClass
import com.intellij.ui.components.JBList
import org.jetbrains.uast.UClass
import org.jetbrains.uast.getUastParentOfType

class CreateNamePatternQuickFix : LocalQuickFix {

    /**
     * Set in applyFix before filterOutCyclicAttributes uses it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewController: ViewController

    override fun getName(): String {
        return CubaResourceBundle.message("cuba.addNamePattern.text")
    }

    override fun getFamilyName(): String {
        return name
    }

    override fun applyFix(project: Project, problemDescriptor: ProblemDescriptor) {
        val element = problemDescriptor.psiElement
        // Takes the nearest enclosing UAST class of the flagged element; with none, the fix does
        // nothing.
        val uClass = (element.getUastParentOfType<UClass>()) ?: return
        val entityClass = uClass.javaPsi

        val entityPsi = EntityPsi.getInstance(entityClass)

        // A LinkedHashSet keeps inherited names first in popup order and keeps a single entry when
        // an own attribute repeats an inherited name.
        val entityAttributeNames = LinkedHashSet<String>()
        EntityDesignHelper.getInheritedAttributes(entityPsi).forEach { entityAttributeNames.add(it.name) }
        entityPsi.attributes.forEach { entityAttributeNames.add(it.name) }

        viewController = ViewController.getInstance(project)

        // exclude attributes that create a cyclic reference
        filterOutCyclicAttributes(entityPsi, entityAttributeNames)

        showPopup(project, getEditor(project, entityClass), entityPsi, entityAttributeNames)
    }

    private fun filterOutCyclicAttributes(entity: EntityPsi, attrNames: MutableSet<String>) {
        // Trial patterns are set on a new EntityModel filled from the entity, not on
        // entityPsi.model.
        val renderData = EntityModel().copyFrom(entity)

        // An explicit iterator lets names be removed while looping, which a for-each over the set
        // would not allow.
        val iterator = attrNames.iterator()
        while (iterator.hasNext()) {
            val attributeName = iterator.next()
            // Each attribute is tried on its own, e.g. "name" gives the pattern "%s|name".
            renderData.namePattern = "%s|$attributeName"

            val checkResult = ArrayList<Any>()
            try {
                // The minimal view is rebuilt from the trial pattern, and each of its properties
                // is checked; a cycle surfaces as CyclicViewReferenceException.
                viewController.getMinimal(renderData).properties
                        .forEach { property ->
                            NamePatternCyclicInspection.checkViewProperty(viewController, property!!, checkResult)
                        }
            } catch (e1: CyclicViewReferenceException) {
                // Only a cyclic reference removes the name; any other exception escapes the loop.
                iterator.remove()
            }

        }
    }

    private fun showPopup(project: Project, editor: Editor?, entityPsi: EntityPsi, attrNames: Set<String>) {
        val nameList = JBList(attrNames)
        val popup = PopupChooserBuilder(nameList).setItemChoosenCallback(Runnable {
            // The selection is read when the user confirms, and the write is deferred to a later
            // event.
            val selectedAttrNames = nameList.selectedValuesList
            invokeLater { addNamePatten(project, entityPsi, selectedAttrNames!!) }
        }).setTitle(CubaResourceBundle.message("cuba.addNamePattern.chooseAttributePopupTitle")).createPopup()

        // The popup is anchored to the editor opened by getEditor.
        invokeLater { popup.showInBestPositionFor(editor!!) }
    }

    private fun addNamePatten(project: Project, entityPsi: EntityPsi, selectedAttrNames: List<String>) {
        if (selectedAttrNames.isEmpty()) {
            // An empty selection only shows a notification; the entity is left unchanged.
            CubaNotificationsManager.showNotification(CubaResourceBundle.message("cuba.addNamePattern.attributesAreNotSelected"))
            return
        }

        val entityClass = entityPsi.psiClass
        val entityWriter = EntityWriter.getInstance(entityClass)
        val entityModel = entityPsi.model
        // For ["name", "code"] this builds "%s %s" plus "|name,code", giving "%s %s|name,code".
        entityModel.namePattern = generateDefaultNamePattern(
                selectedAttrNames) + "|" + Joiner.on(',').join(selectedAttrNames)
        WriteCommandAction.writeCommandAction(project).run<Throwable> {
            entityWriter.commitEntityToPsi(entityModel, entityClass, false)
        }
    }

    /**
     * Emits one "%s" per attribute, separated by single spaces: three attributes give "%s %s %s",
     * and none gives "".
     */
    private fun generateDefaultNamePattern(attributes: Collection<*>): String {
        return when {
            attributes.isEmpty() -> ""
            attributes.size == 1 -> "%s"
            else -> {
                val patternBuilder = StringBuilder("%s")
                for (i in 1 until attributes.size) {
                    patternBuilder.append(" %s")
                }
                patternBuilder.toString()
            }
        }
    }

    private fun invokeLater(runnable: Runnable) {
        // Queues the runnable on the event dispatch thread to run after the current event
        // finishes.
        ApplicationManager.getApplication().invokeLater(runnable)
    }

    private fun getEditor(project: Project, entityClass: PsiClass): Editor? {
        // Opens the entity's file in a text editor and focuses it; the result is null if it cannot
        // be opened as a text editor.
        return FileEditorManager.getInstance(project)
                .openTextEditor(OpenFileDescriptor(project, entityClass.containingFile.virtualFile), true)
    }
}
