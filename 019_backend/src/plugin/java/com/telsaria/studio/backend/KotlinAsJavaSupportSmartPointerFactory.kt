/*
 * Creates smart pointers to Kotlin classes that are seen through their light Java class. Each
 * pointer holds the Kotlin declaration behind the class and rebuilds the light class from it on
 * every access.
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
        // Precondition: the navigation element must be a Kotlin class or object, or this cast
        // throws.
        val classOrObject = psiClass.navigationElement as KtClassOrObject
        val pointer = SmartPointerManager.createPointer(classOrObject)
        return object : SmartPsiElementPointer<PsiClass> {
            override fun getElement(): PsiClass? {
                val ktClassOrObject = pointer.element ?: return null
                // Each call asks for the light class again, so the result follows edits to the
                // Kotlin source.
                return KotlinAsJavaSupport.getInstance(ktClassOrObject.project).getLightClass(ktClassOrObject)
            }

            override fun getPsiRange(): Segment? {
                // Null once the Kotlin element is gone or no light class exists.
                return element?.textRange
            }

            override fun getRange(): Segment? {
                return null
            }

            override fun getProject(): Project {
                return classOrObject.project
            }

            override fun getVirtualFile(): VirtualFile {
                return pointer.virtualFile
            }

            override fun getContainingFile(): PsiFile? {
                return element?.containingFile
            }
        }
    }
}
