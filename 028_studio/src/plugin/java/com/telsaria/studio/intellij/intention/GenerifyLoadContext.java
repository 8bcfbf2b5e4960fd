/*
 * Offers to turn a raw LoadContext local declaration into a generic one, typed by the entity class
 * passed to its constructor. searchContext starts at the identifier under the caret and climbs
 * through the type element, local variable and declaration statement, then goes down into the new
 * expression. It returns the pieces it found, or null. isAvailable and invoke both call it, so the
 * same rules decide whether the intention is offered and whether it acts. invoke replaces the
 * declared type with LoadContext<Entity>, applies the diamond utility to the constructor
 * reference, and shortens qualified names in the statement.
 */
package com.telsaria.studio.intellij.intention;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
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
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.impl.PsiDiamondTypeUtil;
import com.intellij.psi.util.PsiUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenerifyLoadContext extends BaseIntentionAction implements Iconable {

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

    @Nullable
    private PsiNewExpression findNewExpression(PsiElement localVariable) {
        for (PsiElement el : localVariable.getChildren()) {
            if (el instanceof PsiNewExpression) {
                return (PsiNewExpression) el;
            }
        }
        return null;
    }

    /**
     * True only when the type resolves to a class whose qualified name is exactly the LoadContext
     * name. Unresolvable types, non-class types and other classes give false.
     */
    private boolean isLoadContext(PsiType type) {
        PsiClass psiClass = PsiUtil.resolveClassInClassTypeOnly(type);
        if (psiClass == null) {
            return false;
        }
        if (!"com.telsaria.cuba.core.global.LoadContext".equals(psiClass.getQualifiedName())) {
            return false;
        }
        return true;
    }

    /**
     * Returns the type of the single class-literal argument; for example, new
     * LoadContext(Customer.class) gives Customer. A missing argument list, any argument count
     * other than one, or any other kind of expression gives null.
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

        PsiClassObjectAccessExpression classAccess = (PsiClassObjectAccessExpression) expressions[0];
        return classAccess.getOperand().getType();
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        IntentionContext context = searchContext(editor, file);
        if (context == null) {
            return;
        }
        // Stops if the file cannot be written.
        if (!file.isWritable()) {
            return;
        }

        PsiElementFactory factory = JavaPsiFacade.getInstance(project).getElementFactory();

        // The declared type is built from the LoadContext qualified name plus the entity canonical
        // name, for example LoadContext<Customer>.
        PsiType generifiedType = factory.createTypeByFQClassName(String.format("%s<%s>", "com.telsaria.cuba.core.global.LoadContext", context.entityType.getCanonicalText()));
        PsiTypeElement generifiedTypeElement = factory.createTypeElement(generifiedType);
        // Only the declared type element is swapped; the new expression keeps its form apart from
        // the parameter-list step below.
        context.variableElement.replace(generifiedTypeElement);

        // Works on the parameter list of the constructor reference that searchContext required to
        // carry no type arguments.
        PsiDiamondTypeUtil.replaceExplicitWithDiamond(context.newClassReference.getParameterList());

        // Turns the fully qualified names built above into short names with imports across the
        // whole declaration, so the result reads LoadContext<Customer>.
        JavaCodeStyleManager.getInstance(project).shortenClassReferences(context.declarationStatement);
    }

    @Nullable
    private IntentionContext searchContext(Editor editor, PsiFile file) {
        // The caret must be on an identifier whose grandparent is a type element, which means the
        // LoadContext name inside the declared type (identifier, then reference, then type
        // element).
        PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
        if (!(element instanceof PsiIdentifier)) {
            return null;
        }
        PsiElement parent = element.getParent();
        if (parent == null) {
            return null;
        }
        PsiElement parentParent = parent.getParent();
        if (!(parentParent instanceof PsiTypeElement)) {
            return null;
        }
        PsiType type = ((PsiTypeElement) parentParent).getType();
        if (!isLoadContext(type)) {
            return null;
        }
        // isLoadContext succeeds only for class types, so the cast holds. A type that already has
        // arguments, such as LoadContext<Customer>, is rejected.
        PsiClassType classType = (PsiClassType) type;
        if (classType.getParameterCount() > 0) {
            return null;
        }
        PsiElement localVariable = parentParent.getParent();
        if (!(localVariable instanceof PsiLocalVariable)) {
            return null;
        }

        PsiElement statement = localVariable.getParent();
        if (!(statement instanceof PsiDeclarationStatement)) {
            return null;
        }

        // The initializer must be a new expression whose class reference resolves to LoadContext
        // itself and carries no type arguments. A subclass or new LoadContext<Customer>(...) is
        // rejected.
        PsiNewExpression newExpression = findNewExpression(localVariable);
        PsiJavaCodeReferenceElement referenceElement = newExpression == null ? null : newExpression.getClassReference();
        if (referenceElement == null) {
            return null;
        }
        PsiElement referenceParent = referenceElement.resolve();
        if (referenceParent == null) {
            return null;
        }
        if (!(referenceParent instanceof PsiClass)) {
            return null;
        }
        if (!"com.telsaria.cuba.core.global.LoadContext".equals(((PsiClass) referenceParent).getQualifiedName())) {
            return null;
        }
        if (referenceElement.getTypeParameters().length > 0) {
            return null;
        }
        PsiType entityType = getCreatedType(newExpression);
        // The entity must be a class type, so Customer.class passes while int.class does not.
        if (!(entityType instanceof PsiClassType)) {
            return null;
        }

        IntentionContext context = new IntentionContext();
        context.entityType = (PsiClassType) entityType;
        context.newClassReference = referenceElement;
        context.variableElement = (PsiTypeElement) parentParent;
        context.declarationStatement = (PsiDeclarationStatement) statement;

        return context;
    }

    @Override
    public Icon getIcon(int flags) {
        return IconLoader.getIcon("/com/telsaria/studio/intellij/action/icon/cuba.svg");
    }

    /**
     * Bundles the four elements that invoke uses: entityType is read, variableElement is replaced,
     * newClassReference's parameter list is changed and declarationStatement is shortened.
     */
    private class IntentionContext {

        public PsiClassType entityType;

        public PsiJavaCodeReferenceElement newClassReference;

        public PsiTypeElement variableElement;

        public PsiDeclarationStatement declarationStatement;
    }
}
