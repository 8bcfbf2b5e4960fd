/*
 * A project tree node for a directory of database scripts. It shows a shortened name and picks the
 * DDL scripts icon for init and update directories. The weight passed in is stored and returned by
 * getWeight.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ScriptTypeSection extends PsiDirectoryNode {

    private int weigth;
    private String presentationName;

    protected ScriptTypeSection(Project project, String name, PsiDirectory value, ViewSettings viewSettings, int weigth) {
        super(project, value, viewSettings, null);
        // myName has to be assigned before the display name is derived from it, because the super
        // call does not receive the name.
        this.myName = name;
        // shown name is the part before the first underscore, or the whole name
        presentationName = StringUtil.substringBefore(myName, "_");
        // An empty or missing prefix falls back to the full name: "10_init" shows "10", while
        // "init" and "_init" show as themselves.
        if (StringUtil.isEmpty(presentationName)) {
            presentationName = this.myName;
        }
        this.weigth = weigth;
    }

    public int getWeight() {
        return weigth;
    }

    @Override
    public void update(@NotNull PresentationData data) {
        super.update(data);
        data.setPresentableText(presentationName);
        // A directory that is neither an init nor an update directory ends up with a null icon.
        Icon icon = null;
        if (DdlLoader.isInitDir(myName)) {
            icon = CubaIcons.Tree.DdlScripts;
        } else if (DdlLoader.isUpdateDir(myName)) {
            icon = CubaIcons.Tree.DdlScripts;
        }
        data.setIcon(icon);
    }

}
