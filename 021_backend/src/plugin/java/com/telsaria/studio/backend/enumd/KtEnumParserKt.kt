/*
 * Maps a light class PSI view back to the Kotlin class or object declaration it stands over.
 */
package com.telsaria.studio.backend.enumd

import com.intellij.psi.PsiClass
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.psi.KtClassOrObject

internal fun PsiClass.toKotlinClass(): KtClassOrObject {
    assert(this is KtLightClass)
    return (this as KtLightClass).kotlinOrigin!!
}
