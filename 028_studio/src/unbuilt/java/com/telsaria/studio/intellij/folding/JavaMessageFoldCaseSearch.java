/*
 * Decides whether a Java string literal is a message key passed to a known message API, and if so
 * builds a MessageFoldCase saying where the key is looked up. Checks run in a fixed order:
 * AbstractFrame getMessage and formatMessage, then Messages or MessageProvider, then
 * MessageBundle. AbstractFrame calls use the literal's top-level class as context. Messages and
 * MessageProvider calls take the pack from their first argument, given either as a constant string
 * or as a class. MessageBundle calls use the directory of the current file. A literal inside no
 * known call gives null.
 */
package com.telsaria.studio.intellij.folding;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.util.JavaExpressionUtil;
import com.telsaria.studio.intellij.util.MethodCallInfo;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiUtil;

import org.jetbrains.annotations.Nullable;

public class JavaMessageFoldCaseSearch {

    @Nullable
    public MessageFoldCase discoverMessage(PsiFile file, PsiLiteralExpression expression) {
        MethodCallInfo info = JavaExpressionUtil.getMethodCallInfo(
                expression,
                "com.telsaria.cuba.gui.components.AbstractFrame",
                "getMessage"
        );

        // The literal must be the first argument; otherwise the formatMessage check below is
        // tried.
        if (info != null && info.argumentPos == 0) {
            PsiClass topLevelClass = PsiUtil.getTopLevelClass(expression);

            // Returns null when the literal has no top-level class; the literal's value is used
            // directly as the key.
            return topLevelClass != null
                    ? new MessageFoldCase(
                            topLevelClass,
                            (String) expression.getValue(),
                            expression
                    )
                    : null;
        } else {
            // Reached both when no getMessage call is found and when the literal is not that
            // call's first argument.
            info = JavaExpressionUtil.getMethodCallInfo(
                    expression,
                    "com.telsaria.cuba.gui.components.AbstractFrame",
                    "formatMessage"
            );

            if (info != null && info.argumentPos == 0) {
                PsiClass topLevelClass = PsiUtil.getTopLevelClass(expression);

                return topLevelClass != null
                        ? new MessageFoldCase(
                                topLevelClass,
                                (String) expression.getValue(),
                                expression
                        )
                        : null;
            }
        }

        // Messages is tried first and MessageProvider is the fallback; the formatMessage checks
        // below follow the same order.
        info = JavaExpressionUtil.getMethodCallInfo(
                expression,
                "com.telsaria.cuba.core.global.Messages",
                "getMessage"
        );

        if (info == null) {
            info = JavaExpressionUtil.getMethodCallInfo(
                    expression,
                    "com.telsaria.cuba.core.global.MessageProvider",
                    "getMessage"
            );
        }

        if (info != null) {
            // Once a getMessage call matches, its result is returned even if it is null, so the
            // MessageBundle checks are not reached.
            return discoverGetMessage(file, info, expression);
        } else {
            info = JavaExpressionUtil.getMethodCallInfo(
                    expression,
                    "com.telsaria.cuba.core.global.Messages",
                    "formatMessage"
            );

            if (info == null) {
                info = JavaExpressionUtil.getMethodCallInfo(
                        expression,
                        "com.telsaria.cuba.core.global.MessageProvider",
                        "formatMessage"
                );
            }

            if (info != null) {
                return discoverFormatMessage(file, info, expression);
            }
        }

        info = JavaExpressionUtil.getMethodCallInfo(
                expression,
                "com.telsaria.cuba.gui.screen.MessageBundle",
                "getMessage"
        );

        // Both MessageBundle methods go to the same handler, since only the literal's position
        // matters there.
        if (info != null) {
            return discoverGetMessageForMessageBundle(file, info, expression);
        } else {
            info = JavaExpressionUtil.getMethodCallInfo(
                    expression,
                    "com.telsaria.cuba.gui.screen.MessageBundle",
                    "formatMessage"
            );

            if (info != null) {
                return discoverGetMessageForMessageBundle(file, info, expression);
            }
        }

        // The literal sits in none of the recognised calls.
        return null;
    }

    @Nullable
    private MessageFoldCase discoverGetMessage(PsiFile file, MethodCallInfo info,
                                               PsiLiteralExpression expression) {
        // The key must be the second argument, because the first one names the message pack.
        if (info.argumentPos != 1)
            return null;

        PsiType[] types = info.expressionList.getExpressionTypes();
        PsiExpression[] expressions = info.expressionList.getExpressions();

        // A String pack argument must be a compile-time constant and becomes a pack location; a
        // Class argument is turned into the directory holding that class's file.
        if (MetadataUtil.resolvesTo(types[0], String.class)) {
            String messagesPackLoc = resolveStringArgument(expressions[0]);
            if (messagesPackLoc != null) {
                return new MessageFoldCase(
                        messagesPackLoc,
                        (String) expression.getValue(),
                        expression
                );
            }
        } else if (MetadataUtil.resolvesTo(types[0], Class.class)) {
            PsiDirectory messagesPack = resolveClassArgument(expressions[0], file);
            if (messagesPack != null) {
                return new MessageFoldCase(
                        messagesPack,
                        (String) expression.getValue(),
                        expression
                );
            }
        }
        return null;
    }

    @Nullable
    private MessageFoldCase discoverFormatMessage(PsiFile file, MethodCallInfo info,
                                                  PsiLiteralExpression expression) {
        // Follows the same rules as discoverGetMessage: the key is the second argument, and the
        // first argument gives the pack.
        if (info.argumentPos != 1)
            return null;

        PsiType[] types = info.expressionList.getExpressionTypes();
        PsiExpression[] expressions = info.expressionList.getExpressions();

        if (MetadataUtil.resolvesTo(types[0], String.class)) {
            String messagesPackLoc = resolveStringArgument(expressions[0]);
            if (messagesPackLoc != null) {
                return new MessageFoldCase(
                        messagesPackLoc,
                        (String) expression.getValue(),
                        expression
                );
            }
        } else if (MetadataUtil.resolvesTo(types[0], Class.class)) {
            PsiDirectory messagesPack = resolveClassArgument(expressions[0], file);
            if (messagesPack != null) {
                return new MessageFoldCase(
                        messagesPack,
                        (String) expression.getValue(),
                        expression
                );
            }
        }
        return null;
    }

    @Nullable
    private MessageFoldCase discoverGetMessageForMessageBundle(PsiFile file, MethodCallInfo info,
                                                               PsiLiteralExpression expression) {
        if (info.argumentPos != 0)
            return null;

        // The pack is the directory of the Java file that contains the call.
        return new MessageFoldCase(
                file.getContainingDirectory(),
                (String) expression.getValue(),
                expression
        );
    }

    @Nullable
    private String resolveStringArgument(PsiExpression expression) {
        // Only compile-time constants resolve, such as a literal or a constant string field; any
        // other expression, or a non-String constant, gives null.
        Object o = JavaPsiFacade.getInstance(expression.getProject()).getConstantEvaluationHelper().computeConstantExpression(expression);
        if (o instanceof String)
            return (String) o;
        return null;
    }

    @Nullable
    private PsiDirectory resolveClassArgument(PsiExpression expression, PsiFile currentFile) {
        // Example: for Foo.class the result is the directory of Foo's file, while other
        // class-literal types or file-less classes give null.
        if (expression instanceof PsiClassObjectAccessExpression) {
            PsiType type = ((PsiClassObjectAccessExpression) expression).getOperand().getType();
            PsiClass clazz = PsiUtil.resolveClassInClassTypeOnly(type);
            if (clazz != null) {
                PsiFile psiFile = clazz.getContainingFile();
                if (psiFile != null)
                    return psiFile.getContainingDirectory();
            }
            return null;
        } else if (expression instanceof PsiMethodCallExpression
                && JavaExpressionUtil.isMethodCall((PsiMethodCallExpression) expression,
                Object.class.getName(), "getClass")) {
            // A getClass() call is taken to mean the class being edited, so the current file's
            // directory is used.
            return currentFile.getContainingDirectory();
        }
        return null;
    }
}
