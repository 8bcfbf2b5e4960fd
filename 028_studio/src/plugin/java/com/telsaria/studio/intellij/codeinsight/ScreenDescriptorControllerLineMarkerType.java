/*
 * Defines the gutter marker type for a screen descriptor's root tag; its tooltip lists, and its
 * navigator offers, the controller classes bound to that descriptor. Both use findControllers,
 * which searches UI controllers in the descriptor's module and its dependents. It keeps those for
 * which WindowDescriptorService resolves this same file. Both run on demand, so the search is
 * repeated on each hover or click.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.screen.indexing.UiControllerSearch;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.impl.MarkerType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class ScreenDescriptorControllerLineMarkerType extends MarkerType {

    ScreenDescriptorControllerLineMarkerType() {
        // The tooltip is a lambda, so controllers are looked up only when the tooltip is shown,
        // not when the marker type is created.
        super("CUBA_7_SCREEN_DESCRIPTOR", element -> getTooltip(element),
                new ScreenDescriptorControllerLineMarkerTypeNavigator());
    }

    private static String getTooltip(PsiElement element) {
        return composeText(findControllers(element));
    }

    /**
     * Classes are listed by qualified name; duplicates collapse, and an empty list leaves only the
     * header line.
     */
    private static String composeText(List<PsiClass> controllers) {
        StringBuilder tooltipText = new StringBuilder();
        tooltipText.append("<html><body>");
        tooltipText.append("Has corresponding controllers <br>");
        Set<String> classesStrings = new LinkedHashSet<>();
        for (PsiClass controller : controllers) {
            String name = controller.getQualifiedName();
            classesStrings.add(String.format("&nbsp;&nbsp;&nbsp;&nbsp;%s", name));
        }
        String prefix = ""; /*hack for separator after the first element*/
        for (String s : classesStrings) {
            tooltipText.append(prefix);
            prefix = "<br>";
            tooltipText.append(s);
        }
        tooltipText.append("</body></html>");
        return tooltipText.toString();
    }

    @NotNull
    static List<PsiClass> findControllers(PsiElement element) {
        XmlTag root = ScreenDescriptorLineMarkerProvider.getIfRootTag(element);
        // Any element other than the name token of the file's opening root tag yields no
        // controllers.
        if (root == null) return Collections.emptyList();

        List<PsiClass> controllers = new ArrayList<>();
        Module module = ModuleUtilCore.findModuleForFile(root.getContainingFile());
        // A file outside any module also yields an empty list.
        if (module != null) {
            PsiFile descriptor = element.getContainingFile();
            WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(element.getProject());

            UiControllerSearch search = UiControllerSearch.getInstance(element.getProject());
            // The callback returns true for every class, whereas the provider's callback returns
            // false at its first match; here each match is appended.
            search.processUiControllers(module.getModuleWithDependentsScope(), psiClass -> {
                if (descriptor.equals(descriptorService.findDescriptor(psiClass))) {
                    controllers.add(psiClass);
                }
                return true;
            });
        }

        return controllers;
    }
}
