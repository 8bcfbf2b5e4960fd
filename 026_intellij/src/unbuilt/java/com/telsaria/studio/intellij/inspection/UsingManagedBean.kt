/*
 * Inspection that, on projects at platform 6.0 or later, reports each javax.annotation.ManagedBean
 * annotation on a file's UAST classes and offers to replace it with Spring's Component. checkFile
 * collects the annotations of uFile.classes, and collectProblems turns each matching annotation
 * into a descriptor carrying one ReplaceAnnotationFix.
 */
package com.telsaria.studio.intellij.inspection

import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.inspection.fix.ReplaceAnnotationFix
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.psi.PsiFile
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UFile
import org.jetbrains.uast.toUElement

class UsingManagedBean : SLocalInspectionTool() {

    override fun checkFile(psiFile: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? {
        // Returns null when the file cannot be converted to UAST, and an empty array on older
        // platforms.
        val uFile: UFile = psiFile.toUElement(UFile::class.java) ?: return null

        if (!PlatformVersion.platform_6_0_plus(psiFile.project)) {
            return emptyArray()
        }

        val annotations = arrayListOf<UAnnotation>()
        uFile.classes.forEach {
            annotations.addAll(it.uAnnotations)
        }

        // Annotations that do not match yield null and are dropped, so an empty array means
        // nothing was found.
        return annotations
                .mapNotNull { collectProblems(it, manager, isOnTheFly) }
                .toTypedArray()
    }

    private fun collectProblems(annotation: UAnnotation,
                                manager: InspectionManager,
                                onTheFly: Boolean): ProblemDescriptor? {
        if ("javax.annotation.ManagedBean" != annotation.qualifiedName) return null

        val descr = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.usingManagedBean.wrong")

        // The annotation's source PSI is asserted non-null and the problem is anchored on it.
        val sourcePsi = annotation.sourcePsi!!
        val fixes = arrayOf<LocalQuickFix>(ReplaceAnnotationFix("org.springframework.stereotype.Component", true))

        return createProblem(manager, sourcePsi, descr, onTheFly, fixes)
    }
}
