/*
 * Copies each new join table name entered in the form into the previous attribute model. A new
 * annotation is created when the model has none.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory;

import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.annotation.JoinTable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class JoinTableChangeListener implements PropertyChangeListener {
    private final EntityAttributeModel attributePrev;

    public JoinTableChangeListener(EntityAttributeModel attributePrev) {
        this.attributePrev = attributePrev;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The new value is cast to String. A null value is passed through as the name.
        setJoinTableName(attributePrev, (String) evt.getNewValue());
    }

    private void setJoinTableName(EntityAttributeModel prev, String joinTableName) {
        JoinTable joinTable = prev.getJoinTable();
        // The NULL_ANNOTATION sentinel is matched by identity and replaced with a new JoinTable
        // rather than renamed, so the shared sentinel is never changed. Any other existing
        // annotation is renamed in place.
        if (joinTable == JoinTable.NULL_ANNOTATION) {
            prev.setJoinTable(new JoinTable(joinTableName));
        } else {
            joinTable.setName(joinTableName);
        }
    }
}
