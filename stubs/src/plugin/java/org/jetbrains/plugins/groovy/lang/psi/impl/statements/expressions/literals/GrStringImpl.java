// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.literals.GrStringImpl (not in
// kotlin-compiler): the PSI class of a double-quoted string with injections ("$cubaVersion",
// "${modulePrefix}-core"), one token: of the type groovy.lang.GString, with no value of its own.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.literals;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrString;

public class GrStringImpl extends GrLiteralImpl implements GrString {

    public GrStringImpl(@NotNull ASTNode node) {
        super(node);
    }

    @Nullable
    @Override
    public Object getValue() {
        return null;
    }

    @Nullable
    @Override
    public PsiType getType() {
        return PsiType.getTypeByName("groovy.lang.GString", getProject(), GlobalSearchScope.allScope(getProject()));
    }
}
