// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement (not in
// kotlin-compiler): the common type of the Groovy PSI elements of a build script.
package org.jetbrains.plugins.groovy.lang.psi;

import com.intellij.psi.PsiElement;

public interface GroovyPsiElement extends PsiElement {
}
