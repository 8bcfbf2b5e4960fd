/*
 * Shows gutter markers only in CUBA projects. The two final methods the IDE calls first check
 * isEnabled and only then hand off to doGetLineMarkerInfo or doCollectSlowLineMarkers, which
 * subclasses override. By default both hooks produce nothing.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CubaLineMarkerProvider implements LineMarkerProvider {

    @Nullable
    @Override
    public final LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
        // A null return means this element gets no marker when the project check fails.
        return isEnabled(element.getProject()) ? doGetLineMarkerInfo(element) : null;
    }

    @Override
    public final void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements,
                                       @NotNull Collection<? super LineMarkerInfo<?>> result) {
        // An empty batch returns at once. Otherwise only the first element's project is checked,
        // and that result stands for the whole batch.
        if (elements.isEmpty())
            return;
        if (!isEnabled(StudioProject.getInstance(elements.get(0).getProject()).getProject()))
            return;
        doCollectSlowLineMarkers(elements, result);
    }

    @Nullable
    protected LineMarkerInfo doGetLineMarkerInfo(@NotNull PsiElement element) {
        return null;
    }

    protected void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {

    }

    /**
     * True when CubaConstants recognises the project as CUBA or the studio model reports that its
     * CUBA project has been parsed.
     */
    boolean isEnabled(Project project) {
        return CubaConstants.isCubaProject(project) ||
                StudioProject.getInstance(project).isCubaProjectParsed();
    }
}
