/*
 * Declares a message bus topic and callback contract for opening a view in an editor or creating
 * one for an entity, with handlers receiving the view or model alongside its view item.
 */
package com.telsaria.studio.backend.view;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

public interface ViewEditorListener {

    /**
     * Publishers send edit and create requests to subscribers through this topic.
     */
    Topic<ViewEditorListener> VIEW_EDITOR_LISTENER = Topic.create("View IDEA editor", ViewEditorListener.class);

    void editView(View view, EditHandler editHandler);

    void createView(@NotNull Entity entity, CreatedHandler createdHandler,
                    boolean showContent);

    interface EditHandler {
        void onCreated(View view, ViewItem loadedViewItem);
    }

    interface CreatedHandler {
        void onCreated(ViewModel viewModel, ViewItem createdViewItem);
    }
}
