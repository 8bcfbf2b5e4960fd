package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

/**
 * Listener on the join table name field. It writes the entered name into attributePrev, not into
 * the bean being edited.
 */
class AttributePropertiesPanel$JoinTableChangeListener implements ValueChangeListener {
        final AttributePropertiesPanel panel;

        AttributePropertiesPanel$JoinTableChangeListener(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void valueChange(ValueChangeEvent event) {
            String name = (String) event.getProperty().getValue();
            setJoinTableName(panel.attributePrev, name);
        }

        private void setJoinTableName(EntityAttributeModel attributePrev, String tableName) {
            // NULL_ANNOTATION is compared by identity and marks "no join table". In that case a
            // new JoinTable is created with the name. Otherwise the existing one is renamed in
            // place.
            if (attributePrev.getJoinTable() == JoinTable.NULL_ANNOTATION) {
                JoinTable joinTable = new JoinTable(tableName);
                attributePrev.setJoinTable(joinTable);

            } else {
                attributePrev.getJoinTable().setName(tableName);
            }

        }
    }
