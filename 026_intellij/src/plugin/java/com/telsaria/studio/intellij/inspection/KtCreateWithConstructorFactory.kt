/*
 * Hands out the Kotlin constructor-replacement quick fix, passing the factory class, field name
 * and family name through unchanged.
 */
package com.telsaria.studio.intellij.inspection

import com.intellij.codeInspection.LocalQuickFix

class KtCreateWithConstructorFactory: CreateWithConstructorFixFactory {
    override fun getQuickFix(factoryFqn: String, factoryFieldName: String, familyName: String): LocalQuickFix
        = KtReplaceCreationByConstructorFix(factoryFqn, factoryFieldName, familyName)
}
