// Stand-in for IntelliJ's UAST patterns (com.intellij.patterns.uast: UElementPattern, UExpressionPattern,
// UCallExpressionPattern, UastPatterns; not in kotlin-compiler): element patterns over the UAST views
// (org.jetbrains.uast), built on the core's ObjectPattern. An expression pattern can ask for the
// annotation attribute or the call argument that the expression is.
package com.intellij.patterns.uast

import com.intellij.patterns.ElementPattern
import com.intellij.patterns.ObjectPattern
import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiMethod
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UastCallKind
import org.jetbrains.uast.getContainingUAnnotationEntry
import org.jetbrains.uast.getUCallExpression

open class UElementPattern<T : UElement, Self : UElementPattern<T, Self>>(clazz: Class<T>) : ObjectPattern<T, Self>(clazz) {

    fun filter(filter: (T) -> Boolean): Self = filterWithContext { t, _ -> filter(t) }

    fun filterWithContext(filter: (T, ProcessingContext) -> Boolean): Self =
            with(object : PatternCondition<T>("filter") {
                override fun accepts(t: T, context: ProcessingContext?): Boolean = filter(t, context ?: ProcessingContext())
            })

    /** The node's PSI is accepted by the pattern. */
    fun sourcePsiFilter(pattern: ElementPattern<out PsiElement>): Self = filterWithContext { t, context -> pattern.accepts(t.sourcePsi, context) }

    class Capture<T : UElement>(clazz: Class<T>) : UElementPattern<T, Capture<T>>(clazz)
}

open class UExpressionPattern<T : UExpression, Self : UExpressionPattern<T, Self>>(clazz: Class<T>) : UElementPattern<T, Self>(clazz) {

    /** The expression is the value of the named attribute of an annotation that the pattern accepts (null name: "value"). */
    fun annotationParam(parameterName: String, annotationPattern: ElementPattern<UAnnotation>): Self = filterWithContext { t, context ->
        val (annotation, name) = getContainingUAnnotationEntry(t) ?: return@filterWithContext false
        (name ?: "value") == parameterName && annotationPattern.accepts(annotation, context)
    }

    fun annotationParam(annotationQualifiedName: String, parameterName: String): Self =
            annotationParams(annotationQualifiedName, com.intellij.patterns.StandardPatterns.string().equalTo(parameterName))

    fun annotationParam(annotationQualifiedName: ElementPattern<String>, parameterName: String): Self = filterWithContext { t, context ->
        val (annotation, name) = getContainingUAnnotationEntry(t) ?: return@filterWithContext false
        (name ?: "value") == parameterName && annotationQualifiedName.accepts(annotation.qualifiedName, context)
    }

    fun annotationParams(annotationQualifiedName: String, parameterNames: ElementPattern<String>): Self = filterWithContext { t, context ->
        val (annotation, name) = getContainingUAnnotationEntry(t) ?: return@filterWithContext false
        annotation.qualifiedName == annotationQualifiedName && parameterNames.accepts(name ?: "value", context)
    }

    /** The expression is the argument at the index of a call that the pattern accepts. */
    fun callParameter(parameterIndex: Int, callPattern: ElementPattern<UCallExpression>): Self = filterWithContext { t, context ->
        val call = callOf(t, parameterIndex) ?: return@filterWithContext false
        callPattern.accepts(call, context)
    }

    /** The expression is the argument at the index of a call whose method the pattern accepts. */
    fun methodCallParameter(parameterIndex: Int, methodPattern: ElementPattern<out PsiMethod>): Self = filterWithContext { t, context ->
        val call = callOf(t, parameterIndex) ?: return@filterWithContext false
        methodPattern.accepts(call.resolve(), context)
    }

    /** The expression is the argument at the index of a constructor call of the named class. */
    fun constructorParameter(parameterIndex: Int, classFQN: String): Self = filterWithContext { t, _ ->
        val call = callOf(t, parameterIndex) ?: return@filterWithContext false
        call.kind == UastCallKind.CONSTRUCTOR_CALL && call.resolve()?.containingClass?.qualifiedName == classFQN
    }

    private fun callOf(expression: UExpression, parameterIndex: Int): UCallExpression? {
        val call = expression.uastParent.getUCallExpression() ?: return null
        return if (call.getArgumentForParameter(parameterIndex) == expression) call else null
    }

    open class Capture<T : UExpression>(clazz: Class<T>) : UExpressionPattern<T, Capture<T>>(clazz)
}

open class UCallExpressionPattern : UElementPattern<UCallExpression, UCallExpressionPattern>(UCallExpression::class.java) {

    fun withMethodName(methodName: String): UCallExpressionPattern = filter { it.methodName == methodName }

    fun withMethodName(namePattern: ElementPattern<String>): UCallExpressionPattern =
            filterWithContext { it, context -> namePattern.accepts(it.methodName, context) }

    /** The call's receiver is of a class that the pattern accepts (for a call without one, the class that declares the method). */
    fun withReceiver(classPattern: ElementPattern<PsiClass>): UCallExpressionPattern = filterWithContext { it, context ->
        val receiverClass = (it.receiverType as? PsiClassType)?.resolve() ?: it.resolve()?.containingClass
        classPattern.accepts(receiverClass, context)
    }
}

/** Expressions whose PSI is a language-injection host (a string literal); not strict: also those that hold one (a concatenation). */
fun injectionHostUExpression(strict: Boolean = true): UExpressionPattern.Capture<UExpression> =
        UExpressionPattern.Capture(UExpression::class.java).filter { e ->
            val psi = e.sourcePsi
            psi is PsiLanguageInjectionHost || (!strict && psi != null && psi.children.any { it is PsiLanguageInjectionHost })
        }

fun callExpression(): UCallExpressionPattern = UCallExpressionPattern()

object UastPatterns {
    @JvmStatic
    @JvmOverloads
    fun injectionHostUExpression(strict: Boolean = true): UExpressionPattern.Capture<UExpression> =
            com.intellij.patterns.uast.injectionHostUExpression(strict)

    @JvmStatic
    fun callExpression(): UCallExpressionPattern = UCallExpressionPattern()

    @JvmStatic
    fun <T : UElement> capture(clazz: Class<T>): UElementPattern.Capture<T> = UElementPattern.Capture(clazz)
}
