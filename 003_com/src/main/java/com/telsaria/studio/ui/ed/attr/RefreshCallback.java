/*
 * Command for the related-attribute remover that, when run, has the attribute properties panel
 * rebuild its type options and then recheck the inverse attribute, in that order.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.ed.RelatedAttributeRemover;

class RefreshCallback implements RelatedAttributeRemover.Command {
    final AttributePropertiesPanel editor;

    RefreshCallback(AttributePropertiesPanel editor) {
        this.editor = editor;
    }

    @Override
    public void execute() {
        editor.initTypes();
        editor.checkInverse();
    }
}
