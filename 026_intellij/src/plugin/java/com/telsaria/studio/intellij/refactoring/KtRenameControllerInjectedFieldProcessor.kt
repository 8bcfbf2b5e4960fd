/*
 * Renames a controller's Kotlin property when it is injected as a screen component, and gives the
 * matching element in each of the controller's screen descriptors the same new name. A Kotlin
 * property rename processor does all of the PSI work: references, collisions, the rename itself
 * and element substitution. This class only decides which elements it accepts, and in
 * prepareRenaming it adds descriptor elements to the shared rename map so they are renamed in the
 * same pass.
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
import com.intellij.refactoring.listeners.RefactoringElementListener
import com.intellij.refactoring.rename.RenamePsiElementProcessor
import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor
import org.jetbrains.kotlin.idea.refactoring.rename.RenameKotlinPropertyProcessor
import org.jetbrains.uast.UField
import org.jetbrains.uast.toUElement

class KtRenameControllerInjectedFieldProcessor : RenamePsiElementProcessor() {

    private val delegate = RenameKotlinPropertyProcessor()

    internal val elementSearch = WindowDescriptorElementSearch()

    override fun canProcessElement(element: PsiElement): Boolean {
        // The element is converted through UAST to its Java PSI field because the controller
        // utilities take a PsiField; anything that is not a field gives null, and the processor
        // declines it.
        val field = element.elementToJavaPsiField()
        if (field != null) {
            // Both conditions must hold: the delegate must be able to rename the property, and the
            // field must have a component id.
            return delegate.canProcessElement(element) && ControllerUtil.getComponentId(field) != null
        }

        return false
    }

    private fun PsiElement.elementToJavaPsiField(): PsiField? {
        return (this.toUElement(UField::class.java)?.javaPsi as? PsiField)
    }

    override fun prepareRenaming(element: PsiElement, newName: String, allRenames: MutableMap<PsiElement, String>) {
        // The delegate adds its own entries to allRenames first; descriptor elements are added
        // after it.
        delegate.prepareRenaming(element, newName, allRenames)
        val field = element.elementToJavaPsiField() ?: return
        // Fields with javax.inject.Named get only the delegate's renames, and their descriptor
        // elements keep their names.
        if (field.hasAnnotation("javax.inject.Named")) {
            return
        }
        val componentId = ControllerUtil.getComponentId(field)
        val injectableType = ControllerUtil.getInjectableType(field)
        // Renames the matching component element in every screen descriptor of the controller
        WindowDescriptorService.getInstance(field.project).findCorrespondingDescriptors(
                field.containingClass,
                Processor { descriptor ->
                    val descriptorElement = elementSearch.findReferencedElement(componentId, injectableType, descriptor)
                    if (descriptorElement != null) {
                        // The descriptor element gets exactly the property's new name.
                        allRenames[descriptorElement] = newName
                    }
                    // Returning true keeps the search going over the remaining descriptors.
                    true
                })
    }

    override fun findCollisions(element: PsiElement,
                                newName: String,
                                allRenames: MutableMap<out PsiElement, String>,
                                result: MutableList<UsageInfo>) {
        // Only the delegate reports collisions, so descriptor elements added to allRenames get no
        // collision check here.
        delegate.findCollisions(element, newName, allRenames, result)

    }

    override fun findReferences(element: PsiElement): MutableCollection<PsiReference> {
        return delegate.findReferences(element)
    }

    override fun renameElement(element: PsiElement,
                               newName: String,
                               usages: Array<out UsageInfo>,
                               listener: RefactoringElementListener?) {
        delegate.renameElement(element, newName, usages, listener)
    }

    override fun substituteElementToRename(element: PsiElement, editor: Editor?): PsiElement? {
        return delegate.substituteElementToRename(element, editor)
    }

    override fun substituteElementToRename(element: PsiElement, editor: Editor, renameCallback: Pass<PsiElement>) {
        return delegate.substituteElementToRename(element, editor, renameCallback)
    }
}
