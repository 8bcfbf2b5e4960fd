/*
 * Forwards each saved selection of the picker to its owning InstanceNamePanel, which may
 * regenerate the name pattern from the newly selected attribute names.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.intellij.ui.components.JBList;

import java.util.List;

class MyAttributesSelectionPanel extends AttributesSelectionPanel {

    final InstanceNamePanel owner;

    MyAttributesSelectionPanel(InstanceNamePanel owner) {
        this.owner = owner;
    }

    @Override
    protected void saveSelection(JBList<String> list) {
        List<String> selectedProperties = this.getFromList(list);
        owner.changeNamePattern(selectedProperties);
    }
}
