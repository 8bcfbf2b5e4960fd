/*
 * Intentions that reuse the buttons of an editor notification panel: invoking one finds the panel
 * above the current text editor and clicks the button whose id equals actionId. familyName serves
 * as both the intention text and the default actionId, so subclasses mostly supply a caption, an
 * icon and an availability check. The click is queued with invokeLater rather than run inside
 * invoke, and the preview is empty.
 */
package com.telsaria.studio.intellij.intention.notifypanel

import com.telsaria.studio.intellij.intention.CubaProjectIntention
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.uast.UClass
import org.jetbrains.uast.findContaining

abstract class EditorNotificationIntention : CubaProjectIntention(), PriorityAction {
    override fun getText(): String = familyName

    /**
     * True when the element at the caret has no enclosing UClass, including when findElementAt
     * returns null, for example with the caret past the last element.
     */
    protected fun isCursorOutOfClass(editor: Editor, file: PsiFile): Boolean {
        val psiElement = file.findElementAt(editor.caretModel.offset)
        val resultClass = psiElement?.findContaining(UClass::class.java)
        return resultClass == null
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        if (editor == null) return

        // getTopComponents is called on the FileEditorManagerImpl type, so if the manager is
        // another implementation the intention silently does nothing.
        val fileEditorManager = FileEditorManager.getInstance(project) as? FileEditorManagerImpl ?: return
        val textEditor = TextEditorProvider.getInstance().getTextEditor(editor)

        // The lookup and click run later on the event thread; if no panel or no matching button
        // exists, nothing happens.
        ApplicationManager.getApplication().invokeLater {

            for (component in fileEditorManager.getTopComponents(textEditor)) {
                if (component is CubaEditorNotificationPanel) {
                    component.findActionBtnById(actionId)?.click()
                }
            }
        }
    }

    /**
     * Override when the panel button id differs from the caption.
     */
    open val actionId: String get() = familyName

    override fun getPriority(): PriorityAction.Priority {
        return PriorityAction.Priority.HIGH
    }

    /**
     * Returning EMPTY means a preview never runs the real action.
     */
    override fun generatePreview(project: Project, editor: Editor, file: PsiFile): IntentionPreviewInfo {
        return IntentionPreviewInfo.EMPTY
    }
}
