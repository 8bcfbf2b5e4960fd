// Stand-in for IntelliJ's com.intellij.refactoring.safeDelete.SafeDeleteProcessor (not in kotlin-compiler): deletes elements after asking the safe-delete delegates (plugin.xml's, else the Java one) for their usages, then deletes those usages and the elements.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;
import com.intellij.usageView.UsageInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SafeDeleteProcessor extends BaseRefactoringProcessor {
    private final PsiElement[] myElements;
    /**
     * Both search flags are stored but never read, so no occurrences in comments or non-Java text
     * are found, unlike IntelliJ, which searches them when asked.
     */
    private final boolean mySearchInComments;
    private final boolean mySearchNonJava;

    private SafeDeleteProcessor(Project project, @Nullable Runnable prepareSuccessfulCallback, PsiElement[] elementsToDelete,
                                boolean isSearchInComments, boolean isSearchNonJava) {
        super(project, prepareSuccessfulCallback);
        myElements = elementsToDelete;
        mySearchInComments = isSearchInComments;
        mySearchNonJava = isSearchNonJava;
    }

    @NotNull
    public static SafeDeleteProcessor createInstance(Project project, @Nullable Runnable prepareSuccessfulCallback,
                                                     PsiElement[] elementsToDelete, boolean isSearchInComments,
                                                     boolean isSearchNonJava, boolean askForAccessors) {
        // askForAccessors is ignored; in IntelliJ it decides whether the user is asked about
        // deleting a field's accessors.
        return new SafeDeleteProcessor(project, prepareSuccessfulCallback, elementsToDelete, isSearchInComments,
                isSearchNonJava);
    }

    @NotNull
    public static Condition<PsiElement> getDefaultInsideDeletedCondition(@NotNull PsiElement[] elements) {
        return usage -> {
            for (PsiElement element : elements) {
                if (isInside(usage, element)) {
                    return true;
                }
            }
            return false;
        };
    }

    public static boolean isInside(PsiElement place, PsiElement ancestor) {
        return place != null && ancestor != null && PsiTreeUtil.isAncestor(ancestor, place, false);
    }

    /** The usages of an element that no delegate knows; without a reference search in the core there are none. */
    public static void findGenericElementUsages(@NotNull PsiElement element, List<UsageInfo> usages,
                                                PsiElement[] allElementsToDelete) {
    }

    private static List<SafeDeleteProcessorDelegate> delegates() {
        List<SafeDeleteProcessorDelegate> delegates = new ArrayList<>();
        if (ApplicationManager.getApplication() != null
                && ApplicationManager.getApplication().getExtensionArea()
                .hasExtensionPoint(SafeDeleteProcessorDelegate.EP_NAME.getName())) {
            delegates.addAll(SafeDeleteProcessorDelegate.EP_NAME.getExtensionList());
        }
        // The Java delegate is added after the registered ones even when it is not registered,
        // which IntelliJ does not do: there delegates come only from the extension point.
        delegates.add(new JavaSafeDeleteProcessor());
        return delegates;
    }

    @Nullable
    private static SafeDeleteProcessorDelegate delegateFor(PsiElement element) {
        for (SafeDeleteProcessorDelegate delegate : delegates()) {
            if (delegate.handlesElement(element)) {
                return delegate;
            }
        }
        return null;
    }

    @NotNull
    @Override
    protected UsageInfo[] findUsages() {
        List<UsageInfo> usages = new ArrayList<>();
        for (PsiElement element : myElements) {
            SafeDeleteProcessorDelegate delegate = delegateFor(element);
            if (delegate != null) {
                delegate.findUsages(element, myElements, usages);
            } else {
                findGenericElementUsages(element, usages, myElements);
            }
        }
        UsageInfo[] result = usages.toArray(UsageInfo.EMPTY_ARRAY);
        for (PsiElement element : myElements) {
            SafeDeleteProcessorDelegate delegate = delegateFor(element);
            if (delegate != null) {
                UsageInfo[] processed = delegate.preprocessUsages(myProject, result);
                if (processed == null) {
                    return UsageInfo.EMPTY_ARRAY;
                }
                result = processed;
            }
        }
        return result;
    }

    @Override
    protected void performRefactoring(@NotNull UsageInfo[] usages) {
        for (UsageInfo usage : usages) {
            if (usage instanceof SafeDeleteReferenceSimpleDeleteUsageInfo) {
                ((SafeDeleteReferenceSimpleDeleteUsageInfo) usage).deleteElement();
            }
        }
        for (PsiElement element : myElements) {
            if (!element.isValid()) {
                continue;
            }
            SafeDeleteProcessorDelegate delegate = delegateFor(element);
            if (delegate != null) {
                delegate.prepareForDeletion(element);
            }
            if (element.isValid()) {
                element.delete();
            }
        }
    }

    @NotNull
    @Override
    protected String getCommandName() {
        StringBuilder names = new StringBuilder();
        for (PsiElement element : myElements) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(element instanceof PsiNamedElement ? ((PsiNamedElement) element).getName() : element.getText());
        }
        return RefactoringBundle.message("safe.delete.command", names);
    }

    @Override
    public String toString() {
        return "SafeDeleteProcessor" + Arrays.toString(myElements);
    }
}
