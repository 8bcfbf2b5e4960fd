/*
 * Opens the view editor dialog for the backend, either to edit an existing view or to create a new
 * one for an entity, and reports the result to the handler it was given. Both operations post
 * their work to the event thread with invokeLater, so the call returns before the dialog appears.
 * Handlers are called only after the user confirms, and cancelling calls none. Creation seeds a
 * model, attaches the first view configuration found, and writes both the view and the
 * configuration once the dialog is accepted.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.backend.view.ViewEditorListener;
import com.telsaria.studio.backend.view.ViewEditorListener$CreatedHandler;
import com.telsaria.studio.backend.view.ViewEditorListener$EditHandler;
import com.telsaria.studio.backend.view.ViewHelper;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.telsaria.studio.intellij.ui.view.ViewEditorDialog;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.xml.XmlFile;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

class GlobalProjectComponent$MyViewEditorListener implements ViewEditorListener {
    final GlobalProjectComponent globalProjectComponent;

    GlobalProjectComponent$MyViewEditorListener(GlobalProjectComponent component) {
        this.globalProjectComponent = component;
    }

    /**
     * The dialog works on a ViewModel built from the view, and its results are applied only when
     * showAndGet reports OK.
     */
    public void editView(View view, ViewEditorListener$EditHandler editHandler) {
        ApplicationManager.getApplication().invokeLater(() -> {
            ViewModel viewModel = new ViewModel(view);
            ViewEditorDialog dialog = new ViewEditorDialog(this.globalProjectComponent.project, viewModel, false, true);
            if(dialog.showAndGet()) {
                // PSI-backed views are committed through ViewController, and the view it returns
                // is what the handler receives. Other views take the model's values in place and
                // are passed back as they are.
                if(view instanceof ViewPsi) {
                    View newView = ViewController.getInstance(this.globalProjectComponent.project).commitView((ViewPsi)view, viewModel);
                    editHandler.edited(newView);
                } else {
                    view.copyFrom(viewModel);
                    editHandler.edited(view);
                }
            }

        });
    }

    public void createView(@NotNull Entity entity, ViewEditorListener$CreatedHandler createdHandler, boolean invokeLater) {
        // Fails fast with IllegalArgumentException before anything is scheduled.
        if(entity == null) {
            reportNullArgument(0);
        }

        ApplicationManager.getApplication().invokeLater(() -> {
            ViewModel viewModel = new ViewModel();
            viewModel.setEntity(entity);
            // New views extend _local and get a generated name based on the entity and the word
            // view.
            viewModel.setParentName("_local");
            viewModel.setName(ViewHelper.generateNewViewName(entity, "view"));
            GlobalSearchScope scope = GlobalSearchScopesCore.projectProductionScope(this.globalProjectComponent.project);
            ViewSearch viewSearch = ViewSearch.getInstance(this.globalProjectComponent.project);
            AtomicReference viewConfigRef = new AtomicReference();
            // Returning false stops the scan at the first production file that has a ViewConfig,
            // so only that one is used. If no file has one, the reference stays null.
            viewSearch.processViewFiles(scope, (file) -> {
                ViewConfig viewConfig = ViewConfig.getInstance((XmlFile)file);
                if(viewConfig != null) {
                    viewConfigRef.set(viewConfig);
                    return false;
                } else {
                    return true;
                }
            });
            viewModel.setViewConfig((ViewConfig)viewConfigRef.get());
            ViewEditorDialog dialog = new ViewEditorDialog(this.globalProjectComponent.project, viewModel, true, true);
            if(dialog.showAndGet()) {
                // Creates the view, saves the attached configuration when there is one, and only
                // then hands the new view to the handler.
                Runnable r = () -> {
                    ViewPsi viewPsi = ViewController.getInstance(this.globalProjectComponent.project).createView(viewModel);
                    if (viewModel.getViewConfig() != null) {
                        viewModel.getViewConfig().save();
                    }
                    createdHandler.created(viewPsi);
                };
                if(invokeLater) {
                    // With ModalityState.NON_MODAL, the deferred run waits until no modal dialog
                    // is showing. Otherwise it runs right away inside this event.
                    ApplicationManager.getApplication().invokeLater(r, ModalityState.NON_MODAL);
                } else {
                    r.run();
                }
            }

        });
    }

    /**
     * Builds the message for the entity argument of createView, the only index it covers, and
     * throws IllegalArgumentException with it.
     */
    private static /* synthetic */ void reportNullArgument(int n) {
        String string;
        switch (n) {
            default: {
                string = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                break;
            }
        }
        Object[] args = new Object[3];
        switch (n) {
            default: {
                args[0] = "entity";
                break;
            }
        }
        args[1] = "com/telsaria/studio/intellij/GlobalProjectComponent$MyViewEditorListener";
        switch (n) {
            default: {
                args[2] = "createView";
                break;
            }
        }
        String string2 = String.format(string, args);
        throw new IllegalArgumentException(string2);
    }
}
