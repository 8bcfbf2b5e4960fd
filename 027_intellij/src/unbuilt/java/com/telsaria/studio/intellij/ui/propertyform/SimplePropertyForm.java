/*
 * Lays fields out in a two-column MigLayout, one label and its component per row, with the
 * component cell growing to the panel's width.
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

    public SimplePropertyForm(FormFieldFactory<T>  formFieldFactory) {
        // hideMode(3) gives hidden components no space, so setVisibleField collapses the whole
        // row; wrapAfter(2) starts a new row after each label and component pair.
        super(new StudioMigLayout(
                new LC()
                        .insets("0px")
                        .fillX()
                        .hideMode(3)
                        .wrapAfter(2),
                new AC()
                        .growPrio(200, 1),
                new AC()
        ), formFieldFactory);
    }

    @Override
    protected void attachField(String propertyId, JComponent component) {
        JBLabel label = new JBLabel(getFieldName(propertyId));
        // The label copies the component's starting visibility, so a combo created hidden also
        // hides its caption.
        label.setVisible(component.isVisible());

        add(label);

        add(component, new CC().growX());

        formFields.put(propertyId, new Pair<>(label, component));
    }
}
