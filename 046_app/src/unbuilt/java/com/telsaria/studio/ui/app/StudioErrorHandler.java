/*
 * Handles Vaadin errors for one MainUi by dropping expected failures and showing the rest as a
 * warning notification on that UI's project.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.IndexNotReadyException;
import com.vaadin.server.DefaultErrorHandler;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.ErrorHandler;

import java.net.SocketException;

class StudioErrorHandler implements ErrorHandler {

    final MainUi ui;

    StudioErrorHandler(MainUi ui) {
        this.ui = ui;
    }

    @Override
    public void error(ErrorEvent event) {
        Throwable throwable = event.getThrowable();

        // Checked on the raw throwable, before unwrapping, so a closed socket is only logged at
        // info level and never shown.
        if (throwable instanceof SocketException) {
            // Most likely client browser closed socket
            MainUi.log.info("SocketException in CommunicationManager." +
                    " Most likely client closed socket.");
            return;
        }

        // The later checks and the notification all use this unwrapped cause rather than the raw
        // throwable.
        Throwable e = DefaultErrorHandler.findRelevantThrowable(throwable);

        if (e instanceof IndexNotReadyException) {
            MainUi.log.debug(e);
            return;
        } else if (e instanceof SilentException && !((SilentException) e).isShowNotification()) {
            return;
        } else if (e instanceof ProcessCanceledException) {
            return;
        }

        CubaNotificationsManager.showNotification("Layout Error", e.getMessage(), NotificationType.WARNING, ui.project);

        MainUi.log.debug(e);
    }
}
