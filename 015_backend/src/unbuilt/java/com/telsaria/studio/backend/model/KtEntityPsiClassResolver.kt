/*
 * Resolves a PSI class to the Kotlin light class of its source declaration when it comes from
 * Kotlin, otherwise returns it unchanged.
 */
package com.telsaria.studio.backend.model

import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.psi.PsiClass
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.psi.KtClassOrObject

class KtEntityPsiClassResolver(
        private val kotlinAsJavaSupport: KotlinAsJavaSupport
) : EntityPsiClassResolver {

    override fun resolveClass(aClass: PsiClass): PsiClass {
        // A missing light class also falls back to aClass.
        return MetadataUtil.ra<PsiClass> {
            (aClass.navigationElement as? KtClassOrObject)
                    ?.let { kotlinAsJavaSupport.getLightClass(it) } ?: aClass
        }
    }
}
