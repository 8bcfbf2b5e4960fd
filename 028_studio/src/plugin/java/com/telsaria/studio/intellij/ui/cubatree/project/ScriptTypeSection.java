/*
 * Shows a script directory in the project tree under a given name, with an icon chosen by that
 * name and a weight supplied at construction.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.google.common.collect.ImmutableMap;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;

import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ScriptTypeSection extends PsiDirectoryNode {
    /**
     * Only "init" and "update" have icons. For any other name, get returns null and setIcon
     * receives null.
     */
    private static final Map<String, Icon> ICONS = ImmutableMap.of(
            "init", CubaIcons.Tree.InitScripts,
            "update", CubaIcons.Tree.UpdateScripts
    );

    private String scriptsType;
    private int weigth;

    protected ScriptTypeSection(Project project, String name, PsiDirectory directory,
                                ViewSettings viewSettings, int weight) {
        super(project, directory, viewSettings, null);

        // myName is the display text used in update, and scriptsType keeps the same string as the
        // icon key.
        this.myName = name;
        this.scriptsType = name;
        this.weigth = weight;
    }

    public int getWeight() {
        return weigth;
    }

    @Override
    public void update(@NotNull PresentationData data) {
        // super.update runs first, so the name and icon set next replace the directory's default
        // text and icon.
        super.update(data);

        data.setPresentableText(myName);
        data.setIcon(ICONS.get(scriptsType));
    }
}
