/*
 * Holds the text range of an XML where or join condition, the enclosing query's rebuilt text and
 * that query's parsed expression.
 */
package com.telsaria.studio.intellij.jpa

import com.intellij.jpa.ql.psi.QlQueryExpression
import com.intellij.openapi.util.TextRange

internal data class ConditionInjectInfo (
        val place: TextRange,
        val myQueryString: String,
        val query: QlQueryExpression
)
