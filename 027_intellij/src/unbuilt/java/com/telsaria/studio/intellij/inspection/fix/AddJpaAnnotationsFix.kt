/*
 * Base class for a fix that adds annotations to a field, used both as an inspection quick fix and
 * as an intention. Subclasses supply only the annotations, through generateAnnotationsInfo. Both
 * entry points run the same doFix path. It resolves the field, finds its class, and appends the
 * annotations through that class's AnnotationAppender. It then calls MessageUtils with the field
 * name and class.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationAppender
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationInfo
import com.telsaria.studio.intellij.util.message.MessageUtils
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Comparing
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiFile
import com.intellij.uast.UastSmartPointer
import javax.swing.Icon
import org.jetbrains.uast.UField
import org.jetbrains.uast.UastUtils

abstract class AddJpaAnnotationsFix(context : UField) : IntentionAction, LocalQuickFix, Iconable,Comparable<Any> {

    /**
     * The field is held through a smart pointer, so the fix can still find it after reparsing. If
     * the field is gone, element returns null.
     */
    private val contextPointer : UastSmartPointer<UField> = UastSmartPointer(context,UField::class.java)
    protected val contextElement
        get() = contextPointer.element

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        doFix()
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        doFix()
    }

    private fun doFix() {
        // Each lookup stops silently on null: a vanished field, a field without a containing
        // class, or no appender for the class.
        val field = contextElement ?: return
        val pc = UastUtils.getContainingUClass(field)?.javaPsi ?: return
        val annotationAppender = AnnotationAppender.getInstance(pc) ?: return
        annotationAppender.append(field,generateAnnotationsInfo())
        MessageUtils.createEntityAttrLocalizeMessage(field.name, pc)
    }

    override fun startInWriteAction(): Boolean {
        // True, so the platform wraps doFix in a write action, which its PSI edits require.
        return true
    }

    override fun getIcon(flags: Int): Icon = CubaIcons.Menu.Cuba

    override fun compareTo(other: Any): Int {
        // Any other kind of object sorts after this fix. Two fixes of this kind sort by their
        // displayed text.
        return if(other !is AddJpaAnnotationsFix)  -1 else Comparing.compare(text, (other as IntentionAction).text)
    }

    //available only for cuba
    override fun isAvailable(project: Project, editor: Editor, file: PsiFile): Boolean {
        return StudioProject.isCubaProjectParsed(project)
    }

    protected abstract fun generateAnnotationsInfo() : Array<AnnotationInfo>

}
