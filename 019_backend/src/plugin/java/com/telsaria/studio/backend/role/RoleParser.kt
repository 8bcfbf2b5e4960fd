/*
 * Declares a parser for role annotations, reached through the companion, a
 * CubaLanguageService.Provider keyed by RoleParser's class; it reads an entity permission with its
 * class, or string attribute values.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass

interface RoleParser : CubaLanguageService {


    fun parseEntityPermission(psiAnnotation: PsiAnnotation): Pair<EntityPermissionPsi, PsiClass>?

    fun parseStringAttributes(annotation: PsiAnnotation, attrName: String): Set<String>

    companion object: CubaLanguageService.Provider<RoleParser>(RoleParser::class.java)
}
