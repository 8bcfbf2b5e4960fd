/*
 * Decides whether a string literal in Java code is a message key passed to one of several known
 * message-lookup calls, and if so builds a MessageFoldCase that says where the message should be
 * looked up. discoverMessage tries each known call in a fixed order and stops at the first call
 * that contains the literal. Per-call helpers check that the literal sits at the key's argument
 * index and resolve the owner argument. The owner becomes the enclosing top-level class, a
 * constant string, or a source directory. resolveStringArgument and resolveClassArgument turn
 * owner expressions into these values, and null means no fold.
 */
package com.telsaria.studio.intellij.folding;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.util.JavaExpressionUtil;
import com.telsaria.studio.intellij.util.MethodCallInfo;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiConstantEvaluationHelper;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiUtil;

import org.jetbrains.annotations.Nullable;

public class JavaMessageFoldCaseSearch {

    /**
     * Each block asks JavaExpressionUtil.getMethodCallInfo whether the literal is an argument of
     * the named call; argumentPos is then compared with the index where that call takes its key. A
     * non-null match always ends the search, even when the helper then returns null.
     */
    @Nullable
    public MessageFoldCase discoverMessage(PsiFile psiFile, PsiLiteralExpression expression) {
        {
            // AbstractFrame.getMessage(String key)
            MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression,
                    "com.telsaria.cuba.gui.components.AbstractFrame",
                    "getMessage");
            // Here the key is argument 0 and the owner is implicit, so the enclosing top-level
            // class is used: getMessage("caption") inside a controller folds against that
            // controller class.
            if (methodCallInfo != null
                    && methodCallInfo.argumentPos == 0) {
                PsiClass topLevelClass = PsiUtil.getTopLevelClass(expression);
                if (topLevelClass != null) {
                    return new MessageFoldCase(
                            topLevelClass,
                            (String) expression.getValue(),
                            expression
                    );
                } else {
                    // A matching call with no top-level class ends the search instead of trying
                    // the later call shapes.
                    return null;
                }
            }
        }
        {
            // AbstractFrame.formatMessage(String key, ...)
            MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression,
                    "com.telsaria.cuba.gui.components.AbstractFrame",
                    "formatMessage");
            // Only the key in argument 0 counts; the format parameters after it are ignored.
            if (methodCallInfo != null
                    && methodCallInfo.argumentPos == 0) {
                PsiClass topLevelClass = PsiUtil.getTopLevelClass(expression);
                if (topLevelClass != null) {
                    return new MessageFoldCase(
                            topLevelClass,
                            (String) expression.getValue(),
                            expression
                    );
                } else {
                    return null;
                }
            }
        }
        {
            // Messages.getMessage(Object owner, String key)
            // Or
            // MessageProvider.getMessage(Object owner, String key)
            MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression,
                    "com.telsaria.cuba.core.global.Messages",
                    "getMessage");
            // Both owner types are tried for the same method name, and the second lookup runs only
            // when the first finds nothing.
            if (methodCallInfo == null) {
                methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression,
                        "com.telsaria.cuba.core.global.MessageProvider",
                        "getMessage");
            }

            // The helper's result is returned as is, so a literal in the wrong argument slot
            // yields null rather than falling through to the remaining shapes.
            if (methodCallInfo != null) {
                return discoverGetMessage(psiFile, methodCallInfo, expression);
            }
        }
        {
            // Messages.formatMessage(Object owner, String key, Object... params)
            // Or
            // MessageProvider.formatMessage(Object owner, String key, Object... params)
            MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression,
                    "com.telsaria.cuba.core.global.Messages",
                    "formatMessage");
            if (methodCallInfo == null) {
                methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression,
                        "com.telsaria.cuba.core.global.MessageProvider",
                        "formatMessage");
            }

            if (methodCallInfo != null) {
                return discoverFormatMessage(psiFile, methodCallInfo, expression);
            }
        }
        {
            // com.telsaria.cuba.gui.screen.MessageBundle.getMessage(String key)
            MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression,
                    "com.telsaria.cuba.gui.screen.MessageBundle",
                    "getMessage");
            // MessageBundle calls have no owner argument and are resolved against the directory of
            // the file being folded.
            if (methodCallInfo != null) {
                return discoverGetMessageForMessageBundle(psiFile, methodCallInfo, expression);
            }
        }
        {
            // com.telsaria.cuba.gui.screen.MessageBundle.formatMessage(String key, ...)
            MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression,
                    "com.telsaria.cuba.gui.screen.MessageBundle",
                    "formatMessage");
            // formatMessage reuses the getMessage handler because both take the key as argument 0.
            if (methodCallInfo != null) {
                return discoverGetMessageForMessageBundle(psiFile, methodCallInfo, expression);
            }
        }

        // The literal is not an argument of any known message call.
        return null;
    }

    /**
     * The literal must be argument 1, the key after the owner; the first argument's type then
     * picks the lookup target. A String owner must evaluate to a compile-time constant, and a
     * Class owner must be a class literal or a getClass() call. Any other owner type, or an owner
     * that cannot be resolved, gives null.
     */
    @Nullable
    private MessageFoldCase discoverGetMessage(
            PsiFile psiFile,
            MethodCallInfo methodCallInfo,
            PsiLiteralExpression expression) {
        if (methodCallInfo.argumentPos != 1) {
            return null;
        }

        PsiType[] psiTypes = methodCallInfo.expressionList.getExpressionTypes();
        PsiExpression[] expressions = methodCallInfo.expressionList.getExpressions();
        // Index 0 exists because the literal was found at index 1, so the list has at least two
        // entries.
        PsiType firstArgumentType = psiTypes[0];
        if (MetadataUtil.resolvesTo(firstArgumentType, String.class)) {
            PsiExpression keyExpression = expressions[0];
            String key = resolveStringArgument(keyExpression);
            if (key != null) {
                return new MessageFoldCase(key, (String) expression.getValue(), expression);
            }
        } else if (MetadataUtil.resolvesTo(firstArgumentType, Class.class)) {
            PsiExpression classExpression = expressions[0];
            PsiDirectory directory = resolveClassArgument(classExpression, psiFile);
            if (directory != null) {
                return new MessageFoldCase(directory, (String) expression.getValue(), expression);
            }
        }

        return null;
    }

    /**
     * Same rules as discoverGetMessage. The format parameters after the key play no part in the
     * lookup.
     */
    @Nullable
    private MessageFoldCase discoverFormatMessage(
            PsiFile psiFile,
            MethodCallInfo methodCallInfo,
            PsiLiteralExpression expression) {
        if (methodCallInfo.argumentPos != 1) {
            return null;
        }

        PsiType[] psiTypes = methodCallInfo.expressionList.getExpressionTypes();
        PsiExpression[] expressions = methodCallInfo.expressionList.getExpressions();
        PsiType firstArgumentType = psiTypes[0];
        PsiExpression firstExpression = expressions[0];
        if (MetadataUtil.resolvesTo(firstArgumentType, String.class)) {
            String key = resolveStringArgument(firstExpression);
            if (key != null) {
                return new MessageFoldCase(key, (String) expression.getValue(), expression);
            }
        } else if (MetadataUtil.resolvesTo(firstArgumentType, Class.class)) {
            PsiDirectory directory = resolveClassArgument(firstExpression, psiFile);
            if (directory != null) {
                return new MessageFoldCase(directory, (String) expression.getValue(), expression);
            }
        }

        return null;
    }

    /**
     * The key must be argument 0. The target is always the directory of the current file, so no
     * owner is resolved.
     */
    @Nullable
    private MessageFoldCase discoverGetMessageForMessageBundle(
            PsiFile psiFile,
            MethodCallInfo methodCallInfo,
            PsiLiteralExpression expression) {
        if (methodCallInfo.argumentPos != 0) {
            return null;
        }

        PsiDirectory directory = psiFile.getContainingDirectory();
        return new MessageFoldCase(directory, (String) expression.getValue(), expression);
    }


    /**
     * Uses Java constant evaluation, so a plain literal, a static final String, or a concatenation
     * of them works: with PACK = "com.app" as a static final field, PACK + ".web" yields
     * "com.app.web". Non-constant or non-String expressions give null.
     */
    @Nullable
    private String resolveStringArgument(PsiExpression expression) {
        PsiConstantEvaluationHelper helper = JavaPsiFacade.getInstance(expression.getProject())
                .getConstantEvaluationHelper();

        Object rawValue = helper.computeConstantExpression(expression);
        if (rawValue instanceof String) {
            return (String) rawValue;
        }
        return null;
    }

    /**
     * Maps a Class argument to a source directory. Foo.class resolves Foo and returns the
     * directory of Foo's file. A getClass() call is taken as the current class, so the current
     * file's directory is used. Other forms, such as a Class-typed variable, give null.
     */
    @Nullable
    private PsiDirectory resolveClassArgument(PsiExpression expression, PsiFile psiFile) {
        if (expression instanceof PsiClassObjectAccessExpression) {
            PsiClassObjectAccessExpression classObjectAccessExpression = (PsiClassObjectAccessExpression) expression;
            // Operands that are not class types, such as int.class, resolve to no class and fall
            // through to null.
            PsiClass cls = PsiUtil.resolveClassInClassTypeOnly(classObjectAccessExpression.getOperand().getType());
            if (cls != null) {
                PsiFile clsPsiFile = cls.getContainingFile();
                if (clsPsiFile != null) {
                    return clsPsiFile.getContainingDirectory();
                }
            }
        } else if (expression instanceof PsiMethodCallExpression) {
            PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) expression;
            // Only the method is matched here; the receiver of getClass() is not inspected.
            if (JavaExpressionUtil.isMethodCall(methodCallExpression, Object.class.getName(), "getClass")) {
                return psiFile.getContainingDirectory();
            }
        }

        return null;
    }
}
