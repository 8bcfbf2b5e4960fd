// Stand-in for UAST's org.jetbrains.uast.java.JavaUField (not in kotlin-compiler): the field node of a
// Java field (or of a Kotlin property's light field): a view over the core's PsiField.
package org.jetbrains.uast.java

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import org.jetbrains.uast.UFieldView

class JavaUField internal constructor(source: PsiElement, javaPsi: PsiField) : UFieldView(source, javaPsi) {
    constructor(javaPsi: PsiField) : this(javaPsi, javaPsi)
}
