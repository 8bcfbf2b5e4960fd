// Stand-in for the Kotlin IDE plug-in's callName (org.jetbrains.kotlin.idea.debugger.sequence.psi), which
// kotlin-compiler lacks: written from the callers. The name a call is written with (its callee's text).
package org.jetbrains.kotlin.idea.debugger.sequence.psi

import org.jetbrains.kotlin.psi.KtCallExpression

fun KtCallExpression.callName(): String = calleeExpression!!.text
