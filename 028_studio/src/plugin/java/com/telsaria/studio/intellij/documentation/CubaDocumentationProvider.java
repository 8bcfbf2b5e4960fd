/*
 * Shared helpers for the documentation providers: building an HTML link to a UI component's manual
 * page, and redirecting the box layout classes to one common class. Subclasses call
 * replaceHardcodedClass before getDocumentationLink so that those layouts share one page.
 */
package com.telsaria.studio.intellij.documentation;

import com.google.common.collect.ImmutableMap;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.StudioUtils;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Base class for CubaDocumentationProviders
 */
public abstract class CubaDocumentationProvider implements DocumentationProvider {

    private static final String DOCUMENTATION_SUFFIX = " documentation";

    /**
     * Keyed by fully qualified class name, these are classes whose page name does not follow the
     * gui_<SimpleName>.html pattern.
     */
    private static final Map<String, String> HARDCODED_COMPONENTS = ImmutableMap.of(
            "com.telsaria.cuba.gui.components.Fragment", "using_screen_fragments.html",
            "com.telsaria.cuba.web.gui.components.JavaScriptComponent", "jsComponent.html");

    /**
     * replaceHardcodedClass maps each of these three layouts to BoxLayout.
     */
    private static final List<String> BOX_LAYOUT_COMPONENTS = Arrays.asList(
            "com.telsaria.cuba.gui.components.HBoxLayout",
            "com.telsaria.cuba.gui.components.FlowBoxLayout",
            "com.telsaria.cuba.gui.components.VBoxLayout");

    /**
     * E.g. a class named Button gives page gui_Button.html and link text "Button documentation",
     * while Fragment uses using_screen_fragments.html from the table.
     */
    protected String getDocumentationLink(Project project, PsiClass pc) {
        CubaDocumentationManager instance = CubaDocumentationManager.getInstance(project);
        String hardcodedPage = HARDCODED_COMPONENTS.get(pc.getQualifiedName());
        String page;
        if (hardcodedPage != null) {
            page = hardcodedPage;
        } else {
            page = String.format(CubaDocumentationManager.GUI_COMPONENT_PATH_FORMAT, pc.getName());
        }
        return StudioUtils.convertToHtmlLink(instance.getDocumentationUrl(page), pc.getName() + DOCUMENTATION_SUFFIX);
    }

    /**
     * Returns the BoxLayout class resolved through MetadataUtil for the three listed layouts, and
     * any other class unchanged.
     */
    protected PsiClass replaceHardcodedClass(Project project, PsiClass pc) {
        if (BOX_LAYOUT_COMPONENTS.contains(pc.getQualifiedName())) {
            return MetadataUtil.getPsiClass("com.telsaria.cuba.gui.components.BoxLayout", project);
        } else {
            return pc;
        }
    }


}
