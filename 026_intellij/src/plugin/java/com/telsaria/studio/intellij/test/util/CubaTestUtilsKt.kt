/*
 * Extension that runs the inheritor search for a container kind's base class; the JVM name fixes
 * the facade class Java callers see.
 */
@file:JvmName("CubaTestUtilsKt")

package com.telsaria.studio.intellij.test.util

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope

fun CubaTestContainerSuperclass.findInheritors(project: Project, searchScope: GlobalSearchScope): Set<PsiClass> {
    return CubaTestUtils.findClassInheritors(project, this.fqName, searchScope)
}
