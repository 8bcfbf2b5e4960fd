/*
 * Converts Java types into Kotlin terms: it resolves a PsiType to a KotlinType through a
 * resolution facade, rewrites Java type text as fully qualified Kotlin type text, and renders a
 * KotlinType back as source text. The text conversion parses the string as a Java type, maps each
 * class through the Kotlin Java-to-Kotlin class map, and recurses into type arguments. No state is
 * shared between the functions.
 */
package com.telsaria.studio.backend.kotlin

import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiArrayType
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiPrimitiveType
import com.intellij.psi.PsiType
import com.intellij.psi.PsiTypeParameter
import com.intellij.psi.PsiTypeVisitor
import com.intellij.psi.PsiWildcardType
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTypesUtil
import org.jetbrains.kotlin.builtins.jvm.JavaToKotlinClassMap
import org.jetbrains.kotlin.caches.resolve.KotlinCacheService
import org.jetbrains.kotlin.idea.resolve.ResolutionFacade
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.idea.util.TypeUtils
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.types.KotlinType

/**
 * Walks the type depth-first through array components, class type arguments and wildcard bounds,
 * and collects every class type that resolves to a type parameter, in visit order and with
 * duplicates kept.
 */
private fun PsiType.collectTypeParameters(): List<PsiTypeParameter> {
    val typeParameters = mutableListOf<PsiTypeParameter>()
    this.accept(object : PsiTypeVisitor<Unit>() {

        override fun visitArrayType(arrayType: PsiArrayType) {
            arrayType.componentType.accept(this)
        }

        override fun visitClassType(classType: PsiClassType) {
            val resolve = classType.resolve()
            if (resolve is PsiTypeParameter) {
                typeParameters += resolve
            }
            classType.parameters.forEach { it.accept(this) }
        }

        override fun visitWildcardType(wildcardType: PsiWildcardType) {
            wildcardType.bound?.accept(this)
        }
    })
    return typeParameters
}


/**
 * Builds a resolution facade scoped to the given element on each call; the overload below lets a
 * caller reuse one facade.
 */
fun PsiType.resolveToKotlinType(project: Project, context: KtElement): KotlinType? {
    return TypeUtils.resolveToKotlinType(
            this,
            KotlinCacheService.getInstance(project).getResolutionFacade(listOf(context))
    )
}

fun PsiType.resolveToKotlinType(resolutionFacade: ResolutionFacade): KotlinType? {
    return TypeUtils.resolveToKotlinType(this, resolutionFacade)
}

fun String.convertJavaTypeToKotlinTypeIfNeeded(project: Project): String {
    // Java void has no boxed class, so it is mapped directly before parsing.
    if (this == "void") return "kotlin.Unit"
    val javaPsiFacade = JavaPsiFacade.getInstance(project)
    val pt = javaPsiFacade.elementFactory.createTypeElementFromText(this, null).type
    when (pt) {
        is PsiPrimitiveType -> {
            // A primitive is boxed first so the class map can match it, e.g. "int" becomes
            // "java.lang.Integer" and then "kotlin.Int".
            val boxFqn = PsiTypesUtil.boxIfPossible(this)
            val newFqn = boxFqn?.javaFqnToKotlinFqn()
            return newFqn ?: this
        }
        is PsiClassType -> {
            // An unresolved class or one without a qualified name keeps the original text.
            val resolve = pt.resolve() ?: return this
            val resolveFqn = resolve.qualifiedName ?: return this

            val kotlinFqn = resolveFqn.javaFqnToKotlinFqn() ?: resolveFqn

            val typeParameters = pt.parameters
            // a raw type gets a star projection for each of its type parameters
            val typeParametersFqn = (typeParameters.map { it.canonicalText.convertJavaTypeToKotlinTypeIfNeeded(project) }.takeIf { it.isNotEmpty() }
                    ?: resolveFqn?.let { fqn ->
                        javaPsiFacade.findClass(fqn, GlobalSearchScope.allScope(project))
                                ?.let { psiClass ->
                                    psiClass.typeParameters.map { "*" }.takeIf { it.isNotEmpty() }
                                }
                    })?.joinToString(prefix = "<", postfix = ">")
                    ?: ""

            return "$kotlinFqn$typeParametersFqn"
        }
        else -> {
            // Array and wildcard types fall through here and keep their Java text.
            return this
        }
    }
}

fun KotlinType.getFqn(): String {
    // Renders in source-code form, as text that could be written in a Kotlin file.
    return IdeDescriptorRenderers.SOURCE_CODE_TYPES.renderType(this)
}

/**
 * Returns null when the Java class has no Kotlin counterpart, so callers keep the Java name.
 */
private fun String.javaFqnToKotlinFqn(): String? =
        JavaToKotlinClassMap
                .mapJavaToKotlin(FqName(this))
                ?.asSingleFqName()
                ?.toString()
