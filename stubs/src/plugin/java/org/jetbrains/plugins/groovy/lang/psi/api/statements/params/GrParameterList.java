// Stand-in for the Groovy plug-in's parameter list of a closure (org.jetbrains.plugins.groovy.lang
// .psi.api.statements.params, not in kotlin-compiler), as GrClosableBlock.getParameterList gives
// it.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.params;

import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;

public interface GrParameterList extends GroovyPsiElement {

    boolean isEmpty();
}
