// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.GroovyFile (not in
// kotlin-compiler): a Groovy file (a Gradle build script) as PSI.
package org.jetbrains.plugins.groovy.lang.psi;

import com.intellij.psi.PsiFile;

public interface GroovyFile extends PsiFile, GroovyPsiElement {
}
