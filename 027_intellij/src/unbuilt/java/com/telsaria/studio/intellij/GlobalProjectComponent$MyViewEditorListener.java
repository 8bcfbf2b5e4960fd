/*
 * Implements ViewEditorListener for the project held by GlobalProjectComponent. Both methods post
 * their work to the UI thread with invokeLater, show a ViewEditorDialog, and call the caller's
 * handler only when the dialog is confirmed. Editing updates an existing view. Creating builds a
 * new model, attaches the first view config found in production sources, and creates the view
 * through ViewController.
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

      final GlobalProjectComponent component;

      GlobalProjectComponent$MyViewEditorListener(GlobalProjectComponent component) {
         this.component = component;
      }

      @Override
      public void editView(View view, ViewEditorListener$EditHandler handler) {
         ApplicationManager.getApplication().invokeLater(() -> {
            ViewModel viewModel = new ViewModel(view);
            ViewEditorDialog dialog = new ViewEditorDialog(component.project, viewModel, false, true);
            // showAndGet is true only when the dialog is confirmed; on cancel the handler is never
            // called.
            if (dialog.showAndGet()) {
               // A PSI-backed view is committed through ViewController, and the handler receives
               // the view that call returns. Any other view is updated in place from the model and
               // handed back itself.
               if (view instanceof ViewPsi) {
                  ViewPsi newView = ViewController.getInstance(component.project).commitView(((ViewPsi) view), viewModel);
                  handler.edited(newView);
               } else {
                  view.copyFrom(viewModel);
                  handler.edited(view);
               }
            }
         });
      }

      @Override
      public void createView(@NotNull Entity entity, ViewEditorListener$CreatedHandler handler, boolean async) {
         ApplicationManager.getApplication().invokeLater(() -> {
            ViewModel viewModel = new ViewModel();
            viewModel.setEntity(entity);
            viewModel.setParentName("_local");
            viewModel.setName(ViewHelper.generateNewViewName(entity, "view"));

            GlobalSearchScope scope = GlobalSearchScopesCore.projectProductionScope(component.project);
            ViewSearch viewSearch = ViewSearch.getInstance(component.project);
            // The lambda cannot assign a local variable, so the found config is passed out through
            // an AtomicReference. If no file yields a config, the reference stays null and the
            // model gets no config.
            AtomicReference<ViewConfig> viewConfigAtomicReference = new AtomicReference<>();
            // stop at the first file that provides a view config
            viewSearch.processViewFiles(scope, virtualFile -> {
               ViewConfig viewConfig = ViewConfig.getInstance((XmlFile) virtualFile);
               if (viewConfig != null) {
                  viewConfigAtomicReference.set(viewConfig);
                  return false;
               }
               return true;
            });
            viewModel.setViewConfig(viewConfigAtomicReference.get());

            ViewEditorDialog dialog = new ViewEditorDialog(component.project, viewModel, true, true);
            // As in editView, cancelling the dialog ends the task without creating a view or
            // calling the handler.
            if (dialog.showAndGet()) {
               // Creating the view, saving the config and calling the handler run as one unit. The
               // handler therefore sees the new view only after the config, when present, has been
               // saved.
               Runnable command = () -> {
                  ViewPsi viewPsi = ViewController.getInstance(component.project).createView(viewModel);
                  if (viewModel.getViewConfig() != null) {
                     viewModel.getViewConfig().save();
                  }
                  handler.created(viewPsi);
               };
               // With async set, the command is posted again with NON_MODAL modality, so it waits
               // until no modal dialog is open. Otherwise it runs at once inside the current
               // UI-thread task.
               if (async) {
                  ApplicationManager.getApplication().invokeLater(command, ModalityState.NON_MODAL);
               } else {
                  command.run();
               }
            }
         });
      }
   }
