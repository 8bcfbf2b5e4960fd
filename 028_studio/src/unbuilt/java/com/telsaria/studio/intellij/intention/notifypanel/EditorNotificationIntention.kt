/*
 * Turns a button on the editor's notification panel into an intention. Subclasses decide when it
 * is offered, and invoking it finds the panel above the current text editor and clicks the button
 * matching actionId.
 */
package com.telsaria.studio.intellij.intention.notifypanel

import com.telsaria.studio.intellij.intention.CubaProjectIntention
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UastUtils

abstract class EditorNotificationIntention : CubaProjectIntention(), PriorityAction {

    /**
     * HIGH priority sorts these intentions near the top of the intention list.
     */
    override fun getPriority() = PriorityAction.Priority.HIGH

    override fun getText() = familyName

    /**
     * Returns true when the caret is not inside a class. The element at the caret offset is looked
     * up, and both a null element and one with no enclosing UAST UClass count as outside.
     */
    protected fun isCursorOutOfClass(editor: Editor, file: PsiFile): Boolean {
        val actualCaretModel = editor.caretModel
        val offset = actualCaretModel.offset
        val psiElement = file.findElementAt(offset)
        val clazz = psiElement?.let { UastUtils.findContaining(psiElement, UClass::class.java) }
        return clazz == null
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        if (editor == null)
            return

        val fileEditorManager = FileEditorManager.getInstance(project) ?: return
        // Top components are read through the implementation class, so with any other
        // FileEditorManager the intention does nothing.
        if(fileEditorManager is FileEditorManagerImpl) {
            val textEditor = TextEditorProvider.getInstance().getTextEditor(editor)
            // The panel search and the click run later on the UI thread, not within the intention
            // call.
            ApplicationManager.getApplication().invokeLater {
                val topComponents = fileEditorManager.getTopComponents(textEditor)
                topComponents.forEach { topComponent ->
                    if (topComponent is CubaEditorNotificationPanel) {
                        val componentActionBtn = topComponent.findActionBtnById(actionId)
                        componentActionBtn?.click()
                    }
                }
            }
        }
    }

    /**
     * This is the key passed to findActionBtnById. It defaults to the caption, so if a button's id
     * differs from the family name, the subclass has to override it.
     */
    open val actionId: String
        get() = familyName
}
