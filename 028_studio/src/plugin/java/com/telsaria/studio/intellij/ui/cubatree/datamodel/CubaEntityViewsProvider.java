/*
 * Adds view nodes under entity classes in the project tree. For a class node whose class
 * MetadataUtil accepts as an entity, each view that ViewSearch returns becomes a
 * CubaEntityViewTreeNode appended after the existing children. The children of every other node
 * pass through unchanged.
 */
package com.telsaria.studio.intellij.ui.cubatree.datamodel;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ClassTreeNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class CubaEntityViewsProvider implements TreeStructureProvider {

    private final Project project;
    private final ViewSearch viewSearch;

    public CubaEntityViewsProvider(Project project) {
        this.project = project;
        // ViewSearch is fetched once per provider and reused for each modify call.
        this.viewSearch = ViewSearch.getInstance(project);
    }

    @NotNull
    @Override
    public Collection<AbstractTreeNode> modify(@NotNull AbstractTreeNode parent, @NotNull Collection<AbstractTreeNode> children, ViewSettings settings) {
        if (parent instanceof ClassTreeNode) {
            PsiClass entity = ((ClassTreeNode) parent).getValue();
            if (!MetadataUtil.isEntity(entity)) {
                return children;
            }
            List<CubaEntityViewTreeNode> nestingNodes = StreamEx.of(
                    viewSearch.getAllViews(entity)
            ).map(viewTag -> new CubaEntityViewTreeNode(project, viewTag, settings))
                    .toList();

            // With no views, the original collection is returned as it is rather than copied.
            if (!nestingNodes.isEmpty()) {
                // Existing children keep their order and come first; for example, three members
                // and two views give a list of five with the views last.
                List<AbstractTreeNode> newList = new ArrayList<>(children.size() + nestingNodes.size());
                newList.addAll(children);
                newList.addAll(nestingNodes);
                return newList;
            }
        }
        return children;
    }
}
