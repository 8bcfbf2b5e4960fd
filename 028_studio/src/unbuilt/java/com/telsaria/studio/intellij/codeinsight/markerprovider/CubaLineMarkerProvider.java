/*
 * Base for this plugin's line marker providers. It gates both IntelliJ entry points on isEnabled
 * and forwards to the do* hooks, whose defaults produce no markers, so a subclass overrides only
 * the hook it needs.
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
        return isEnabled(element.getProject()) ? doGetLineMarkerInfo(element) : null;
    }

    @Override
    public final void collectSlowLineMarkers(@NotNull List<PsiElement> elements, @NotNull Collection<LineMarkerInfo> result) {
        // The first element is needed to find the project, so an empty batch returns before any
        // lookup.
        if (elements.isEmpty()) {
            return;
        }
        // The project is taken from the first element, and that one check covers the whole batch.
        Project project = StudioProject.getInstance(elements.get(0).getProject()).getProject();

        if (isEnabled(project)) {
            doCollectSlowLineMarkers(elements, result);
        }
    }

    protected LineMarkerInfo doGetLineMarkerInfo(@NotNull PsiElement element) {
        return null;
    }

    protected void doCollectSlowLineMarkers(@NotNull List<PsiElement> elements, @NotNull Collection<LineMarkerInfo> result) {
    }

    boolean isEnabled(Project project) {
        // A project is enabled if CubaConstants recognises it as a CUBA project or if
        // StudioProject reports that it has parsed it as one.
        return CubaConstants.isCubaProject(project)
                || StudioProject.getInstance(project).isCubaProjectParsed();
    }
}
