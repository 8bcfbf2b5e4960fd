/*
 * Small PSI helpers over Groovy calls and closures: the first argument as unquoted text,
 * assignments by left-hand text, and named method calls.
 */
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
        // Null when the call has no arguments or the first one is not an ExpressionArgument.
        val expression = (callReference?.arguments?.firstOrNull() as? ExpressionArgument?)?.expression ?: return null
        val type = expression.type?.presentableText ?: return null
        // Only String or GString types pass. A GString keeps any ${...} placeholders, because
        // unquoting removes only the quotes.
        if (!(type.equals("String") || type.equals("GString"))) {
            return null
        }
        return StringUtil.unquoteString(expression.text)
    }

fun GrClosableBlock.findAssignmentExpression(lValueText: String): List<GrAssignmentExpression> {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, GrAssignmentExpression::class.java)
            .filter { it.lValue.text == lValueText }
}

fun GrClosableBlock.methodCalls(methodName: String): Array<GrMethodCallExpression> {
    return ProjectParseHelper.getMethodsCalls(this, methodName, false)
}
