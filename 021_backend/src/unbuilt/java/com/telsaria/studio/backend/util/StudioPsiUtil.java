/*
 * Offers two PSI helpers with no shared state. One works out the string a Java method returns by
 * evaluating its final return statement and following method calls on the left side of string
 * concatenation. The other moves the editor caret onto a class declaration when the caret is not
 * already in a class context. The first relies on a caller-supplied set of visited methods, which
 * it fills as it recurses.
 */
package com.telsaria.studio.backend.util;

import com.intellij.codeInsight.generation.OverrideImplementUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiBinaryExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.tree.IElementType;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class StudioPsiUtil {

    // Resolves a returned string constant, or a "method() + constant" chain of such methods
    @Nullable
    public static String getReturnValueOfMethod(PsiMethod method, Set<PsiMethod> visitedMethods) {
        // Marks the method before descending, so a call chain that loops back ends in null instead
        // of recursing forever. For example, a() returning b() + "x" while b() returns a() + "y".
        // The caller's set is mutated and keeps every method seen.
        visitedMethods.add(method);
        PsiCodeBlock body = method.getBody();
        if (body != null && body.getStatements().length >= 1) {
            // Only the final statement counts, so a method whose last statement is not a return
            // yields null, even if it returns a constant earlier.
            PsiStatement last = body.getStatements()[body.getStatements().length - 1];
            if (last instanceof PsiReturnStatement) {
                JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(method.getProject());
                PsiExpression returnValue = ((PsiReturnStatement) last).getReturnValue();
                // The whole return expression is tried as a compile-time constant first, which
                // also covers references to string constants and concatenations of literals.
                Object constantInit = javaPsiFacade.getConstantEvaluationHelper().computeConstantExpression(returnValue);
                if (constantInit instanceof String) {
                    return (String) constantInit;
                } else if (returnValue instanceof PsiBinaryExpression) {
                    PsiBinaryExpression binaryExpression = (PsiBinaryExpression) returnValue;
                    IElementType elementType = binaryExpression.getOperationTokenType();
                    // Only plus with a constant string on the right and a method call on the left
                    // is followed. For a() returning "base" and b() returning a() + "/x", b
                    // resolves to "base/x", and c() returning b() + "y" gives "base/xy".
                    if (elementType == JavaTokenType.PLUS) {
                        PsiExpression rOperand = binaryExpression.getROperand();
                        Object p = javaPsiFacade.getConstantEvaluationHelper().computeConstantExpression(rOperand);
                        if (p instanceof String) {
                            String rValue = (String) p;
                            PsiExpression lOperand = binaryExpression.getLOperand();
                            if (lOperand instanceof PsiMethodCallExpression) {
                                PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) lOperand;
                                PsiMethod resolve = methodCallExpression.resolveMethod();
                                // An unresolved call, or one already on the visited path, falls
                                // through to the final null.
                                if (resolve != null && !visitedMethods.contains(resolve)) {
                                    String value = getReturnValueOfMethod(resolve, visitedMethods);
                                    // A null from the callee propagates, so a partial
                                    // concatenation is never returned.
                                    if (value == null) {
                                        return null;
                                    } else {
                                        return value + rValue;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Leaves the caret alone when it already sits in a class context. Otherwise, in class-owning
     * files, it walks the classes in order. It moves the caret to the start of the first class
     * beginning after it, stops if a class range already holds it, and falls back to the last
     * class's start when the caret lies past them all. With classes at 10–50 and 60–90, a caret at
     * 5 goes to 10, at 55 to 60, and at 95 to 60.
     */
    public static void fixCaretPositionInEditor(Editor editor, PsiFile file) {
        if (OverrideImplementUtil.getContextClass(file.getProject(), editor, file, false) != null) {
            return;
        }
        int offset = editor.getCaretModel().getOffset();
        if (file instanceof PsiClassOwner) {
            PsiClass[] classes = ((PsiClassOwner) file).getClasses();
            if (classes.length == 0) {
                return;
            }
            for (PsiClass aClass : classes) {
                // Offsets come from the navigation element's range, so the caret lands on the
                // element the IDE navigates to for that class.
                TextRange range = aClass.getNavigationElement().getTextRange();
                if (range.getStartOffset() > offset) {
                    editor.getCaretModel().moveToOffset(range.getStartOffset());
                    return;
                }
                if (range.contains(offset)) {
                    return;
                }
            }
            PsiClass last = classes[classes.length - 1];
            editor.getCaretModel().moveToOffset(last.getNavigationElement().getTextRange().getStartOffset());
        }
    }
}
