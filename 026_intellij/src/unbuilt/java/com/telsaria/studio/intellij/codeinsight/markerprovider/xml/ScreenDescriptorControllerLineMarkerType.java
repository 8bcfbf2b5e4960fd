/*
 * Defines the gutter marker type for a screen descriptor's root tag. Its tooltip lists the
 * qualified names of the controller classes whose descriptor is that file, and its navigator is
 * passed to MarkerType. findControllers first turns a name token into the root tag. It then walks
 * every UI controller in the module-and-dependents scope and keeps the ones whose descriptor
 * equals the tag's file.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml;

import com.telsaria.studio.backend.screen.indexing.UiControllerSearch;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.impl.MarkerType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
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
import org.jetbrains.annotations.Nullable;

public class ScreenDescriptorControllerLineMarkerType extends MarkerType {

    /**
     * Gives MarkerType a fixed id, a tooltip function that is evaluated per element, and a
     * navigator.
     */
    ScreenDescriptorControllerLineMarkerType() {
        super("CUBA_7_SCREEN_DESCRIPTOR",
                element -> ScreenDescriptorControllerLineMarkerType.getTooltip(element),
                new ScreenDescriptorControllerLineMarkerType.Navigator());
    }

    private static String getTooltip(PsiElement element) {
        List<PsiClass> targets = findControllers(element);
        return composeText(targets);
    }

    /**
     * Builds HTML with a heading, then one indented line per distinct name. The LinkedHashSet
     * drops repeated names but keeps search order. rowStart puts <br> only between rows, so
     * controllers a.B and c.D give the heading, then indented a.B, <br>, indented c.D.
     */
    private static String composeText(List<PsiClass> targets) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        sb.append("Has corresponding controllers <br>");
        Set<String> names = new LinkedHashSet<>();
        for (PsiClass psiClass : targets) {
            String fqname = psiClass.getQualifiedName();
            names.add(String.format("&nbsp;&nbsp;&nbsp;&nbsp;%s", fqname));
        }

        String rowStart = "";
        for (String name : names) {
            sb.append(rowStart);
            rowStart = "<br>";
            sb.append(name);
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    @NotNull
    public static List<PsiClass> findControllers(PsiElement xmlToken) {
        // Any token that is not the root tag's opening name makes getIfRootTag return null, which
        // gives an empty list.
        return findControllers(ScreenDescriptorLineMarkerProvider.getIfRootTag(xmlToken));
    }

    @NotNull
    public static List<PsiClass> findControllers(@Nullable XmlTag rootTag) {
        if (rootTag == null) {
            return Collections.emptyList();
        }
        List<PsiClass> controllers = new ArrayList<>();
        PsiFile descriptor = rootTag.getContainingFile();
        Module module = ModuleUtilCore.findModuleForFile(descriptor);
        // A file that belongs to no module has no scope to search, so an empty list is returned.
        if (module == null) {
            return controllers;
        }

        Project project = rootTag.getProject();
        WindowDescriptorService windowService = WindowDescriptorService.getInstance(project);
        UiControllerSearch controllerSearch = UiControllerSearch.getInstance(project);

        controllerSearch.processUiControllers(module.getModuleWithDependentsScope(), psiClass -> {
            PsiFile descriptor2 = windowService.findDescriptor(psiClass);
            if (descriptor.equals(descriptor2)) {
                controllers.add(psiClass);
            }
            // Returning true keeps the search going, so every matching controller is collected.
            return true;
        });
        return controllers;
    }
}
