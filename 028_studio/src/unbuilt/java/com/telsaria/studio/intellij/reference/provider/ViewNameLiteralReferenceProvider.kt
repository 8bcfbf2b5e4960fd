/*
 * Resolves a string literal passed as a view name to a reference on the entity the view belongs
 * to. doGetReferencesForInjectionHost evaluates the literal and tries each entry of cases in
 * order; the first one whose enclosing call matches gives the entity type. Each case narrows the
 * call through getMethod, then reads the entity type with getFirstArgumentClassType,
 * getMethodReceiverType or an argument's own type. The reference is built only when that type
 * resolves to a class that MetadataUtil.isEntity accepts.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.reference.EntityViewReference
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiType
import com.intellij.psi.util.InheritanceUtil
import com.intellij.psi.util.PsiUtil
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getParentOfType

class ViewNameLiteralReferenceProvider : SUastReferenceProvider() {

    /**
     * Every branch other than the entity match ends in noReference(), which cannot return normally
     * because the method has no return after it. So empty or non-constant strings and unmatched
     * calls never yield a reference.
     */
    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        val literal = uExpression.evaluateString()
        if (literal.isNullOrEmpty()) {
            noReference()
        }

        // The sequence is lazy, so the cases after the first non-null result are never checked,
        // and the order of cases decides which pattern wins.
        val paramType = cases.asSequence()
            .mapNotNull { case -> case.checkCase(uExpression) }
            .firstOrNull()

        if (paramType != null) {
            // Gives null for types that are not plain class types, such as arrays or primitives,
            // and that ends in no reference.
            val paramTypeClazz = PsiUtil.resolveClassInClassTypeOnly(paramType)
            if (paramTypeClazz != null) {
                val entityClass = paramTypeClazz.takeIf { MetadataUtil.isEntity(it) }
                if (entityClass != null) {
                    return arrayOf(EntityViewReference(entityClass, literal, host, false))
                }
            }
            noReference()
        }
        noReference()
    }

    // Returns the call the literal is passed to if its argument count, the literal's position,
    // the method name and the declaring class all match
    private fun getMethod(literal: UExpression,
                          classFqn: String,
                          methodNames: List<String>,
                          argumentsCountPredicate: (Int) -> Boolean = { true },
                          argumentPositionPredicate: (Int) -> Boolean = { true }): UCallExpression? {
        // The strict search skips the literal itself and finds the nearest enclosing call. A
        // literal nested inside another call only matches that inner call.
        val call = literal.getParentOfType(UCallExpression::class.java, true)
        if (call != null) {
            val argsSize = call.valueArguments.size
            // The index is -1 when the literal is not itself a direct argument, for example `"a" +
            // "b"`. Position predicates such as `it >= 1` then reject it.
            val argIndex = literal.getParentOfType(UCallExpression::class.java, true)
                ?.valueArguments
                ?.indexOf(literal)
                ?: -1

            // The cheap checks run first. Resolving the call and walking its class hierarchy only
            // happen when the argument count, position and name already match.
            val isMatch = argumentsCountPredicate(argsSize)
                    && argumentPositionPredicate(argIndex)
                    && call.methodName in methodNames
                    && InheritanceUtil.isInheritor(call.resolve()?.containingClass, false, classFqn)

            return if (isMatch) call else null
        }
        return null
    }

    /**
     * Reads the type argument of the first argument's type. For `User.class` (type `Class<User>`)
     * this gives `User`, and for an argument with no type arguments it gives null.
     */
    private fun getFirstArgumentClassType(method: UCallExpression): PsiType? {
        val argument = method.valueArguments.firstOrNull()
        return (argument?.expressionType as? PsiClassType)?.typeArguments()?.firstOrNull() as? PsiType
    }

    /**
     * Takes the first type argument of the receiver, so a call on `LoadContext<User>` gives
     * `User`.
     */
    private fun getMethodReceiverType(method: UCallExpression): PsiType? {
        return ((method.receiverType as PsiClassType).typeArguments().firstOrNull() as? PsiType)
    }

    /**
     * Order matters because the first case to return a type wins. Three FluentLoader variants
     * share LoadContextSetViewCase with method name "view".
     */
    private val cases = listOf(
        ViewRepositoryGetViewCase(this),
        LoadContextSetViewCase(this, "com.telsaria.cuba.core.global.LoadContext", "setView"),
        EntityManagerReloadCase(this),
        EntityManagerFindCase(this),
        DataManagerReloadCase(this),
        TypedQuerySetViewAddViewCase(this),
        QuerySetViewCase(this),
        LoadContextSetViewCase(this, "com.telsaria.cuba.core.global.FluentLoader.ById", "view"),
        LoadContextSetViewCase(this, "com.telsaria.cuba.core.global.FluentLoader", "view"),
        LoadContextSetViewCase(this, "com.telsaria.cuba.core.global.FluentLoader.ByQuery", "view")
    )

    /**
     * Needs at least two arguments; the entity comes from the first argument's type argument, and
     * the literal's position is not checked.
     */
    private class ViewRepositoryGetViewCase(private val provider: ViewNameLiteralReferenceProvider) : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {
            val method = provider.getMethod(literal,
                "com.telsaria.cuba.core.global.ViewRepository",
                listOf("getView"),
                { it >= 2 })
            return method?.let {
                provider.getFirstArgumentClassType(it)
            }
        }
    }

    /**
     * Matches only single-argument calls, so the literal is the argument, and takes the entity
     * from the receiver's type argument.
     */
    private class LoadContextSetViewCase(private val provider: ViewNameLiteralReferenceProvider,
                                         private val className: String,
                                         private val methodName: String) : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {
            val method = provider.getMethod(literal,
                className,
                listOf(methodName),
                { it == 1 })
            return method?.let {
                provider.getMethodReceiverType(it)
            }
        }
    }

    /**
     * The literal must be the only argument, and the entity comes from the query's type argument.
     */
    private class TypedQuerySetViewAddViewCase(private val provider: ViewNameLiteralReferenceProvider) : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {
            val method = provider.getMethod(literal,
                "com.telsaria.cuba.core.TypedQuery",
                listOf("setViewName", "addViewName"),
                { it == 1 },
                { it == 0 })
            return method?.let {
                provider.getMethodReceiverType(it)
            }
        }
    }

    /**
     * With three or more arguments and the literal at index 2 or later, the entity is read from
     * the first argument's type argument.
     */
    private class EntityManagerFindCase(private val provider: ViewNameLiteralReferenceProvider) : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {
            val method = provider.getMethod(literal,
                "com.telsaria.cuba.core.EntityManager",
                listOf("find"),
                { it >= 3 },
                { it >= 2 })
            return method?.let {
                provider.getFirstArgumentClassType(it)
            }
        }
    }

    /**
     * The predicates guarantee at least two arguments, so first() cannot fail here.
     */
    private class EntityManagerReloadCase(private val provider: ViewNameLiteralReferenceProvider) : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {
            val method = provider.getMethod(literal,
                "com.telsaria.cuba.core.EntityManager",
                listOf("reload", "reloadNN"),
                { it >= 2 },
                { it >= 1 })
            return method?.let {
                val arg1 = it.valueArguments.first()
                // Falls back to the argument's own type. For `reload(user, "view")` with `user:
                // User`, `User` has no type arguments, so the result is `User`.
                provider.getFirstArgumentClassType(method) ?: arg1.expressionType
            }
        }
    }

    /**
     * Requires exactly two arguments with the literal second, and takes the entity directly from
     * the first argument's static type.
     */
    private class DataManagerReloadCase(private val provider: ViewNameLiteralReferenceProvider) : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {
            val method = provider.getMethod(literal,
                "com.telsaria.cuba.core.global.DataManager",
                listOf("reload"),
                { it == 2 },
                { it == 1 })
            return method?.let {
                val first = it.valueArguments.firstOrNull()
                first?.expressionType
            }
        }
    }


    /**
     * Like ViewRepositoryGetViewCase, with the entity type taken from the first argument's type
     * argument.
     */
    private class QuerySetViewCase(private val provider: ViewNameLiteralReferenceProvider) : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {
            val method = provider.getMethod(literal,
                "com.telsaria.cuba.core.Query",
                listOf("setView", "addView"),
                { it >= 2 })
            return method?.let {
                provider.getFirstArgumentClassType(it)
            }
        }
    }

    /**
     * Returns the entity type when the literal sits in the call pattern a case describes,
     * otherwise null so the next case is tried.
     */
    private interface ViewNameCase {
        fun checkCase(literal: UExpression): PsiType?
    }
}
