/*
 * Offers PSI helpers that detect a public constructor taking no arguments, find a class by short
 * name inside a directory's package, shorten qualified references, and locate an element's module.
 */
package com.telsaria.studio.intellij.test.util.extension

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.search.GlobalSearchScopesCore

val PsiClass.hasNoArgPublicConstructor : Boolean get() = noArgPublicConstructor != null

/**
 * Matches a constructor only if it has no parameters and carries the public modifier.
 */
val PsiClass.noArgPublicConstructor : PsiMethod? get() = constructors.find { !it.hasParameters() && it.modifierList.hasModifierProperty(PsiModifier.PUBLIC)}

fun PsiDirectory.findClass(className: String, withSubdirectories: Boolean = false): PsiClass? {
    // Without a Java package for this directory, the search is skipped and null returned.
    val pp = JavaDirectoryService.getInstance().getPackage(this)
    return if (pp != null) {
        // The search covers this directory, plus its subdirectories only when requested; the first
        // match wins.
        val scope = GlobalSearchScopesCore.directoryScope(this, withSubdirectories)
        val pcs = pp.findClassByShortName(className, scope)
        pcs.firstOrNull()

    } else
        null
}

fun PsiElement.shortenReferences(project: Project) = JavaCodeStyleManager.getInstance(project).shortenClassReferences(this)

val PsiElement.module : Module? get() {
    return ModuleUtilCore.findModuleForPsiElement(this)
}
