// Stand-in for the Kotlin IDE plug-in's getKotlinFqName (org.jetbrains.kotlin.idea.refactoring.fqName),
// which kotlin-compiler lacks: written from the callers. The qualified name comes from the PSI: a
// Kotlin declaration's fqName, a Java class's qualified name, a Java member's class name and own name.
package org.jetbrains.kotlin.idea.refactoring.fqName

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiPackage
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtNamedDeclaration

fun PsiElement.getKotlinFqName(): FqName? = when (this) {
    is KtNamedDeclaration -> fqName
    is PsiPackage -> FqName(qualifiedName)
    is PsiClass -> qualifiedName?.let { FqName(it) }
    is PsiMember -> name?.let { n -> containingClass?.qualifiedName?.let { FqName("$it.$n") } }
    else -> null
}
