package com.telsaria.studio.intellij.inspection

import com.intellij.codeInspection.LocalQuickFix

/**
 * Builds, for one source language, the fix that replaces a constructor call by a create call of the
 * factory injected into the class (the factory's class, the name of the field to inject, the fix's
 * family name).
 */
interface CreateWithConstructorFixFactory {
    fun getQuickFix(factoryFqn: String, factoryFieldName: String, familyName: String): LocalQuickFix
}
