/*
 * Flags `new` expressions of entity classes in the editor. A persistent (JPA @Entity) instance
 * that is not committed gets a save warning. A persistent or MetaClass-annotated instance gets an
 * init warning unless its enclosing local variable's initializer passes a create-method check
 * against the bean-locator and components interfaces. buildVisitor hands the file to a Visitor,
 * which reports both warnings to the shared ProblemsHolder. The save check looks only at the
 * expression's direct parent, while the init check looks at the outermost enclosing local
 * variable.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class IncorrectCreateEntity extends LocalInspectionTool {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly,
                                          @NotNull LocalInspectionToolSession session) {
        return new Visitor(this, holder);
    }

    private static class Visitor extends CubaElementVisitor {

        /**
         * Both messages are resolved from the resource bundle once, when the class loads, and are
         * shared by every visitor.
         */
        private static final String ERROR_MESSAGE_SAVE = CubaResourceBundle.message("cuba.incorrectCreateEntity.errorMessageSave");
        private static final String ERROR_MESSAGE_INIT = CubaResourceBundle.message("cuba.incorrectCreateEntity.errorMessageInit");

        Visitor(LocalInspectionTool inspectionTool, ProblemsHolder holder) {
            super(inspectionTool, holder);
        }

        @Override
        public void visitNewExpression(PsiNewExpression expression) {
            super.visitNewExpression(expression);

            PsiNewExpression newExpression = expression;
            boolean persistent = MetadataUtil.hasAnnotation(newExpression.getClassReference(),
                    "javax.persistence.Entity");
            if (persistent) {
                // Starts as a warning, and only the two parent shapes below can clear it, so for
                // example passing the new entity straight as a method argument always warns.
                boolean requireSave = true;
                PsiElement parent = newExpression.getParent();

                // Handles `return new X();` placed directly in a block: the entity counts as saved
                // when the outermost enclosing method carries Spring's @Transactional, so a
                // @Transactional factory method returning a new Order gets no save warning.
                if (parent instanceof PsiReturnStatement) {
                    PsiReturnStatement statement = (PsiReturnStatement) parent;
                    PsiElement parent2 = statement.getParent();
                    if (parent2 instanceof PsiCodeBlock) {
                        PsiCodeBlock codeBlock = (PsiCodeBlock) parent2;
                        PsiMethod method = PsiTreeUtil.getTopmostParentOfType(codeBlock, PsiMethod.class);
                        PsiAnnotation[] annotations = method == null ? PsiAnnotation.EMPTY_ARRAY
                                : method.getModifierList().getAnnotations();
                        PsiAnnotation transactionalAnnotation = null;
                        for (PsiAnnotation annotation : annotations) {
                            if ("org.springframework.transaction.annotation.Transactional".equals(annotation.getQualifiedName())) {
                                transactionalAnnotation = annotation;
                                break;
                            }
                        }

                        requireSave = transactionalAnnotation == null;
                    }
                } else if (parent instanceof PsiLocalVariable) {
                    PsiLocalVariable localVariable = (PsiLocalVariable) parent;
                    PsiElement variableScope = PsiCodeUtil.getVariableScope(localVariable);

                    if (variableScope != null) {
                        // The cast relies on a non-null scope being a code block, and a null scope
                        // leaves requireSave true.
                        PsiCodeBlock codeBlock = (PsiCodeBlock) variableScope;
                        requireSave = !PsiCodeUtil.anyStatementContainsMethod(codeBlock,
                                CubaConstants.INTERFACE_DATA_MANAGER, PsiCodeUtil.METHOD_COMMIT, localVariable.getName());
                    }
                }

                if (requireSave) {
                    holder.registerProblem(newExpression, ERROR_MESSAGE_SAVE, ProblemHighlightType.WARNING);
                }
            }

            // Runs independently of the save result, so one expression can receive both warnings.
            if (persistent || MetadataUtil.hasAnnotation(newExpression.getClassReference(),
                    "com.telsaria.chile.core.annotations.MetaClass")) {
                // Takes the outermost local variable enclosing the expression, not the nearest
                // one. With no local variable at all, as with a returned entity, the init warning
                // always fires.
                PsiLocalVariable localVariable = PsiTreeUtil.getTopmostParentOfType(newExpression, PsiLocalVariable.class);
                if (localVariable == null || !MetadataUtil.isPsiMethodInterfaceParent(localVariable.getInitializer(),
                        new String[]{CubaConstants.INTERFACE_BEAN_LOCATOR, CubaConstants.INTERFACE_COMPONENTS},
                        new String[]{PsiCodeUtil.METHOD_CREATE})) {
                    holder.registerProblem(newExpression, ERROR_MESSAGE_INIT, ProblemHighlightType.WARNING);
                }
            }
        }
    }
}
