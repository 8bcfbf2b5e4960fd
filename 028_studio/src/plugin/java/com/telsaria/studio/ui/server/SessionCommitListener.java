/*
 * Commits all Vaadin file editors of the project whenever an HTTP session of the embedded server
 * is destroyed. Off the UI thread it queues the commit there and blocks until the commit finishes.
 * A disposer registered on the project releases the wait if the project is disposed first.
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

    final ServerManager manager;

    SessionCommitListener(ServerManager manager) {
        this.manager = manager;
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        if (!manager.project.isInitialized()) {
            return;
        }
        // On the UI thread the commit runs here: a task queued to this thread would wait for the latch.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            VaadinFileEditor.commitAll(manager.project);
            return;
        }
        // Released by the queued commit or by project disposal, whichever comes first.
        CountDownLatch latch = new CountDownLatch(1);
        ApplicationManager.getApplication().invokeLater(() -> {
            try {
                VaadinFileEditor.commitAll(manager.project);
            } finally {
                latch.countDown();
            }
        }, manager.project.getDisposed());

        //countdown threads' latch on project's disposal
        Disposable latchRelease = latch::countDown;
        Disposer.register(manager.project, latchRelease);

        try {
            latch.await();
        } catch (InterruptedException e) {
            ServerManager.log.warn(e);
        } finally {
            // Disposing the releaser unregisters it from the project after the wait. Its extra
            // countDown has no effect once the count is zero.
            Disposer.dispose(latchRelease);
        }
    }
}
