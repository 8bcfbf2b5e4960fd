/*
 * Supplies a project-view node for a Kotlin class or object that stays collapsed on double-click
 * and lists only its nested classes and objects as children, each as a stock Kotlin class node.
 * Children come from the structure-view declarations and are left out entirely when member display
 * is off. Selection matching in canRepresent accepts the class itself, its file or virtual file,
 * and, with members hidden, any PSI element in that same file. The psiClass property exposes the
 * Java light class generated for the Kotlin declaration.
 */
package com.telsaria.studio.intellij.ui.cubatree.datamodel

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.AbstractPsiBasedNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.idea.projectView.KtClassOrObjectTreeNode
import org.jetbrains.kotlin.idea.structureView.getStructureDeclarations
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtPsiUtil

class CubaKtClassOrObjectTreeNode(project: Project?, ktClassOrObject: KtClassOrObject, viewSettings: ViewSettings)
    : AbstractPsiBasedNode<KtClassOrObject>(project, ktClassOrObject, viewSettings) {

    override fun expandOnDoubleClick() = false

    override fun extractPsiFromValue(): PsiElement? = value

    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>>? {
        val classOrObject = this.value
        // A node whose PSI value is gone, or a view with members hidden, yields an empty list
        // rather than null.
        if (classOrObject == null || !settings.isShowMembers) {
            return emptyList()
        }

        val declarations = classOrObject.getStructureDeclarations()
        val collection = ArrayList<AbstractTreeNode<*>>(declarations.size)

        for (declaration in declarations) {
            // Functions and properties are skipped, so a class with two nested objects and one
            // method gets two child nodes.
            if (declaration is KtClassOrObject) collection.add(
                    KtClassOrObjectTreeNode(
                            myProject,
                            declaration,
                            settings
                    )
            )
        }
        return collection

    }

    override fun updateImpl(data: PresentationData)  {
        value?.let { data.presentableText = it.name }
    }

    override fun isDeprecated() = KtPsiUtil.isDeprecated(value)

    override fun canRepresent(element: Any?): Boolean {
        if (!isValid) return false
        if (super.canRepresent(element)) return true
        // Reached only when the base comparison fails, and falls back to matching by the class's
        // file.
        return canRepresentPsiElement(value, element, settings)
    }

    private fun canRepresentPsiElement(value: PsiElement?, element: Any?, settings: ViewSettings): Boolean {


        if (value == null || !value.isValid) {
            return false
        }

        val containingFile = value.containingFile
        if (containingFile != null && (containingFile == element || containingFile.virtualFile == element)) {
            return true
        }

        if (value == element) {
            return true
        }

        // With members hidden, a selection inside any member of this file still resolves to this
        // class node.
        if (!settings.isShowMembers && element is PsiElement) {
            val elementFile = element.containingFile
            return if (elementFile == null || containingFile == null) {
                false
            } else elementFile == containingFile
        }

        return false

    }

    override fun getWeight() : Int = 20

    val psiClass : PsiClass? get() {
        val support = KotlinAsJavaSupport.getInstance(myProject)
        // The cast is nullable because the declaration may have no light class.
        return support.getLightClass(value) as PsiClass?
    }

}
