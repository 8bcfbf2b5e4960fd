/*
 * Callback passed to the related-attribute removal dialog. When it runs, the outer action's panel
 * reloads its type list and then rechecks the inverse relation.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.intellij.ui.entity.RelatedAttributeRemover$Command;

class AttributePropertiesPanel$TypeChangedAction$1 implements RelatedAttributeRemover$Command {
    final AttributePropertiesPanel$TypeChangedAction action;

    AttributePropertiesPanel$TypeChangedAction$1(AttributePropertiesPanel$TypeChangedAction action) {
        this.action = action;
    }

    @Override
    public void execute() {
        action.panel.initTypes();
        action.panel.checkInverse();
    }
}
