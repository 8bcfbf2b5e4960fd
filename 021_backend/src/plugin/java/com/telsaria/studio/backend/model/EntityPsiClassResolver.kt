/*
 * Declares a language service that maps one PSI class to another; its companion passes this
 * interface's class to the provider base.
 */
package com.telsaria.studio.backend.model

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiClass

interface EntityPsiClassResolver : CubaLanguageService {
    companion object : CubaLanguageService.Provider<EntityPsiClassResolver>(EntityPsiClassResolver::class.java)
    
    /**
     * By default the given class comes back unchanged, so implementations override only to map it.
     */
    @JvmDefault
    fun resolveClass(aClass: PsiClass): PsiClass = aClass
}
