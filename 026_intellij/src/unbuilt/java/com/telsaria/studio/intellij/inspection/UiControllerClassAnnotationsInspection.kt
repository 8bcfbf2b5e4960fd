/*
 * Reports problems for two screen annotations on each class of a source file. checkFile converts
 * the file to UAST, runs collectProblems on every class and gathers the lazily yielded descriptors
 * into one array. For each annotation that is present, it searches the class's corresponding XML
 * descriptors for a tag whose id equals the annotation's value and reports it when none matches.
 * It also flags the annotation whenever CubaWindows.isNewScreenController returns false for the
 * class.
 */
package com.telsaria.studio.intellij.inspection

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.util.getStringAttributeFromUAnnotation
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UFile
import org.jetbrains.uast.toUElement
import java.util.function.Function
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

class UiControllerClassAnnotationsInspection : CubaScreenControllerInspectionTool() {

    override fun checkFile(psiFile: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? {
        // If the file cannot be viewed as a UFile, the safe calls make the whole result null, so
        // no problems are reported.
        val uFile = psiFile.toUElement(UFile::class.java)
        return uFile?.classes?.asSequence()
                ?.flatMap { collectProblems(it, manager, isOnTheFly) }
                ?.toList()
                ?.toTypedArray()
    }


    override fun getStaticDescription(): String =
            CubaResourceBundle.message("cuba.inspection.uiControllerAnnotations.staticDesctiption")

    /**
     * The sequence builder yields descriptors on demand; checkFile drains it with toList, so every
     * check runs once per class.
     */
    private fun collectProblems(uClass: UClass, manager: InspectionManager, onTheFly: Boolean): Sequence<ProblemDescriptor> = sequence {
        val annotation = uClass.findAnnotation("com.telsaria.cuba.gui.screen.EditedEntityContainer")
        val annotation2 = uClass.findAnnotation("com.telsaria.cuba.gui.screen.LookupComponent")
        val psiClass = uClass.javaPsi
        // Computed once and shared by both annotation checks below.
        val newScreenController = CubaWindows.isNewScreenController(psiClass)
        // Runs only when the annotation has source PSI, which also serves as the highlight anchor
        // for every descriptor yielded here.
        annotation?.sourcePsi?.let { annElement ->
            val fieldName = annotation.getStringAttributeFromUAnnotation("value")
            // looks up the descriptor tag whose id matches the annotation value
            val xmlTag = findElementInCorrespondingDescriptors(psiClass, Function<XmlFile, XmlTag?> { descriptor ->
                PsiTreeUtil.findChildrenOfType(descriptor, XmlTag::class.java).firstOrNull { it.getAttributeValue("id") == fieldName }
            }) as XmlTag?
            if (xmlTag == null) {
                // A missing tag and a wrong controller type are checked independently, so one
                // annotation can produce two descriptors.
                yield(manager.createProblemDescriptor(annElement,
                        CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.editedEntityContainerNotFound"),
                        true, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, onTheFly))
            }
            if (!newScreenController) {
                yield(manager.createProblemDescriptor(annElement,
                        CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.annotationPermittedOnlyInUiControllers"),
                        true, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, onTheFly))
            }
        }
        // Unlike the block above, the descriptor lookup here is skipped when the value attribute
        // is absent. The controller check after it still runs.
        annotation2?.sourcePsi?.let { annElement ->
            (annotation2.getStringAttributeFromUAnnotation("value")?.let { fName ->
                // looks up the descriptor tag whose id matches the annotation value
                val xmlTag = findElementInCorrespondingDescriptors(psiClass, Function<XmlFile, XmlTag?> { descriptor ->
                    PsiTreeUtil.findChildrenOfType(descriptor, XmlTag::class.java).firstOrNull { it.getAttributeValue("id") == fName }
                }) as XmlTag?
                if (xmlTag == null) {
                    yield(manager.createProblemDescriptor(annElement,
                            CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.lookupComponentNotFound"),
                            true, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, onTheFly))
                }
            })
            // Same controller check as above, anchored on this annotation's own element.
            if (!newScreenController) {
                yield(manager.createProblemDescriptor(annElement,
                        CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.annotationPermittedOnlyInUiControllers"),
                        true, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, onTheFly))
            }
        }
    }
}
