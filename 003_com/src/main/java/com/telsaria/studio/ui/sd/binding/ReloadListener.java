/*
 * On a property change, empties the editor's cache when one exists and then reloads the editor, so
 * the reload starts from an empty cache.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class ReloadListener implements PropertyChangeHandler {
    final DatasourceEditor editor;

    ReloadListener(DatasourceEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onValueChange(Property property) {
        if (editor.cache != null) {
            editor.cache.clear();
        }
        editor.reload();
    }
}
