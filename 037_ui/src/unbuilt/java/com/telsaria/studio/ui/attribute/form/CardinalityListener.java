/*
 * Reshapes the relation fields when the cardinality changes, but only while the owner field is
 * visible. One-to-many refreshes the mappedBy choices, and many-to-many then picks a layout from
 * the owner flag. A non-owning side hides and empties the join table and requires mappedBy. An
 * owning side shows the join table, creates one with defaults when none is set, and hides and
 * clears mappedBy.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Field;

class CardinalityListener implements PropertyChangeHandler {

    final AttributePropertiesPanel panel;

    CardinalityListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        if (!panel.bindingForm.getField("owner").isVisible()) {
            return;
        }

        Cardinality cardinality = (Cardinality) panel.beanItem.getItemProperty("cardinality").getValue();
        DataType dataType = (DataType) ((AbstractSelect) panel.bindingForm.getField("type")).getValue();

        if (cardinality == Cardinality.ONE_TO_MANY) {
            panel.populateMappedBy(dataType, panel.bindingForm);
        }

        if (cardinality != Cardinality.MANY_TO_MANY) {
            return;
        }

        // The owner value is unboxed, so it must not be null here.
        boolean globalOwner = (boolean) panel.beanItem.getItemProperty("owner").getValue();
        Field mappedBy = panel.bindingForm.getField("mappedBy");

        if (!globalOwner) {
            panel.hideJoinTableFields();

            ((Attribute) panel.beanItem.getBean()).setJoinTable(JoinTable.EMPTY);

            panel.bindingForm.setFieldVisible(mappedBy, true);
            mappedBy.setRequired(true);

            // The choices are refilled only after mappedBy is visible and required, and before its
            // value is read.
            panel.populateMappedBy(dataType, panel.bindingForm);

            String mappedByValue = (String) mappedBy.getValue();
            if (mappedByValue != null) {
                Config config = (Config) dataType;
                Attribute mappedByAttr = config.findAttribute(mappedByValue);
                String attributeName = (String) panel.bindingForm.getField("name").getValue();
                // This only warns; the chosen mappedBy value stays even when the named attribute
                // is not an owner.
                if (mappedByAttr != null && !mappedByAttr.isOwner())
                    panel.app.showMessage("WARNING",
                            String.format(panel.messages.getMessage("AttributePropertiesPanel.warningMappedBy"),
                                    attributeName));
            }

        } else {
            panel.showJoinTableFields();

            // A null name or the text "NULL" counts as no join table; an existing name keeps its
            // table and values.
            if (panel.bindingForm.getField("joinTable.name").getValue() == null ||
                    "NULL".equals(panel.bindingForm.getField("joinTable.name").getValue())) {
                ((Attribute) panel.beanItem.getBean()).setJoinTable(new com.telsaria.studio.common.model.mapping.JoinTable());
                panel.fillJoinTableDefaults();
            }

            panel.bindingForm.setFieldVisible(mappedBy, false);
            mappedBy.setRequired(false);

            // The field is cleared after being hidden and made optional, so no stale mappedBy
            // value stays bound on the owning side.
            FormHelper.setPropertyValue(mappedBy, null);

        }
    }
}
