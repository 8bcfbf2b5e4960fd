// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory
// (not in kotlin-compiler): builds Groovy PSI for a project. A line terminator and a literal are
// plain leaves (a line terminator of GroovyElementTypes.NL); whatever needs Groovy code parsed
// throws, as this host has no Groovy parser.
package org.jetbrains.plugins.groovy.lang.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.GroovyLanguage;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariableDeclaration;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.params.GrParameter;
import org.jetbrains.plugins.groovy.lang.psi.util.GrStringUtil;

public class GroovyPsiElementFactory {

    private final Project project;

    protected GroovyPsiElementFactory(@NotNull Project project) {
        this.project = project;
    }

    @NotNull
    public static GroovyPsiElementFactory getInstance(@NotNull Project project) {
        return new GroovyPsiElementFactory(project);
    }

    @NotNull
    public PsiElement createLineTerminator(int length) {
        return new LeafPsiElement(GroovyElementTypes.NL, StringUtil.repeat("\n", Math.max(length, 1)));
    }

    @NotNull
    public GrExpression createExpressionFromText(@NotNull CharSequence expressionText) {
        return createExpressionFromText(expressionText, null);
    }

    @NotNull
    public GrExpression createExpressionFromText(@NotNull CharSequence expressionText, @Nullable PsiElement context) {
        throw noParser(expressionText);
    }

    @NotNull
    public GrStatement createStatementFromText(@NotNull CharSequence text) {
        return createStatementFromText(text, null);
    }

    @NotNull
    public GrStatement createStatementFromText(@NotNull CharSequence text, @Nullable PsiElement context) {
        throw noParser(text);
    }

    @NotNull
    public GrLiteral createLiteralFromValue(@Nullable Object value) {
        String text = value instanceof String ? GrStringUtil.getLiteralTextByValue((String) value) : String.valueOf(value);
        return new LiteralLeaf(text, value);
    }

    @NotNull
    public GrClosableBlock createClosureFromText(@NotNull String text, @Nullable PsiElement context) {
        throw noParser(text);
    }

    @NotNull
    public GrVariableDeclaration createFieldDeclarationFromText(@NotNull String text) {
        throw noParser(text);
    }

    @NotNull
    public GrNamedArgument createNamedArgument(@NotNull String name, @NotNull GrExpression expression) {
        throw noParser(name + ": " + expression.getText());
    }

    /** A literal made from a value: a leaf holding the literal's text and the value. */
    @NotNull
    public GrParameter createParameter(@NotNull String name, @Nullable String typeText) {
        throw noParser(typeText == null ? name : typeText + " " + name);
    }

    private static class LiteralLeaf extends LeafPsiElement implements GrLiteral {

        private static final IElementType LITERAL = new IElementType("literal", GroovyLanguage.INSTANCE);

        private final Object value;

        LiteralLeaf(String text, Object value) {
            super(LITERAL, text);
            this.value = value;
        }

        @Nullable
        @Override
        public Object getValue() {
            return value;
        }

        @Nullable
        @Override
        public PsiType getType() {
            return null;
        }

        @NotNull
        @Override
        public GrExpression replaceWithExpression(@NotNull GrExpression newExpr, boolean removeUnnecessaryParentheses) {
            return (GrExpression) replace(newExpr);
        }
    }

    private UnsupportedOperationException noParser(CharSequence text) {
        return new UnsupportedOperationException("No Groovy parser in this host (project "
                + project.getName() + "): cannot build Groovy PSI for: " + text);
    }
}
