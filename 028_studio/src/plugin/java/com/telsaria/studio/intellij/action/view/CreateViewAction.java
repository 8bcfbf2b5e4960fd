/*
 * Adds a new view to a view config, either by writing it straight into the XML or through an
 * editor dialog, from the project tree, the main menu or the view config editor. doActionPerformed
 * reads the selected entity and any view config from the data context and passes both to
 * createAndShowViewEditor. That method branches on AppStudioUtils.b(). When it returns false, a
 * config is chosen (the given one, or the first one ViewSearch finds) and createView writes the
 * view and opens the file at its name. When it returns true, createViewPremium fills a ViewModel,
 * shows ViewEditorDialog and creates the view later through ViewController. The enablement hooks
 * require a persistent selected entity, or a view config supplied by the editor.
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
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateViewAction extends CubaProjectAction{

    public CreateViewAction() {
        super(CubaTreeBundle.message("Actions.new.view.text"), CubaIcons.Cuba);
    }

    /**
     * selectedEntity may be null, for example when the action is started from the view config
     * editor with no entity selected; the view is then named "new-view".
     */
    public static void createAndShowViewEditor(@NotNull Project project, Entity selectedEntity, ViewConfig specifiedConfig){
        if(!AppStudioUtils.b()){
            ViewConfig selectedViewConfig = specifiedConfig;
            if(selectedViewConfig == null) {
                ViewSearch viewSearch = ViewSearch.getInstance(project);

                Set<ViewConfig> projectViewConfigs = viewSearch.getProjectViewConfigs();
                // With no view config in the project, a warning is shown and nothing is created.
                if (projectViewConfigs.isEmpty()) {
                    CubaNotificationsManager.showNotification("Cannot create view", "No view config found", NotificationType.WARNING);
                    return;
                }
                // The Set interface guarantees no iteration order, so with several configs this
                // code does not fix which one is used.
                selectedViewConfig = projectViewConfigs.iterator().next();
            }
            createView(project, selectedEntity, selectedViewConfig);
        }else {
            // Here specifiedConfig may still be null; it is set on the model unchanged.
            createViewPremium(project, selectedEntity, specifiedConfig, false);
        }
    }

    @Override
    protected Consumer<Boolean> getStateApplier(@NotNull AnActionEvent e, @NotNull ActionPlace actionPlace) {
        // In the view config editor only visibility follows the computed state, so the enabled
        // flag is left as it is; everywhere else both flags follow it.
        return actionPlace == ActionPlace.CUBA_VIEW_CONFIG_EDITOR ?
                e.getPresentation()::setVisible :
                e.getPresentation()::setEnabledAndVisible;
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        return isEnabledInProjectTree(e, project);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        Entity selectedEntity = CubaActionUtil.getSelectedEntity(project, e.getDataContext());
        // Empty selections and non-persistent entities both disable the action.
        return selectedEntity != null && selectedEntity.isPersistentEntity();
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return isEnabledInProjectTree(e, project);
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent event, @NotNull Project project) {
        DataContext dataContext = event.getDataContext();
        // In the editor, the presence of VIEW_CONFIG alone enables the action, so the entity read
        // in doActionPerformed can be null.
        ViewConfig viewConfig = ViewConfigEditor.VIEW_CONFIG.getData(dataContext);
        return viewConfig != null;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent event, @NotNull Project project) {
        DataContext dataContext = event.getDataContext();

        Entity selectedEntity = CubaActionUtil.getSelectedEntity(project, dataContext);
        // Either value can be null: the entity when nothing is selected, the config when the event
        // does not come from the config editor.
        ViewConfig viewConfig = ViewConfigEditor.VIEW_CONFIG.getData(dataContext);

        createAndShowViewEditor(project, selectedEntity, viewConfig);
    }

    @Nullable
    public static View createViewPremium(@NotNull Project project, @Nullable Entity entity, @Nullable ViewConfig viewConfig,
                                        boolean checkOnlyName) {
        // Returns null without showing anything when AppStudioUtils.b() is false.
        if (!AppStudioUtils.b()) {
            return null;
        }
        ViewModel view = new ViewModel();
        view.setViewConfig(viewConfig);
        view.setEntity(entity);
        // New views take "_local" as their parent name by default.
        view.setParentName("_local");

        String name = (entity != null) ? ViewHelper.generateNewViewName(entity, "view") : "new-view";
        view.setName(name);

        ViewEditorDialog viewEditorDialog = new ViewEditorDialog(project, view, true, checkOnlyName);
        if (viewEditorDialog.showAndGet()) {
            // Creation is deferred with invokeLater under NON_MODAL, so it runs once the dialog
            // has closed. The method therefore returns the model before the view exists in the
            // XML.
            ApplicationManager.getApplication().invokeLater(() -> {
                ViewController viewController = ViewController.getInstance(project);
                ViewPsi viewPsi = viewController.createView(view);
                // When checkOnlyName is true the view is created, but the editor does not navigate
                // to it.
                if (!checkOnlyName) {
                    XmlTag navigationTag = viewPsi.getConfigItem().getXmlTag();
                    ConfigEditorProvider.navigateToView(navigationTag);
                }
            }, ModalityState.NON_MODAL);
            return view;
        }
        // A cancelled dialog yields null and creates nothing.
        return null;
    }

    private static void createView(@NotNull Project project, @Nullable Entity entity, @NotNull ViewConfig viewConfig) {
        // Adding the view, setting its entity and name, and saving all run in the supplier given
        // to StudioUtils.runWriteCommandAction; its return value is the new ViewPsi.
        ViewPsi viewPsi = StudioUtils.runWriteCommandAction(project, "Create View", () -> {
            ViewPsi newView = viewConfig.addView();

            newView.setEntity(entity);

            String name = (entity != null) ? ViewHelper.generateNewViewName(entity, "view") : "new-view";
            newView.setName(name);

            // Saving comes after the entity and name are set, so the saved document contains both.
            viewConfig.save();
            return newView;
        });

        XmlAttributeValue viewName = viewPsi.getConfigItem().getName().getXmlAttributeValue();
        // The name attribute was set just above, so its value is expected to exist; getTextOffset
        // would fail on null if assertions are off.
        assert viewName != null;
        int offset = viewName.getTextOffset();

        // Opens the config file with the caret at the new view's name value and requests focus.
        OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(project, viewConfig.getDocument().getVirtualFile(),
                offset);
        openFileDescriptor.navigate(true);
    }
}
