/*
 * Message-bus contract through which a layout designer tells project subscribers about activation,
 * deactivation and activation failures.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

public interface ScreenLayoutListener {

    Topic<ScreenLayoutListener> TOPIC = new Topic<>("ScreenLayoutDesigner", ScreenLayoutListener.class);

    void designerActivated(@NotNull ScreenLayoutDesigner designer);
    void designerDeactivated(ScreenLayoutDesigner designer);
    void exceptionDuringActivating(ScreenLayoutDesigner designer, Exception e);

    static void subscribe(Project project, ScreenLayoutListener listener) {
        // The connection is bound to the project, so the subscription lasts until the project is
        // disposed; no separate unsubscribe is offered.
        project.getMessageBus().connect(project).subscribe(TOPIC, listener);
    }
}
