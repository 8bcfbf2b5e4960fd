/*
 * Marks the opening name of an XML file's root tag with a class icon when some UI controller in
 * the module or its dependents uses that file as its descriptor. This runs only after the base
 * class finds the project enabled. In the slow pass, getIfRootTag tests each element. For a match,
 * the controllers are searched, and a LineMarkerInfo is built whose tooltip and navigation come
 * from the shared marker type.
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
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ScreenDescriptorLineMarkerProvider extends CubaLineMarkerProvider {

    /**
     * One marker type per provider instance supplies the tooltip and navigation handler for every
     * marker this provider creates.
     */
    private final ScreenDescriptorControllerLineMarkerType markerType = new ScreenDescriptorControllerLineMarkerType();

    /**
     * Accepts only the name token that directly follows "<" in the file's root tag, such as
     * "window" in "<window ...>". Names in closing tags, attribute names and names of nested tags
     * give null. The marker type also calls this method.
     */
    static XmlTag getIfRootTag(PsiElement element) {
        if (!(element instanceof XmlToken)) {
            return null;
        }
        if (((XmlToken) element).getTokenType() != XmlTokenType.XML_NAME) {
            return null;
        }
        PsiElement prevSibl = element.getPrevSibling();
        if (!(prevSibl instanceof XmlToken)) {
            return null;
        }
        if (((XmlToken) prevSibl).getTokenType() != XmlTokenType.XML_START_TAG_START) {
            return null;
        }
        PsiElement context = element.getContext();
        if (!(context instanceof XmlTag)) {
            return null;
        }

        XmlTag xmlTag = (XmlTag) context;
        if (!xmlTag.equals(((XmlFile) element.getContainingFile()).getRootTag())) {
            return null;
        }
        return xmlTag;
    }

    @Override
    public void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
        for (PsiElement element : elements) {
            XmlTag xmlTag = getIfRootTag(element);
            if (xmlTag == null) {
                continue;
            }

            Module module = ModuleUtilCore.findModuleForFile(xmlTag.getContainingFile());
            if (module == null) {
                return;
            }
            GlobalSearchScope scope = GlobalSearchScope.moduleWithDependentsScope(module);

            WindowDescriptorService  windowService = WindowDescriptorService.getInstance(xmlTag.getProject());
            List<PsiClass> targets = new ArrayList<>();
            UiControllerSearch controllerService = UiControllerSearch.getInstance(xmlTag.getProject());
            // Returning false stops the search at the first controller whose descriptor is this
            // file. The marker only needs one match to exist, while the tooltip recomputes the
            // full list when shown.
            controllerService.processUiControllers(scope, aClass -> {
                PsiFile descriptor = windowService.findDescriptor(aClass);
                if (xmlTag.getContainingFile().equals(descriptor)) {
                    targets.add(aClass);
                    return false;
                }
                return true;
            });

            if (targets.isEmpty()) {
                return;
            }

            // The marker is anchored on the root tag's name token. The last argument lazily
            // evaluates the same tooltip function for this element as the marker's accessible
            // name.
            LineMarkerInfo info = new LineMarkerInfo(element,
                    element.getTextRange(),
                    AllIcons.Nodes.Class,
                    markerType.getTooltip(),
                    markerType.getNavigationHandler(),
                    GutterIconRenderer.Alignment.LEFT,
                    () -> markerType.getTooltip().fun(element));

            result.add(info);
        }
    }
}
