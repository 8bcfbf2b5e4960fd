/*
 * Downloads the chosen sample into the target path, reads its namespace and asks the repository
 * service for unknown repositories. With none, the project opens at once. Otherwise an editor for
 * them is shown, and the project opens only if that editor is committed when it closes.
 */
package com.telsaria.studio.ui.sample;

import com.telsaria.studio.common.Background;
import com.telsaria.studio.common.model.GitSamplesInfo;
import com.telsaria.studio.ui.project.UnknownRepositoriesEditor;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

class OkClickAction implements Runnable {

  final BeanItem beanItem;
  final Path targetPath;
  final ExecutorService executor;
  final OkClickHandler handler;

  OkClickAction(OkClickHandler handler, BeanItem beanItem, Path targetPath, ExecutorService executor) {
    this.handler = handler;
    this.beanItem = beanItem;
    this.targetPath = targetPath;
    this.executor = executor;
  }

  @Override
  @Background
  public void run() {
    try {
      Path f = handler.owner.downloadSample((GitSamplesInfo.Sample) beanItem.getBean(), targetPath);
      File projectDir = f.toFile();
      String namespace = handler.owner.repositoryService.readProperty(projectDir, "namespace");
      Collection unknownRepositories = handler.owner.repositoryService.findUnknownRepositories(projectDir);
      if (unknownRepositories.isEmpty()) {
        handler.owner.openWithNamespace(f, projectDir, namespace);
      } else {
        // The editor is created and shown inside app.accessSynchronously, the same route the
        // layout uses for its other UI updates.
        handler.owner.app.accessSynchronously(() -> {
          UnknownRepositoriesEditor unknownRepositoriesEditor = new UnknownRepositoriesEditor(handler.owner.app);
          unknownRepositoriesEditor.setRepositories(unknownRepositories);

          // The cast to Window.CloseListener & Serializable makes the lambda serializable along
          // with the window that holds it.
          unknownRepositoriesEditor.addCloseListener((Window.CloseListener & Serializable) event -> {
            if (unknownRepositoriesEditor.isCommitted()) {
              handler.owner.openWithNamespace(f, projectDir, namespace);
            }
          });

          handler.owner.app.showWindow(unknownRepositoriesEditor);
        });
      }
    } catch (IOException e) {
      // An IO failure is reported as a notification; String.valueOf shows null when the exception
      // has no message.
      handler.owner.app.showAccessSynchronouslyNotification(String.valueOf(e.getMessage()));
    } finally {
      // The executor is shut down after this single task, whether the task succeeded or failed.
      executor.shutdown();
    }
  }
}
