package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.common.model.DataStores;
import com.telsaria.studio.ui.app.CloseListener;
import com.telsaria.studio.ui.editor.EntityEditor;

import java.io.IOException;
import java.util.Map;

class CloseOptionListener implements CloseListener {
    final EntityEditor editor;
    final Map values;
    final DataStores entity;
    final GridBuilder owner;

    CloseOptionListener(GridBuilder owner, EntityEditor editor, Map values, DataStores entity) {
        this.owner = owner;
        this.editor = editor;
        this.values = values;
        this.entity = entity;
    }

    @Override
    public void onClose(int option) {
        // Option 0 hands the captured values back to the editor and option 1 saves the entity
        // first. Any other option leaves the editor registered and changes nothing.
        if (option == 0) {
            editor.setValues(values);
            owner.editorRegistry.unregister(editor);
        } else if (option == 1) {
            try {
                owner.persistence.save(entity);
                // Unregistering only after a successful save means a failed save keeps the editor
                // registered and shows the error instead.
                owner.editorRegistry.unregister(editor);
            } catch (IOException exception) {
                owner.notifications.show("IOException", exception.getMessage());
            }
        }
    }
}
