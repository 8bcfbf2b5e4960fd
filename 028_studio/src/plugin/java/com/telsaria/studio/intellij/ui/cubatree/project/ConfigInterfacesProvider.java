/*
 * Replaces the children of the configuration interfaces section with one node per inheritor of its
 * base config class, and returns every other node's children untouched.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.intellij.ide.projectView.SettingsProvider;
import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.psi.search.searches.ClassInheritorsSearch;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class ConfigInterfacesProvider implements TreeStructureProvider {

    @NotNull
    @Override
    public Collection<AbstractTreeNode> modify(@NotNull AbstractTreeNode parent,
                                               @NotNull Collection<AbstractTreeNode> children,
                                               ViewSettings settings) {
        // Any other parent, a null project or a missing base class returns the incoming children
        // unchanged.
        if (!(parent instanceof ConfigInterfacesSection)) {
            return children;
        }

        Project project = parent.getProject();
        if (project == null) {
            return children;
        }

        PsiClass baseConfigClass = ((ConfigInterfacesSection) parent).getBaseConfigClass();
        if (baseConfigClass == null) {
            return children;
        }

        // The search runs over the project's production scope with checkDeep and checkInheritance
        // set to true and anonymous classes excluded. The incoming children are discarded, and
        // each new node takes the parent's view settings.
        return StreamEx.of(ClassInheritorsSearch.search(
                baseConfigClass, GlobalSearchScopes.projectProductionScope(project), true, true, false).findAll())
                .map(psiClass ->
                        new ConfigInterfaceNode(project, psiClass, ((SettingsProvider) parent).getSettings())
                )
                .select(AbstractTreeNode.class)
                .toImmutableList();
    }
}
