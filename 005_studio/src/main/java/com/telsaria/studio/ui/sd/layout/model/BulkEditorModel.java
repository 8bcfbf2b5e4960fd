/*
 * Maps BulkEditor to the bulkEditor XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.BulkEditor;

@ForComponent(classes = BulkEditor.class, 
        name = "bulkEditor")
public class BulkEditorModel  extends ComponentModel {
}
