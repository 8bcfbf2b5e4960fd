/*
 * Maps an entity PsiClass to the light class built for its Kotlin declaration when there is one.
 * Otherwise the given class is kept, which satisfies the EntityPsiClassResolver contract.
 */
package com.telsaria.studio.backend.model

import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiClass
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.psi.KtClassOrObject

class KtEntityPsiClassResolver(project: Project) : EntityPsiClassResolver {

    private val kotlinAsJavaSupport = KotlinAsJavaSupport.getInstance(project)

    override fun resolveClass(aClass: PsiClass): PsiClass {
        return MetadataUtil.ra(Computable {
            // If the navigation element is a KtClassOrObject and getLightClass returns a class for
            // it, that class is the result. Otherwise it falls back to aClass.
            val ktOriginElement = aClass.navigationElement
            (ktOriginElement as? KtClassOrObject)
                    ?.let { kotlinAsJavaSupport.getLightClass(it) }
                    ?: aClass
        }) as PsiClass
    }
}
