/*
 * Shows the project's Gradle build scripts as a tree section with weight 1, labelled from the
 * message bundle and given the build-script icon. contains() claims a file by its name alone,
 * while getChildren() runs a fresh project search for files with the same extension and wraps each
 * hit in a PSI file node.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.CubaTreeBundle.message;

public class BuildScriptSection extends CubaSection {

    private static final String GRADLE_EXT = "gradle";

    protected BuildScriptSection(Project myProject, ViewSettings viewSettings) {
        super(myProject,
                message("Project.buildscript.name"),
                viewSettings,
                1);

        PresentationData presentation = getPresentation();
        presentation.setIcon(CubaIcons.Tree.BuildScript);
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
        // The dot is prepended so "build.gradle" matches but a name that merely ends in the
        // letters, such as "mygradle", does not.
        return file.getName().endsWith("."+GRADLE_EXT);
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        // Nothing is cached, so each refresh repeats the search, and the node order is the order
        // SearchHelper returns.
        return StreamEx.of(
                    SearchHelper.getInstance(myProject).findFilesByExt(GRADLE_EXT, false)
                )
                .map(this::createPsiFileNode)
                .toList();
    }

}
