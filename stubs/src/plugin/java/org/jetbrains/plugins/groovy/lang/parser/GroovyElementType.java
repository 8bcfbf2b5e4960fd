// Part of the Groovy language written for the host (the Groovy plug-in's parser is not in kotlin-compiler):
// the type of a composite node of a build script's tree, which knows the PSI class of its nodes
// (GroovyParserDefinition.createElement asks it).
package org.jetbrains.plugins.groovy.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.plugins.groovy.GroovyLanguage;

import java.util.function.Function;

public class GroovyElementType extends IElementType {
    private final Function<ASTNode, PsiElement> psi;

    public GroovyElementType(String debugName, Function<ASTNode, PsiElement> psi) {
        super(debugName, GroovyLanguage.INSTANCE);
        this.psi = psi;
    }

    public PsiElement createPsi(ASTNode node) {
        return psi.apply(node);
    }
}
