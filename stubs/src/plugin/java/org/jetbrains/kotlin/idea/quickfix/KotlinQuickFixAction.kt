// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.quickfix.KotlinQuickFixAction (not in
// kotlin-compiler): a quick fix on a Kotlin element, kept through a core smart pointer; it is available
// while the element is valid and the file is a Kotlin file, and runs on that file.
package org.jetbrains.kotlin.idea.quickfix

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import org.jetbrains.kotlin.psi.KtFile

abstract class KotlinQuickFixAction<out T : PsiElement>(element: T) : IntentionAction {

    private val elementPointer = SmartPointerManager.createPointer(element)

    /** The element, or null once it is gone. */
    protected val element: T?
        get() = elementPointer.element

    override fun getFamilyName(): String = text

    final override fun isAvailable(project: Project, editor: Editor?, file: PsiFile): Boolean {
        val e = element ?: return false
        return e.isValid && file is KtFile && isAvailable(project, editor, file)
    }

    protected open fun isAvailable(project: Project, editor: Editor?, file: KtFile): Boolean = true

    final override fun invoke(project: Project, editor: Editor?, file: PsiFile) {
        if (file is KtFile) invoke(project, editor, file)
    }

    protected abstract fun invoke(project: Project, editor: Editor?, file: KtFile)

    override fun startInWriteAction(): Boolean = true
}
