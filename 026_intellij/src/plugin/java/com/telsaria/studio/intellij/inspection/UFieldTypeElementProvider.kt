package com.telsaria.studio.intellij.inspection

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import org.jetbrains.uast.UField

/**
 * Language service that gives the type element of a controller field and renders a type as the
 * field's language writes it.
 */
interface UFieldTypeElementProvider : CubaLanguageService {

    companion object : CubaLanguageService.Provider<UFieldTypeElementProvider>(UFieldTypeElementProvider::class.java)

    /**
     * The element of [field]'s declared type, or null.
     */
    fun getTypeElement(field: UField): PsiElement?

    /**
     * [rightType] as written in [context]'s language.
     */
    fun renderType(context: PsiElement?, rightType: PsiClassType): String?
}
