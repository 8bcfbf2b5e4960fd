/*
 * Receives editor callbacks on behalf of the panel. clear recomputes inheritance states and
 * repaints the tree so item styles update. setMessage enables New nested unless the tag name is
 * one of the four listed here.
 */
package com.telsaria.studio.ui.sd.binding;

import java.util.Arrays;
import java.util.List;

class EditorChangeListener implements Callback {
    final DatasourcePanel panel;

    EditorChangeListener(DatasourcePanel panel) {
        this.panel = panel;
    }

    @Override
    public void clear() {
        panel.reloadDatasources();
        // markAsDirty repaints the tree without rebuilding its container, so the selection and
        // expansion stay as they are.
        panel.tree.markAsDirty();
    }

    @Override
    public void setMessage(String tagName) {
        boolean buttonState = true;
        List<String> disallowed = Arrays.asList(
                "runtimePropsDatasource", "valueCollectionDatasource",
                "valueGroupDatasource", "valueHierarchicalDatasource");
        if (disallowed.contains(tagName)) {
            buttonState = false;
        }
        panel.addNestedButton.setEnabled(buttonState);
    }
}
