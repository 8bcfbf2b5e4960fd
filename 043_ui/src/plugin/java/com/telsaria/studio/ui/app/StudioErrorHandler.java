/*
 * Filters Vaadin errors before reporting them. A SocketException is only logged at info level.
 * Otherwise the throwable is narrowed with findRelevantThrowable, and index-not-ready, silent and
 * cancellation exceptions are dropped. Anything else becomes a "Layout Error" warning notification
 * for the owning UI's project.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.IndexNotReadyException;
import com.vaadin.server.DefaultErrorHandler;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.ErrorHandler;

import java.net.SocketException;

class StudioErrorHandler implements ErrorHandler {

    /**
     * Its project can be null when MainUi.init ran without the project attribute.
     */
    final MainUi ui;

    StudioErrorHandler(MainUi ui) {
        this.ui = ui;
    }

    @Override
    public void error(ErrorEvent event) {
        Throwable throwable = event.getThrowable();
        // Checked on the raw throwable before unwrapping, so only a top-level SocketException
        // takes this path.
        if (throwable instanceof SocketException) {
            // Most likely client browser closed socket
            MainUi.log.info("SocketException in CommunicationManager. "
                    + "Most likely client closed socket.");
            return;
        }

        Throwable exception = DefaultErrorHandler.findRelevantThrowable(throwable);

        if (exception instanceof IndexNotReadyException) {
            //skip
            MainUi.log.debug(exception);
            return;
        }

        // silent error
        if (exception instanceof SilentException && !((SilentException) exception).isShowNotification()) {
            return;
        }

        // Cancellation is dropped without even a debug log.
        if (exception instanceof ProcessCanceledException) {
            return;
        }

        CubaNotificationsManager.showNotification(
                "Layout Error",
                exception.getMessage(),
                NotificationType.WARNING,
                ui.project);
        MainUi.log.debug(exception);
    }

}
