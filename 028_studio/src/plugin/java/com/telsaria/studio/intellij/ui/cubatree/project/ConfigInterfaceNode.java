/*
 * Shows one configuration interface as a class node and labels it with the module that holds its
 * file.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ClassTreeNode;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

public class ConfigInterfaceNode extends ClassTreeNode {

    public ConfigInterfaceNode(Project project, @NotNull PsiClass value, ViewSettings viewSettings) {
        super(project, value, viewSettings);

        // Maps the file's IntelliJ module to a CubaModule; when no match comes back, the node gets
        // no location string.
        CubaModule module = CubaModule.fromModule(ModuleUtilCore.findModuleForFile(value.getContainingFile()));
        if (module != null) {
            getTemplatePresentation().setLocationString(module.getModuleName());
        }
    }
}
