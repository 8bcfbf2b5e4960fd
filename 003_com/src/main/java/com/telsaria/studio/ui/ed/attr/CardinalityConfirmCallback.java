/*
 * Runs once related attributes have been removed after a cardinality change: it rebuilds the
 * editor's type choices first, then re-checks the inverse attribute.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.ed.RelatedAttributeRemover;

class CardinalityConfirmCallback implements RelatedAttributeRemover.Command {

    final AttributePropertiesPanel editor;

    CardinalityConfirmCallback(AttributePropertiesPanel editor) {
        this.editor = editor;
    }

    @Override
    public void execute() {
        editor.initTypes();
        editor.checkInverse();
    }
}
