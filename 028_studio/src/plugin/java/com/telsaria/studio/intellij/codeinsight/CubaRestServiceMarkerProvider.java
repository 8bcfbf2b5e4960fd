/*
 * Marks Java methods that back REST service methods with a gutter icon on the left.
 * collectSlowLineMarkers keeps identifiers whose parent is a method and passes both to
 * collectMarkerFromMethod, which asks the project's RestServiceHelper for matching RestMethod
 * entries. Tooltip and navigation for every marker come from one shared
 * RestServiceMethodMarkerType.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.model.RestMethod;
import com.telsaria.studio.backend.rest.RestServiceHelper;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaRestServiceMarkerProvider implements LineMarkerProvider {

    /**
     * One instance serves every marker, so all markers share its tooltip and navigation handler.
     */
    private final RestServiceMethodMarkerType restServiceMethodMarkerType
            = new RestServiceMethodMarkerType();

    @Nullable
    @Override
    public LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
        return null;
    }

    @Override
    public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
        for (PsiElement element : elements) {
            if(!(element instanceof PsiIdentifier)){
                continue;
            }

            PsiElement parent = element.getParent();
            if(!(parent instanceof PsiMethod)){
                continue;
            }

            // The identifier, not the whole method, is passed on so the marker covers only the
            // method name.
            collectMarkerFromMethod(result, (PsiMethod) parent, element);
        }
    }

    private void collectMarkerFromMethod(Collection result, PsiMethod psiMethod, PsiElement element) {
        PsiClass psiClass = psiMethod.getContainingClass();
        // The project for the helper lookup is taken from the containing class, so a method
        // without one is skipped.
        if(psiClass == null){
            return;
        }

        List<RestMethod> restDocs = RestServiceHelper.getInstance(psiClass.getProject()).findRestMethodForJavaMethod(psiMethod);
        // No match means no marker; any number of matches still yields exactly one marker for the
        // method.
        if(restDocs.isEmpty()){
            return;
        }

        result.add(new LineMarkerInfo<>(element, element.getTextRange(),
                AllIcons.Actions.Undo, 11, restServiceMethodMarkerType.getTooltip(),
                restServiceMethodMarkerType.getNavigationHandler(), GutterIconRenderer.Alignment.LEFT));

    }
}
