// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.GroovyElementTypes (not
// in kotlin-compiler): only the element type of a line terminator, which callers compare leaves
// with.
package org.jetbrains.plugins.groovy.lang.psi;

import com.intellij.psi.tree.IElementType;

import org.jetbrains.plugins.groovy.GroovyLanguage;

public interface GroovyElementTypes {

    IElementType NL = new IElementType("new line", GroovyLanguage.INSTANCE);
}
