/*
 * Gives a string literal a reference to an entity view when the literal is the view-name argument
 * of a known data-loading call. The literal's constant value is evaluated first, then each
 * ViewNameCase is asked in list order for the entity type of the enclosing call. An
 * EntityViewReference is built only once that type resolves to an entity class. Each case matches
 * the call through the shared getMethod helper. It then takes the entity type from the first
 * argument's type argument, from the receiver's type argument or from an argument's own type.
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
import org.jetbrains.uast.UastUtils

class ViewNameLiteralReferenceProvider: SUastReferenceProvider() {

    /**
     * Order matters because the first case that returns a type wins. LoadContextSetViewCase is
     * reused with different class and method names for LoadContext.setView and the three
     * FluentLoader view methods.
     */
    private val cases = listOf<ViewNameCase>(
            ViewRepositoryGetViewCase(this),
            LoadContextSetViewCase(this, "com.telsaria.cuba.core.global.LoadContext",
                    "setView"),
            EntityManagerReloadCase(this),
            EntityManagerFindCase(this),
            DataManagerReloadCase(this),
            TypedQuerySetViewAddViewCase(this),
            QuerySetViewCase(this),
            LoadContextSetViewCase(this,"com.telsaria.cuba.core.global.FluentLoader.ById",
                    "view"),
            LoadContextSetViewCase(this,"com.telsaria.cuba.core.global.FluentLoader",
                    "view"),
            LoadContextSetViewCase(this,"com.telsaria.cuba.core.global.FluentLoader.ByQuery",
                    "view")
    )

    override fun doGetReferencesForInjectionHost(uExpression: UExpression,
                                                 host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<PsiReference> {
        // This is null when the expression has no constant string value, such as a variable
        // computed at runtime.
        val s: String? = UastUtils.evaluateString(uExpression)
        if (s.isNullOrEmpty()) {
            noReference()
        }
        // The sequence is lazy, so no case after the first non-null result is checked.
        val type = cases.asSequence()
                .mapNotNull { it.checkCase(uExpression) }
                .firstOrNull() ?: noReference()

        // This gives null for a type that is not a class type, which then yields no reference.
        val pc = PsiUtil.resolveClassInClassTypeOnly(type)

        return if (pc != null && MetadataUtil.isEntity(pc)) {
            // s is non-null here because a null or empty value already ended the call at the check
            // above, since noReference() does not return normally.
            arrayOf(EntityViewReference(pc, s!!, host, false))
        } else {
            noReference()
        }
    }

    // Returns the enclosing call when it matches the class, method names and argument predicates
    internal fun getMethod(literal: UExpression,
                           classFqn: String,
                           methodNames: List<String>,
                           argumentsCountPredicate: (Int) -> Boolean = { true },
                           argumentPositionPredicate: (Int) -> Boolean = { true }): UCallExpression? {
        // This takes the nearest call strictly above the literal, so a literal inside an inner
        // call's argument is matched against that inner call and not an outer one.
        val expression = UastUtils.getParentOfType<UCallExpression>(literal,
                UCallExpression::class.java, true)

        return if (expression is UCallExpression) {
            val size = expression.valueArguments.size
            val parentExpression = UastUtils.getParentOfType<UCallExpression>(literal,
                    UCallExpression::class.java, true)

            // The literal's position is found by comparing constant string values, not by
            // identity. The first argument with the same value counts, and -1 means none matched.
            // For example, in reload(entity, "_local") the value sits at index 1.
            val index = parentExpression?.valueArguments?.indexOfFirst {
                UastUtils.evaluateString(it) == UastUtils.evaluateString(literal)

            } ?: -1
            if (argumentsCountPredicate(size) && argumentPositionPredicate(index)) {
                if (methodNames.contains(expression.methodName)
                        && InheritanceUtil.isInheritor(expression.resolve()?.containingClass, false, classFqn)) {
                    expression

                } else {
                    null
                }
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * This returns the first type argument of the first argument's type, so Class<User> gives
     * User. A call with no arguments, or a first argument that is raw or not generic, gives null.
     */
    internal fun getFirstArgumentClassType(method: UCallExpression): PsiType? {
        val expr = method.valueArguments.firstOrNull()?.expressionType

        if (expr is PsiClassType) {
            val firstProjection = expr.typeArguments().firstOrNull()
            return firstProjection as? PsiType
        }

        return null
    }


    /**
     * This takes the entity type from the receiver's first type argument, so a TypedQuery<User>
     * receiver yields User. A receiver without type arguments yields null.
     */
    internal fun getMethodReceiverType(method: UCallExpression): PsiType? {
        val receiverType = method.receiverType as PsiClassType
        val firstProjection = receiverType
                .typeArguments().firstOrNull()
        return firstProjection as? PsiType
    }


    /**
     * There is one implementation per supported call shape. Each returns the entity type for the
     * literal's enclosing call, or null when the call does not fit.
     */
    internal interface ViewNameCase {
        fun checkCase(literal: UExpression): PsiType?
    }

    internal class ViewRepositoryGetViewCase(private val provider: ViewNameLiteralReferenceProvider)
        : ViewNameCase {

        override fun checkCase(literal: UExpression): PsiType? {
            // This needs at least two arguments, and the literal may be at any position. In
            // getView(User.class, "_local"), the type User comes from Class<User>.
            val method = provider.getMethod(literal,
                    "com.telsaria.cuba.core.global.ViewRepository",
                    listOf("getView"),
                    argumentsCountPredicate = { it >= 2 }
            )

            return if (method is UCallExpression) {
                provider.getFirstArgumentClassType(method)
            } else {
                null
            }
        }
    }

    internal class EntityManagerReloadCase(private val provider: ViewNameLiteralReferenceProvider)
        : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {
            // For example, reload(user, "_local") passes because it has two arguments and the
            // literal is at index 1.
            val method = provider.getMethod(literal,
                    "com.telsaria.cuba.core.EntityManager",
                    listOf("reload", "reloadNN"),
                    argumentsCountPredicate = { it >=2},
                    argumentPositionPredicate = { it >=1}
            )

            return if (method is UCallExpression) {
                val entityArgument = method.valueArguments.first()
                val viewEntityType = provider.getFirstArgumentClassType(method)

                // A non-generic entity argument, such as a User variable, has no type argument, so
                // the argument's own type is used instead.
                viewEntityType ?: entityArgument.expressionType
            } else {
                null
            }
        }
    }

    internal class EntityManagerFindCase(private val provider: ViewNameLiteralReferenceProvider)
        : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {
            // For example, find(User.class, id, "_local") has three arguments with the literal at
            // index 2, and User is taken from Class<User>.
            val method = provider.getMethod(literal,
                    "com.telsaria.cuba.core.EntityManager",
                    methodNames = listOf("find"),
                    argumentsCountPredicate = { it >=3},
                    argumentPositionPredicate = { it >=2}
            )

            return if (method is UCallExpression) {
                provider.getFirstArgumentClassType(method)
            } else {
                null
            }
        }
    }

    internal class DataManagerReloadCase(private val provider: ViewNameLiteralReferenceProvider)
        : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {
            val method = provider.getMethod(literal,
                    "com.telsaria.cuba.core.global.DataManager",
                    listOf("reload"),
                    argumentsCountPredicate = { it == 2},
                    argumentPositionPredicate = { it == 1}
            )

            return if (method is UCallExpression) {
                // Unlike the EntityManager reload case, this uses the first argument's own
                // expression type directly, without a type-argument lookup.
                method.valueArguments.firstOrNull()?.expressionType
            } else {
                null
            }
        }
    }

    internal class TypedQuerySetViewAddViewCase(private val provider: ViewNameLiteralReferenceProvider)
        : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {

            // Only single-argument calls match, such as query.setViewName("_local") on a
            // TypedQuery<User>.
            val method = provider.getMethod(literal,
                    "com.telsaria.cuba.core.TypedQuery",
                    listOf("setViewName", "addViewName"),
                    argumentsCountPredicate = { it == 1},
                    argumentPositionPredicate = { it == 0}
            )

            return if (method is UCallExpression) {
                provider.getMethodReceiverType(method)
            } else {
                null
            }
        }

    }

    internal class QuerySetViewCase(private val provider: ViewNameLiteralReferenceProvider)
        : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {

            // There is no position predicate, so the literal may be any of the two or more
            // arguments. The type still comes from the first argument's type argument.
            val method = provider.getMethod(literal,
                    "com.telsaria.cuba.core.Query",
                    listOf("setView", "addView"),
                    argumentsCountPredicate = { it >= 2})

            return if (method is UCallExpression) {
                provider.getFirstArgumentClassType(method)
            } else {
                null
            }
        }

    }

    internal class LoadContextSetViewCase(private val provider: ViewNameLiteralReferenceProvider,
                                        private val className: String,
                                        private val methodName: String)
        : ViewNameCase {
        override fun checkCase(literal: UExpression): PsiType? {

            // This matches single-argument calls only, and the receiver's type argument supplies
            // the entity, so a LoadContext<User> receiver gives User.
            val method = provider.getMethod(literal,
                    className,
                    listOf(methodName),
                    argumentsCountPredicate = { it == 1})

            return if (method is UCallExpression) {
                provider.getMethodReceiverType(method)
            } else {
                null
            }
        }

    }
}
