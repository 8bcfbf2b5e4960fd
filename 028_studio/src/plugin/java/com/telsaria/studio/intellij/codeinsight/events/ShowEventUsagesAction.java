package com.telsaria.studio.intellij.codeinsight.events;

import com.telsaria.studio.intellij.codeinsight.MyPsiElementListNavigator;
import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageInfo2UsageAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the usages of an event class (or of its senders and receivers) that the filter keeps: the
 * element's references in the project, up to the given number, in a popup at the point; a single
 * usage is opened at once.
 */
public class ShowEventUsagesAction {
    private final Predicate<Usage> filter;

    public ShowEventUsagesAction(Predicate<Usage> filter) {
        this.filter = filter;
    }

    public void startFindUsages(@NotNull PsiElement element, @NotNull RelativePoint popupPosition,
                                @Nullable Editor editor, int maxUsages) {
        List<PsiElement> usages = new ArrayList<>();
        for (PsiReference reference : ReferencesSearch.search(element, GlobalSearchScope.projectScope(element.getProject()))) {
            if (usages.size() >= maxUsages) {
                break;
            }
            if (filter.test(new UsageInfo2UsageAdapter(new UsageInfo(reference.getElement())))) {
                usages.add(reference.getElement());
            }
        }
        MyPsiElementListNavigator.openTargets(popupPosition, usages.toArray(PsiElement.EMPTY_ARRAY),
                String.format("Choose usage to navigate (%s found)", usages.size()), new DefaultPsiElementCellRenderer());
    }
}
