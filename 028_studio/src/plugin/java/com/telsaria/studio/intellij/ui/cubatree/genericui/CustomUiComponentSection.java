/*
 * Defines a project-tree section for custom UI components, titled from the bundle key
 * GenericUi.customui.name and shown with the custom UI icon; it lists no entries.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class CustomUiComponentSection extends CubaSection {
    public CustomUiComponentSection(Project project, ViewSettings settings) {
        super(project, CubaTreeBundle.message("GenericUi.customui.name"), settings, 4);
        getPresentation().setIcon(CubaIcons.Tree.CustomUI);
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        // A fresh empty list on every call, so this node never expands, whatever the project
        // holds.
        return Collections.emptyList();
    }
}
