// Stand-in for the Groovy plug-in's PsiType.resolve()
// (org.jetbrains.plugins.groovy.intentions.style .inference, not in kotlin-compiler): the class
// that a class type names, null for any other type.
package org.jetbrains.plugins.groovy.intentions.style.inference

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType

fun PsiType.resolve(): PsiClass? = (this as? PsiClassType)?.resolve()
