/*
 * Puts a class icon on the opening name of a screen descriptor's root tag when a UI controller in
 * the file's module or its dependents uses that file as its descriptor. getIfRootTag picks out
 * that token, and doCollectSlowLineMarkers only checks that such a controller exists. Tooltip and
 * navigation come from the shared markerType, which computes the full list of matching controllers
 * when they are used.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml;

import com.telsaria.studio.backend.screen.indexing.UiControllerSearch;
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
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

public class ScreenDescriptorLineMarkerProvider extends CubaLineMarkerProvider {

    /**
     * One marker type instance serves every marker this provider creates.
     */
    private final ScreenDescriptorControllerLineMarkerType markerType = new ScreenDescriptorControllerLineMarkerType();

    // Returns the file's root tag if the element is the name token of that tag
    @Nullable
    static XmlTag getIfRootTag(PsiElement element) {
        if (!(element instanceof XmlToken)) {
            return null;
        }
        XmlToken token = (XmlToken) element;

        // Only name tokens qualify, not brackets, attribute tokens or text.
        if (token.getTokenType() != XmlTokenType.XML_NAME) {
            return null;
        }

        // The name must follow the "<" start token, so the closing tag's name, which follows "</",
        // is not matched.
        PsiElement prevSibling = element.getPrevSibling();
        if (!(prevSibling instanceof XmlToken)
                || ((XmlToken) prevSibling).getTokenType() != XmlTokenType.XML_START_TAG_START) {
            return null;
        }

        PsiElement context = element.getContext();
        if (!(context instanceof XmlTag)) {
            return null;
        }

        // Tags nested below the root are rejected by comparing with the file's root tag.
        if (!context.equals(((XmlFile) element.getContainingFile()).getRootTag())) {
            return null;
        }

        return (XmlTag) context;
    }

    @Override
    public void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
        for (PsiElement element : elements) {
            // Most elements are not the root tag name and are skipped.
            XmlTag rootTag = getIfRootTag(element);
            if (rootTag == null) {
                continue;
            }

            Module module = ModuleUtilCore.findModuleForFile(rootTag.getContainingFile());
            if (module == null) {
                return;
            }
            GlobalSearchScope scope = GlobalSearchScope.moduleWithDependentsScope(module);

            WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(rootTag.getProject());

            List<PsiClass> controllers = new ArrayList<>();
            // The callback returns false at the first controller whose descriptor is this file,
            // ending the search, since one match is enough to show the marker.
            UiControllerSearch.getInstance(rootTag.getProject()).processUiControllers(scope, psiClass -> {
                if (rootTag.getContainingFile().equals(descriptorService.findDescriptor(psiClass))) {
                    controllers.add(psiClass);
                    return false;
                }
                return true;
            });

            if (controllers.isEmpty()) return;
            result.add(new LineMarkerInfo<>(
                    element,
                    element.getTextRange(),
                    AllIcons.Nodes.Class,
                    11,
                    markerType.getTooltip(),
                    markerType.getNavigationHandler(),
                    GutterIconRenderer.Alignment.LEFT));
        }
    }
}
