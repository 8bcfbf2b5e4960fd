/*
 * Presents a smart pointer to a Kotlin class or object as a pointer to its Java light class,
 * resolving that light class anew from the Kotlin element on every access.
 */
package com.telsaria.studio.backend

import com.intellij.openapi.util.Segment
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.psi.KtClassOrObject

internal class KtClassSmartPointer(
    private val kotlinPointer: SmartPsiElementPointer<KtClassOrObject>,
    private val classOrObject: KtClassOrObject
) : SmartPsiElementPointer<PsiClass> {
    override fun getElement() : PsiClass? {
        // Returns null once the Kotlin pointer stops resolving.
        val classOrObject = kotlinPointer.element ?: return null

        return KotlinAsJavaSupport.getInstance(classOrObject.project).getLightClass(classOrObject)
    }

    override fun getRange() = null

    override fun getVirtualFile(): VirtualFile = kotlinPointer.virtualFile

    override fun getContainingFile(): PsiFile? {
        // Derived through getElement, so this is null whenever no light class resolves.
        return element?.containingFile
    }

    override fun getPsiRange(): Segment? {
        return element?.textRange
    }

    /**
     * Taken from the element captured at construction, not from the pointer.
     */
    override fun getProject() = classOrObject.project
}
