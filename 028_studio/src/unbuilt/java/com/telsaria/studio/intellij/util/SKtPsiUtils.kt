/*
 * Maps a Kotlin class or object to its Java light class, returning null for a null receiver.
 */
package com.telsaria.studio.intellij.util

import com.intellij.psi.PsiClass
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.psi.KtClassOrObject

fun KtClassOrObject?.toJavaPsi(): PsiClass? {
    this ?: return null
    return KotlinAsJavaSupport.getInstance(project).getLightClass(this)
}
