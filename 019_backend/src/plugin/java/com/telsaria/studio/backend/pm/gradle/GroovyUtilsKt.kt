/*
 * Small PSI accessors used by the Gradle helpers: reading a call's first argument as an unquoted
 * string, selecting assignments in a closure by their left-hand text, and listing calls of one
 * name within a closure.
 */
@file:JvmName("GroovyUtilsKt")

package com.telsaria.studio.backend.pm.gradle

import com.telsaria.studio.backend.pm.ProjectParseHelper
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression
import org.jetbrains.plugins.groovy.lang.resolve.api.ExpressionArgument

val GrMethodCallExpression.firstStringArgument: String?
    get() {
        val arg = callReference
            ?.arguments
            ?.getOrNull(0) as? ExpressionArgument

        val expr = arg?.expression ?: return null

        // The argument's inferred type decides the result. A literal "1.0" typed String gives 1.0,
        // while a number or an unresolved type gives null.
        return when (expr.type?.presentableText) {
            "String", "GString" -> StringUtil.unquoteString(expr.text)
            else -> null
        }
    }

fun GrClosableBlock.findAssignmentExpression(lValueText: String): List<GrAssignmentExpression> {
    return PsiTreeUtil
        .getChildrenOfTypeAsList(this, GrAssignmentExpression::class.java)
        .filter { it.lValue.text == lValueText }
}

fun GrClosableBlock.methodCalls(methodName: String): Array<GrMethodCallExpression> {
    return ProjectParseHelper.getMethodsCalls(this, methodName, false)
}
