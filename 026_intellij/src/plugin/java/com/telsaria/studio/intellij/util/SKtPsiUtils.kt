/*
 * Turns a possibly null Kotlin class or object into its Java light class, or null if there is
 * none.
 */
package com.telsaria.studio.intellij.util

import com.intellij.psi.PsiClass
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.psi.KtClassOrObject

fun KtClassOrObject?.toJavaPsi(): PsiClass? {
    if (this == null)
        return null
    return KotlinAsJavaSupport.getInstance(this.project).getLightClass(this) as? PsiClass
}
