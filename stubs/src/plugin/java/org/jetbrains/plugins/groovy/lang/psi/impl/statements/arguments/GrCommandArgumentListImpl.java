// Stand-in for the Groovy plug-in's command argument list PSI (not in kotlin-compiler): the arguments of a
// call without parentheses, apply plugin: 'java' or compile 'a:b:1'.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.arguments;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrCommandArgumentList;

public class GrCommandArgumentListImpl extends GrArgumentListImpl implements GrCommandArgumentList {

    public GrCommandArgumentListImpl(@NotNull ASTNode node) {
        super(node);
    }
}
