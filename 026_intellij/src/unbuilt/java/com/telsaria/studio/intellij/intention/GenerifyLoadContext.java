/*
 * Turns a raw local declaration such as `LoadContext ctx = new LoadContext(Foo.class);` into one
 * declared as `LoadContext<Foo>`. searchContext climbs from the identifier at the caret through
 * the PSI tree and validates each level. isAvailable only checks that searchContext finds a
 * context. invoke runs searchContext again, replaces the declared type with a parameterized one,
 * and passes the constructor's type-argument list to replaceExplicitWithDiamond. Finally it
 * shortens the qualified class name in the statement.
 */
package com.telsaria.studio.intellij.intention;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.codeInspection.RemoveRedundantTypeArgumentsUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReferenceParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.util.PsiUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenerifyLoadContext extends BaseIntentionAction implements Iconable {

    @Override
    public Icon getIcon(int flags) {
        return CubaIcons.Menu.Cuba;
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("generifyLc.name");
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("generifyLc.text");
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        return searchContext(editor, file) != null;
    }

    /**
     * Scans only the direct children of the local variable. An initializer wrapped in parentheses
     * or a cast is therefore not a PsiNewExpression here, and the method returns null.
     */
    @Nullable
    private PsiNewExpression findNewExpression(PsiElement declarationStatement) {
        for (PsiElement element : declarationStatement.getChildren()) {
            if (element instanceof PsiNewExpression) {
                return (PsiNewExpression) element;
            }
        }
        return null;
    }

    /**
     * True only when the type resolves to a class with exactly this qualified name. Subclasses and
     * non-class types, for which the resolve yields null, give false.
     */
    private boolean isLoadContext(PsiType psiType) {
        PsiClass pc = PsiUtil.resolveClassInClassTypeOnly(psiType);
        if (pc == null) return false;

        if (!"com.telsaria.cuba.core.global.LoadContext".equals(pc.getQualifiedName())) {
            return false;
        }

        return true;
    }

    /**
     * Requires exactly one argument, and that argument must be a class literal; the result is the
     * literal's operand type. `new LoadContext(Foo.class)` yields Foo, while `new
     * LoadContext(cls)` or two arguments yield null.
     */
    private PsiType getCreatedType(PsiNewExpression newExpression) {
        PsiExpressionList argumentList = newExpression.getArgumentList();
        if (argumentList == null) {
            return null;
        }
        PsiExpression[] expressions = argumentList.getExpressions();
        if (expressions.length != 1) {
            return null;
        }
        if (!(expressions[0] instanceof PsiClassObjectAccessExpression)) {
            return null;
        }

        return ((PsiClassObjectAccessExpression) expressions[0]).getOperand().getType();
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        GenerifyLoadContextIntentionContext context = searchContext(editor, file);
        if (context == null) {
            return;
        }
        // If the file cannot be made writable, the method stops before any PSI change.
        if (!FileModificationService.getInstance().prepareFileForWrite(file)) {
            return;
        }

        // Must run after the write check, since every step below edits the PSI.
        PsiElementFactory elementFactory = JavaPsiFacade.getInstance(project).getElementFactory();
        // For entity Foo this builds "com.telsaria.cuba.core.global.LoadContext<Foo>". The
        // qualified prefix is shortened later.
        PsiTypeElement typeElement = elementFactory.createTypeElement(
                elementFactory.createTypeByFQClassName(
                        String.format("%s<%s>",
                                "com.telsaria.cuba.core.global.LoadContext",
                                context.entityType.getCanonicalText())));
        context.variableElement.replace(typeElement);

        // The constructor reference lies in the initializer, outside the replaced type element, so
        // it is still valid after the replacement.
        PsiReferenceParameterList parameterList = context.newClassReference.getParameterList();

        RemoveRedundantTypeArgumentsUtil.replaceExplicitWithDiamond(parameterList);

        JavaCodeStyleManager codeStyleManager = JavaCodeStyleManager.getInstance(project);
        // Runs over the whole declaration so that the qualified LoadContext name inserted above
        // becomes a short name, with an import added if one is needed.
        codeStyleManager.shortenClassReferences(context.declarationStatement);
    }

    @Nullable
    private GenerifyLoadContextIntentionContext searchContext(Editor editor, PsiFile file) {
        PsiElement psiElement = file.findElementAt(editor.getCaretModel().getOffset());
        // A caret on whitespace, a keyword or a literal gives null here.
        if (!(psiElement instanceof PsiIdentifier))
            return null;

        PsiIdentifier declarationIdentifier = (PsiIdentifier) psiElement;
        /*
            <PsiIdentifier:LoadContext>
         */
        PsiElement identifierParent = declarationIdentifier.getParent();
        if (identifierParent == null)
            return null;
        /*
            <Psi variable element>
                <PsiJavaCodeRef:LoadContext>
         */
        PsiElement variableElement = identifierParent.getParent();
        // A caret on the variable name fails here, because that identifier's grandparent is the
        // declaration statement, not a type element.
        if (!(variableElement instanceof PsiTypeElement)) {
            return null;
        }
        /*
            <PsiLocalVariable>
         */
        PsiType psiType = ((PsiTypeElement) variableElement).getType();
        if (!isLoadContext(psiType)) {
            return null;
        }

        // The cast cannot fail, because isLoadContext succeeds only when the type is a
        // PsiClassType. A count above zero means the declaration is already generic, as in
        // `LoadContext<Foo>`.
        int parameterCount = ((PsiClassType) psiType).getParameterCount();
        if (parameterCount > 0) {
            return null;
        }
        PsiElement declarationStatement = variableElement.getParent();
        // Fields and parameters are excluded; only local variables qualify.
        if (!(declarationStatement instanceof PsiLocalVariable)) {
            return null;
        }
        PsiElement psiDeclarationStatement = declarationStatement.getParent();
        if (!(psiDeclarationStatement instanceof PsiDeclarationStatement)) {
            return null;
        }

        PsiNewExpression newExpression = findNewExpression(declarationStatement);
        PsiJavaCodeReferenceElement newReference = newExpression == null ? null : newExpression.getClassReference();
        if (newReference == null) {
            return null;
        }

        PsiElement declaredClass = newReference.resolve();
        if (declaredClass == null || !(declaredClass instanceof PsiClass)) {
            return null;
        }
        // The constructed class must also be LoadContext itself, not a subclass.
        if (!"com.telsaria.cuba.core.global.LoadContext".equals(((PsiClass) declaredClass).getQualifiedName())) {
            return null;
        }

        // Rejects a constructor call that already has explicit type arguments, such as `new
        // LoadContext<Foo>(...)`.
        if (newReference.getTypeParameters().length > 0) {
            return null;
        }

        PsiType type = getCreatedType(newExpression);

        // Rejects null and any non-class type, for example the primitive type from `int.class`.
        if (!(type instanceof PsiClassType)) {
            return null;
        }

        GenerifyLoadContextIntentionContext context = new GenerifyLoadContextIntentionContext();
        context.entityType = (PsiClassType) type;
        context.newClassReference = newReference;
        context.variableElement = (PsiTypeElement) variableElement;
        context.declarationStatement = (PsiDeclarationStatement) psiDeclarationStatement;

        return context;
    }
}
