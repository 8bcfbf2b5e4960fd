/*
 * Defines the marker type for a screen descriptor's root tag. Its tooltip lists the fully
 * qualified names of controller classes whose descriptor is this file, and its navigator offers
 * the same classes by simple name. Both call findControllers when they are shown, so the list is
 * computed at that moment rather than when the marker is created.
 * ScreenDescriptorLineMarkerProvider uses one instance for the tooltip and navigation of its
 * markers.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml;

import com.telsaria.studio.backend.screen.indexing.UiControllerSearch;
import com.telsaria.studio.intellij.codeinsight.MultiVariantNavigator;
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

public class ScreenDescriptorControllerLineMarkerType extends MarkerType {

    /**
     * Package-private, so only classes in this package create the type.
     */
    ScreenDescriptorControllerLineMarkerType() {
        super("CUBA_7_SCREEN_DESCRIPTOR", element ->
                getTooltip(element), new Navigator());
    }

    private static String getTooltip(PsiElement element) {
        List<PsiClass> controllers = findControllers(element);
        return composeText(controllers);
    }

    private static String composeText(List<PsiClass> controllers) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        sb.append("Has corresponding controllers <br>");
        // A LinkedHashSet removes duplicate qualified names and keeps the controllers' order.
        Set<String> formattedTargets = new LinkedHashSet<>();
        for (PsiClass target : controllers) {
            String qualifiedName = target.getQualifiedName();
            formattedTargets.add(String.format("&nbsp;&nbsp;&nbsp;&nbsp;%s", qualifiedName));
        }
        // The prefix starts empty and becomes "<br>" after the first entry, so breaks go only
        // between entries. Controllers a.A and b.B give the header, then four spaces and "a.A",
        // then "<br>", then four spaces and "b.B".
        String prefix = "";
        for (String formattedTarget : formattedTargets) {
            sb.append(prefix);
            prefix = "<br>";
            sb.append(formattedTarget);
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    @NotNull
    public static List<PsiClass> findControllers(PsiElement element) {
        // Any element other than the root tag's opening name token gives an empty list.
        XmlTag rootTag = ScreenDescriptorLineMarkerProvider.getIfRootTag(element);
        if (rootTag != null) {
            ArrayList<PsiClass> result = new ArrayList<>();
            Module module = ModuleUtilCore.findModuleForFile(rootTag.getContainingFile());
            // If the descriptor file has no module, the result is an empty list.
            if (module != null) {
                PsiFile descriptorFile = element.getContainingFile();
                WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(element.getProject());

                // The callback always returns true, so every controller in the module and its
                // dependents is checked and all that map to this file are collected.
                UiControllerSearch.getInstance(element.getProject()).processUiControllers(module.getModuleWithDependentsScope(), psiClass -> {
                    PsiFile controllerDescriptor = descriptorService.findDescriptor(psiClass);
                    if (descriptorFile.equals(controllerDescriptor)) {
                        result.add(psiClass);
                    }
                    return true;
                });
            }
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Supplies MultiVariantNavigator with the controllers as options, shown by simple name under
     * the caption "Used by controllers".
     */
    private static class Navigator extends MultiVariantNavigator<PsiClass> {

        @Override
        protected List<PsiClass> getOptions(PsiElement element) {
            return findControllers(element);
        }

        @Override
        protected PsiElement getNavigationElement(PsiClass item) {
            return item;
        }

        @Override
        protected String getItemName(PsiClass item) {
            return item.getName();
        }

        @Override
        protected String getCaption() {
            return "Used by controllers";
        }
    }
}
