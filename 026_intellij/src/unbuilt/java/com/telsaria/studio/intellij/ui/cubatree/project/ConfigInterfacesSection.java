/*
 * Lists one child node for each type in project production code that inherits from the base Config
 * type. The base type is looked up in the all scope, so it is found even when it lives in a
 * library. Inheritors are searched only in the project's production scope.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.icons.AllIcons;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.psi.search.searches.ClassInheritorsSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.CubaTreeBundle.message;

public class ConfigInterfacesSection extends CubaSection {

    /**
     * If this type cannot be resolved, the section shows no children.
     */
    private static final String BASE_CONFIG_CLASS_FQN = "com.telsaria.cuba.core.config.Config";

    private final JavaPsiFacade psiFacade;
    private final GlobalSearchScope allScope;
    private final GlobalSearchScope productionScope;

    public ConfigInterfacesSection(Project project, ViewSettings settings) {
        super(project, message("Project.configInterfaces.name"), settings, 5, AllIcons.FileTypes.Config);
        this.psiFacade = JavaPsiFacade.getInstance(project);
        this.allScope = GlobalSearchScope.allScope(myProject);
        this.productionScope = GlobalSearchScopes.projectProductionScope(project);
    }

    @NotNull
    @Override
    protected Collection<AbstractTreeNode<?>> getChildrenImpl() {
        PsiClass pc = psiFacade.findClass(BASE_CONFIG_CLASS_FQN, allScope);
        if (pc == null) {
            return Collections.emptyList();
        }
        // The flags ask for deep search, so indirect inheritors are found too, and they exclude
        // anonymous classes.
        Collection<PsiClass> configInterfaces = ClassInheritorsSearch.search(pc, productionScope, true, true, false).findAll();
        List<AbstractTreeNode<?>> nodes = new ArrayList<>();
        // Each inheritor becomes a ConfigInterfaceNode that shares this section's settings, in the
        // order the search returns them.
        StreamEx.of(configInterfaces)
                .map(c -> new ConfigInterfaceNode(myProject, c, getSettings()))
                .forEach(nodes::add);
        return nodes;
    }
}
