// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory
// (not in kotlin-compiler): builds Groovy PSI for a project from text, through the host's Groovy parser:
// the text is parsed as a build script in a file of its own, and the element is taken from it (a
// statement, an expression, a closure, a literal, a declaration, a named argument, a parameter or a line
// terminator).
package org.jetbrains.plugins.groovy.lang.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileFactory;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.GroovyFileType;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariableDeclaration;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall;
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

    /** A leaf of GroovyElementTypes.NL holding length line breaks (at least one). */
    @NotNull
    public PsiElement createLineTerminator(int length) {
        return createFile(StringUtil.repeat("\n", Math.max(length, 1))).getFirstChild();
    }

    @NotNull
    public GrExpression createExpressionFromText(@NotNull CharSequence expressionText) {
        return createExpressionFromText(expressionText, null);
    }

    /** The expression the text holds (its first statement, which must be an expression). */
    @NotNull
    public GrExpression createExpressionFromText(@NotNull CharSequence expressionText, @Nullable PsiElement context) {
        return element(createStatementFromText(expressionText, context), GrExpression.class, expressionText);
    }

    @NotNull
    public GrStatement createStatementFromText(@NotNull CharSequence text) {
        return createStatementFromText(text, null);
    }

    /** The first statement of the text. */
    @NotNull
    public GrStatement createStatementFromText(@NotNull CharSequence text, @Nullable PsiElement context) {
        for (PsiElement child = createFile(text).getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof GrStatement) {
                return (GrStatement) child;
            }
        }
        throw new IncorrectOperationException("No Groovy statement in: " + text);
    }

    /** A string value as a single-quoted literal; another value (a number, a boolean) as it prints. */
    @NotNull
    public GrLiteral createLiteralFromValue(@Nullable Object value) {
        String text = value instanceof String ? GrStringUtil.getLiteralTextByValue((String) value) : String.valueOf(value);
        return element(createExpressionFromText(text), GrLiteral.class, text);
    }

    @NotNull
    public GrClosableBlock createClosureFromText(@NotNull String text, @Nullable PsiElement context) {
        return element(createExpressionFromText(text, context), GrClosableBlock.class, text);
    }

    @NotNull
    public GrVariableDeclaration createFieldDeclarationFromText(@NotNull String text) {
        return element(createStatementFromText(text), GrVariableDeclaration.class, text);
    }

    /** name: expression, as a call's named argument. */
    @NotNull
    public GrNamedArgument createNamedArgument(@NotNull String name, @NotNull GrExpression expression) {
        String text = "foo(" + name + ": " + expression.getText() + ")";
        return element(createExpressionFromText(text), GrMethodCall.class, text).getNamedArguments()[0];
    }

    /** A closure's parameter: [type] name. */
    @NotNull
    public GrParameter createParameter(@NotNull String name, @Nullable String typeText) {
        String text = "{ " + (typeText == null ? "" : typeText + " ") + name + " -> }";
        PsiElement parameter = createClosureFromText(text, null).getParameterList().getFirstChild();
        return element(parameter, GrParameter.class, text);
    }

    /** The text parsed as a build script of its own. */
    private PsiElement createFile(CharSequence text) {
        return PsiFileFactory.getInstance(project).createFileFromText("dummy.gradle", GroovyFileType.INSTANCE, text);
    }

    private static <T> T element(PsiElement element, Class<T> type, CharSequence text) {
        if (!type.isInstance(element)) {
            throw new IncorrectOperationException("Not a " + type.getSimpleName() + ": " + text);
        }
        return type.cast(element);
    }
}
