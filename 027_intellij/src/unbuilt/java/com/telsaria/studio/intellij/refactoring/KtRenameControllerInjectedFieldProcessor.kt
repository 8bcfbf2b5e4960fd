/*
 * Rename processor for Kotlin properties in screen controllers that have a component id. The
 * Kotlin property processor performs the actual rename, and this class also schedules renames of
 * matching elements in the screen's XML descriptors. canProcessElement decides whether it applies.
 * prepareRenaming adds the extra targets to allRenames, and every other step is forwarded to the
 * delegate.
 */
package com.telsaria.studio.intellij.refactoring

import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.util.ControllerUtil
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Pass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiReference
import com.intellij.psi.xml.XmlFile
import com.intellij.refactoring.listeners.RefactoringElementListener
import com.intellij.refactoring.rename.RenamePsiElementProcessor
import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor
import org.jetbrains.kotlin.idea.refactoring.rename.RenameKotlinPropertyProcessor
import org.jetbrains.uast.UField
import org.jetbrains.uast.toUElement

class KtRenameControllerInjectedFieldProcessor : RenamePsiElementProcessor() {

    /**
     * Every overridden step except canProcessElement goes through this delegate.
     */
    private val delegate: RenameKotlinPropertyProcessor = RenameKotlinPropertyProcessor()
    private val elementSearch: WindowDescriptorElementSearch = WindowDescriptorElementSearch()

    /**
     * The element is claimed only when all three hold: it maps through UAST to a Java field, the
     * Kotlin processor accepts it, and a component id is found for that field.
     */
    override fun canProcessElement(element: PsiElement): Boolean {
        val property = elementToJavaPsiField(element)
        return (property != null) && delegate.canProcessElement(element)
                && (ControllerUtil.getComponentId(property) != null)
    }

    /**
     * Goes from Kotlin PSI to the UAST field and back to its Java PSI view. The result is null
     * when there is no UField or its Java PSI is not a PsiField.
     */
    private fun elementToJavaPsiField(element: PsiElement): PsiField? {
        return element.toUElement(UField::class.java)?.javaPsi as? PsiField
    }

    override fun prepareRenaming(element: PsiElement, newName: String, allRenames: MutableMap<PsiElement, String>) {
        delegate.prepareRenaming(element, newName, allRenames)
        // A field with javax.inject.Named returns early, so only the delegate's entries remain in
        // allRenames.
        elementToJavaPsiField(element)?.let { field ->
            if (field.hasAnnotation("javax.inject.Named")) return

            val id = ControllerUtil.getComponentId(field)
            val injectableType = ControllerUtil.getInjectableType(field)

            val windowDescriptorsService = WindowDescriptorService.getInstance(field.project)
            // Each descriptor matched to the controller class is searched for an element with this
            // id and injectable type. A hit gets the same new name, so renaming field okBtn to
            // okButton also renames that element.
            windowDescriptorsService.findCorrespondingDescriptors(field.containingClass,
                    Processor<XmlFile> { descriptor ->
                        val referencedTag: PsiElement? = elementSearch.findReferencedElement(id, injectableType, descriptor)
                        if (referencedTag != null) {
                            allRenames[referencedTag] = newName
                        }
                        // Returning true keeps the search going over the remaining descriptors.
                        true
                    })
        }
    }

    /**
     * Collision checks, reference search and the rename itself are all left to the Kotlin
     * processor.
     */
    override fun findCollisions(element: PsiElement, newName: String, allRenames: MutableMap<out PsiElement, String>, result: MutableList<UsageInfo>) {
        delegate.findCollisions(element, newName, allRenames, result)
    }

    override fun findReferences(element: PsiElement): MutableCollection<PsiReference> {
        return delegate.findReferences(element)
    }

    override fun renameElement(element: PsiElement, newName: String, usages: Array<out UsageInfo>, listener: RefactoringElementListener?) {
        delegate.renameElement(element, newName, usages, listener)
    }

    /**
     * Substitution is delegated too, so the Kotlin processor decides which element is actually
     * renamed.
     */
    override fun substituteElementToRename(element: PsiElement, editor: Editor?): PsiElement? {
        return delegate.substituteElementToRename(element, editor)
    }

    override fun substituteElementToRename(element: PsiElement, editor: Editor, renameCallback: Pass<PsiElement>) {
        delegate.substituteElementToRename(element, editor, renameCallback)
    }
}
