/*
 * Base class for fixes that add JPA annotations to an entity field, serving both as an inspection
 * quick fix and as an intention. Both entry points run doFix. It resolves the field through a
 * smart pointer, finds the annotation appender for the field's class, appends the annotations the
 * subclass generates, and then creates a localization message for the attribute.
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

abstract class AddJpaAnnotationsFix(context: UField) : IntentionAction, LocalQuickFix, Iconable, Comparable<Any> {

    /**
     * The smart pointer keeps the field reachable after PSI edits, and contextElement becomes null
     * once the field no longer exists.
     */
    private val contextPointer: UastSmartPointer<UField> = UastSmartPointer(context, UField::class.java)

    protected val contextElement: UField?
        get() = contextPointer.element

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        doFix()
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        doFix()
    }

    private fun doFix() {
        // Each lookup returns silently when the field, its class or an appender is missing, and in
        // that case nothing is appended or localized.
        val entityField = contextElement ?: return
        val psiClass = (UastUtils.getContainingUClass(entityField)?.javaPsi) ?: return
        val appender = AnnotationAppender.getInstance(psiClass) ?: return
        appender.append(entityField, generateAnnotationsInfo())

        MessageUtils.createEntityAttrLocalizeMessage(entityField.name, psiClass)
    }
    protected abstract fun generateAnnotationsInfo(): Array<AnnotationInfo>

    /**
     * doFix edits PSI, so it has to run inside a write action.
     */
    override fun startInWriteAction(): Boolean {
        return true
    }

    override fun getIcon(flags: Int): Icon {
        return CubaIcons.Menu.Cuba
    }

    override fun compareTo(other: Any): Int {
        // Any object that is not an AddJpaAnnotationsFix compares as greater, and fixes of this
        // type are ordered by their text.
        return if (other !is AddJpaAnnotationsFix) -1 else Comparing.compare(text, other.text)
    }

    override fun isAvailable(project: Project, editor: Editor, file: PsiFile): Boolean {
        // This check applies only to the intention path; applyFix does not check whether the
        // project is parsed.
        return StudioProject.isCubaProjectParsed(project)
    }
}
