/*
 * Reports whether a PSI class sits directly in the java.util.function package, judged by its
 * qualified name.
 */
@file:JvmName("InstallPointGeneratorKt")

package com.telsaria.studio.intellij.action.handler.installpoint

import com.telsaria.studio.backend.util.NamingUtil
import com.intellij.psi.PsiClass

fun isCoreInterface(interfaceClass:PsiClass): Boolean {
    val qualifiedName = interfaceClass.qualifiedName
    // A missing or empty qualified name, as for anonymous or local classes, yields false.
    if(qualifiedName.isNullOrEmpty()) return false
    return "java.util.function" == NamingUtil.getPackageName(qualifiedName)
}
