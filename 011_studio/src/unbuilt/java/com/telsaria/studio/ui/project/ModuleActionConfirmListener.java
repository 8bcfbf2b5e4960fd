/*
 * Applies a module toggle once the user answers the confirmation dialog. It holds the setter, the
 * target state, the module name and the popup entry that confirmModuleAction chose. On
 * confirmation it stops an active server, writes the new flag inside a model-changed event,
 * notifies the user and flips the entry's caption. A declined dialog changes nothing.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.event.ProjectModelChangedEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.vaadin.ui.Button;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

class ModuleActionConfirmListener implements ConfirmListener {
    final Method writeMethod;
    final boolean isPresent;
    final String moduleName;
    final Button button;
    final ProjectNavigatorContent navigator;

    ModuleActionConfirmListener(ProjectNavigatorContent navigator, Method writeMethod, boolean isPresent,
                                String moduleName, Button popupButton) {
        this.navigator = navigator;
        this.writeMethod = writeMethod;
        this.isPresent = isPresent;
        this.moduleName = moduleName;
        this.button = popupButton;
    }

    @Override
    public void onClose(boolean actionConfirmed) {
        if (actionConfirmed) {
            // If the server status counts as active, the server is stopped and the thread waits
            // three seconds before the project is touched; an interrupt only cuts the wait short.
            if (CaptionFormatter.isActive(navigator.themeService.getStatus())) {
                navigator.projectUpdater.stopServer();

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            // The event is created before the setter runs and published after it, so it is built
            // from the project in its pre-change state, and subscribers such as onModelChanged
            // hear of it only once the flag is set.
            ProjectModelChangedEvent updateEvent = new ProjectModelChangedEvent(navigator.project, this);
            try {
                // Any reflective failure ends here as a RuntimeException, before the event is
                // published or any message is shown.
                writeMethod.invoke(navigator.project, isPresent);
            } catch (Exception e) {
                throw new RuntimeException("Reflection exception", e);
            }
            updateEvent.publish(navigator.eventBus);

            String actionMsg = isPresent ? "created" : "removed";

            // For example, adding "desktop client" puts the capitalized "Desktop client" and
            // "created" into the localized moduleAction message.
            String message = navigator.messages.format("ProjectNavigatorContent.moduleAction",
                    new Object[]{StringUtils.capitalize(moduleName), actionMsg});
            navigator.app.showTrayNotification(message);

            navigator.eventBus.post(new NotificationEvent(message));
            // The caption is rebuilt from the new state, so the next click on this entry offers
            // the opposite action.
            button.setCaption(navigator.moduleActionCaption(moduleName, isPresent));
        }
    }
}
