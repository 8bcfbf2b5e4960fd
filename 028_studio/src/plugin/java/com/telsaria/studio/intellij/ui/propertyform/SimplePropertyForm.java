/*
 * Lays out property editors as a two-column grid, with each field's label on the left and its
 * editor on the right.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.components.JBLabel;

import javax.swing.JComponent;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public class SimplePropertyForm<T> extends AbstractPropertyForm<T> {

    public SimplePropertyForm(FormFieldFactory<T> valueModelFactory) {
        // wrapAfter(2) starts a new row after each label and field pair; hideMode(3) makes
        // invisible components take no space, so hidden fields collapse.
        super(new StudioMigLayout(
                new LC()
                        .insets("0px")
                        .fill()
                        .hideMode(3)
                        .wrapAfter(2),
                new AC()
                        .growPrio(200, 1),
                new AC()
        ), valueModelFactory);
    }

    @Override
    protected void attachField(String fieldName, JComponent field) {
        JBLabel label = new JBLabel(getFieldName(fieldName));
        // The label copies the field's current visibility, so a field that starts hidden leaves no
        // orphan label in the grid.
        label.setVisible(field.isVisible());

        add(label);
        add(field, new CC().growX());

        // The label and field are stored together under the field name in the inherited formFields
        // map.
        formFields.put(fieldName, new Pair<>(label, field));
    }
}
