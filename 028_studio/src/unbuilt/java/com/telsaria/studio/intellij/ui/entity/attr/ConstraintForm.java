/*
 * Lays out the editable properties of a constraint as a two-column form of labels and fields. The
 * factory is given this form as its owner, so its listeners can reach every field through
 * getAllFields.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.components.JBLabel;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

class ConstraintForm extends AbstractPropertyForm<Constraint> {

    ConstraintForm(ConstraintFormFieldFactory factory) {
        super(new StudioMigLayout(new LC().insets("0px").fill().wrapAfter(2),
                new AC().size("para*16px:n:n", 1).growPrio(200, 1)), factory);
        factory.setOwner(this);
    }

    @Override
    protected void attachField(String fieldId, JComponent field) {
        JBLabel label = new JBLabel(fieldId);

        add(label);
        add(field, new CC().growX());

        // Registering the label and field pair in formFields is what makes the field visible to
        // getAllFields.
        formFields.put(fieldId, new Pair<>(label, field));
    }

    public Collection<JComponent> getAllFields() {
        // Keeps only the field half of each pair and drops the labels.
        return formFields.values().stream().map(pair -> pair.second).collect(Collectors.toList());
    }
}
