// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.impl.statements.blocks.GrClosableBlockImpl (not in
// kotlin-compiler): the PSI class of a closure, on the core's ASTWrapperPsiElement; callers only
// test for it and cast to it.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.blocks;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;

public abstract class GrClosableBlockImpl extends ASTWrapperPsiElement implements GrClosableBlock {

    public GrClosableBlockImpl(@NotNull ASTNode node) {
        super(node);
    }
}
