/*
 * Shows the view editor dialog in answer to edit and create requests. Both methods defer their
 * work with invokeLater so the dialog runs on the event dispatch thread. On OK, editing commits or
 * copies the edited model back into the view. Creating prepares a model with a generated name, the
 * "_local" parent and a view config found in production scope, then creates the view in a later
 * non-modal event. Handlers run only when the dialog is confirmed.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.backend.view.ViewEditorListener;
import com.telsaria.studio.backend.view.ViewHelper;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.telsaria.studio.intellij.ui.view.ViewEditorDialog;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

class MyViewEditorListener implements ViewEditorListener {

    final GlobalProjectComponent component;

    MyViewEditorListener(GlobalProjectComponent component) {
        this.component = component;
    }

    @Override
    public void editView(View view, EditHandler handler) {
        // Posted to the event dispatch thread because the dialog is modal UI and the request can
        // arrive from another thread.
        ApplicationManager.getApplication().invokeLater(() -> {
            ViewModel viewModel = new ViewModel(view);

            // showAndGet returns true only on OK; on cancel the view is left as it was and the
            // handler is not called.
            if (new ViewEditorDialog(component.project, viewModel, false, true).showAndGet()) {
                // PSI-backed views go through ViewController, and the handler gets the returned
                // ViewPsi with its config item; other views just take the edited values and get a
                // null config item.
                if (view instanceof ViewPsi) {
                    ViewPsi viewPsi = ViewController.getInstance(component.project)
                            .commitView((ViewPsi) view, viewModel);

                    handler.onCreated(viewPsi, viewPsi.getConfigItem());
                } else {
                    view.copyFrom(viewModel);

                    handler.onCreated(view, null);
                }
            }
        });
    }

    @Override
    public void createView(@NotNull Entity entity, CreatedHandler handler, boolean showContent) {
        ApplicationManager.getApplication().invokeLater(() -> {
            ViewModel viewModel = new ViewModel();
            viewModel.setEntity(entity);

            // A new view starts from the "_local" parent with a name generated from the entity and
            // the "view" base.
            viewModel.setParentName("_local");
            viewModel.setName(ViewHelper.generateNewViewName(entity, "view"));

            GlobalSearchScope scope = GlobalSearchScopesCore.projectProductionScope(component.project);
            ViewSearch search = ViewSearch.getInstance(component.project);

            // takes the config of the first view file that has one
            AtomicReference<ViewConfig> ref = new AtomicReference<>();
            // Returning false on the first hit and true otherwise is what lets the first non-null
            // config win; if no file has one, the model's config is set to null.
            search.processViewFiles(scope, viewFile -> {
                ViewConfig config = ViewConfig.getInstance(viewFile);
                if (config != null) {
                    ref.set(config);
                    return false;
                }
                return true;
            });
            viewModel.setViewConfig(ref.get());

            if (new ViewEditorDialog(component.project, viewModel, true, true).showAndGet()) {
                // NON_MODAL delays creation until no modal dialog is showing, so it runs after the
                // editor dialog has closed.
                ApplicationManager.getApplication().invokeLater(() -> {
                    ViewPsi viewPsi = ViewController.getInstance(component.project).createView(viewModel);
                    // The config is saved after the view is created; the handler then receives the
                    // model and the new view's config item.
                    viewModel.getViewConfig().save();
                    handler.onCreated(viewModel, viewPsi.getConfigItem());
                }, ModalityState.NON_MODAL);
            }
        });
    }
}
