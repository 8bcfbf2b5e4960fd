/*
 * Resolves a PSI class to a Kotlin light class when its navigation element is a Kotlin class or
 * object, using the injected KotlinAsJavaSupport; any other class is returned as given.
 */
package com.telsaria.studio.backend.model

import com.intellij.psi.PsiClass
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.psi.KtClassOrObject

class KtEntityPsiClassResolver(
        private val kotlinAsJavaSupport: KotlinAsJavaSupport
) : EntityPsiClassResolver {
    override fun resolveClass(aClass: PsiClass): PsiClass = aClass
            .navigationElement
            .let {
                (it as? KtClassOrObject)?.let {
                    // The elvis covers both a non-Kotlin navigation element and a null light
                    // class, so the result is never null.
                    kotlinAsJavaSupport.getLightClass(it)
                }
                        ?: aClass
            }
}
