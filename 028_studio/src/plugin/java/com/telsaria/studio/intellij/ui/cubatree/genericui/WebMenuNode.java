/*
 * Shows a file in the tree under a fixed bundle label and the web menu icon instead of its file
 * name.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class WebMenuNode extends PsiFileNode {
    public WebMenuNode(Project project, PsiFile value, ViewSettings viewSettings) {
        super(project, value, viewSettings);
        // myName replaces the file name that the base node would otherwise display.
        this.myName = CubaTreeBundle.message("GenericUi.webmenu.name");
        this.getPresentation().setIcon(CubaIcons.Tree.WebMenu);
    }

    @Override
    public int getWeight() {
        // Weight 0 sorts this node ahead of siblings with higher weights.
        return 0;
    }

    @Override
    public void update(PresentationData data) {
        // The base update is not called, so the file name never replaces the fixed label.
        data.setPresentableText(myName);
    }
}
