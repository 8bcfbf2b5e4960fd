// Stand-in for the Kotlin IDE plug-in's getRange (org.jetbrains.kotlin.idea.editor.fixers), which
// kotlin-compiler lacks: written from the callers. An element's range in its file.
package org.jetbrains.kotlin.idea.editor.fixers

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

fun PsiElement.getRange(): TextRange = textRange
