/*
 * Turns the text of a Java type into the text of the matching Kotlin type. void becomes
 * kotlin.Unit, and primitives are boxed and then mapped. Class types are resolved, mapped by
 * qualified name and rebuilt with their type arguments converted recursively. Text that cannot be
 * resolved or mapped, and array types, come back unchanged.
 */
package com.telsaria.studio.backend.util

import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiPrimitiveType
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTypesUtil
import org.jetbrains.kotlin.builtins.jvm.JavaToKotlinClassMap
import org.jetbrains.kotlin.name.FqName

fun String.convertJavaTypeToKotlinTypeIfNeeded(project: Project): String {
    if (this == "void") {
        return "kotlin.Unit"
    }
    val javaPsiFacade = JavaPsiFacade.getInstance(project)
    val psiElementFactory = javaPsiFacade.elementFactory
    val typeElementFromText = psiElementFactory.createTypeElementFromText(this, null)

    val type = typeElementFromText.type

    return when(type) {
        is PsiPrimitiveType -> {
            // For example, "int" boxes to "java.lang.Integer", which maps to "kotlin.Int".
            val boxed = PsiTypesUtil.boxIfPossible(this)
            if (boxed != null) {
                javaFqnToKotlinFqn(boxed) ?: this
            } else {
                this
            }
        }
        is PsiClassType -> {
            val psiClass = type.resolve() ?: return this

            val qualifiedName = psiClass.qualifiedName
            if (qualifiedName != null) {
                val kotlinFqnType = javaFqnToKotlinFqn(qualifiedName) ?: qualifiedName

                val parameters = type.parameters
                // Each written type argument is converted the same way, so
                // "java.util.Map<java.lang.String, java.lang.Integer>" ends as
                // "kotlin.collections.Map<kotlin.String, kotlin.Int>".
                val map = parameters.map { it.canonicalText.convertJavaTypeToKotlinTypeIfNeeded(project) }
                // Raw generic types get a star projection for each type parameter
                val typeParameters =
                        map.notEmpty() ?:
                        javaPsiFacade.findClass(qualifiedName, GlobalSearchScope.allScope(project))?.typeParameters
                                ?.map { "*" }?.notEmpty()

                // With no arguments and no declared type parameters, the name is returned without
                // angle brackets.
                val genericPart = typeParameters?.joinToString(prefix = "<", postfix = ">") ?: ""
                kotlinFqnType + genericPart
            } else {
                this
            }
        }
        else -> this
    }
}

/**
 * Returns null when the Kotlin class map has no entry for the name.
 */
private fun javaFqnToKotlinFqn(fqn: String): String? {
    return JavaToKotlinClassMap.mapJavaToKotlin(FqName(fqn))?.asSingleFqName()?.toString()
}
