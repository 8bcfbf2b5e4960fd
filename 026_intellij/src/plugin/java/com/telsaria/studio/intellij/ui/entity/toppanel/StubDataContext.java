/*
 * Provides a DataContext answered from a fixed project and entity, so tree actions can be run
 * programmatically from the entity editor panels. getData checks known keys in turn and returns
 * null for anything it does not handle.
 */
package com.telsaria.studio.intellij.ui.entity.toppanel;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.intellij.ui.view.config.ViewConfigEditor;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.ProjectViewImpl;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class StubDataContext implements DataContext {

    private final EntityPsi entityPsi;
    private final Project myProject;

    public StubDataContext(Project createdProject, EntityPsi entityPsi) {
        this.myProject = createdProject;
        this.entityPsi = entityPsi;
    }

    @Override
    public Object getData(@NotNull String dataId) {
        if (CommonDataKeys.PROJECT.is(dataId)) {
            return myProject;
        }

        // The IDE view is borrowed from the project view component only when it is a
        // ProjectViewImpl whose component is a DataProvider; otherwise the lookup falls through
        // the remaining checks and ends with null.
        if (LangDataKeys.IDE_VIEW.is(dataId)) {
            ProjectView projectView = ProjectView.getInstance(myProject);
            if ((projectView instanceof ProjectViewImpl ) && (((ProjectViewImpl) projectView).getComponent() instanceof DataProvider)) {
                return ((DataProvider) ((ProjectViewImpl) projectView).getComponent()).getData(dataId);
            }
        }

        if (LangDataKeys.PSI_ELEMENT.is(dataId)) {
            return entityPsi.getPsiClass();
        }

        if (LangDataKeys.PSI_FILE.is(dataId)) {
            return entityPsi.getPsiClass().getContainingFile();
        }

        if (ViewConfigEditor.VIEW_ITEM.is(dataId)) {
            // Only the view named "_local" is offered, and only when it is a ViewPsi that has a
            // config item.
            View localView = entityPsi.getView("_local");
            return (localView instanceof ViewPsi) ? ((ViewPsi) localView).getConfigItem() : null;
        }

        return null;
    }
}
