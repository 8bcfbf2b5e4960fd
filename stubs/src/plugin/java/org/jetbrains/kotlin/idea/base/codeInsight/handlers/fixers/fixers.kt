// Stand-in for the Kotlin IDE plug-in's range (org.jetbrains.kotlin.idea.base.codeInsight.handlers.fixers),
// which kotlin-compiler lacks: written from the callers. An element's range in its file.
package org.jetbrains.kotlin.idea.base.codeInsight.handlers.fixers

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

val PsiElement.range: TextRange
    get() = textRange
