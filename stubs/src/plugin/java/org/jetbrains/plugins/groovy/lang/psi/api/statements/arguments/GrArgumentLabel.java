// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentLabel (not in
// kotlin-compiler): the label of a named argument.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;

public interface GrArgumentLabel extends GroovyPsiElement {

    @Nullable
    String getName();
}
