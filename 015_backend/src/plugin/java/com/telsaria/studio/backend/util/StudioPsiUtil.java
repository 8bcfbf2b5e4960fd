/*
 * Helpers over the IDE's PSI model: resolving the string a method returns, following one
 * concatenation per call recursively into the called method; mapping files to their module or
 * library; and placing an editor caret inside a class. The methods are independent and share no
 * state. Only the return-value resolver carries a caller-supplied set from one recursive call to
 * the next.
 */
package com.telsaria.studio.backend.util;

import com.intellij.codeInsight.generation.OverrideImplementUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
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

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class StudioPsiUtil {

    /**
     * Only the last statement is examined, and it must be a return. Its value is either a
     * compile-time constant string, or a '+' whose left operand calls a method and whose right
     * operand is a constant string; in that case the called method is resolved the same way and
     * the two strings are joined. Example: if a() returns "x" and b() returns a() + "y", b yields
     * "xy". Any other shape, a missing or empty body, or a non-string constant gives null.
     */
    @Nullable
    public static String getReturnValueOfMethod(PsiMethod method, Set<PsiMethod> visitedMethods) {
        // The method is recorded before recursing, so a chain that leads back to it stops with
        // null instead of looping. Example: a() returns b() + "" and b() returns a() + "". The
        // caller's set is changed and keeps these entries afterwards.
        visitedMethods.add(method);
        PsiCodeBlock body = method.getBody();
        if (body == null || body.getStatements().length < 1) {
            return null;
        } else {
            PsiStatement lastStatement = body.getStatements()[body.getStatements().length - 1];
            if (lastStatement instanceof PsiReturnStatement) {
                JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(method.getProject());
                PsiExpression returnValuePsi = ((PsiReturnStatement) lastStatement).getReturnValue();
                Object result = javaPsiFacade.getConstantEvaluationHelper().computeConstantExpression(returnValuePsi);
                if (result instanceof String) {
                    return (String) result;
                } else if (returnValuePsi instanceof PsiBinaryExpression) {
                    PsiBinaryExpression binaryExpression = (PsiBinaryExpression) returnValuePsi;
                    if (binaryExpression.getOperationTokenType() != JavaTokenType.PLUS) {
                        return null;
                    }
                    Object value = javaPsiFacade.getConstantEvaluationHelper().computeConstantExpression(binaryExpression.getROperand());
                    if (!(value instanceof String)) {
                        return null;
                    }
                    String constantValue = (String) value;

                    PsiExpression operand = binaryExpression.getLOperand();
                    if (!(operand instanceof PsiMethodCallExpression)) {
                        return null;
                    }
                    PsiMethod calledMethod = ((PsiMethodCallExpression) operand).resolveMethod();
                    if (calledMethod == null || visitedMethods.contains(calledMethod)) {
                        return null;
                    }

                    String methodString = getReturnValueOfMethod(calledMethod, visitedMethods);
                    if (methodString == null) {
                        return null;
                    }
                    return methodString + constantValue;
                }
            }
            return null;
        }
    }

    /**
     * Returns the module whose content holds the file, or null when the file belongs to none.
     */
    public static Module getModule(VirtualFile virtualFile, Project project) {
        return ProjectFileIndex.getInstance(project).getModuleForFile(virtualFile);
    }

    public static Module getModule(PsiFile psiFile, Project project) {
        return getModule(psiFile.getVirtualFile(), project);
    }

    public static Library getLibrary(PsiFile psiFile, Project project) {
        VirtualFile virtualFile = psiFile.getVirtualFile();
        return SearchHelper.getInstance(project).findLibraryContainingFile(virtualFile);
    }

    /**
     * Moves the caret only when it is outside every class. It goes to the start of the first
     * class, in the order getClasses returns them, that begins after the caret; if the caret lies
     * past all classes, it goes to the start of the last class. Example: a caret at offset 5 among
     * imports, with a class starting at 40, moves to 40. Files that are not class owners, or that
     * hold no classes, are left untouched.
     */
    public static void fixCaretPositionInEditor(Editor editor, PsiFile file) {
        PsiClass descendantClass = OverrideImplementUtil.getContextClass(file.getProject(), editor, file, false);
        if (descendantClass != null) {
            // caret is already inside a class
            return;
        }

        int offset = editor.getCaretModel().getOffset();
        if (file instanceof PsiClassOwner) {
            PsiClass[] classes = ((PsiClassOwner) file).getClasses();
            if (classes.length == 0) {
                return;
            }
            for (PsiClass classOwnerClass : classes) {
                TextRange psiClassRange = classOwnerClass.getNavigationElement().getTextRange();
                if (psiClassRange.getStartOffset() > offset) {
                    editor.getCaretModel().moveToOffset(psiClassRange.getStartOffset());
                    return;
                } else if(psiClassRange.contains(offset)) {
                    return;
                }
            }
            PsiClass lastClass = classes[classes.length - 1];
            editor.getCaretModel().moveToOffset(lastClass.getNavigationElement().getTextRange().getStartOffset());
        }
    }
}
