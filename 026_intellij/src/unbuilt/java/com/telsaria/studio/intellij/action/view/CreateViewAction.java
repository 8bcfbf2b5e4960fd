/*
 * Adds a new view for an entity to a view config, by one of two paths chosen by
 * AppStudioUtils.b(). When it returns false, a view is appended straight into the config XML
 * inside a write command, and the editor then jumps to the view's name attribute. Otherwise a
 * ViewEditorDialog collects the view's settings, and the view is created after the dialog closes.
 * The action is offered for a selected persistent entity in the main menu, the project tree and
 * the Cuba tree, and in the view config editor whenever that editor publishes a config.
 */
package com.telsaria.studio.intellij.action.view;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.backend.view.ViewHelper;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.view.ViewEditorDialog;
import com.telsaria.studio.intellij.ui.view.config.ConfigEditorProvider;
import com.telsaria.studio.intellij.ui.view.config.ViewConfigEditor;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlAttributeValue;

import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateViewAction extends CubaProjectAction {

    public CreateViewAction() {
        super(CubaTreeBundle.message("Actions.new.view.text"), CubaIcons.Menu.Cuba);
    }

    /**
     * Shared by the action and by outside callers. On the direct path a null config is replaced by
     * the first config that the project search finds; if none exist, a warning is shown and
     * nothing is created. The dialog path forwards a null config unchanged.
     */
    public static void createAndShowViewEditor(@NotNull Project project, Entity entity, ViewConfig viewConfig) {
        if (!AppStudioUtils.b()) {
            if (viewConfig == null) {
                ViewSearch viewSearch = ViewSearch.getInstance(project);
                Set<ViewConfig> viewConfigs = viewSearch.getProjectViewConfigs();
                if (viewConfigs.isEmpty()) {
                    CubaNotificationsManager.showNotification("Cannot create view", "No view config found", NotificationType.WARNING);
                    return;
                }
                // When the project has several configs, the one picked depends on the set's
                // iteration order.
                viewConfig = viewConfigs.iterator().next();
            }
            createView(project, entity, viewConfig);
        } else {
            createViewPremium(project, entity, viewConfig, false);
        }
    }

    @Override
    protected Consumer<Boolean> getStateApplier(@NotNull AnActionEvent e, @NotNull ActionPlace actionPlace) {
        // In the config editor the state drives visibility only and leaves enablement alone;
        // everywhere else a false state hides and disables the action together.
        return actionPlace == ActionPlace.CUBA_VIEW_CONFIG_EDITOR ? e.getPresentation()::setVisible : e.getPresentation()::setEnabledAndVisible;
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        return isEnabledInProjectTree(e, project);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        Entity selectedEntity = CubaActionUtil.getSelectedEntity(project, e.getDataContext());
        // Having no selection, or a selected entity that is not persistent, keeps the action off.
        return selectedEntity != null && selectedEntity.isPersistentEntity();
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return isEnabledInProjectTree(e, project);
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        // In the editor, enablement depends only on a view config being present in the data
        // context; the entity selection is not checked here.
        return ViewConfigEditor.VIEW_CONFIG.getData(e.getDataContext()) != null;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        DataContext dataContext = e.getDataContext();

        Entity selectedEntity = CubaActionUtil.getSelectedEntity(project, dataContext);
        // Either value may be null here; createAndShowViewEditor fills in a missing config on the
        // direct path and passes the entity on unchanged.
        ViewConfig viewConfig = ViewConfigEditor.VIEW_CONFIG.getData(dataContext);
        createAndShowViewEditor(project, selectedEntity, viewConfig);
    }

    @Nullable
    public static View createViewPremium(@NotNull Project project, @Nullable Entity entity, @Nullable ViewConfig viewConfig, boolean arm) {
        if (!AppStudioUtils.b()) {
            return null;
        }
        ViewModel viewModel = new ViewModel();
        viewModel.setViewConfig(viewConfig);
        viewModel.setEntity(entity);
        // New views get the parent "_local"; with no entity the name falls back to "new-view".
        viewModel.setParentName("_local");
        viewModel.setName(entity != null? ViewHelper.generateNewViewName(entity, "view") : "new-view");

        ViewEditorDialog viewEditorDialog = new ViewEditorDialog(project, viewModel, true, arm);
        if (!viewEditorDialog.showAndGet()) {
            return null;
        }
        ApplicationManager.getApplication().invokeLater(() -> {
            ViewPsi viewPsi = ViewController.getInstance(project).createView(viewModel);
            if (!arm && viewPsi != null) {
                ConfigEditorProvider.navigateToView(viewPsi.getConfigItem().getXmlTag());
            }
        }, ModalityState.NON_MODAL);
        return viewModel;
    }

    private static void createView(@NotNull Project project, @Nullable Entity entity, @NotNull ViewConfig viewConfig) {
        // The view is added, named and saved within a single command, and the new view is returned
        // from it so the editor can navigate to it afterwards.
        ViewPsi viewPsi = StudioUtils.runWriteCommandAction(project, "Create View", () -> {
            ViewPsi vp = viewConfig.addView();
            vp.setEntity(entity);
            vp.setName(entity != null? ViewHelper.generateNewViewName(entity, "view") : "new-view");
            viewConfig.save();
            return vp;
        });
        XmlAttributeValue xmlAttributeValue = viewPsi.getConfigItem().getName().getXmlAttributeValue();
        // The name that was just set must exist as an XML attribute, because its text offset is
        // where the caret is placed.
        assert xmlAttributeValue != null;
        int textOffset = xmlAttributeValue.getTextOffset();
        // Opens the config file and moves the caret to the new view's name value, with focus
        // requested.
        new OpenFileDescriptor(project, viewConfig.getDocument().getVirtualFile(), textOffset).navigate(true);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Update may run on a background thread, since enablement only reads the selection and the
        // data context.
        return ActionUpdateThread.BGT;
    }
}
