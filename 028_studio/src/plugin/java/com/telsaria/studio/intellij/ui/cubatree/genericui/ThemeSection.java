/*
 * A project-tree directory node that behaves like the platform's PsiDirectoryNode except for its
 * icon.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui;

import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;

public class ThemeSection extends PsiDirectoryNode {

    public ThemeSection(Project project, PsiDirectory value, ViewSettings viewSettings) {
        super(project, value, viewSettings);
    }

    @Override
    protected void setupIcon(PresentationData data, PsiDirectory value) {
        // Overriding setupIcon replaces the default folder icon with the themes icon, whatever the
        // directory holds.
        data.setIcon(CubaIcons.Tree.Themes);
    }
}
