/*
 * Saves editor changes when an HTTP session of the embedded server ends by committing all Vaadin
 * file editors of the project on the event dispatch thread, and blocks the server thread until
 * that commit finishes or the project is disposed.
 */
package com.telsaria.studio.ui.server;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;

import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

class SessionCommitListener implements HttpSessionListener {

    final ServerManager serverManager;

    SessionCommitListener(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {

    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        // Is unloaded project?
        if (!serverManager.project.isInitialized())
            return;

        // On the dispatch thread the commit runs directly, because waiting for invokeLater there
        // would block the very thread that must run it.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            VaadinFileEditor.commitAll(serverManager.project);
            return;
        }

        CountDownLatch latch = new CountDownLatch(1);

        // With project.getDisposed() as the expiry condition, the runnable is skipped once the
        // project is disposed, and the latch would then never be counted down here.
        ApplicationManager.getApplication().invokeLater(() -> {
            try {
                VaadinFileEditor.commitAll(serverManager.project);
            } finally {
                latch.countDown();
            }
        }, serverManager.project.getDisposed());

        // Counts the latch down when the project is disposed, so await cannot hang after the
        // queued commit is dropped.
        Disposable latchRelease = latch::countDown;
        Disposer.register(serverManager.project, latchRelease);

        try {
            latch.await();
        } catch (InterruptedException e) {
            ServerManager.log.warn(e);
        } finally {
            // Disposing after the wait removes the release hook from the project.
            Disposer.dispose(latchRelease);
        }
    }
}
