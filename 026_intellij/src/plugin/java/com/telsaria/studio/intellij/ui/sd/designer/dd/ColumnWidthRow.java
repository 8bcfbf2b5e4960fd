/*
 * A labelled form row whose input is a plain IntelliJ text field, used here for entering a column
 * width.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.intellij.ui.components.JBTextField;

import javax.swing.JPanel;

class ColumnWidthRow extends FormRowItem<JBTextField> {

    ColumnWidthRow(String labelName, JPanel parent) {
        super(labelName, parent);
    }

    @Override
    public JBTextField createField() {
        return new JBTextField();
    }
}
