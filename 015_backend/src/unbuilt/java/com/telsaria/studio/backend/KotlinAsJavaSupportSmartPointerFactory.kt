/*
 * Builds PsiClass pointers for Kotlin classes by keeping a smart pointer to the Kotlin declaration
 * behind the class. Each time the element is read, KotlinAsJavaSupport returns the light class for
 * that declaration. File lookups go through the Kotlin pointer, and range lookups go through the
 * current light class.
 */
package com.telsaria.studio.backend

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Segment
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.psi.KtClassOrObject

class KotlinAsJavaSupportSmartPointerFactory : CubaSmartPointerFactory {
    override fun createPointer(psiClass: PsiClass): SmartPsiElementPointer<PsiClass> {
        // Precondition: the navigation element must be a KtClassOrObject, or this cast throws
        // ClassCastException.
        val ktClass = psiClass.navigationElement as KtClassOrObject
        val pointerManager = SmartPointerManager.createPointer(ktClass)
        return object : SmartPsiElementPointer<PsiClass> {
            override fun getElement(): PsiClass? {
                // Yields null once the Kotlin declaration can no longer be restored. Otherwise the
                // light class is fetched anew on every call.
                val ktClass = pointerManager.element ?: return null
                return KotlinAsJavaSupport.getInstance(ktClass.project).getLightClass(ktClass) as PsiClass?
            }

            override fun getRange(): Segment? = null

            // Both this and getPsiRange dereference the element again, so they return null
            // whenever getElement does.
            override fun getContainingFile(): PsiFile? = element?.containingFile

            override fun getPsiRange(): Segment? = element?.textRange

            override fun getVirtualFile(): VirtualFile = pointerManager.virtualFile

            // Uses the declaration captured when the pointer was made, not the one the pointer
            // currently restores.
            override fun getProject(): Project = ktClass.project
        }
    }
}
