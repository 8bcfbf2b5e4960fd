/*
 * Declares the message-bus topic and callbacks through which view editing and creation are
 * requested; the handler is called with the edited or newly created view.
 */
package com.telsaria.studio.backend.view;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

public interface ViewEditorListener {
    Topic<ViewEditorListener> VIEW_EDITOR_LISTENER = Topic.create("View IDEA editor", ViewEditorListener.class);

    void editView(View model, EditHandler handler);

    void createView(@NotNull Entity entity, CreatedHandler handler);

    interface CreatedHandler {
        void created(@NotNull View createdView);
    }

    interface EditHandler {
        void edited(@NotNull View editedView);
    }
}
