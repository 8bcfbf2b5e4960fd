/*
 * Marks Java methods that RestServiceHelper maps to at least one REST method. The marker is placed
 * on the method's name identifier, and a single RestServiceMethodMarkerType supplies its tooltip
 * and navigation.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.java;

import com.telsaria.studio.backend.rest.RestServiceHelper;
import com.telsaria.studio.intellij.codeinsight.RestServiceMethodMarkerType;
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CubaRestServiceMarkerProvider extends CubaLineMarkerProvider {

    /**
     * Created once per provider and shared by every marker it produces.
     */
    private final RestServiceMethodMarkerType restServiceMethodMarkerType;

    public CubaRestServiceMarkerProvider() {
        restServiceMethodMarkerType = new RestServiceMethodMarkerType();
    }

    @Override
    public void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
        for (PsiElement element : elements) {
            if (!(element instanceof PsiIdentifier)) {
                continue;
            }

            // An identifier whose direct parent is a method is that method's name, so identifiers
            // in parameters or bodies are ignored.
            PsiElement parent = element.getParent();
            if (!(parent instanceof PsiMethod)) {
                continue;
            }

            collectMarkerFromMethod(result, (PsiMethod) parent, element);
        }
    }

    private void collectMarkerFromMethod(Collection result, PsiMethod method, PsiElement element) {
        PsiClass pc = method.getContainingClass();
        if (pc == null) {
            return;
        }

        // An empty lookup result means no REST method is bound to this Java method, so no marker
        // is added.
        if (RestServiceHelper.getInstance(pc.getProject()).findRestMethodForJavaMethod(method).isEmpty()) {
            return;
        }

        // The marker sits on the name identifier itself. Unlike the other providers here, it is
        // aligned to the left of the gutter.
        result.add(new LineMarkerInfo<>(
                element,
                element.getTextRange(),
                AllIcons.Actions.Undo,
                11,
                restServiceMethodMarkerType.getTooltip(),
                restServiceMethodMarkerType.getNavigationHandler(),
                GutterIconRenderer.Alignment.LEFT));
    }
}
