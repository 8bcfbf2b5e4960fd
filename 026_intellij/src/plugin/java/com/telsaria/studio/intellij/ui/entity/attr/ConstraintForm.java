/*
 * Lays out a Constraint's editable properties as a two-column form of labels and fields, with each
 * field created by a ConstraintFormFieldFactory that gets this form as its owner.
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

    ConstraintForm(ConstraintFormFieldFactory constraintFieldFactory) {
        super(new StudioMigLayout(new LC().insets("0px").fill().wrapAfter(2),
                new AC().size("para*16px:n:n", 1).growPrio(200, 1)), constraintFieldFactory);
        // The factory's listeners reach back through owner to toggle all fields and to set the
        // message property, so it is wired here.
        constraintFieldFactory.setOwner(this);
    }

    @Override
    protected void attachField(String propertyId, JComponent field) {
        // The label is the raw property id, for example "min:".
        JBLabel label = new JBLabel(propertyId + ":");
        add(label);
        add(field, new CC().growX());

        // Keeps each label and field pair so that getAllFields can return every field.
        formFields.put(propertyId, new Pair<>(label, field));
    }

    /**
     * Returns just the field half of each pair; the enabled checkbox uses this to enable or
     * disable the other fields.
     */
    public Collection<JComponent> getAllFields() {
        return formFields.values().stream()
                .map(pair -> pair.second)
                .collect(Collectors.toList());
    }
}
