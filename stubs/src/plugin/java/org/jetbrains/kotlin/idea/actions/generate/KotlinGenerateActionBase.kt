// Stand-in for the Kotlin IDE plug-in's generate-action bases (org.jetbrains.kotlin.idea.actions.generate
// KotlinGenerateActionBase, KotlinGenerateMemberActionBase; not in kotlin-compiler): a code-insight action
// that is its own handler, valid in a Kotlin file when the class at the caret suits it (isValidForClass);
// the member form prepares what to generate, then adds the members in a write command.
package org.jetbrains.kotlin.idea.actions.generate

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.codeInsight.actions.CodeInsightAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.idea.util.application.executeWriteCommand
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.psiUtil.getNonStrictParentOfType

abstract class KotlinGenerateActionBase : CodeInsightAction(), CodeInsightActionHandler {

    override fun isValidForFile(project: Project, editor: Editor, file: PsiFile): Boolean {
        if (file !is KtFile) return false
        val targetClass = getTargetClass(editor, file) ?: return false
        return targetClass.isValid && isValidForClass(targetClass)
    }

    /** The class or object at the editor's caret. */
    protected open fun getTargetClass(editor: Editor, file: PsiFile): KtClassOrObject? =
            file.findElementAt(editor.caretModel.offset)?.getNonStrictParentOfType<KtClassOrObject>()

    protected abstract fun isValidForClass(targetClass: KtClassOrObject): Boolean

    override fun startInWriteAction(): Boolean = false

    override fun getHandler(): CodeInsightActionHandler = this
}

abstract class KotlinGenerateMemberActionBase<Info : Any> : KotlinGenerateActionBase() {

    protected abstract fun prepareMembersInfo(klass: KtClassOrObject, project: Project, editor: Editor?): Info?

    protected abstract fun generateMembers(project: Project, editor: Editor?, info: Info): List<KtDeclaration>

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        if (file !is KtFile) return
        val targetClass = getTargetClass(editor, file) ?: return
        val info = prepareMembersInfo(targetClass, project, editor) ?: return
        project.executeWriteCommand(commandName) { generateMembers(project, editor, info) }
    }
}
