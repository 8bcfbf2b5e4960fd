/*
 * Defines the tree section that groups configuration interfaces. Its own getChildren is empty, and
 * ConfigInterfacesProvider fills it from the class returned by getBaseConfigClass. containsImpl
 * tells whether a file declares a subclass of that base. The base class is found by qualified name
 * across all scopes, and getBaseConfigClass returns null while the dumb service reports dumb mode.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.icons.AllIcons;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Collection;
import java.util.Collections;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigInterfacesSection extends CubaSection {

    private static final String BASE_CONFIG_CLASS_FQN = "com.telsaria.cuba.core.config.Config";
    private final PsiManager psiManager;
    /**
     * containsImpl caches this after the first successful lookup. It stays null until a lookup
     * succeeds, so a call made in dumb mode is retried on a later call.
     */
    private PsiClass baseConfigClass;

    public ConfigInterfacesSection(Project project,
                                   ViewSettings viewSettings) {
        super(project,
                CubaTreeBundle.message("Project.configInterfaces.name"),
                viewSettings,
                5,
                AllIcons.FileTypes.Config);

        psiManager = PsiManager.getInstance(project);
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        // Children come from ConfigInterfacesProvider, which discards this empty list.
        return Collections.emptyList();
    }

    @Override
    public boolean containsImpl(@NotNull VirtualFile vFile) {
        if (baseConfigClass == null) {
            baseConfigClass = getBaseConfigClass();
            if (baseConfigClass == null) {
                return false;
            }
        }

        PsiFile psiFile = psiManager.findFile(vFile);

        // Files the PSI manager cannot resolve (null) and files that are not class owners hold no
        // config interfaces.
        if (!(psiFile instanceof PsiClassOwner)) {
            return false;
        }

        PsiClassOwner psiClassOwner = ((PsiClassOwner) psiFile);
        // The deep check means a class that extends an intermediate subclass of the base still
        // counts.
        return StreamEx.of(psiClassOwner.getClasses())
                .anyMatch(c -> c.isInheritor(baseConfigClass, true));
    }

    // No lookup while indexes are being built
    @Nullable
    public PsiClass getBaseConfigClass() {
        return dumbService.isDumb() ? null :
                JavaPsiFacade.getInstance(myProject).findClass(BASE_CONFIG_CLASS_FQN, GlobalSearchScope.allScope(myProject));
    }
}
