/*
 * Language service that maps an entity PsiClass to another; by default it returns the input
 * unchanged.
 */
package com.telsaria.studio.backend.model

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiClass

interface EntityPsiClassResolver : CubaLanguageService {

    @JvmDefault
    fun resolveClass(aClass: PsiClass): PsiClass = aClass
}
