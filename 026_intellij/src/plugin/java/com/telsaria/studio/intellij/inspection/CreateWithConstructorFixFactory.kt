package com.telsaria.studio.intellij.inspection

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.codeInspection.LocalQuickFix

/**
 * Per-language factory of the fix that replaces a constructor call by a create call of the factory
 * injected into the class (the factory's class, the name of the field to inject, the fix's family
 * name).
 */
interface CreateWithConstructorFixFactory : CubaLanguageService {
    fun getQuickFix(factoryFqn: String, factoryFieldName: String, familyName: String): LocalQuickFix
}
