package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.intellij.ui.view.config.ViewConfigEditor;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.ProjectViewImpl;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.TestDataProvider;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data context for wizards started from the panel. The base provider answers first. Otherwise the
 * IDE view comes from the project view, PSI element and file come from the entity, and the view
 * item comes from the entity's "_local" view.
 */
class EntityEditorNotificationProvider$StubDataProvider extends TestDataProvider {
        private EntityPsi entityPsi;
        private Project myProject;

        public EntityEditorNotificationProvider$StubDataProvider(Project project, EntityPsi entityPsi) {
            super(project);
            myProject = project;
            this.entityPsi = entityPsi;
        }

        @Nullable
        @Override
        public Object getData(@NotNull String dataId) {
            final Object data = super.getData(dataId);
            if (data != null) return data;
            // Answered only when the project view component is itself a DataProvider; otherwise
            // null.
            if (LangDataKeys.IDE_VIEW.is(dataId)) {
                final ProjectView projectView = ProjectView.getInstance(myProject);
                if (projectView instanceof ProjectViewImpl) {
                    final JComponent component = ((ProjectViewImpl) projectView).getComponent();
                    if (component instanceof DataProvider)
                        return ((DataProvider) component).getData(dataId);
                }
            } else if (LangDataKeys.PSI_ELEMENT.is(dataId)) {
                return entityPsi.getPsiClass();
            } else if (LangDataKeys.PSI_FILE.is(dataId)) {
                return entityPsi.getPsiClass().getContainingFile();
            } else if (ViewConfigEditor.VIEW_ITEM.is(dataId)) {
                View view = entityPsi.getView("_local");
                // Null when the "_local" view is absent or is not PSI-backed.
                return view instanceof ViewPsi ? ((ViewPsi) view).getConfigItem() : null;
            }
            return data;
        }
    }
