/*
 * Puts a class-icon gutter marker on the root tag of an XML descriptor when some UI controller in
 * the descriptor's module or its dependents resolves to that file. Markers come only from the slow
 * pass. getIfRootTag filters the elements, and a controller search checks that at least one
 * controller exists. The shared ScreenDescriptorControllerLineMarkerType then supplies the tooltip
 * and navigation, which list the controllers later.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.screen.indexing.UiControllerSearch;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds Screen controllers line markers to root tag
 */
public class ScreenDescriptorLineMarkerProvider implements LineMarkerProvider {

    /**
     * One marker type per provider instance, reused for every marker this provider creates.
     */
    private final ScreenDescriptorControllerLineMarkerType markerType = new ScreenDescriptorControllerLineMarkerType();

    @Nullable
    static XmlTag getIfRootTag(PsiElement element) {
        if (!(element instanceof XmlToken)) {
            return null;
        }
        if (((XmlToken) element).getTokenType() != XmlTokenType.XML_NAME) {
            return null;
        }

        PsiElement prev = element.getPrevSibling();
        if (!(prev instanceof XmlToken)) {
            return null;
        }
        if (((XmlToken) prev).getTokenType() != XmlTokenType.XML_START_TAG_START) {
            return null;
        }

        PsiElement tag = element.getContext();
        if (!(tag instanceof XmlTag)) {
            return null;
        }

        if (!tag.equals(((XmlFile) element.getContainingFile()).getRootTag())) {
            return null;
        }

        return (XmlTag) tag;
    }

    @Nullable
    @Override
    public LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
        // There is no fast-pass marker; the controller search is done only in
        // collectSlowLineMarkers.
        return null;
    }

    @Override
    public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
        for (PsiElement element : elements) {
            XmlTag rootTag = getIfRootTag(element);
            if (rootTag == null) continue;
            Module module = ModuleUtilCore.findModuleForFile(rootTag.getContainingFile());
            if (module == null) {
                return;
            }
            GlobalSearchScope dependentsScope = GlobalSearchScope.moduleWithDependentsScope(module);
            WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(rootTag.getProject());

            List<PsiClass> screenControllers = new ArrayList<>();
            UiControllerSearch.getInstance(rootTag.getProject()).processUiControllers(dependentsScope, psiClass -> {
                if (rootTag.getContainingFile().equals(descriptorService.findDescriptor(psiClass))) {
                    screenControllers.add(psiClass);
                    // Stops at the first match by returning false; only whether the list is empty
                    // is used below.
                    return false;
                }
                return true;
            });

            if (screenControllers.isEmpty()) return;

            // The marker is attached to the name token itself, so its range covers just the tag
            // name.
            result.add(new LineMarkerInfo<>(element, element.getTextRange(), AllIcons.Nodes.Class, 11,
                    markerType.getTooltip(), markerType.getNavigationHandler(), GutterIconRenderer.Alignment.LEFT));
        }
    }
}
